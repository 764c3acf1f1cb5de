package com.zallator.whisplib;

import android.graphics.Typeface;

/**
 * One font family of fonts/fonts.xml: its asset names per style and the typefaces loaded from them.
 */
public class FontDescription
{
	public String FONTFAMILLY, NORMAL, BOLD, ITALIC, BOLDITALIC, UNDERLINE, BOLDUNDERLINE,
			BOLDITALICUNDERLINE, ITALICUNDERLINE, STRIKE;
	public boolean linearFlag;
	public Typeface[] font = new Typeface[10];
}
