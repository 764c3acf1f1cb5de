package com.zallator.whisplib.SSO;

/**
 * A single sign-on token: the configuration it belongs to, its name and value, and whether it
 * is sent as a cookie.
 */
public class token
{
	String conf;
	String name;
	String value;
	boolean cookie;

	public void setToken(String conf, String name, String value, boolean cookie)
	{
		this.conf = conf;
		this.name = name;
		this.value = value;
		this.cookie = cookie;
	}
}
