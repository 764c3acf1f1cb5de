package com.zallator.whisplib;

//Servant aux rsynchronisations
public class StateChangeSync{
	
	/**
	 * Starts false and stays so until a notification is received.
	 */
	public boolean AlreadyReceiveNotify= false;

}
