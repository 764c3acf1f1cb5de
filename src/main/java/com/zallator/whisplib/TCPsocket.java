/*
 * Carries a client's traffic either over a native TCP socket or over HTTP, chosen by the Mode
 * taken from a Connexion's protocol. The public get/set wrappers call the native methods on
 * connsocket in TCP mode and the HTTP helpers otherwise. In HTTP mode each send goes through a
 * fresh HttpConnection, and stateChanged is registered as the Connexion's objectToNotify.
 * waitForData blocks on stateChanged, then loads the response into dataHttp, which
 * getdatalength/getdata or getdatareceiveHttp walk as length-prefixed blocks. When the last block
 * is consumed, the buffer is dropped and stateChanged is notified; killsocket wakes the waiters
 * and clears the HTTP state.
 */
package com.zallator.whisplib;

import android.util.Log;

import com.zallator.whisplib.SSO.sso;

import java.util.concurrent.atomic.AtomicInteger;

/*****************************************************************************************/
// Manage TCP Socket :
//
//
/*****************************************************************************************/
public class TCPsocket {
  /**
   * Native socket handle passed to the native get/set/kill methods; it starts at -1.
   */
  public int connsocket = -1;
  String exception = "";

  /**
   * Decides for every wrapper whether the native TCP path or the HTTP path is taken; only
   * putConnectionMode changes it.
   */
  int Mode = TCPIP_MODE;

  int status = TCP_DISCONNECTED; // -----------------------------------------------DISCONNECTED
  String remotehost = "127.0.0.1";

  int port = 0;
  /**
   * Set by killsocket; once it is set, waitForData returns -1 even after loading a response.
   */
  boolean socket_killed = false;
  HttpConnection http;
  Connexion connection;
  StateChangeSync stateChanged;
  /**
   * Second monitor; killsocket notifies it along with stateChanged.
   */
  Object inputStateChanged;
  /**
   * dataHttp holds the current HTTP response, and statusDataHttp is true while it still has unread
   * blocks. offset marks the current block (its header, then its payload after getnextbloc), lg is
   * that block's length and maxSize the response length.
   */
  byte[] dataHttp;
  boolean statusDataHttp;
  int offset, newoffset, maxSize, lg;
  boolean active;

  static final int TCP_CONNECTED = 0; // - Connect with Server
  static final int TCP_DISCONNECTED = 1; // -- Disconnect
  static final int TCP_ABORTED_SERVER = 2; // - Aborted from server
  static final int TCP_ABORTED_CLIENT = 3; // - Aborted from client

  static final int TCPIP_MODE = 4;
  static final int HTTP_MODE = 5;
  static final int HTTPS_MODE = 6;

  static final int MODE_DATA = 0;
  static final int MODE_CONNECT = 1;
  static final int MAX_PACKET_SIZE = 400; //
  static final int MAX_SIZE_ADDR = 32; // max sizeof ip_addr
  // nomenclature (255.255.255.255)
  static final int MAX_PACKETS_SIZE_TCP = 408; // --------- max Octet/
  // PACKET
  static final int INADDR_NONE = 0xFFFFFFFF;
  static final int ADD_ERROR = -1;
  public static final int ADD_UNICAST = 0;
  public static final int ADD_MULTICAST = 1;
  public static final int ADD_BROADCAST = 2;

  public int lg_datareceived;
  boolean ask_for_stop;
  public byte[] datareceived;

  @Override
  public void finalize() {

  }

  /**
   * Builds a new HttpConnection on the current connection, so connection must already be set by
   * putConnectionMode or test_http_connexion.
   */
  void resetHTTP() {
    http = null;
    http = new HttpConnection(connection);

  }

  void putConnectionURL(String host, String url) {

  }

  void putConnectionMode(Connexion t) {
    int mode = t.protocol;
    connection = t;
    System.out.println("subscribe http url " + connection.url);
    Mode = mode;

    // Only the HTTP modes need the wait objects; wiring stateChanged as objectToNotify is what
    // lets waitForData wake when a response arrives.
    if (mode != TCPIP_MODE) {
      stateChanged = new StateChangeSync();
      inputStateChanged = new Object();
      connection.objectToNotify = stateChanged;
      http = new HttpConnection(connection);

    }
  }

