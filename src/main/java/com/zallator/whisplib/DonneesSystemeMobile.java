package com.zallator.whisplib;

import android.os.Build;

/**
 * What the client tells of the device it runs on.
 */
public class DonneesSystemeMobile
{
	// Goes into the comma-separated INIT record and the UserAgent: no ','.
	public String get_TerminalType()
	{
		return ("Android " + Build.MANUFACTURER + " " + Build.MODEL).replace(',', ' ');
	}
}
