/*
 * Plain holder for one text token: its text, width and rectangle, flags, line position, and its
 * action, emphasis and image; finalize drops four references.
 */
package com.zallator.whisplib;

public class TokenShortText 
{
	String text; 
	int Width;
	int lg;
	CRect rect;
	boolean ignore;
	boolean truncated;
	int Start;
	int Presentation;
	boolean NewLine;
	int Line;
	int OffsetLine;
	DescAction action;
	DescEmphasis emphasis;
	DescImage image;
	
	int idAction;
	
	
	protected void finalize() 
	{		 
        rect = null; 
        text = null;        
        action = null;
        emphasis = null;
    }
	
	
}