  /**
   * Sends whisp_user.T_data_containt_ABORT as a probe and blocks until the connection notifies.
   * responseCode receives the HTTP status. Returns true only when sso.CheckAuthent accepts status and
   * body. WhispClient.TestConnection stays true for the whole call.
   */
  boolean test_http_connexion(Connexion t, AtomicInteger responseCode) {
    WhispClient.TestConnection = true;
    String results = null;
    connection = t;
    boolean bResult = false;

    try {
      System.out.println("TCPSocket::test_http_connection __ url: " + connection.url);
      stateChanged = new StateChangeSync();
      inputStateChanged = new Object();
      connection.objectToNotify = stateChanged;
      http = new HttpConnection(connection);

      if (http.Send(whisp_user.T_data_containt_ABORT, whisp_user.lg_T_ABORT) == -1) {
        http = null;
        System.out.println("test_http_connection ERROR Send Request");
      } else {

        // Pauses 200 ms between Send and sendRequest, as setdatatosendHttpRaw does with 50 ms.
        Thread.sleep(200);
        if (http.sendRequest() == true) {
          synchronized (stateChanged) {
            System.out.println("test_http_connection sync");
            if (http == null) {
              System.out.println("test_http_connection ERROR avant wait: http == null");
            } else {

              // The flag loop handles a notify that fired before this thread waited and ignores
              // spurious wakeups; killsocket also sets the flag, so shutdown ends the wait.
              while (stateChanged.AlreadyReceiveNotify == false) {
                stateChanged.wait();
              }
              // Cleared so the next wait blocks until a new notify.
              stateChanged.AlreadyReceiveNotify = false;

              if (http != null) {

                int status = http.returnStatus;

                if (http.responseDataByte != null)
                  results = new String(http.responseDataByte);

                responseCode.set(status);

                // A 200 whose body is not "END" is logged as failed, but bResult still comes only
                // from sso.CheckAuthent below.
                if (status == 200 && !"END".equals(results)) {
                  System.out.println("[TCPsocket::test_http_connexion] User Authentification NOT OK");
                }

                if (sso.CheckAuthent(status, results)) {
                  System.out.println("[TCPsocket::test_http_connexion] User Authentification OK");
                  bResult = true;
                } else {
                  System.out.println("[TCPsocket::test_http_connexion] User Authentification NOT OK");
                }

              }
            }
          }
          System.out.println("test_http_connection end sync");
        } else {
          http = null;
          System.out.println("test_http_connection ERROR sendRequest");
        }
      }

    } catch (InterruptedException e) {
      System.out.println("TCPsocket::test_http_connexion ERROR, catch exception: " + e.toString());
      bResult = false;
    } catch (Throwable e) {
      // any other failure is reported as a failed connection test
      bResult = false;
    }

    // Reached on every path because both catches swallow the error, so the probe connection and
    // its wait objects are always torn down.
    killsocket();

    http = null;

    WhispClient.TestConnection = false;
    return bResult;
  }

  /**
   * Returns 1 when dataHttp already holds a response, or when one was just loaded and the socket
   * is not killed. It returns 0 when the request ended with status 200 and a body but nothing was
   * loaded, and -1 otherwise. Loading resets offset and lg to 0.
   */
  int waitForData() {

    if (dataHttp == null) {

      try {
        synchronized (stateChanged) {
          while (stateChanged.AlreadyReceiveNotify == false) {
            stateChanged.wait();

          }
          stateChanged.AlreadyReceiveNotify = false;

          if (http == null)
            return -1;

          // Loads the response when statusRequest() reports true and sendStatus is set.
          if (http.statusRequest() == true && (http.statusRequest() == false || http.sendStatus == true)) {

            dataHttp = http.responseDataByte;
            maxSize = http.responseDataByteLg;
            offset = 0;
            lg = 0;

            statusDataHttp = true;

          } else if (http.returnStatus == 200 && (http.returnStatus != 200 || http.responseDataByte != null))
            return 0;
          else
            return -1;
        }

        if (socket_killed)
          return -1;

      } catch (InterruptedException e) {
        e.printStackTrace();
        return -1;
      }
    }
    return 1;
  }

  // common functions -----------------------------------------------------------
  public String getremotehost() {
    return remotehost;
  }

  public String setremotehost(String host) {
    return remotehost = host;
  }

  public int getport() {
    return port;
  }

  public int setport(int port) {

    // Ports outside 0..65535 give -1 and leave port unchanged; otherwise the stored value is
    // returned.
    if (port < 0 || port > 65535)
      return -1;
    else
      return this.port = port;
  }

