/*
 * Sends a byte buffer as one PUT request over http or https on a background AsyncTask and keeps
 * the Base64-decoded first line of the reply. The constructor runs init, which parses the URL;
 * Send then encodes the data and starts the task; onPreExecute opens the connection that matches
 * the protocol, and doInBackground hands off to readHttpStream or readHttpsStream. Those two
 * methods set the headers, write the body, read the status and fill responseDataByte, and most of
 * their paths set sync.AlreadyReceiveNotify and notify the sync monitor. Failures also post
 * message 15001 to whisp.handler. Once a thread has been woken, Receive, statusRequest and
 * sendRequest report the result, and because an AsyncTask can be executed only once, each instance
 * serves a single Send.
 */
package com.zallator.whisplib;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.zallator.whisplib.SSO.sso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class HttpConnection extends AsyncTask<Void,Integer,Boolean> {
	
	/**
	 * Only one of connection and connectionS is opened, chosen by whether the protocol is exactly
	 * "http".
	 */
	private HttpURLConnection connection;
	private HttpsURLConnection connectionS;
	private URL url;
 	Map<String, String> Properties ;
	/**
	 * Request body: the Base64 text of the bytes passed to Send.
	 */
	String sendDataBase64;
	String protocol;
	/**
	 * Set true once the connection is opened or the body is written, and false on any failure
	 * path; sendRequest returns it.
	 */
	boolean sendStatus;
	/**
	 * Stays -1 until a response code is read, and is forced to 408 when an IOException ends the
	 * request.
	 */
	int returnStatus;
	/**
	 * Decoded reply bytes and their count; Send resets both to null and 0 before each request.
	 */
	byte[] responseDataByte;

	String ResponseData;
	int responseDataByteLg;
	/**
	 * Monitor that the reading methods notify when a result, or a failure, is ready.
	 */
	StateChangeSync sync;
	/**
	 * False when the URL in init could not be parsed, which makes Send refuse to run.
	 */
	boolean statusURL;
	
    public HttpConnection(Connexion connexion){
		init(connexion.url, connexion.objectToNotify, connexion.properties);
	}

    /**
     * On a malformed URL only statusURL and url are set, so sync and Properties stay unassigned.
     * The headers are copied into a new map, so later changes to the caller's map do not reach the
     * request.
     */
    public void init(String Urlm, StateChangeSync SyncObj, Map<String, String> propImap) {

    	try {
			url = new URL(Urlm);
    		protocol = url.getProtocol();
    		statusURL = true;
			sync = SyncObj;
	    	Properties=new HashMap<String, String>();
	    	Properties.putAll(propImap);
			returnStatus = -1;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			statusURL = false;
			url=null;
		}
	}

	/**
	 * Returns -1 for a bad URL, null data or a length of 0. Otherwise it encodes the first taille
	 * bytes, starts the task and returns the length of the Base64 text, not the byte count. For
	 * example, taille 5 gives 8 characters. execute returns at once, and the reply arrives later
	 * on the background thread.
	 */
	int Send(byte [] data, int taille) {
	  	if(!statusURL)
	    	return -1;
	  	if((data == null)||(taille==0))
    		return -1;
	  	else {
	  		sendStatus = false;
	 		responseDataByte = null;
	 		responseDataByteLg = 0;
	  		sendDataBase64=Base64.encodeToString(data, 0, taille, Base64.NO_WRAP);
	  		this.execute();
	  		return sendDataBase64.length();
	  		}
	}

	/**
	 * The data argument is never written to. The result is the decoded reply length when the
	 * status is 200, and -1 otherwise, including before any reply has arrived.
	 */
	int Receive(byte [] data) {
		
	  	if(returnStatus==HttpURLConnection.HTTP_OK)
	  	{
	  		return responseDataByteLg;
	  	} else {
	  		return -1;
	  	}
	}
	
	
	@Override
	 protected void onPreExecute() {
        try {
        	if (protocol.equals("http"))
        		connection = (HttpURLConnection) url.openConnection();
        	else 
        		connectionS = (HttpsURLConnection) url.openConnection();
        	
        	sendStatus = true;
        }
        catch (IOException e) {
			 e.printStackTrace();
			 sendStatus = false;
		}
     }
	
	@Override
    protected Boolean doInBackground(Void... arg0) {
		if (protocol.equals("http"))
			return readHttpStream();
		else 
			return readHttpsStream();
    }

	
	
    /**
     * The plain http request, with a 5 s connect timeout and a 240 s read timeout.
     */
    boolean readHttpStream()
    {
		try {
			 if(!sendStatus)
					return false;
			     connection.setConnectTimeout(5000);
			     connection.setReadTimeout(240000);
			     connection.setUseCaches(false);
			
				// Caller headers are set first, so the Cookie, connection and UUIDSession values
				// set below replace any entries of the same name.
				for (Map.Entry<String, String> e : Properties.entrySet()) {
			          connection.setRequestProperty(e.getKey().toString(), e.getValue().toString());
			    }
				
	            // Cookies collected by sso from earlier Set-Cookie headers are sent back here.
	            String cookies = sso.getCookies(); 
	            if(cookies != null  && !cookies.isEmpty()) {
	            	System.out.println("[HttpConnection::readHttpStream] cookies: set");
	            	connection.setRequestProperty("Cookie", cookies);
	            }
	            else {
	            	System.out.println("[HttpConnection::readHttpStream] cookies: null");
	            }
	            
			    connection.setRequestProperty("connection", "close");
			    connection.setRequestProperty("UUIDSession", whisp.w_user.MY_UUIDSession);
			    // PUT with output enabled so the Base64 body can be written; being ASCII, the text
			    // has the same bytes under UTF-8.
			    connection.setRequestMethod("PUT");
			    connection.setDoOutput(true);
			    
			    OutputStream os = connection.getOutputStream();
		        BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				
		        bfw.write(sendDataBase64);
		        bfw.flush();
		        bfw.close();
		        os.close();
			    
			    sendStatus = true;
			    returnStatus = -1;
			    returnStatus = connection.getResponseCode();
			    // The static TestConnection flag selects between the handshake mode and the normal
			    // data exchange.
			    if(!WhispClient.TestConnection) {
			    	// A status other than 200 wakes the waiter, posts 15001 with the status as
			    	// arg1 and returns false.
			    	if( returnStatus != HttpURLConnection.HTTP_OK)
			    	{
			    		sendStatus = false;
				    	// notify must be called while holding the monitor of sync, and the flag is
				    	// set under the same lock so any thread that later synchronizes on sync
				    	// sees it.
				    	synchronized(sync) {
				    		Log.d("SyncNotify", "HttpConnection syncDefault Notify "+sync.toString());
					        sync.AlreadyReceiveNotify = true;
					        sync.notify();
				       }
				    	
			    		Message msgSock;
			    		msgSock = new Message(); 
			    		msgSock.what = 15001;
		    			msgSock.arg1 = returnStatus;
		    			whisp.handler.sendMessageDelayed(msgSock, 0);
			    		return false;
			    	}
			    	else {     	
				    	BufferedReader in = null;
						InputStreamReader inputReader = null;
						// the error branch closes and notifies on its own
						boolean readFailed = false;
				    	try {
				    		// Traitement des datas
				    	   sendStatus = true;
				    	   InputStream is = connection.getInputStream();
				    	   inputReader = new InputStreamReader(is,"ASCII");
				    	   in = new BufferedReader(inputReader);
						   // Only the first line of the body is read, and it is decoded from
						   // Base64.
						   responseDataByte = Base64.decode(in.readLine(), Base64.DEFAULT);
						   responseDataByteLg = responseDataByte.length;
				    	}
				    	catch (Exception e) { 
				    		System.out.println("HttpConnection readHttpStream ERROR read Data __ " +e.toString());
				    		readFailed = true;
							if(in!=null)
								in.close();
							if(inputReader != null)
					    	   inputReader.close();
							responseDataByte = null;
				    		responseDataByteLg = 0;
				    		sendStatus = false;
					    	synchronized(sync) {
						    	Log.d("SyncNotify", "HttpConnection syncHTTP Error Notify "+sync.toString());
						        sync.AlreadyReceiveNotify = true;
						        sync.notify();
					       }
					    	
				    		Message msgSock;
				    		msgSock = new Message(); 
				    		msgSock.what = 15001;
			    			msgSock.arg1 = returnStatus;
			    			whisp.handler.sendMessageDelayed(msgSock, 0);
				    		return true;
				    	}
				    	finally {
				    		// The finally block runs after both the normal path and the catch's
				    		// return, and the flag limits the notify to the successful read.
				    		if(!readFailed) {
					    		if(in != null)
					    			in.close();
					    		if(inputReader != null)
					    	    	inputReader.close();
					      	   synchronized(sync) {
						    	    Log.d("SyncNotify", "HttpConnection syncHTTP Notify "+sync.toString());
						            sync.AlreadyReceiveNotify = true;
						            sync.notify();
					       	   }
				    		}
				    	}
				}
			}
		    else {
		    	
		    	// *************************             TEST CONNECTION
		    	
           	 	String setCookieHeader = connection.getHeaderField( "Set-Cookie" );
		    	// Test mode saves the server's Set-Cookie header through sso so that later
		    	// requests send it back.
		    	if(setCookieHeader != null && !setCookieHeader.isEmpty()) {
		    		System.out.println("[HttpConnection::readHttpsStream] Set-Cookie received");
		    		sso.updateCookies(setCookieHeader);
		    	}
		    	else {
		    		System.out.println("[HttpConnection::readHttpsStream] Set-Cookie received: null");
		    	}
		    	
				BufferedReader in = null;
		    	// A status other than 200 in test mode leaves the reply fields as Send reset them
		    	// and posts no message, but the waiter is still notified below.
		    	if( returnStatus == HttpURLConnection.HTTP_OK)
				{
						try {
								InputStream is2 = connection.getInputStream();
								in = new BufferedReader(new InputStreamReader(is2,"UTF-8"));
								String tempResponse = in.readLine();
					 			if(tempResponse.length()>0) {
					 				// The expected answer is the Base64 of "END", which is "RU5E".
					 				// A reply of exactly "RU5E" is stored as 3 bytes, and any
					 				// other reply leaves null and 0.
					 				byte[] endReceive = new byte[3];
									System.arraycopy("END".getBytes(), 0, endReceive, 0, 3);
									String endReceiveStr = Base64.encodeToString(endReceive, 0, 3, Base64.NO_WRAP);
									// only the END marker is kept, any other answer is dropped
									if((tempResponse.length() != endReceiveStr.length()) ||(!tempResponse.equals(endReceiveStr)))
									{
										responseDataByte = null;
										responseDataByteLg = 0;
									}
									else
									{
										responseDataByte = Base64.decode(tempResponse, Base64.DEFAULT);
										responseDataByteLg = responseDataByte.length;
									}
								}
						}
						catch (Exception e) { 
							 	System.out.println("HttpConnection readHttpsStream for testConnection ERROR read Data __ " +e.toString());
							 	if(in!=null)
							 		in.close();
							 	responseDataByte = null;
							 	responseDataByteLg = 0;
							}
					 		finally {
					 			if(in != null)
					 				in.close();
					 			}
				} //http ok
		    	
		    	
	            synchronized(sync) {
	            	System.out.println("HttpConnection sync Notify "+sync.toString());
	                sync.AlreadyReceiveNotify = true;
	                sync.notify();
	           }
		    }
		  
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			sendStatus = false;
			synchronized(sync) {
				Log.d("SyncNotify", "HttpConnection syncExceptionNotify "+sync.toString());
			    sync.AlreadyReceiveNotify = true;
			    sync.notify();
		   }
			
			Message msgSock;
    		msgSock = new Message(); 
    		msgSock.what = 15001;
    		returnStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			msgSock.arg1 = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			whisp.handler.sendMessageDelayed(msgSock, 0);
			
			return false;
		}
	}

    /**
     * Reads the WebView cookie store for the given host string; it prints only when the manager or
     * the cookie string is null and neither stores nor returns anything.
     */
    public void getCookie(String currentUrlFullHost) {

        CookieManager cookieManager = CookieManager.getInstance();

        if (cookieManager == null) {
            System.out.print("cookieManager null");
            return;
        }
        String cookies = cookieManager.getCookie(currentUrlFullHost);
        if (cookies == null) {
            System.out.print("cookies null");
            return;
        } else {
            // the cookie values are split out but not used; an empty value or a part without
            // '=' reads as ""
            String[] parts=cookies.split(";");
            for (String part : parts) {
                String[] pair=part.split("=");
                String value=pair.length > 1 ? pair[1] : "";
            }
        }
    }
    
    /**
     * Same flow as readHttpStream, except that no UUIDSession header is sent, a successful normal
     * reply also calls getCookie, and statuses other than 200 go through a switch.
     */
    boolean readHttpsStream()
    {
		InputStream is;
		connectionS.setReadTimeout(240000);
	    connectionS.setConnectTimeout(5000);
		try {
			if(!sendStatus)
				return false;
			    connectionS.setUseCaches(false);
		
			for (Map.Entry<String, String> e : Properties.entrySet()) {
		          connectionS.setRequestProperty(e.getKey().toString(), e.getValue().toString());
		    }

            String cookies = sso.getCookies(); 
            if(cookies != null  && !cookies.isEmpty()) {
            	System.out.println("[HttpConnection::readHttpsStream] cookies: set");
            	connectionS.setRequestProperty("Cookie", cookies);
            }
            else {
            	System.out.println("[HttpConnection::readHttpsStream] cookies: null");
            }

		    connectionS.setRequestProperty("connection", "close");
		    connectionS.setRequestMethod("PUT");
		    connectionS.setDoOutput(true);  // For getOutPutStream
		    
		    OutputStream os;
			try {
				os = connectionS.getOutputStream();
				BufferedWriter bfw = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));

		        bfw.write(sendDataBase64);
		        bfw.flush();
		        bfw.close();
		        os.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

		    sendStatus = true;
		    returnStatus = -1;
		    
			returnStatus = connectionS.getResponseCode();
			// Test-mode handling matches the http version: it saves Set-Cookie, keeps only the END
			// marker reply and always notifies.
			if(WhispClient.TestConnection) {
				
		    	String setCookieHeader = connectionS.getHeaderField( "Set-Cookie" );
		    	if(setCookieHeader != null && !setCookieHeader.isEmpty()) {
		    		System.out.println("[HttpConnection::readHttpsStream] Set-Cookie received");
		    		sso.updateCookies(setCookieHeader);
		    	}
		    	else {
		    		System.out.println("[HttpConnection::readHttpsStream] Set-Cookie received: null");
		    	}

				BufferedReader in = null;
				if( returnStatus == HttpURLConnection.HTTP_OK)
				{
					try {
						is = connectionS.getInputStream();
						in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
						String tempResponse = in.readLine();
						if(tempResponse.length()>0) {
							byte[] endReceive = new byte[3];
							System.arraycopy("END".getBytes(), 0, endReceive, 0, 3);
							String endReceiveStr = Base64.encodeToString(endReceive, 0, 3, Base64.NO_WRAP);
							// only the END marker is kept, any other answer is dropped
							if((tempResponse.length() != endReceiveStr.length()) ||(!tempResponse.equals(endReceiveStr)))
							{
								responseDataByte = null;
								responseDataByteLg = 0;
							}
							else
							{
								responseDataByte = Base64.decode(tempResponse, Base64.DEFAULT);
								responseDataByteLg = responseDataByte.length;
							}
						}
					}
					catch (Exception e) { 
						System.out.println("HttpConnection readHttpsStream for testConnection ERROR read Data __ " +e.toString());
						if(in!=null)
							in.close();
						responseDataByte = null;
						responseDataByteLg = 0;
					}
					finally {
						if(in != null)
							in.close();
					}
				} // return status ok

				synchronized(sync) {
					sync.AlreadyReceiveNotify = true;
				    sync.notify();
			    }
			} // testConnection
			else {
			if( returnStatus == HttpURLConnection.HTTP_OK)
			{
				BufferedReader in = null;
				// the error branch closes and notifies on its own
				boolean readFailed = false;
				try {
					// This return sits inside the try, so the finally block still notifies the
					// waiter while readFailed is false.
					if(url == null) {
						System.out.print("URL null");
						return false;
					}else {
						try {
							System.out.print("URL gethost "+url.getHost());
						}catch (Exception e4) { 
							 e4.printStackTrace();
							 return false;
						}
					}
					getCookie(url.getHost());

					sendStatus = true;
					is = connectionS.getInputStream();
					in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					String tempResponse = in.readLine();
					// An empty first line leaves responseDataByte null with length 0, so Receive
					// returns 0 for that 200 reply.
					if(tempResponse.length()>0) {
					    responseDataByte = Base64.decode(tempResponse, Base64.DEFAULT);
						responseDataByteLg = responseDataByte.length;
					    // Built with the platform default charset and used only for the log line.
					    String responseText = new String(responseDataByte);
					    System.out.println("readHttpsStream str retournee lg " +responseDataByteLg + responseText);
					}
					else
					    {
							responseDataByteLg = 0;
					    }

				        System.out.print("responseData lgt "+tempResponse.length());
					}
				catch (Exception e4) {
					System.out.println("HttpConnection readHttpsStream ERROR read Data __ " +e4.toString());
					readFailed = true;
					if(in!=null)
							in.close();
					sendStatus = false ;
					responseDataByte = null;
					responseDataByteLg = 0;

					synchronized(sync) {
							sync.AlreadyReceiveNotify = true;
						    sync.notify();
					   }

					Message msgSock;
					msgSock = new Message();
					msgSock.what = 15001;
					msgSock.arg1 = returnStatus;
					whisp.handler.sendMessageDelayed(msgSock, 0);
					return true;
				}
				finally {
					if(!readFailed) {
						if(in != null)
								in.close();
						synchronized(sync) {
								Log.d("SyncNotify", "HttpConnection readhttpstream HTTP_OK notify "+sync.toString());
							    sync.AlreadyReceiveNotify = true;
							    sync.notify();
						    }
					}
				}
			} // return status ok

			else
				{
					// All four branches act the same way: sendStatus false, notify, and post 15001
					// with the status. They differ only in the printed text, and the method then
					// returns true, while Receive returns -1.
					switch(returnStatus) {
					case HttpURLConnection.HTTP_UNAUTHORIZED://(HTTP 401)
						sendStatus = false;
						System.out.println("HttpConnection readhttpstream HTTP_UNAUTHORIZED notify "+sync.toString());
						synchronized(sync) {
							sync.AlreadyReceiveNotify = true;
						    sync.notify();
					   }

						Message msgSock;
						msgSock = new Message();
						msgSock.what = 15001;
						msgSock.arg1 = returnStatus;
						whisp.handler.sendMessageDelayed(msgSock, 0);
						break;
					case HttpURLConnection.HTTP_FORBIDDEN://(HTTP 403)
						sendStatus = false;
						System.out.println("HttpConnection readhttpstream HTTP_FORBIDDEN notify "+sync.toString());
						synchronized(sync) {
							sync.AlreadyReceiveNotify = true;
						    sync.notify();
					   }

						msgSock = new Message();
						msgSock.what = 15001;
						msgSock.arg1 = returnStatus;
						whisp.handler.sendMessageDelayed(msgSock, 0);
						break;
					case HttpURLConnection.HTTP_INTERNAL_ERROR://(HTTP 500)
						sendStatus = false;
						System.out.println("HttpConnection readhttpstream HTTP_SERVER_ERROR notify "+sync.toString());
						synchronized(sync) {
							sync.AlreadyReceiveNotify = true;
						    sync.notify();
					   }

						msgSock = new Message();
						msgSock.what = 15001;
						msgSock.arg1 = returnStatus;
						whisp.handler.sendMessageDelayed(msgSock, 0);
						break;

					default:
						sendStatus = false;
						synchronized(sync) {
							sync.AlreadyReceiveNotify = true;
						    sync.notify();
					   }
						msgSock = new Message();
						msgSock.what = 15001;
						msgSock.arg1 = returnStatus;
						whisp.handler.sendMessageDelayed(msgSock, 0);
						break;
				}
			} // return status not ok
			}
		} catch (IOException e) {
			e.printStackTrace();
			sendStatus = false;
			synchronized(sync) {
			    sync.AlreadyReceiveNotify = true;
			    sync.notify();
		   }
			Message msgSock = new Message();
			msgSock.what = 15001;
			returnStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			msgSock.arg1 = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			whisp.handler.sendMessageDelayed(msgSock, 0);
			return false;
			}		
    return true;
    }
    
    /**
     * True only for status 200, so it is false while the status is still -1 before a reply.
     */
    boolean statusRequest()
    {
    	if(returnStatus==HttpURLConnection.HTTP_OK)
    		return true;
    	else
    		return false;
    }

    boolean sendRequest()
    {
    	return sendStatus ;
    }

    
    /**
     * Acts only on the http connection, and connectionS is not touched here.
     */
    public void disconnect() {
    	if(connection != null)
    		connection.disconnect();
    }
	
}
