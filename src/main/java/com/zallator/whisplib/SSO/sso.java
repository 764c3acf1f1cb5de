package com.zallator.whisplib.SSO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Single sign-on state shared by the connections: the mode, the tokens given by the host and the
 * cookies received from the server or the portal.
 */
public class sso
{
	static final String SSO_MODE_0 = "0";			// no single sign-on
	static final String SSO_MODE_1 = "1";			// tokens and portal cookies
	static final int SSO_TYPE_TOKEN_1 = 1;			// the auth token alone
	static final int SSO_TYPE_TOKEN_2 = 2;			// the auth token and the custom token
	// The cookie that the portal sets once the user has logged in.
	public static final String LOGIN_COOKIE = "auth_token";

	static int ssoTokenType = SSO_TYPE_TOKEN_1;
	static final Map<String, token> tokens = new LinkedHashMap<String, token>();
	static final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public static String getSsoMode0() { return SSO_MODE_0; }
	public static String getSsoMode1() { return SSO_MODE_1; }
	public static int getSsoTypeToken1() { return SSO_TYPE_TOKEN_1; }
	public static int getSsoTypeToken2() { return SSO_TYPE_TOKEN_2; }
	public static void setSsoTokenType(int type) { ssoTokenType = type; }
	public static String getAuthTokenConfName() { return "AuthToken"; }
	public static String getCusTokenConfName() { return "CusToken"; }

	public static synchronized void AddToken(token tk)
	{
		tokens.put(tk.conf, tk);
		if (tk.cookie) cookies.put(tk.name, tk.value);
	}

	// The value of a Cookie header, "" when there is none.
	public static synchronized String getCookies()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : cookies.entrySet()) {
			if (sb.length() > 0) sb.append("; ");
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	// Keeps the name=value pair of a Set-Cookie header; its attributes are dropped.
	public static synchronized void updateCookies(String setCookie)
	{
		String pair = setCookie.split(";", 2)[0];
		int eq = pair.indexOf('=');
		if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
	}

	// Keeps the cookies of a Cookie string ("a=1; b=2"); true when the portal's login cookie is there.
	public static synchronized boolean checkCookies(String cookieString)
	{
		boolean logged = false;
		for (String c : cookieString.split(";")) {
			updateCookies(c);
			if (c.trim().startsWith(LOGIN_COOKIE + "=")) logged = true;
		}
		return logged;
	}

	// The server accepts the session: HTTP 200 with the body "END".
	public static boolean CheckAuthent(int status, String result)
	{
		return status == 200 && "END".equals(result);
	}
}
