/*
 * Drives connecting to and disconnecting from the server through static state held in whisp and
 * CHandler.PtHandler. Disconnect clears the connection flags, sets every timer counter to -2,
 * stops reception and turns redraw back on. ExitWhisp runs Disconnect only when whisp.disconnect
 * is not yet set. connect first checks the active network, then either marks the session
 * connected, falls back to an alternate site, or switches to offline mode.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

	public class MenuManager {
		static ConnectivityManager connectivity;
																		
		public static void Disconnect() {
			whisp.connecte = false;
			// Disconnect only sets askforstop_receive, on diff when it exists, and does not wait
			// for reception to end.
			CHandler.PtHandler.flag=true;
			CHandler.PtHandler.setTitle("Whisp Browser");
			CHandler.stop_reception = true;
			if (CHandler.PtHandler.diff!=null) CHandler.PtHandler.diff.askforstop_receive=true;
			// ==============================================================
			// Stop all timers
			// ==============================================================
			CHandler.PtHandler.mTimerReceptionObj_cpt=-2;
			// The same -2 value is written to every timer counter.
			CHandler.PtHandler.mTimer_cpt=-2;
			CHandler.PtHandler.mInactivity_cpt=-2;
			CHandler.PtHandler.mSimu_cpt=-2;
			CHandler.PtHandler.mSend_cpt=-2;
			CHandler.PtHandler.mCTimer_cpt=-2;
			// An interrupt while stopping reception is only printed, so the remaining steps still
			// run and the disconnect finishes anyway.
			try {
				CHandler.PtHandler.StopReceptionCE(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			CHandler.PtHandler.SetRedrawOn(true);
			// Set last; ExitWhisp checks this flag to avoid a second Disconnect.
			whisp.disconnect=true;
		}

		public static void ExitWhisp(){
			if (!whisp.disconnect)
				Disconnect() ;

		}
		
		
		
		public static void initConnectivity() {
			connectivity = (ConnectivityManager) whisp.activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		// ******************************************************
		// Try to connect with the server and manage connexion error
		// Used by client mode and server mode
		// ******************************************************
		public static boolean connect(final Connexion conn) {
			// connect fetches the service itself, so it does not rely on initConnectivity having
			// been called.
			connectivity = (ConnectivityManager) whisp.activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo currentNetworkInfo = connectivity
						.getActiveNetworkInfo();
				// Stays -1 when there is no active network that is both available and connected;
				// in that case no connection attempt is made.
				int returnedValue = -1;
				if (currentNetworkInfo != null
						&& currentNetworkInfo.isAvailable()
						&& currentNetworkInfo.isConnected()) {
					// Try to get the site
					returnedValue = CHandler.PtHandler .ReceptionCEThread(conn,
							false);
				}
				if (returnedValue == -1) {
					// **********************************************************
					// clear the progress dialog
					// **********************************************************
					Message Msg=new Message();
					// Message code 1 goes to the UI handler with no delay; the block comment above
					// says it clears the progress dialog.
					Msg.what=1;
					whisp.handler.sendMessageDelayed(Msg, 0);
					if (!whisp.alternateSiteAvailable) {
						// **********************************************************
						//
						// Execution des actions si non connexion
						//
						// **********************************************************
						whisp.connectedMode = "0";
						// Offline branch: connectedMode "0", the Handler flag set, receiving and
						// connected both cleared, and false returned.
						CHandler.PtHandler.GetHandler().flag=true;
						 whisp.start_receive=false;
						whisp.connecte = false;
						CHandler.stop_reception = true;

						return false;
					} else // alternate site
					{
						
						// Fallback branch: opens the alternate site and its initial error page,
						// and still returns true even though the server was not reached.
						CHandler.PtHandler.GetHandler().Open(whisp.alternateSite, 
								whisp.alternatePageErreurconInit);
						whisp.connectedMode = "1";
						}
				} else {
					// Success branch: clears the Handler flag and marks the session connected with
					// reception allowed.
					CHandler.PtHandler.GetHandler().flag=false;
					whisp.connecte = true;
					CHandler.stop_reception = false;
				}
				
				return true;
		}

		
}
