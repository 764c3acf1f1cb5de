/*
 * Plain record of a named parameter whose Type is INT or STRING.
 */
package com.zallator.whisplib;

public class parameter {
  static int INT    = 0;
  static int STRING = 1;
  
  String name;
  String evaluation;
  String Comment;
  String call;
  int    Type;
};
