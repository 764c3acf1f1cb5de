/*
 * Handles outgoing-call broadcasts while a session is connected. When the bearer is 2G, it tells
 * the UI handler with message 200 and arg1 1.
 */
package com.zallator.whisplib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

public class OutgoingCallReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(Context context, Intent intent) {
          Bundle bundle = intent.getExtras();
          // Stops without doing anything when the intent has no extras or when no session is
          // connected.
          if (bundle == null)
          {
              return;
          }
          if (!whisp.connecte)
          {
              return;
          }
          String phoneNr = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
          // Logs the dialed number and the whole extras bundle under this receiver's tag.
          Log.i("OutgoingCallReceiver",phoneNr);
          Log.i("OutgoingCallReceiver",bundle.toString());
          // Acts only on the Network2G flag set by NetworkChangeReceiver.
          if (whisp.Network2G)
          {
              Message msg = new Message();
              msg.what = 200;
              msg.arg1= 1;
              whisp.handler.sendMessageDelayed(msg, 0);
          }        
     }
}
