package com.zallator.whisplib;

import java.util.Vector;

/**
 * A function declared in a script's package list, with its call parameters.
 */
public class Function
{
	public static final int INT = 0;
	public static final int STRING = 1;
	public static final int TYPE_SCRIPT = 0;
	public static final int TYPE_LIB = 1;
	public static final int TYPE_SERVICE = 2;

	public String nameFunction;
	public String nameFile;
	public String namePackage;
	public int typePackage;
	public int typeRet;
	public Vector<parameter> paramsCall = new Vector<parameter>();
}
