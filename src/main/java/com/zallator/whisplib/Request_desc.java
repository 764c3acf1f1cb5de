/*
 * Holds a request ID, page count and first page as public fields.
 */
package com.zallator.whisplib;

public class  Request_desc
{
	public int RequestID;
	public int Nbpages;
	public int PageInit;
}
