/*
 * Plain record of totals for a view: counts of views, lines, actions and emphasis, the widest
 * token, total width and height, a truncation flag and an error type.
 */
package com.zallator.whisplib;

// *************************************************************************** \\
// *************************************************************************** \\
// Structure TokenViewStatus
//
// *************************************************************************** \\
// *************************************************************************** \\
public class TokenViewStatus 
{
	boolean truncated;
	
	int nbViews;
	int nbLines;
	int nbActions;
	int nbEmphasis;
	
	int maxWidthToken;
	int	totalWidth;
	int totalHeight;
	
	int errorType;
	
}
