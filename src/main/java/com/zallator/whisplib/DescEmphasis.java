package com.zallator.whisplib;

/**
 * Emphasis of a text token, created by the native splitter: style bits (low 4 bits the face,
 * the rest the border, as CltObject.setBorder reads them) and colours.
 */
public class DescEmphasis
{
	public int style;
	public int forecolor;
	public int backcolor;

	public int getForecolor() { return forecolor; }

	public int getBackcolor() { return backcolor; }
}
