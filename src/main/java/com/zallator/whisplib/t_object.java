/*
 * Byte buffer of fixed capacity with a fill length, service number and type tag, all starting at
 * zero.
 */
package com.zallator.whisplib;

class t_object
{
      static final int MAX_LENGTH_TRAME=4096;
      public t_object(int size)
      {
          containt=new byte[size];
          length=0;
          num_service=0;
          type=0;
      }
      
      byte containt[];
      int length;
      int num_service;
      byte type;
}
