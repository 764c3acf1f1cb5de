/*
 * Holds the tag separator string; every method here is empty.
 */
package com.zallator.whisplib;

public class Tab_Tags 
{
	static String TAGSEPARATOR="\\-\\";

	public void InitAll()
	{
	}
	
	public void ResetPage()
	{
	}
	
	public void ResetService()
	{
	}
	
	public void DoAction()
	{
		
	}
}
