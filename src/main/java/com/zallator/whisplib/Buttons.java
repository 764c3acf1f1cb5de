/*
 * Plain holder for a button's caption, action name and two parameters.
 */
package com.zallator.whisplib;

public class Buttons {

    int Param1;
    String Param2,Caption,ActionName;
    public Buttons()
    {
    }

}
