/*
 * Stores one message entry: an integer id, two message strings and an optional comment, which
 * stays null when the three-argument constructor is used.
 */
package com.zallator.whisplib;

public class msg 
{
	static final int MAX_MSG_SZ = 128;
	static final int MAX_MENU_SZ = 16;
	static final int MAX_HOTKEY_SZ = 16;
			
	int INT_ID;
	String Message;
	String CMessage;
	String Comment;
	public msg(int id , String cMessage , String message)
	{
		INT_ID = id;
		CMessage = cMessage;
		Message = message;
	}
	public msg(int id , String cMessage , String message,String comment)
	{
		INT_ID = id;
		CMessage = cMessage;
		Message = message;
		Comment = comment;

	}

};
