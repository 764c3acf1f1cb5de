package com.zallator.whisplib;

/**
 * An icon inside a text, created by the native splitter.
 */
public class DescImage
{
	public String filename;
	public int width, height;
}
