/*
 * Data holder: Index and Bizdesc strings, colour and Behavior ints, two CRect areas.
 */
package com.zallator.whisplib;

public class	compagnon {

	String				Index ="";
	String				Bizdesc ="";
	int					BackColor ;
	int					ForeColor;
	int					Behavior ;
	CRect				mask = new CRect();
	CRect				Viewcontext = new CRect();

}
