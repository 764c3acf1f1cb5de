/*
 * Plain data holder for one text pad: page and object ids, position and size, colours, font, text,
 * action and input settings, and a CGEdit reference.
 */
package com.zallator.whisplib;

import android.graphics.Typeface;

public class textpadmsf
{
       int Id;
       int IdPag;
       int IdObj;
       int x;
       int y;
       int h;
       int w;
       int txtcolor;
       int bkcolor;
       float size;
       Typeface typeface;
       int style;
       String str;     
       boolean action;
       String param2;
       int param1;
       int typeaction;
       int inputmode;
       int InputIndex;
       CGEdit ptredit;
}
