package com.zallator.whisplib;

public class St_Data_Input
{
	boolean Modified= false;
	int IdInput = 0;
	String DataInput = "";
	String DataSource ="";//Adresse et nom du shell
	int Type = 0;
	/**
	 * -1 until an object is assigned.
	 */
	int IdObject= -1;
}
