/*
 * Watches phone-state broadcasts while whisp.connecte is true and keeps whisp.IncomingCall true
 * only while the phone is ringing, setting it false for off-hook, a missing state or any other
 * state. When a call rings while whisp.Network2G is set, it also posts message 200 with arg1 1 to
 * whisp.handler.
 */
package com.zallator.whisplib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallReceiver extends BroadcastReceiver  {
	
	private static final String TAG = "IncomingCallReceiver";
	
	public IncomingCallReceiver() {	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (null == bundle)
			return;
		if(!whisp.connecte)
			return;
				
		Log.i(TAG,bundle.toString());
				
		String state = bundle.getString(TelephonyManager.EXTRA_STATE);
		if (state == null) {
			whisp.IncomingCall = false;
			return;
		}
		
		// Off-hook is tested before the log line, so an answered call only clears the flag.
		if(state.equalsIgnoreCase((TelephonyManager.EXTRA_STATE_OFFHOOK))) {
			whisp.IncomingCall = false;
			return;
		}
		
		Log.i(TAG, "State: "+ state);

		if(state.equalsIgnoreCase((TelephonyManager.EXTRA_STATE_RINGING))) {
			 // The number is only logged and may be null if the extra is absent.
			 String phoneNumber = bundle.getString("incoming_number");
             Log.i(TAG, "Incomng Number: " + phoneNumber);
             whisp.IncomingCall = true;
             
             if(whisp.Network2G) {
            	 Message msgSock = new Message(); 
         		 msgSock.what = 200;
         		 msgSock.arg1 = 1;
         		 whisp.handler.sendMessageDelayed(msgSock, 0);
            	 
             }
		}
		else {
			whisp.IncomingCall = false;
		}
	}
}
