/*
 * Tracks the network bearer for the rest of the app by writing static whisp flags from
 * connectivity broadcasts. A CONNECTED state sets BearerConnected and classifies the link: Wi-Fi,
 * 2G mobile (GPRS or EDGE), or other. Any other state clears BearerConnected. In WifiMode, only an
 * event about a Wi-Fi network clears it.
 */
package com.zallator.whisplib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

//
// BroadCasted by android when the event occurs
// corresponds the network interface to bring the Bearer on 3G or Wifi 
//

public class NetworkChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (networkInfo != null)
		{			
			// Only the "Connected" string is compared, so CONNECTING, SUSPENDED and the other
			// states all take the disconnected branch.
			if (getNetworkStateString(networkInfo.getState()).equals("Connected"))
			{
				whisp.BearerConnected = true;	
				int type = networkInfo.getType();
				int subtype = networkInfo.getSubtype();
				if (type == ConnectivityManager.TYPE_WIFI)
				{
			    	whisp.Network2G = false;
			    	// WifiConnected is only ever set to true here; the mobile branch and the
			    	// disconnected branch leave it unchanged.
			    	whisp.WifiConnected = true;
				}
				else if (type == ConnectivityManager.TYPE_MOBILE)
				{
					// Only GPRS and EDGE count as 2G; any other mobile subtype, such as a 3G one,
					// clears Network2G.
					if (subtype == TelephonyManager.NETWORK_TYPE_GPRS || subtype == TelephonyManager.NETWORK_TYPE_EDGE)
					{
						whisp.Network2G = true;
					}
					else
					{
						whisp.Network2G = false;
					}
				}
				else
				{
					whisp.Network2G = false;
				}
			}
			else // DISCONNECTED
			{
				// In WifiMode, losing a mobile network leaves BearerConnected unchanged, because
				// the bearer is Wi-Fi.
				if (whisp.WifiMode)
				{
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
				     // Bearer is Wifi Network  => Disconnected
						whisp.BearerConnected = false;					
					}
				}
				else
				{
					whisp.BearerConnected = false;					
				}				
			}
		}
		// *****************************
		// Disconnected ?
		// *****************************
		else // networkInfo==NULL
		{
			// With no NetworkInfo in the intent, the bearer is cleared whether or not WifiMode is
			// set.
			if (whisp.WifiMode)
			{
				whisp.BearerConnected = false;
			}
			else
			{
				whisp.BearerConnected = false;					
			}			
			
		}
	}

	/**
	 * Maps each NetworkInfo.State to a fixed label; any state not listed maps to "Unknown".
	 */
	private String getNetworkStateString(NetworkInfo.State state)
	{
		String ret = null;
		switch (state)
		{
			case CONNECTED:
				ret = "Connected";
				break;
			case CONNECTING:
				ret = "Connecting";
				break;
			case DISCONNECTED:
				ret = "Disconnected";
				break;
			case DISCONNECTING:
				ret = "Disconnecting";
				break;
			case SUSPENDED:
				ret = "Suspended";
				break;
			default:
				ret = "Unknown";
				break;
		}
		return ret;
	}
}