  /**
   * Parses the header at offset: one ASCII digit n, then n+3 ASCII digits giving the block length
   * in lg. For "10005hello" with maxSize 10, n is 1 and "0005" gives lg 5. offset then moves to 5,
   * the payload start, and is returned. Returns -1 when the payload would run past maxSize.
   */
  public int getnextbloc() {

    int newoffset = offset;

    int digits, count, digit;

    digits = dataHttp[newoffset++] - 48;
    lg = 0;

    digits += 3;
    count = 0;

    while (count != digits) {

      if (newoffset >= maxSize)
        break;
      digit = dataHttp[newoffset++];
      count++;
      lg = lg * 10 + (digit - 48);
    }
    if (newoffset + lg > maxSize) {
      return -1;
    }

    offset += digits + 1;
    return offset;
  }

  /**
   * Copies the whole response, headers included, into dat, which must hold maxSize bytes; the
   * buffer stays loaded.
   */
  int getdatareceiveHttpRaw(byte[] dat) {

    int retour;
    if (statusDataHttp == false) {

      retour = waitForData();
    } else
      retour = 1;

    if (retour <= 0)
      return retour;

    System.arraycopy(dataHttp, 0, dat, 0, maxSize);

    return maxSize;

  }

  /**
   * Reports the next block length; 0 when nothing is loaded or that block does not fit.
   */
  int getdatalength() {

    int retour;
    if (statusDataHttp == false) {

      retour = waitForData();
    } else
      retour = 1;

    // A 0 or -1 from waitForData is passed on unchanged.
    if (retour <= 0)
      return retour;

    // getnextbloc moves offset onto the payload, so exactly one getdatalength call must precede
    // each getdata.
    if (getnextbloc() == -1)
      return 0;

    return lg;
  }

  /**
   * After the last block the buffer is released and the waiter is woken; the next waitForData waits
   * for the next answer. Otherwise offset moves past the copied bytes.
   */
  int getdata(byte[] envoi) {

    // Copies from the payload offset that getdatalength left; envoi needs room for lg bytes.
    System.arraycopy(dataHttp, offset, envoi, 0, lg);

    if ((offset + lg) >= maxSize) {
      statusDataHttp = false;

      synchronized (stateChanged) {

        Log.d("StateChangedNotify", "TCPSocket getdata newlg >= maxSize Notify : stateChanged "
            + stateChanged.toString());
        stateChanged.notify();
      }
      dataHttp = null;

    } else {

      offset += lg;
    }

    return lg;
  }

  // ---------- Http : get new data From HTTP
  int getdatareceiveHttp() {

    int retour;
    if (statusDataHttp == false) {

      retour = waitForData();
    } else
      retour = 1;

    if (retour == -1)
      return -1;
    else if (retour == 0) {
      statusDataHttp = false;
      return 0;
    }

    int nextbloc = getnextbloc();

    if (nextbloc == -1)
      return 0;

    // Sized to the whole response so any block fits; it is reallocated only when the response size
    // changes.
    if (datareceived == null) {
      datareceived = new byte[maxSize];
      lg_datareceived = maxSize;
    } else if (lg_datareceived != maxSize) {
      datareceived = null;
      datareceived = new byte[maxSize];
      lg_datareceived = maxSize;
    }

    System.arraycopy(dataHttp, nextbloc, datareceived, 0, lg);

    // Last block: same release and notify as getdata.
    if ((offset + lg) >= maxSize) {
      statusDataHttp = false;

      synchronized (stateChanged) {

        Log.d("StateChangedNotify", "TCPSocket newlg >= maxSize : stateChanged " + stateChanged.toString());
        stateChanged.notify();
      }

      dataHttp = null;

    } else {
      offset += lg;
    }

    return lg;
  }

  // ----------- Http : Send Data to the server

  int setdatatosendHttpRaw(byte[] data, int lg) {

    // Sends data as is on a new HttpConnection, pausing 50 ms before sendRequest. It returns lg,
    // or -1 if Send or sendRequest fails; an interrupted pause is printed and the send continues.
    resetHTTP();

    if (http == null)
      return -1;

    if (http.Send(data, lg) == -1)
      return -1;

    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {

      e.printStackTrace();
    }

    if (http.sendRequest() == false)
      return -1;
    else
      return lg;

  }

