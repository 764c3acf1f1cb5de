package com.zallator.whisplib;

import java.util.HashMap;
import java.util.Map;

public class Connexion {

	// properties of the connection
	Map<String, String> properties = new HashMap<String, String>();

	// the object to notify
	StateChangeSync objectToNotify;

	String url;
	int port;
	int protocol;

	/**
	 * A new Connexion has protocol 0, which matches none of these values.
	 */
	static final int PROTOCOL_TCP=0x04;
	static final int PROTOCOL_HTTP=0x05;
	static final int PROTOCOL_HTTPS=0x06;
}
