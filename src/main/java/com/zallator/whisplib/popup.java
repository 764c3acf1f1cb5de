/*
 * Plain record of a popup caption, its button count and buttons.
 */
package com.zallator.whisplib;

public class popup {
  String    Caption;
  int           NbButtons;
  Buttons[] btns;
};