  int setdatatosendHttp(byte[] data, int lg) {
    // Prefixes a length header: one digit n, then the length zero-padded to n+2 digits. For
    // example, lg 42 gives "1042" and a 46-byte message, while lg 999 already takes the form
    // "20999". A length of 99999999 or more gets an empty header. The message is only passed to
    // http.Send, and the result is lg or -1.
    String size = "";
    resetHTTP();
    if (lg < 999)
      size = String.format("1%03d", lg);
    else if (lg < 9999)
      size = String.format("2%04d", lg);
    else if (lg < 99999)
      size = String.format("3%05d", lg);
    else if (lg < 999999)
      size = String.format("4%06d", lg);
    else if (lg < 9999999)
      size = String.format("5%07d", lg);
    else if (lg < 99999999)
      size = String.format("6%08d", lg);

    byte[] newdata = size.getBytes();

    int n = size.length();
    int msglg = n + lg;
    byte[] msg = new byte[msglg];

    System.arraycopy(newdata, 0, msg, 0, n);
    System.arraycopy(data, 0, msg, n, lg);

    if (http.Send(msg, msglg) == -1)
      return -1;
    else
      return lg;

  }

  // ---------- Global : Get new data
  public int getdatatoreceive(byte[] newtext) {
    // In HTTP mode newtext is ignored; the block lands in datareceived.
    return (Mode == TCPIP_MODE) ? getdatatoreceive(connsocket, newtext) : getdatareceiveHttp();
  }

  public int getdatatoreceiveRaw(byte[] newtext) {
    return (Mode == TCPIP_MODE) ? getdatatoreceiveRaw(connsocket, newtext) : getdatareceiveHttpRaw(newtext);
  }

  public int setdatatosend(byte[] data, int lg) {
    return (Mode == TCPIP_MODE) ? setdatatosend(connsocket, data, lg) : setdatatosendHttp(data, lg);
  }

  public int setdatatosendRaw(byte[] data, int lg) {
    return (Mode == TCPIP_MODE) ? setdatatosendRaw(connsocket, data, lg) : setdatatosendHttpRaw(data, lg);
  }

  public boolean getactive() {
    return active;
  }

  // TCPIP Natif
  public native int setactive(String newhost, int newport);

  public native int getdatatoreceive(int Socket, byte[] newtext);

  public native int getdatatoreceiveRaw(int Socket, byte[] newtext);

  public native int setdatatosend(int Socket, byte[] data, int lg);

  public native int setdatatosendRaw(int Socket, byte[] data, int lg);

  public native void killsocket(int Socket);

  private void errorMessage(String text) {
    System.err.println("Error:" + text);
  }

  /**
   * Runs under this object's lock. In TCP mode it closes connsocket natively. In HTTP mode it sets
   * AlreadyReceiveNotify and notifies stateChanged so a blocked waiter wakes, notifies
   * inputStateChanged and disconnects http. If stateChanged or inputStateChanged is null, it
   * returns before the fields below are cleared.
   */
  public synchronized void killsocket() {

    socket_killed = true;

    if (Mode == TCPIP_MODE) {
      killsocket(connsocket);
    } else {
      if (stateChanged == null)
        return;

      synchronized (stateChanged) {

        Log.d("StateChangedNotify", "TCPSocket killsocket Notify : stateChanged " + stateChanged.toString());
        // Setting the flag before notify also lets a waiter that arrives later pass its wait loop
        // at once.
        stateChanged.AlreadyReceiveNotify = true;
        stateChanged.notify();
      }
      if (inputStateChanged == null)
        return;
      synchronized (inputStateChanged) {
        inputStateChanged.notify();
      }

      if (http != null) {
        try {
          http.disconnect();
        } catch (Exception e) {
          e.printStackTrace();

        }

      }

    }

    http = null;
    dataHttp = null;
    System.out.println("Notify : stateChanged killed ");
    stateChanged = null;
    inputStateChanged = null;
  }

  public int closesocket() {
    return -1;
  }

  public static int check_addr_ip(String addr_ip) {
    char first_octet[] = new char[10];
    int i, t = 0;
    int r = 0;

    if (addr_ip.equals("") || addr_ip.length() == 0 || addr_ip.length() > 15)
      return -1;

    for (i = 0; (addr_ip.charAt(i) != '.' && i < 3); i++) {
      first_octet[i] = addr_ip.charAt(i);
    }
    first_octet[i] = '\0';
    t = Integer.parseInt(new String(first_octet, 0, i));

    if (t == 255)
      r = ADD_BROADCAST;
    else if (t >= 224 && t <= 240)
      r = ADD_MULTICAST;
    else
      r = ADD_UNICAST;

    return r;
  }

  /**
   * Returns only the length of addr_domain; ip_addr is not read.
   */
  public static int resolve_address(String addr_domain, String ip_addr) {
    return addr_domain.length();
  }

}
