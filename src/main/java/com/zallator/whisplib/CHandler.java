/*
 * Runs the client side of a page-based browsing session. A site is opened either from a local
 * .bbx, .srx or .print file (Open, then ReadBBSiteFromFile) or over the network on a background
 * thread (Transac, ReceptionCEThread, run, ReceptionCE), and both paths stop any earlier session
 * with StopReceptionCE before building a new service_diffusion in diff. ReceiveBBsite,
 * ReceiveService and ReceiveData then lead into GotoPage and LoadPage, which build the current
 * CPage from a service's objects, mark pages complete in TabStatusServ and push (service, page)
 * pairs onto the TabHistory back and forward list. Page input values live in Table_Data_Input and
 * are serialised as binary records for Send or as an XML context for Script. Timers are countdown
 * fields that OnTimer decrements on each tick, and most screen work is posted as numbered Message
 * objects to whisp.handler.
 */
package com.zallator.whisplib;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zallator.whisplib.SSO.sso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implements Runnable so that ReceptionCEThread can run ReceptionCE on its own thread through
 * run(). Several fields are static, such as the last connection details, the once guard,
 * LastRemaining and TabStatusFile, so their values are shared by every instance, not kept per
 * handler.
 */
public class CHandler implements Runnable { 
	/**
	 * Ceiling that PurgeFileBitmap compares NbGdiBitmap plus the requested step against before it
	 * frees bitmaps.
	 */
	static int MAX_GDI_BITMAP = 2500;  
	/**
	 * Created only by the no-argument constructor. Loops over it run to CptObjFile rather than to
	 * size(), so CptObjFile must be kept equal to the number of entries that have been appended.
	 */
	static Vector<StatusFile> TabStatusFile; 
	/**
	 * Assigned by the no-argument constructor, so it always refers to the most recently
	 * constructed handler. Open reaches the flag field through it.
	 */
	public static CHandler PtHandler = null;
	Connexion conn; 
	/**
	 * This and the next three fields are copied from diff inside StopReceptionCE just before
	 * diff.stop_reception; EndWhisp with code 2 reconnects only when this address is non-empty.
	 */
	public static String LastAddrConnection; 
	public static int LastPortConnection;
	public static int LastTypeServiceConnection;  
	public static boolean LastConnectionMode;  
	/**
	 * Set by Open to the address it is about to load, whether or not the load then succeeds.
	 */
	public static String LastOpenedOfflineService;
	public CThreadTimer timer_handler ; 
	public static final int HIGH_QUALITY_DRAW  	= 1;
	public static final int LOW_QUALITY_DRAW	= 0; 
	public static final int[] intervalle_largeur_canvas = { 210 , 700 };
	int MaxCpt,MaxCycle,Cycle,cpt; 
	int sizeTabImages;  
	int NbLoadObj;
	int NbTotObj;
	int CptObjFile; 
	int Cur_Serv;
	int l_port;
	int NbGdiBitmap;
	
	/**
	 * Size of the zero-padded byte buffers that service names are copied into before
	 * diff.get_num_service_name; create_context_file also stops reading a FieldID after this many
	 * characters.
	 */
	private int MAX_STR = 32;
	String CmdLine;
	int CptReceptionData;
	int x,y;
	String OldCaption=""; 
	int IndServ;
	int HomeServ;
	int IndPage;
	int HomePage;
	/**
	 * l_mIndServ and l_mIndPage record the service and page that LoadPage last started to build.
	 */
	int l_mIndServ, l_mIndPage,RequestIndex,RequestId;    
	
	/**
	 * l_IndServ and l_IndPage are saved by ReceiveUpdateBBsite so that EndUpdateBBsite can return
	 * a transactional site to the page it showed before the update.
	 */
	int l_IndServ, l_IndPage,NbRequest; 
	String ActiveServName;
	boolean Init; 
	boolean Loading ; 

	Canvas MemDC;
	int DrawQuality;
	/**
	 * Set by Transac and Transac_old to refuse overlapping requests; ReceptionCE clears it on its
	 * return paths.
	 */
	private boolean transac_running;
	public boolean askForTransac; 
	CPage PtCurrentPage;
	boolean Loaded ;
	boolean NoSite ; 
	boolean Standby;  
	public boolean OffLine;
	boolean scriptmode,compact ; 
	boolean Home;
	boolean notification; 
	boolean send_running;
	boolean PageRedrawn;
	int state;  
	String tts = ""; 
	public boolean ActionPage;
	boolean update_mode,to_stop,diff_update;
	private boolean  ScriptRunning;
	boolean SetMessageInUsed; 
	boolean Running; 
	public boolean hide; 
	boolean RunningButOnlyOneTime;  
	byte []  l_addr = new byte [32]; 
	/**
	 * Delay in milliseconds that error_message arms on mTimer_reload when an offline error occurs;
	 * OnTimer then opens the alternate site if one exists.
	 */
	static final int TEMPO_RELOAD = 3000 ;
	/**
	 * Set by ReadBBSiteFromFile to the site's page count but never below MAXPAGE, so a site with
	 * 40 pages gives 100 and one with 150 gives 150. Script reports it as PageMax and
	 * Script_Completed wraps RequestIndex modulo this value.
	 */
	int nb_max_pages = services.MAX_PAGES_ENTRIES;
	
	/**
	 * Length used for every PageCompleted loop; GotoPage ignores page numbers outside 0 to MAXPAGE
	 * - 1.
	 */
	final static int MAXPAGE		= 100; 
	public static int SM_CXSCREEN ;
	public static int SM_CYSCREEN ;
	/**
	 * Holds scaledDensity multiplied by 160 and truncated, so a scaled density of 2.0 gives 320.
	 */
	public static int SM_SCALEDENSITY;
	
	final static  int MAXHISTORY = 100; 
	/**
	 * Each row is a (service, page) pair, and -1 in both columns marks an empty slot. IndHistory
	 * is the slot of the page now shown; filled slots after it are the forward history that
	 * NextPage walks.
	 */
	int  TabHistory[][] = new int[MAXHISTORY][2] ;
	/**
	 * Milliseconds armed on mSimu while a transactional connection is being set up.
	 */
	static final int MAX_TEMPO_CONNECTION = 15000;
	/**
	 * Record alignment in bytes used by Padding_size for every block that Send and Build_Form_bin
	 * write.
	 */
	static int DATA_ALIGN = 4;
	boolean HistoryInUsed;
	boolean drawinprogress = false; 
	long timeDuration = 0;  
	int  IndHistory  ;
	     
	boolean ResizeScreen = false;
	boolean RedrawOn;
	boolean DisplayWindows ;

	boolean purgedGdiBitmap;
	boolean GotoInUsed;  
    /**
     * Guards only openOnce, so that two concurrent Open calls cannot both pass the entry check.
     */
    Lock l = new ReentrantLock();
    boolean openOnce   = false;
    private int RedrawMode; 
    
	public messages messages_ = new messages();
	/**
	 * Static re-entry guard shared by error_message and StopReceptionCE: while one of them has it
	 * set, the other returns early.
	 */
	static boolean once = false ;  
	/**
	 * Highest progress percentage already shown by SetMessage, so the displayed figure never goes
	 * down; it is reset to 0 when loading completes or a plain caption is set.
	 */
	static int LastRemaining = 0;  
	static int nb_connections = 0;

	/**
	 * SetInactivityTimeout replaces this value; GotoPage, Open, ReadBBSiteFromFile, ReceptionCE,
	 * Send and SendComplete rearm mInactivity with it.
	 */
	static int InactivityTimeout = 60000000; //  Time out par defaut En ms

	static final int mTimerReceptionObj_max= 500 ;  //  Time out reception objets de la page

	/**
	 * mSend_max is armed after a transactional Send succeeds, and mTimer_max is the wait for
	 * services after a connection starts; both are in milliseconds.
	 */
	static final int mSend_max= 60000  ;
	static final int mTimer_max = 60000 ;

    service_diffusion diff = null;

	/**
	 * Timer identifiers accepted by W_SetTimer and W_KillTimer. Each named identifier has its own
	 * counter, and any other value selects mCTimer_cpt, the counter that drives the page's own
	 * OnTimer.
	 */
	static final int mSend = 27;
	static final int mSimu = 28;
	static final int mTimerReceptionObj = 29;
	static final int mTimer = 30;
	static final int mInactivity = 31;
	static final int mTimer_reload = 32;    
	/**
	 * Set by error_message; cleared by Open and after a successful ReceptionCE.
	 */
	boolean flag = false ; 
	String error = ""; 
	
	private static final int MAX_TTS_STRINGS = 128;

	long lastvibrateTime = 0;  
	
	static String VOCAL = "VOCAL";

	public static boolean stop_reception; 

	/**
	 * Standard Base64 alphabet, indexed by a 6-bit value from 0 to 63.
	 */
	byte[] encoding_table = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', 
			                 (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', 
			                 (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', 
			                 (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', 
			                 (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', 
			                 (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', 
			                 (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', 
			                 (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
			                 (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', 
			                 (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', 
			                 (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', 
			                 (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
			                 (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', 
			                 (byte) '0', (byte) '1', (byte) '2', (byte) '3', 
			                 (byte) '4', (byte) '5', (byte) '6', (byte) '7', 
			                 (byte) '8', (byte) '9', (byte) '+', (byte) '/'};
	

	/**
	 * Number of '=' padding characters indexed by input length modulo 3: a remainder of 0 needs
	 * none, 1 needs two and 2 needs one.
	 */
	int[] mod_table = {0, 2, 1};

	/**
	 * Built on first use by base64_decode and dropped by base64_cleanup.
	 */
	byte[] decoding_table = null;
    
	public Thread receptionThread;
	Notifications My_notifications = new Notifications(); 
	 
	boolean NotificationMode;
	public boolean downloading;

	/**
	 * Countdown counters measured in timer ticks. A value of -2 means disarmed, a value of 0 or
	 * more is the number of ticks left, and -1 means the count just expired; OnTimer acts only on
	 * -1.
	 */
	int mTimerReceptionObj_cpt		= -2;
	int mTimer_cpt 					= -2;
	int mInactivity_cpt 			= -2;
	int mSimu_cpt 					= -2;
	int mSend_cpt 					= -2;
	int mCTimer_cpt 				= -2;
	int mCTimer_reload_cpt 			= -2; 
	/**
	 * Slot 0 is always a placeholder with no service. ReceiveService appends real services from
	 * slot 1, so slot i lines up with service number i as long as every earlier service was found.
	 */
	Vector<StatusServ> TabStatusServ = new Vector<StatusServ>(0,1); 
	/**
	 * One entry per page input, looked up by IdInput; each entry carries its Type, the value typed
	 * (DataInput), a source value (DataSource) and a Modified flag.
	 */
	Vector<St_Data_Input> Table_Data_Input; 
	Vector<imageWhisp> TabImages;
	/**
	 * Filled by the no-argument constructor with 100 descriptors. Script_Completed records each
	 * accepted script result at RequestIndex, and Script reads it back to place the next result's
	 * first page.
	 */
	Vector<Request_desc> Request;
	/**
	 * buildTTSString reads MAX_TTS_STRINGS entries from it, so it must be allocated with at least
	 * 128 non-null strings before that call.
	 */
	String tts_elem[];  
	  
	/**
	 * Returns true for any address.
	 */
	private boolean EstablishConnection(String addr) {
		return true;
	}

	/**
	 * Static so that screen metrics can be recorded before any handler exists; SM_SCALEDENSITY is
	 * stored in dots per inch rather than as a factor.
	 */
	public static void GetSystemMetrics( DisplayMetrics dm ) {
		SM_CXSCREEN = dm.widthPixels;
		SM_CYSCREEN = dm.heightPixels;
		SM_SCALEDENSITY = (int) (dm.scaledDensity*160);
		
	}
	 

	/**
	 * Allocates only the input table and the placeholder status slot. TabImages, Request and the
	 * static TabStatusFile are not created here and PtHandler is left unchanged, so methods that
	 * use those fields need a handler built by the no-argument constructor.
	 */
	public CHandler(boolean spawnservice){
		Table_Data_Input = new Vector<St_Data_Input>(0,1);
		StatusServ item = null;
		TabStatusServ.removeAllElements();
		Table_Data_Input.removeAllElements();
		item = new StatusServ();
		item.Serv=null;
		item.Status = false;
		TabStatusServ.addElement(item);
		notification = false;
	}
	
	/**
	 * Frees only the bitmaps and keeps every entry in place, so image indices already handed out
	 * stay valid; GetImages reloads an entry whose databyte is null.
	 */
	public void PurgeFiles() {
		for( int idx = 0 ; idx < TabImages.size() ; idx++ ) {
			TabImages.elementAt(idx).clearBitmap();
		}
		
	}
	
	
	/**
	 * Calls RMS.deletefile and then stores the first length_data bytes of file_data under
	 * filename; it returns true in every case.
	 */
	public boolean AddDownloadFile(byte[] file_data , int length_data , String filename)
	{													
		RMS.deletefile( filename );
		RMS.saveRmsValueAppend(filename, file_data, 0, length_data);						
		return true;		
	}

	/**
	 * Looks up filename in TabImages first, so a repeat call only increments ref and returns the
	 * existing index. A new entry is appended before loading, which means a failed load returns -1
	 * and leaves that entry in the table. When loading from memory fails, the data is saved with
	 * save_image and loaded once more, and that second load must also produce databyte.
	 */
	public int AddFullFile(byte[] file_data , int length_data , String filename , boolean update , boolean scale)
	{
		int max = TabImages.size();
		int idx = 0;
		boolean found = false;
		while( idx < max && found == false ) {
			if( filename.equals( TabImages.elementAt(idx).filename ) ) found = true;
			else idx++;
		}
		if( found ) {
			TabImages.elementAt(idx).ref++;
			return idx;
		}
		TabImages.add( new imageWhisp() );
		int new_idx = TabImages.size() - 1;

		// purge the bitmaps when less than 32 MB are left
		long freeMemorySize = getFreeMemorySize();
		// 33554432 bytes is 32 MiB: below that, every cached bitmap is cleared before the new
		// image is decoded.
		if( freeMemorySize < 33554432L ) {
			System.out.println("Purge free memory " + freeMemorySize);
			PurgeFiles();
			System.gc();
		}
		imageWhisp image = TabImages.elementAt(new_idx);
		// Tries the in-memory bytes first; only on failure does it write them out and reload.
		if( image.load_image_whisp( filename , file_data , length_data , scale ) == false ) {
			if( image.save_image( filename , file_data , length_data ) == false ) return -1;
			if( image.load_image_whisp( filename , file_data , length_data , scale ) && image.databyte != null ) {
				image.ref++;
				return new_idx;
			}
		}
		else {
			image.ref++;
			return new_idx;
		}
		return -1;
	}

	/**
	 * Returns -1 for an empty name. Otherwise it reuses the entry with the same filename, or
	 * appends a new entry that is loaded from filename alone; a failed load also returns -1 and
	 * leaves the new entry in the table.
	 */
	public int GetImages(String filename) {
		if( filename.length() == 0 ) return -1;
		int max = TabImages.size();
		int idx = 0;
		boolean found = false;
		while( idx < max && found == false ) {
			if( filename.equals( TabImages.elementAt(idx).filename ) ) found = true;
			else idx++;
		}
		if( found ) {
			TabImages.elementAt(idx).ref++;
			// An entry whose bitmap PurgeFiles has cleared is decoded again before its index is
			// returned.
			if( TabImages.elementAt(idx).databyte == null ) {
				TabImages.elementAt(idx).reload_image_whisp();
			}
			return idx;
		}
		TabImages.add( new imageWhisp() );
		int new_idx = TabImages.size() - 1;
		if( TabImages.elementAt(new_idx).load_image_whisp( filename ) ) return new_idx;
		return -1;
	}

	public imageWhisp GetImages(int idx) {
		return TabImages.elementAt(idx);
	}

	public int GetNbImages() {
		return TabImages.size();
	}

	/**
	 * sizeTabImages is only reset here and not used for indexing.
	 */
	public void ClearTabImages() {
		TabImages.removeAllElements();
		sizeTabImages = 0;
	}

	/**
	 * The tables must exist before InitAll runs, because InitAll walks TabStatusFile and rebuilds
	 * TabStatusServ and Table_Data_Input.
	 */
	public CHandler(){
		
		TabStatusFile = new Vector<StatusFile>(0,10); 
		
		Table_Data_Input = new Vector<St_Data_Input>(0,1);
		
		TabImages = new Vector<imageWhisp>(0,10);

		Request 	= new Vector<Request_desc>( 100 , 1 ) ;
		// Preallocates all 100 request descriptors so that Script and Script_Completed can use
		// elementAt without adding entries.
		for( int i=0;i<100;i++) {
			Request_desc local = new Request_desc();
			Request.add( local );  
		}
			
		stop_reception = false; 
		
		RedrawOn = false;
		DisplayWindows = true;
		GotoInUsed = false;
		SetMessageInUsed = false;
		state = 0;
		PtCurrentPage = null;
		// Published before InitAll so that code reaching the handler through PtHandler sees this
		// instance.
		PtHandler = this;  
		diff = null;
		InitAll();
		My_notifications.LoadConfig();
		NotificationMode = false;
		timer_handler = null;
		downloading = true;
		notification = false;
	 
	}

	/**
	 * Releases diff and the current page and empties the status and input tables; TabImages and
	 * the static connection fields are left as they are.
	 */
	public void delete() {
		if( diff != null ) {
			diff.delete();
			diff = null;
		}
		TabStatusServ.removeAllElements();
		TabStatusFile.removeAllElements();
		Table_Data_Input.removeAllElements();
		if( PtCurrentPage != null ) {
			PtCurrentPage.delete();
			PtCurrentPage = null;
		}
		MemDC = null;
	}

	/**
	 * Returns maxMemory minus the heap in use (totalMemory minus freeMemory), that is how much
	 * more the heap may still grow. For example, with a 256 MB maximum, 64 MB total and 16 MB
	 * free, 48 MB is used and 208 MB is returned. If the Runtime calls throw, max becomes 0 and
	 * the result is 0 minus the last used value.
	 */
	public static long getFreeMemorySize()
	{
		long used = -1,max=0,free=0;
		try {
			final Runtime rt = Runtime.getRuntime();
			final long free_ = rt.freeMemory();	
			used = rt.totalMemory()-free_;
			max = rt.maxMemory();
		}
		catch (Exception e )
		{
			e.printStackTrace();
			max = 0;
		}
		
	  free = max - used;
	  return free;
	}
 
	void SetInactivityTimeout(int delay) {
		InactivityTimeout = delay ;
	}

	/**
	 * Converts a delay in milliseconds into ticks by integer division by CThreadTimer.portion1. A
	 * delay shorter than one portion gives 0, which OnTimer turns into -1 and fires on the very
	 * next tick. Exceptions are printed, not thrown.
	 */
	public void W_SetTimer(int timer_id , int delay) {
		try{
			switch( timer_id )
			{
				case mTimerReceptionObj:
					mTimerReceptionObj_cpt	= delay /CThreadTimer.portion1;
				break;
					
				case mTimer: 
					mTimer_cpt = delay/CThreadTimer.portion1;
				break;
				
				case mTimer_reload:
					mCTimer_reload_cpt = delay/CThreadTimer.portion1;
				break;
				
				case mInactivity: 
					mInactivity_cpt = delay/CThreadTimer.portion1;
				break;

				case mSimu: 
					mSimu_cpt = delay/CThreadTimer.portion1; 
				break;

				case mSend: 
					mSend_cpt = delay/CThreadTimer.portion1;
				break;
				
				default:
					mCTimer_cpt	= delay/CThreadTimer.portion1; 
				break;
			}
		}
		catch ( Exception e)
		{
			System.out.println(e.getMessage() );
		}
	}

	/**
	 * Writes -2 so that OnTimer stops counting that timer. Killing mSend also clears send_running,
	 * which lets the next Send start.
	 */
	public void W_KillTimer(int timer_id ) {
		
		switch( timer_id )
		{
			case mTimerReceptionObj:
				mTimerReceptionObj_cpt	= -2;
			break;
				
			case mTimer: 
				mTimer_cpt= -2;
			break;
			
			case mInactivity: 
				mInactivity_cpt= -2; 
			break;

			case mSimu: 
				mSimu_cpt= -2;
			break;

			case mSend: 
				mSend_cpt = -2;
				send_running = false;
			break;
			
			case mTimer_reload:
				mCTimer_reload_cpt = -2;
			break;
			
			default:
				mCTimer_cpt	= -2; 
			break;
		}
	}

	/**
	 * Same effect as OnFileReception.
	 */
	void stop_bbb() {
		
		OnFileReception();
	}
	
	/**
	 * Sets stop_reception before stopping, so that mCTimer expiries seen by OnTimer no longer run
	 * the page timer.
	 */
	void OnFileReception() {
		stop_reception = true; 
		try {
			StopReceptionCE(true); 
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The offline part (disconnecting and arming the reload timer) runs before the once check, so
	 * it happens even when another error_message or StopReceptionCE holds the guard. Only the
	 * message text is stored in error; ids 5 and those above 14 leave the previous text unchanged.
	 */
	void error_message(int id, boolean offline ) {
		flag = true; 
		if( offline ) {
			MenuManager.Disconnect();
			W_SetTimer( mTimer_reload, TEMPO_RELOAD );	
		}

		// Re-entry guard shared with StopReceptionCE; it is cleared again at the end of the
		// switch.
		if( once ) return; 
		once = true;
 		switch(id)
		{ 
		case 0 : error = LMessage.LoadString(15); break;
		case 1 : error = LMessage.LoadString(16); break;
		case 2 : error = LMessage.LoadString(17); break;	
		case 3 : error = LMessage.LoadString(18); break;
		case 4	 : error = LMessage.LoadString(19);  break;
		case 6 : error = LMessage.LoadString(20); break;
		case 7 : error = LMessage.LoadString(21);     break;
		case 8 : error = LMessage.LoadString(22); break;
		case 9 : error = LMessage.LoadString(23); break;
		case 10: error = LMessage.LoadString(24); 	break;
		case 11: error = LMessage.LoadString(25); break;
		case 12: error = LMessage.LoadString(45); break;
		case 13: error = LMessage.LoadString(46);  break;
		case 14: error = LMessage.LoadString(47);  break;
		default: 	break;		
		}
		once = false;
 		
	}
	  
	
	/**
	 * Resets navigation, load counters and state flags to a session with no site. InitTabServ runs
	 * first, but TabStatusServ is then emptied and rebuilt with only the placeholder slot, so
	 * every service must be added again by ReceiveService.
	 */
	void InitAll()
	{
		
		InitTabServ();
		 IndServ = 0;
		 HomeServ = 0;
		 IndPage = 0;
		 HomePage = 0;
		 l_mIndServ = -1;
		 l_mIndPage = -1;    
		 ActiveServName = "";


		 IndHistory = 0;  
		 HistoryInUsed = false;
		 ScriptRunning = false; 
		 NbLoadObj	= -1;
		 NbTotObj	= -1;
		 CptObjFile = 0; 
		 
		 
		 CptReceptionData	= -1;
		 x = 0;
		 y = 0; 
  
		 RequestIndex = -1;RequestId = -1;NbRequest = 0;compact = false;
		 
		 Init = true;
		 Loading = false;
		 Loaded = false;
		 NoSite = true;
		 Standby = false;
		 OffLine = true;
		 scriptmode = false;
		 Running = false;
		 RunningButOnlyOneTime = false;
		 Home = false;
		 send_running = false;
		 update_mode = false;
		 to_stop = false;
		 diff_update = false;
		 GotoInUsed = false;  
		 SetMessageInUsed = false;
		 UserPageChange = false;
		 DisplayWindows = true;
		 NbGdiBitmap = 0;
		 purgedGdiBitmap = false;
		 // Drops file data and recycles any cached bitmaps before the table is cleared, so that
		 // the bitmap memory is released now rather than later.
		 int max = TabStatusFile.size();
		 
		 for( int i = 0 ; i < max ; i++ ) {
			 StatusFile st_file = TabStatusFile.elementAt(i);			 
			 if( st_file.lg_data > 0) {
				 if(  st_file.f_data != null   ) {
					 st_file.f_data   = null; 
				 } 
			 }
			 if( st_file.hbitmap != null) {
				 st_file.hbitmap.recycle();
				 st_file.hbitmap = null;	 
			 }

		 }
		 
		 TabStatusFile.removeAllElements();  
		 TabStatusServ.removeAllElements();
		 Table_Data_Input.removeAllElements();
		 StatusServ st_serv =new StatusServ();
		 
		 st_serv.Serv = null;
		 st_serv.Status = false;  
		 TabStatusServ.addElement(st_serv);
 
		 st_serv = TabStatusServ.elementAt(0);
		 
		 for( int i = 0 ; i < MAXPAGE ; i++ ) st_serv.PageCompleted[i]=false;  
		 
		 // Objects are removed from the page only when a page exists, which is not yet the case
		 // before OnCreate.
		 if( PtCurrentPage != null ) {
			DeleteAllObject ();  
		 }
		 
		 // Empties every history slot; IndHistory has already been reset to 0 above.
		 for( int i = 0 ; i < MAXHISTORY ; i++ ) {
			 TabHistory[i][0] = -1;
			 TabHistory[i][1] = -1;			 
		 }
		 	
	}
 
	/**
	 * Must run before StopReceptionCE, Open or ReceptionCE, which use PtCurrentPage and its timer
	 * without a null check.
	 */
	void OnCreate() { 
		PtCurrentPage = new CPage(0);
		timer_handler = new CThreadTimer("timer_handler"); 	
		PtCurrentPage.PutNotificationDirectory( whisp.Directory + "/" + whisp.NotificationDirectoryName );
	}
	
	/**
	 * Calls within 500 ms of the previous call are dropped, and they still move lastvibrateTime
	 * forward, so calls that keep arriving every 400 ms vibrate only once. The argument picks 100
	 * ms when true and 1000 ms when false.
	 */
	void vibrate(boolean disconnect_ou_local ){

		if( whisp.vibrate_prop == false ) return;
			
		long thistime = System.currentTimeMillis();
		if( thistime - lastvibrateTime < 500 ) {
			lastvibrateTime = thistime; 
			return;
		}
		lastvibrateTime = thistime;
		
		long vibrateTime;
		if( disconnect_ou_local == true )
			vibrateTime = 100;
		else 
			vibrateTime = 1000;
		
		whisp.vibe.vibrate( vibrateTime );
	}						

	/**
	 * Returns the static PtHandler, not necessarily this instance.
	 */
	public CHandler GetHandler(){
		return PtHandler;
	}

	public void SetHandler(CHandler in){
		PtHandler = in;
	}
	
	public synchronized void DeleteAllObject (){
		if( PtCurrentPage != null ) {
			PtCurrentPage.DeleteAllObject();			
		}
	}

	/**
	 * Clears the service reference and the completed flags of every slot from 1 up, but keeps the
	 * slots themselves; slot 0 is not touched.
	 */
	void  InitTabServ(){
		int max = TabStatusServ.size();
		 
		for( int i = 1 ; i < max ; i++ ) {
			StatusServ  elem	= TabStatusServ.elementAt(i);
			
			elem.Serv = null;
			elem.Status = false; 	  
			for( int j = 0 ; j < MAXPAGE ; j++ ) elem.PageCompleted[j]= false;
		}
	}
	 
	void ResetTabStatusObj(){
		 
		 int max = TabStatusFile.size();
		 
		    for( int i = 0 ; i < max ; i++) {
		      StatusFile elem = TabStatusFile.elementAt(i);
		    }
	}  

	Vector<StatusFile> get_tabStatusFile()	{
		if( TabStatusFile.size() > 0 )
			return TabStatusFile;
		else 
			return null;
	
	}

	int get_StatusFile_number() {
		return CptObjFile;
	}
	
	/**
	 * Copies the name into a zero-padded MAX_STR buffer, so a name longer than 32 bytes makes
	 * arraycopy throw. The number returned by get_num_service_name is used directly as the
	 * TabStatusServ slot. The page's objects are deleted only when it is the page being displayed.
	 */
	synchronized void CleanPage(  byte	[] 	  serv_name , int  pag_number ) {
		
		int 	serv_num;
		byte[] local_serv_name = new byte[MAX_STR];
		System.arraycopy( serv_name, 0 , local_serv_name, 0  , serv_name.length);
		
		  
		serv_num = diff.get_num_service_name( local_serv_name );
		
		  if( serv_num == -1 ) return;  
		
		  StatusServ  elem	= TabStatusServ.elementAt(serv_num);
		  
		  elem.PageCompleted[pag_number] = false;
		 
		  
		  diff.get_ptrnum_service(serv_num).clear_requested_page(pag_number);
		  
		  if( pag_number == IndPage ) { 
			  DeleteAllObject();
		  }	  
	}
	
	
	boolean  GetRedrawOn()
	{
	return RedrawOn;
	}

	/**
	 * Turning redraw on also posts message 1 at once; turning it off posts nothing.
	 */
	void SetRedrawOn(boolean on)
	{
		RedrawOn = on;   
		if( on == true ) {
			Message msgObj = new Message();
			msgObj.what = 1;		
			whisp.handler.sendMessageDelayed(msgObj, 0) ;
		}
	}

	/**
	 * Does nothing once to_stop has been set by StopReceptionCE, which ReadBBSiteFromFile clears
	 * again.
	 */
	void Refresh()
	{
		if( to_stop ) return;
		if( GetRedrawOn() && GetCurrentWnd() != null )  {  
			GetCurrentWnd().Invalidate("Refresh");
		}
			
	}

	int GetCurrentIdServ() {
		return IndServ;
	}

	int GetCurrentIdPag(){
		return IndPage;
	}

	CPage GetCurrentPage() {

		return PtCurrentPage;
	}

	my_canvas  GetCurrentWnd()
	{
		return my_canvas.GetCanvas(); 

	}

	Canvas GetCurrentDC()
	{
	return MemDC;
	}

	void SetCurrentDC( Canvas p_cavas  )
	{
		MemDC = p_cavas;
	}
	
    /**
     * Called on each tick. It first decrements every armed counter, then handles each counter that
     * has just reached -1. Most handlers disarm their counter, but mTimerReceptionObj stays at -1,
     * so its SetMessage call repeats on every tick until that timer is killed or rearmed.
     */
    void OnTimer() {
	
    			   if( mTimerReceptionObj_cpt >= 0 )	 	mTimerReceptionObj_cpt--;
    			   if( mTimer_cpt >= 0 )			 	mTimer_cpt--;
                   if( mInactivity_cpt >= 0 )			mInactivity_cpt--;    			   
                   if( mSimu_cpt >= 0) 					mSimu_cpt--;                     
                   if( mSend_cpt >= 0) 					mSend_cpt--; 
                   if( mCTimer_cpt >= 0) 				mCTimer_cpt--;
                   if( mCTimer_reload_cpt >= 0) 		mCTimer_reload_cpt--;
                   
                   // While data has arrived (CptReceptionData is not -1), an expired reception
                   // timer resets the caption and lets SetMessage recompute progress.
                   if( mTimerReceptionObj_cpt==-1  && CptReceptionData != -1 )   SetMessage(  whisp.DescriptionApplicationName , 0);
                   
            	// The wait for services expired before any data arrived: an error is reported when
            	// windows are shown, the display is cleared for non-transactional sites and NoSite
            	// is set again.
            	if( mTimer_cpt == -1 && CptReceptionData == -1 ) 
            	{
            		W_KillTimer( mTimer );
            		SetMessage( messages_.LOADSTRING(2), -1);     
         	
            		if( DisplayWindows  ) {            			
                		error_message(1, false);
            		}
            		// Catches the NullPointerException thrown when diff.BB_site is null.
            		try {
            			if( diff!=  null && diff.BB_site.get_sitetype()!=BBsite.ST_TRANSAC )
            				ResetDisplay();
            		}
            		catch (java.lang.NullPointerException e ) {
            			e.printStackTrace();
            		}

            		NoSite =true;    
            		
            	}
                   

            	// Inactivity expiry is treated as an offline error, so error_message disconnects
            	// and arms the reload timer before message 100 is posted.
            	if ( mInactivity_cpt==-1 )  
            	{
            		W_KillTimer(mInactivity);
            		if( DisplayWindows  ) error_message(11, true);
            		Message msgObj = new Message();            					          		
    				msgObj.what = 100;
    				whisp.handler.sendMessageDelayed(msgObj, 0) ;    				
            	}
 
            	 if ( mSimu_cpt==-1 )  
            	 {
                    W_KillTimer(mSimu);

         			if( DisplayWindows  )
        				error_message(1, true);
            	 }

                 // A transactional Send with no reply within mSend_max ends through SendComplete,
                 // which releases send_running.
                 if ( mSend_cpt==-1 )  
            	 {
                    W_KillTimer( mSend );   
        			SendComplete();  
            	 }
                 
                 
          		// The counter is set to -2 before the page's OnTimer runs, so the page may rearm
          		// it with W_SetTimer during that call.
          		if( mCTimer_cpt== -1  		) 
          		{ 
          			if( PtCurrentPage != null  ) {
          				mCTimer_cpt = -2; 

          				if( !stop_reception ) {
          					ActionPage = true;

          					PtCurrentPage.OnTimer();
          					ActionPage = false;

          				}
          			} 
      			} 
          		
         		// Fires TEMPO_RELOAD milliseconds after an offline error and opens the configured
         		// alternate site and page.
         		if( mCTimer_reload_cpt== -1  		) 
         		{
         			if( whisp.alternateSiteAvailable ) {
         				Open( whisp.alternateSite , whisp.alternatePageErreurcon );
         			}         			
         			mCTimer_reload_cpt = -2;
         		}     		
	}

	/**
	 * Builds PtCurrentPage from the objects of page f_IndPage of service slot f_IndServ. The
	 * return value is 0 both when the page is not yet complete and after a successful build; -8
	 * means init_tables failed, -3 that Running was cleared mid-load, -1 that nothing could be
	 * read (or one-time mode), and -2 that the maximum object count is unknown. Only -2 is acted
	 * on by GotoPage.
	 */
	int LoadPage( int f_IndServ , int f_IndPage )  throws ParserConfigurationException {
		RedrawOn = false;

		try {
		
			StatusServ  elem	= TabStatusServ.elementAt(f_IndServ);

			services serv_elem = elem.Serv;
			int max_objet = serv_elem.get_max_objet_page( f_IndPage ) ;
			int nb_arrived = serv_elem.get_number_objet_page( f_IndPage );
			
			// The page is built only once every object counted by get_max_objet_page has arrived;
			// otherwise 0 is returned and RedrawOn stays false.
			if( max_objet!= nb_arrived ) {
				return 0;
			}
			
			PageRedrawn = false;
			notification = false;
			
			objet	f_objet = new objet();
	
			SetMessage(  whisp.DescriptionApplicationName , 0);
			PtCurrentPage.SetVersionPag( serv_elem.get_service_version() ); 
			String desc = serv_elem.get_service_description(); 
			// The service description is applied to the page before any object is read.
			PtCurrentPage.LoadProcessInstr( desc.getBytes() );   
			l_mIndPage = f_IndPage;
			l_mIndServ = f_IndServ;
			
			timeDuration = System.currentTimeMillis();			
			
			Table_Data_Input.clear();
	
			int local_nb_objets_in_page	= serv_elem.get_number_objet_page( f_IndPage );
	
			
			boolean end = false;
			if( PtCurrentPage.init_tables( local_nb_objets_in_page ) == false ) return -8;

			// The inner loop drains objects from the service. If a bitmap purge happened while an
			// object was read, the page is emptied, the service is told to hand the page out again
			// and the outer loop restarts from the first object; end becomes true only after an
			// object is read with no purge pending.
			while(end == false) {
				boolean read = false;
				while( serv_elem.get_next_objet_page( f_IndPage, f_objet) != -1 ) {
					read = true;
					PtCurrentPage.ReadObject( f_objet.ptr_containt , f_objet.page_number , f_objet.ident ); 
					
					// Checked after every object so that StopReceptionCE can abandon a long load
					// by clearing Running.
					if( Running == false ) {
						System.out.println("Arret  chargement objets ...");
						return -3;
					} 
					// GetpurgedGdiBitmap clears the flag as it reads it, so one purge causes only
					// one restart.
					if( GetpurgedGdiBitmap() == true ) {
						end = false;
						
						PtCurrentPage.DeleteAllObject();
						TabStatusServ.elementAt(f_IndServ).Serv.clear_requested_page(f_IndPage);
						System.gc();
						break;
					}
					end = true;   
				}
				
				// nothing left to hand out: the page is not loaded, as in the one-time mode
				if( ( RunningButOnlyOneTime || read == false ) && end == false ) {
					IndPage = f_IndPage;
					return -1; 
				}
			}

			// ResizeScreen is set by GetInputEntry when a screen-size input is registered, and is
			// applied once here.
			if( ResizeScreen ) { 
				PtCurrentPage.ResizeScreen(); 
				ResizeScreen = false;
			}
			
			RedrawOn = true;
			int _nb_objets_in_page	= serv_elem.get_number_objet_page( f_IndPage ); 
			IndPage = f_IndPage;

			 
			if( NbLoadObj != _nb_objets_in_page || NbLoadObj != NbTotObj ) {
				NbLoadObj =_nb_objets_in_page;
			} 
			
			NbTotObj = serv_elem.get_max_objet_page(f_IndPage);
			
			// A maximum of -1 is returned as -2, which makes GotoPage clean the page.
			if( NbTotObj  == -1 ) return -2;
				
			// All objects are present: the page is marked complete, its access count is set, and
			// message 999999 is posted to display it.
			if( NbLoadObj == NbTotObj && NbTotObj != -1 &&NbLoadObj != -1  ) {
				StatusServ  el_elem	= TabStatusServ.elementAt(f_IndServ);
				el_elem.PageCompleted[f_IndPage] = true;
							
				serv_elem.put_acces_count(f_IndPage, 1);
				PtCurrentPage.PageLoaded();
				RedrawOn = true;
						 
				Message msgObj2			= new Message();
				msgObj2.what			= 999999 ;
				whisp.handler.sendMessageDelayed(msgObj2, 0) ;   
								 
				// Navigation driven by the history methods sets HistoryInUsed, so those calls do
				// not record anything. Otherwise a page that differs from the current slot goes
				// into the next slot and everything after it is cleared. For example, with
				// IndHistory 2 holding (1,5), loading (1,7) writes (1,7) into slot 3 and empties
				// slots 4 to 99. No entry is added once IndHistory reaches MAXHISTORY - 1.
				if( IndHistory < MAXHISTORY - 1 && HistoryInUsed == false ) {
					if( TabHistory[IndHistory][0] != f_IndServ ||  
						TabHistory[IndHistory][1] != f_IndPage )	{
						TabHistory[++IndHistory][0] = f_IndServ;
						TabHistory[IndHistory][1] = f_IndPage;
						ClearHistory();
					}
				}
				
				// The page timer is started only once the page is complete.
				PtCurrentPage.ActiveTimer(true);
				
				// notification is set by Associate or AddInput for file and indirect inputs during
				// the object load.
				if( notification )  {

					PtCurrentPage.CreateNotificationThread( );
					PtCurrentPage.StartNotificationThread();
				}
				 
				
			}	
		}
		catch (IndexOutOfBoundsException e) { 
			e.printStackTrace();
			
		}
		return 0; 
	}
	
	
	
	/**
	 * Returns the TabStatusServ slot of the active service whose service number equals IndServ, or
	 * -1. The index is incremented before it is used, so slot 0 is never examined, and the search
	 * stops after diff.nb_services slots. For example, with two services whose numbers are 1 and
	 * 2, asking for 2 examines slots 1 and 2 and returns 2.
	 */
	int GetInternalIndServ( int IndServ ) {
		int i = 0 , found = -1;
		int size = diff.nb_services, max = TabStatusServ.size();
		while( i < size && found == -1 ) {
			i++;
			if( i < max ) 
				if( TabStatusServ.elementAt(i).Status == true ) {
					services serv_elem = TabStatusServ.elementAt(i).Serv;
					if( serv_elem.get_service_number() == IndServ ) {
						found = i;
					}
				}
		}
		return found;
	}
	
	
	
	/**
	 * Needs a non-null diff, because diff.delete is called without a check. Any earlier session is
	 * stopped and reset before a new service_diffusion listening on port is created.
	 */
	void Search( String address, int port){
		
    	if( TCPsocket.resolve_address( address , "") == -1  ) {
			return; 
		}
       	
    	try {
    		StopReceptionCE(false);
    	}
    	catch( InterruptedException e) {
    		e.printStackTrace();
    	}
    		
    	InitAll();
   		diff.delete();
   		diff = null;
    	diff = new service_diffusion();
    	diff.put_address_diff(new String(""));
    	diff.num_port = port;   
    	// Reset before reception starts, because StopReceptionCE left it true.
    	stop_reception = false; 
    	if(diff.init_reception() == false ) return; 
    	
    	
        SetMessage( messages_.LOADSTRING(4) , -1);
        
          
        // On failure the error is reported and OffLine stays true; the service and reception
        // timers are armed only after a successful start.
        boolean res =  diff.start_reception(false);
		if( res == false ) {

			error_message(4, false);    			
			return;
		}
    	OffLine = false;
    	
    	if(diff.BB_site.get_sitetype()!=BBsite.ST_TRANSAC ) {
 			LoadFindBBsiteBitmap();
    	}
    	
       	W_SetTimer( mTimer , mTimer_max );// Attente services 1 minute 
      	W_SetTimer( mTimerReceptionObj , mTimerReceptionObj_max );

    	
	}
	
	
	/**
	 * Resolves both names through diff. A service number of 0 or below, or a page name not found,
	 * leaves the current page unchanged.
	 */
	void GotoPage(String ServiceName, String PageName , int redrawmode)  {
		if( ServiceName.equals("") == false )  {
			int i_num_service_name = diff.get_num_service_name(ServiceName.getBytes());
			int i_num_page_name = i_num_service_name > 0 ? diff.get_ptrnum_service(i_num_service_name).find_num_page(PageName) : -1;
			if( i_num_service_name > 0 && i_num_page_name != -1 ) {
				GotoPage( GetInternalIndServ(i_num_service_name) , i_num_page_name , redrawmode );
			}
		}
	}
	
	/**
	 * An empty service name means the current service. Otherwise the name is copied into a
	 * zero-padded MAX_STR buffer, so it must be at most 32 characters long.
	 */
	void GotoPage(String ServiceName, int PageNumber , int redrawmode)  {
		if( ServiceName.equals("") == false )  {
			byte [] local = new byte[MAX_STR];
			System.arraycopy( ServiceName.getBytes(), 0, local, 0, ServiceName.length());
			int i_num_service_name = diff.get_num_service_name(local); 
			
			if( i_num_service_name > 0 ) {			 
				diff.get_ptrnum_service( i_num_service_name )  ; 
				GotoPage( GetInternalIndServ(i_num_service_name) , PageNumber , redrawmode );
			}
		}
		else {
			GotoPage( IndServ , PageNumber , redrawmode );
		}
	}

	/**
	 * Cleared by GotoPage just before LoadPage and set by SetUserAtionPageChange.
	 */
	boolean UserPageChange = false;
	  
	boolean UserAtionPageChange() {
		return UserPageChange;
	}
	
	void SetUserAtionPageChange() {
		UserPageChange = true; 
	}
	/**
	 * Accepts service numbers 1 to 16 and pages 0 to MAXPAGE - 1; other values are ignored. Each
	 * call clears the page inputs and restarts the inactivity timer, even when another GotoPage is
	 * already running and GotoInUsed makes this one skip the load.
	 */
	void  GotoPage( int IndServ , int IndPage , int redrawmode )   {
		
		 
		if( IndPage < 0 || IndPage >= MAXPAGE ) return;
		if( IndServ <= 0 || IndServ > 16 ) return;
		
		try {
			Table_Data_Input.clear();
			W_KillTimer( mInactivity );
			W_SetTimer( mInactivity , InactivityTimeout );
			
			if( GotoInUsed == false  )  { 
			
				GotoInUsed = true;			

				RedrawMode = redrawmode;
				
				// nothing to load if the service doesn't exist
				if( GetInternalIndServ( IndServ ) != -1 && PtCurrentPage != null  ) {	
					// TabStatusServ is indexed with the service number itself here, which relies
					// on slot numbers matching service numbers as ReceiveService lays them out.
					StatusServ serv_elem = TabStatusServ.elementAt(IndServ);
					// false if page not completed ; 
					if( serv_elem.PageCompleted[IndPage]== false || IndPage != this.IndPage || IndServ != this.IndServ   )
					{
						// Leaving the current page: objects are dropped, NbLoadObj is reset so
						// LoadPage recounts, and the service's page cursor and requested state are
						// reset before the description is reapplied.
						if( !(IndPage == this.IndPage && IndServ == this.IndServ ) ) {
							this.RedrawOn = false;
							
							DeleteAllObject();
							
							NbLoadObj = -1;
							
							services s_serv =TabStatusServ.elementAt(IndServ).Serv;
							s_serv.go_page_number( IndPage );
							s_serv.clear_requested_page( IndPage );

							String description = TabStatusServ.elementAt(IndServ).Serv.get_service_description();
							PtCurrentPage.LoadProcessInstr( description.getBytes() );
						}
						// Switching services marks the old service inactive and the new one active
						// and moves the new service's cursor to the target page.
						if( this.IndServ != IndServ ) {

							TabStatusServ.elementAt(GetInternalIndServ( this.IndServ  )  ).Serv.set_inactif();  
							this.IndServ = IndServ;
							TabStatusServ.elementAt(GetInternalIndServ( this.IndServ  )  ).Serv.set_actif();  					
							
							int ret = TabStatusServ.elementAt(this.IndServ).Serv.go_page_number( IndPage );
							
							if( ret != -1 ) {
								TabStatusServ.elementAt(this.IndServ).Serv.clear_requested_page( IndPage );
							}
							ActiveServName = TabStatusServ.elementAt(IndServ).Serv.get_service_name() ;
						}
						
						UserPageChange = false;
						// A result of -2 means the maximum object count is unknown; CleanPage then
						// clears the page's completed flag and its requested state.
						if( LoadPage( this.IndServ , IndPage ) == -2 ) {
							
							CleanPage(  serv_elem.Serv.service_name.getBytes() ,  IndPage ); // Reprise page
							GotoPage( IndServ , IndPage , 0 );	
						} 	
					}
				}
				// Released here on the normal path and in the catch block on failure, so an
				// exception does not leave GotoPage locked.
				GotoInUsed = false;

			}
		}
		catch (Exception e) {

			e.printStackTrace();
			GotoInUsed = false;
		}

		return;
	}
 	
	
	/**
	 * Empties every slot after IndHistory, which discards the forward history.
	 */
	void ClearHistory() 
	{
		int i =  IndHistory+1;
		while( i < MAXHISTORY )
		{
		 TabHistory[i][0] = -1;
		TabHistory[i][1] = -1;
		i++;
		} 
	}

	
	/**
	 * True only when a slot before the current one holds a page.
	 */
	boolean IsPrevious(  )
	{

			if( IndHistory  > 0 && TabHistory[IndHistory-1][0]!=-1 && TabHistory[IndHistory-1][1]!=-1   ) {
				return true;
			}
			return false;		
	}	


	/**
	 * HistoryInUsed stops LoadPage from adding a history entry while walking back, and IndHistory
	 * is moved before the call so the new current slot is the one shown.
	 */
	void PreviousPage(int redrawmode) 
	{

		if( IsPrevious( ) == true  && GotoInUsed == false )
		{
			HistoryInUsed = true;
			--IndHistory;
			GotoPage( TabHistory[IndHistory][0] , TabHistory[IndHistory][1] , redrawmode );
			HistoryInUsed = false;
		}
	}
	
 
	
	/**
	 * Setting IndPage to -1 makes GotoPage treat the current history page as a different page, so
	 * it is rebuilt from scratch.
	 */
	void  Refresh_Page( )  
	{
		if( GotoInUsed == false ) 
		{
			HistoryInUsed = true;
			IndPage = -1;
			GotoPage( TabHistory[IndHistory][0] , TabHistory[IndHistory][1] , 0 );
			HistoryInUsed = false;
		}
	}
	
 
	/**
	 * True only when the next slot exists and holds a page.
	 */
	boolean IsNext(   )
	{
		if( IndHistory  >= 0 && IndHistory < MAXHISTORY - 1 && TabHistory[IndHistory+1][0] != -1 && TabHistory[IndHistory+1][1] !=-1)
		{
			return true;
		}
		else
			return false;
	}

 
	void NextPage(int redrawmode  )
	{
		if(  IsNext( ) == true     && GotoInUsed == false  )
		{

			HistoryInUsed = true;
			++IndHistory;
			GotoPage( TabHistory[IndHistory][0] , TabHistory[IndHistory][1] , redrawmode );
			HistoryInUsed = false;
		}
	}
 
	/**
	 * Clearing Running and setting stop_reception stop LoadPage and the page timer. It then waits
	 * up to 100 × 100 ms = 10 s for a running script and another 10 s for a send. PtCurrentPage
	 * must not be null. The connection details are saved and reception is stopped whenever diff
	 * exists; the state reset after that is skipped when the once guard is already held.
	 */
	void StopReceptionCE(boolean OnExit) throws  InterruptedException {
		System.out.println("StopReceptionCE");
		
		RedrawOn = false;
		Running = false;  //  Blocage de la boucle d'attente chargement objets
		stop_reception = true;

 
		if( diff != null ) diff.resume = false;
		W_KillTimer( mTimer );
		W_KillTimer( mTimerReceptionObj );
		W_KillTimer( mSend );
		W_KillTimer( mInactivity );	
		// Dereferences PtCurrentPage, which OnCreate creates.
		PtCurrentPage.PtTimer.ActiveTimer(false); 
	
		int cpt = 100 ; 
		while( ScriptRunning && cpt != 0 ) {
			 try {
				 Thread.sleep(100);
				 cpt--;
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }					 
		 }			
		 cpt = 100 ;
		 while( send_running && cpt != 0) {
			 try {
				 Thread.sleep(100);
				 cpt--;
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }					 
		 }
        if( diff != null ) { 
            LastAddrConnection = diff.address_diff; 
            LastPortConnection  = diff.get_num_port();
            LastTypeServiceConnection = diff.BB_site.get_sitetype(); 
            LastConnectionMode = OffLine;
			
            diff.stop_reception();
            
    		if( once ) return;
    		once=true;   
			stop_reception = false;
			to_stop = true;
			OffLine = true;
			Loaded = false;
			Loading = false;
			Home = false;
			send_running = false;
			
	        My_notifications.SaveConfig();
			
            for( int i = 0 ; i < MAXHISTORY ; i++ ) {
                TabHistory[i][0] = -1;
                TabHistory[i][1] = -1;                         
            }
            IndHistory = 0;			
			once = false;
        }
	}

	 
	/**
	 * Looks in the assets root for a folder named after the path and resolution; for example, path
	 * "res" at 720 × 1280 picks "res_720_1280" when such a folder exists, or else keeps "res". A
	 * directory with the chosen name is then created under whisp.Directory if it does not exist.
	 */
	String FindDirectoryRessources ( String path_ressource , int ResolutionX , int ResolutionY )
	{
		
		whisp.path_ressource = path_ressource;
		
		try {
			String[] list = whisp.activity.getAssets().list("");
			for( String el : list ) {
				
				if( el.equals(path_ressource + "_" + ResolutionX + "_" + ResolutionY ) ) { 
					whisp.path_ressource = path_ressource + "_" + ResolutionX + "_" + ResolutionY ;
					break; 
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		File file = new File( whisp.Directory + whisp.path_ressource );
		if( file.exists() == false ) {
			file.mkdir();
		}
		return whisp.path_ressource;
		
    }
	
  	/**
  	 * Saves and unloads the current list, selects the directory for the current screen size, and
  	 * loads the list again; the order keeps the saved list tied to the old directory.
  	 */
  	void reinitDirectoryRessources ( String path_ressource ) {
		if( path_ressource != whisp.path_ressource ) {
			whisp.saveList();						
			whisp.UnPopulateList();
			whisp.path_ressource = FindDirectoryRessources ( path_ressource , whisp.dm.widthPixels , whisp.dm.heightPixels );
 			whisp.PopulateList();

		}
		
	}

	/**
	 * Only one Open can run at a time: openOnce is tested and set under the lock, and a second
	 * caller gets -1 at once. Every later exit resets openOnce under the same lock. It waits up to
	 * 20 × 100 ms = 2 s for a draw in progress before stopping the previous session, and returns 0
	 * when the file was read.
	 */
	int Open( String address, int page_num )
	{ 
		if( address.length() == 0 )
			return -1;
		

		l.lock();  
		boolean in = false;
		try {
			if( openOnce == false ) {
				openOnce = true;
			}
			else in = true;
		}
		finally {
			l.unlock();
		}
		if( in ) return -1;

		Message msgObj = new Message();			
		msgObj.what = 0  ; 
		System.out.println("show Open " +  address +  " page "  + page_num );
		
		whisp.handler.sendMessageDelayed(msgObj, 0) ;
		
		// Clears flag on the handler held in PtHandler, which may differ from this instance.
		PtHandler.GetHandler().flag = false;
		whisp.connecte = true;
		int cpt = 20; 
		while( drawinprogress && cpt != 0 ) {
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }					 
			 cpt--;
		 }	
	
		try {
			StopReceptionCE(false);
 			
		}
		catch( InterruptedException e) {
			e.printStackTrace();
			l.lock();
			try {
				openOnce = false;				
			}
			finally {
				l.unlock();
			}				
			return -1;
		}
 		
           stop_reception = false;
           
           whisp.start_receive = true;
           whisp.connecte = true;

  		// Recorded before the read, so it holds the address even when the read fails.
  		LastOpenedOfflineService = address;
  		System.out.println("ReadBBSiteFromFile : " +  address);
  		 boolean res =  ReadBBSiteFromFile( address,page_num);
  		if( res == false ) {
  			msgObj = new Message();
  			msgObj.what = 1 ;
  			whisp.handler.sendMessageDelayed(msgObj, 0) ; 

       		l.lock();
    		try {
    			openOnce = false;
    			
    		}
    		finally {
    			l.unlock();
    		}				  			
  			return -1; 
  		}
		Running = true;
		
		msgObj = new Message();
		msgObj.what = 1 ;
		whisp.handler.sendMessageDelayed(msgObj, 0) ;
		

	      W_KillTimer( mInactivity );       
	      W_SetTimer( mInactivity , InactivityTimeout );	
	       

   		l.lock();
		try {
			openOnce = false;
			
		}
		finally {
			l.unlock();
		}				  					
		return 0;
	}
	
	/**
	 * Picks the loader by the extension found in the address. A .bbx file resets everything and
	 * loads the whole site. A .srx or .print file loads a single service and sets one-time mode.
	 * Any other address returns true without loading anything. page_num overrides the entry page
	 * unless it is -1.
	 */
	boolean ReadBBSiteFromFile(String address, int page_num ) { 
		W_KillTimer( mTimer );
		W_KillTimer( mTimerReceptionObj );
		W_KillTimer( mInactivity );
		W_SetTimer( mInactivity , InactivityTimeout );	

		diff = null; 
		stop_reception = false;
		diff = new service_diffusion();

		Log.e("edoc" , "ReadBBSiteFromFile " + address );
		if( address.indexOf(".bbx") != -1 ) { 
			InitAll();
			boolean res = diff.file_xml_to_service_diffusion( address );
			// nb_max_pages is set from the file's page count before the result is checked.
			if( diff.get_nb_pages_max() < MAXPAGE ) { 
				nb_max_pages = MAXPAGE;
			} 
			else 
				nb_max_pages = diff.get_nb_pages_max();

			if( res == false ) { 
				return false;
			}
			OffLine = true;
			whisp_user.Handler = this;
			NoSite = false;
			to_stop = false;
			Home = true;
			// A site with no services is accepted, but nothing is navigated to.
			if( diff.nb_services == 0 ) { 			
				return true;
			}
			// The order matters: ReceiveBBsite picks the entry service, ReceiveService fills
			// TabStatusServ and the entry page, and ReceiveData then navigates to them.
			ReceiveBBsite();
			ReceiveService();
			if( page_num!= -1 ) IndPage = page_num; 			
			Running = true; 
			ReceiveData();
			return true;
		}

		// The file is restored twice: once into a scratch service to learn its name, then into the
		// named service added to diff, which is reached as service 1.
		if( address.indexOf(".srx") != -1 || address.indexOf(".print") != -1 ) { 
			services serv = new services( true );
			if( serv.restore_service_from_file_xml( address ) == false ) { 
				diff.put_msg_error( serv.get_msg_error() );
				return false;
			}
			services _serv = new services( true );
			_serv = new services( true );
			_serv.put_service_name( serv.get_service_name() );
			diff.add_service(_serv);
			diff.get_ptrnum_service(1).restore_service_from_file_xml( address );
			diff.BB_site.put_service_entry( serv.get_service_name().getBytes());
			OffLine = true;
			whisp_user.Handler = this;
			NoSite = false;
			to_stop = false;
			Home = true;
			ReceiveBBsite();
			ReceiveService();
			if( page_num!= -1 ) IndPage = page_num; 			
			Running = true; 
			RunningButOnlyOneTime = true;
			ReceiveData();
			return true;
		}

		return true;
	}
	
	/**
	 * Stores conn for run() and starts the thread, returning 0 at once; the outcome of the
	 * connection is reported only through posted messages and state fields.
	 */
	int ReceptionCEThread( Connexion conn , boolean world ) {		
		this.conn = conn;
		receptionThread = new Thread( this );
		receptionThread.start();
		return 0;
		
	}

	@Override
	public void run() {
		try {
			ReceptionCE();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Network counterpart of ReadBBSiteFromFile. It stops and discards any previous diff and
	 * creates a new one for conn. For SSO mode it first tests the HTTP connection and reports the
	 * response code with message 60001. It returns 0 once reception has started and -1 otherwise.
	 */
	int ReceptionCE()  {

		int ret_value = -1;
		if( conn == null || conn.url == null || conn.url.length() == 0 ) { transac_running = false; return -1; }
		
		try { 
			if( diff != null  ) StopReceptionCE(false);
		}
		catch( InterruptedException e) {
			e.printStackTrace();
		}

		if( diff != null ) {
			diff.delete(); 
			diff = null;
			

			// Only slot 1 is removed here; InitAll below rebuilds the whole table anyway.
			if( TabStatusServ.size() > 1 ) {
				TabStatusServ.removeElementAt(1);
			}
		}
		
		diff = new service_diffusion();

		DeleteAllObject();
 
		IndPage = -1;
		IndServ = -1;
		
		// TCP connections store the address resolved by resolve_address; other protocols pass the
		// whole Connexion to diff.
		if( conn.protocol == Connexion.PROTOCOL_TCP ) {
			diff.put_address_diff( resolve_address(conn.url ));
			diff.num_port = conn.port;
		}
		else 
			
			diff.put_url_diff( conn );
		
		diff.BB_site.put_sitetype(conn.protocol);

		
		Running = true;
 

		// For transactional sites mSimu bounds the connection setup time and is killed as soon as
		// start_reception returns.
		if( diff.BB_site.get_sitetype()==BBsite.ST_TRANSAC  )  {
			W_SetTimer( mSimu , MAX_TEMPO_CONNECTION );
		}
		
		InitAll();
		DisplayWindows = true;

		Message msgObj = new Message();
		msgObj.what = 0;  
		whisp.handler.sendMessageDelayed(msgObj, 0) ; 
	  
		W_KillTimer( mInactivity );
		W_SetTimer( mInactivity , InactivityTimeout );

		if( whisp.AuthMode.equals( sso.getSsoMode1() ) ) {         				
			TCPsocket sock = new TCPsocket();
			AtomicInteger response_code = new AtomicInteger(0);
			boolean result = sock.test_http_connexion(this.conn, response_code );
			
			if( result == false ) {
				System.out.println("ReceptionCE::test_http_connection ERROR");
				msgObj = new Message();
				msgObj.what = 60001;  
				msgObj.obj = response_code.get(); 
				whisp.handler.sendMessageDelayed(msgObj, 0) ;
				transac_running = false;
				return -1;
			} 
			else System.out.println("ReceptionCE::test_http_connection OK");
		}

		WhispClient.IsFirstStarting = false; 
		
		if(  diff != null  ) { 
			boolean res =  diff.start_reception(true);
			
			// Reception started: NoSite stays true until ReceiveBBsite, and the service and
			// reception timers are armed.
			if( res ) {				
				 
				if( diff.BB_site.get_sitetype()==BBsite.ST_TRANSAC  ) {
					W_KillTimer( mSimu );
					
				}
	 
				NoSite = true;
				Home = false;
				OffLine = false;
				this.askForTransac = false;
				transac_running = false;
				W_SetTimer( mTimer , mTimer_max  );// Attente services 1 minute
				W_SetTimer( mTimerReceptionObj , mTimerReceptionObj_max );

				msgObj = new Message();
				msgObj.what = 1;
				whisp.handler.sendMessageDelayed(msgObj, 0) ;
				
				flag = false;
				whisp.connecte = true;
  				stop_reception = false;
  				whisp.start_receive = true;
				return 0;
			}
			else {
				if( diff!= null )  {
					if( diff.BB_site!= null  ) {
						if( diff.BB_site.get_sitetype()==BBsite.ST_TRANSAC  ) {
							W_KillTimer( mSimu );
						}
					}
				}

				if( DisplayWindows ) {
					System.out.println("ReceptionCE error_message(1, true);");
					error_message( 1, true );
				}

				this.askForTransac = false;
				transac_running = false;
			}

		}		
		return ret_value;
	}

	/**
	 * For each service 1 to diff.nb_services, appends a StatusServ slot and applies the service
	 * description. It must start from a table holding only the placeholder slot, so that the new
	 * slot i matches service i. IndServ is set to the entry service on every pass, and the entry
	 * service also sets HomePage and IndPage, becomes active and is moved to the entry page.
	 */
	void ReceiveService()
	{

		int i,serv_num;
 
		for( i = 1; i <= diff.nb_services ; i++ ) {
			services	serv_elem = null;

			boolean found = true;
			serv_elem = diff.get_ptrnum_service( i );
			if( serv_elem == null ) found = false;
			
			if( found == true ) {

				byte[] code = diff.BB_site.get_service_entry();
				serv_num	= diff.get_num_service_name( code );
				
				IndServ = serv_num; 

				if( serv_elem.get_service_number() == serv_num ) 
					HomePage = IndPage  = serv_elem.get_page_entry();
			}
			if( found ) { 			
				StatusServ local	= new StatusServ() ;
			
				local.Serv		= serv_elem;
				local.Status	= true;								
				TabStatusServ.addElement(local);
			
				
				String desc = TabStatusServ.elementAt(i).Serv.get_service_description();
				PtCurrentPage.LoadProcessInstr( desc.getBytes() );
			
				StatusServ element	= TabStatusServ.elementAt(i) ;
				for( int j = 0 ; j < MAXPAGE ; j++ ) 	element.PageCompleted[j] = false;
			}
			if( found		&& 			IndServ ==i )  {	
				TabStatusServ.elementAt(IndServ).Serv.set_actif();
				  
				TabStatusServ.elementAt(IndServ).Serv.go_page_number(IndPage);  
				ActiveServName = TabStatusServ.elementAt(IndServ).Serv.get_service_name() ;					
				if( !update_mode ) SetMessage(  whisp.DescriptionApplicationName , 0);
			}  
		} 		
	}


	void ResetDisplay()  
	{
		DeleteAllObject();
		return;
	}

	/**
	 * If files were already counted, the whole session is reset first and the reception timer
	 * rearmed. The entry service becomes both IndServ and HomeServ, while IndPage and HomePage
	 * stay -1 until ReceiveService sets the entry page.
	 */
	synchronized void ReceiveBBsite()  {
		
		int serv_num; 
 
		if( CptObjFile > 0 ) 	{
			InitAll();
			W_SetTimer( mTimerReceptionObj , mTimerReceptionObj_max );
			Running = true;
		}
		SetMessage(  whisp.DescriptionApplicationName , 0);
	 
		Loading = true;
		NoSite = false;
		 
		
		byte [] serv_entry = diff.BB_site.get_service_entry();
		
		serv_num	= diff.get_num_service_name( serv_entry );
		
		IndServ = serv_num;
		 	
		IndPage = -1;
		 
		HomeServ = IndServ;
		HomePage = -1;

		W_KillTimer( mTimer );

	}

	/**
	 * Does nothing while another GotoPage runs; GotoPage also ignores the call while HomePage is
	 * still -1.
	 */
	void GotoHomePage() {
		if( GotoInUsed == false )  {
			HistoryInUsed = false;
			GotoPage( HomeServ , HomePage , 0);
		}
		return; 
	}
	
	/**
	 * Prepares for an updated site: per-service and per-file state is cleared, the current service
	 * and page are saved in l_IndServ and l_IndPage, and update_mode is set so ReceiveService
	 * keeps the caption. The entry service becomes current again and IndPage is -1 until the
	 * update ends.
	 */
	void ReceiveUpdateBBsite() {
		int i;
		int serv_num;
		
		l_IndServ = IndServ;
		l_IndPage = IndPage;
		
		InitTabServ();

		 ActiveServName = "";
		 NbLoadObj	= -1;
		 HistoryInUsed = false;
		 IndHistory = 0;
		 NbTotObj	= -1;
		 CptObjFile = 0; 
		 
		 
		 CptReceptionData	= -1;
		 
		 Init = true;
		 Loading = false;
		 Loaded = false;
		 NoSite = true;
		 Standby = false;
		 OffLine = false;
		 Home = false;
		 send_running = false;
		 update_mode = true; 
				
		 //	Suppression TabStatusFile

		int max =	TabStatusFile.size(); 
			
		for( i = 0 ; i < max ; i++) {
			StatusFile  elem = TabStatusFile.elementAt(i);
		
			if( elem.lg_data > 0) {
				if(  elem.f_data != null   ) {
					elem.f_data   = null; 
				} 
			}
			
			elem.FileName = "";
			// Releases each entry's Bitmap before the table is cleared.
			elem.Bitmap.DeleteObject();
		}
		
		TabStatusFile.removeAllElements();  
		
		TabStatusServ.removeAllElements();
		Table_Data_Input.removeAllElements();
		StatusServ local_element =new StatusServ( ) ;		
		local_element.Serv = null;
		local_element.Status = false;  
		TabStatusServ.addElement(local_element);
 
		for( i = 0 ; i < MAXPAGE ; i++ ) TabStatusServ.elementAt(0).PageCompleted[i]=false;
		
		 IndServ = l_IndServ;
		 IndPage = l_IndPage;
		 
		
		SetMessage(  messages_.LOADSTRING(14) , -1);
		Loading = true;
		NoSite = false;
		CptObjFile = 0;
		 
			byte [] serv_entry = diff.BB_site.get_service_entry();
			serv_num	= diff.get_num_service_name( serv_entry );			
			IndServ = serv_num;
			IndPage = -1;
			HomeServ = IndServ;
			HomePage = -1;
				

	}
	
	/**
	 * Ends an update started by ReceiveUpdateBBsite. A transactional site returns to the saved
	 * page, any other site goes to the current page of the home service. GotoInUsed is cleared
	 * afterwards whether or not a navigation ran.
	 */
	void EndUpdateBBsite() {
		
		CptReceptionData = 0;
		SetMessage( whisp.DescriptionApplicationName , 0);

		update_mode = false;
		NoSite =false;
		Loaded = true;
		Home = true;
		Running = true;   
		if( GotoInUsed == false )  {
			HistoryInUsed = false;  
			if( IndHistory > 0 ) IndHistory--; 
			DeleteAllObject();
			if( diff.BB_site.get_sitetype()== BBsite.ST_TRANSAC )
				GotoPage( l_IndServ  , l_IndPage , 0);
			else 
				GotoPage( HomeServ , IndPage , 0);
		}
		GotoInUsed = false;
	}

		

	/**
	 * Counts one more data reception and navigates to the current service and page unless another
	 * GotoPage is running.
	 */
	void ReceiveData()
	{
	 
		CptReceptionData++;
		Home = true; 
		if( GotoInUsed == false )   {
			HistoryInUsed = false;
			
			GotoPage( IndServ , IndPage , 0);
		} 		
	}

	/**
	 * True when every named entry among the first CptObjFile has arrived or holds data; entries
	 * with an empty name are ignored.
	 */
	synchronized boolean is_files_ok(  ) {
		StatusFile st_file;
		boolean found = true;
		
		for( int i =0 ; found == true && i < CptObjFile ;  i++ ) {
			 st_file =	TabStatusFile.elementAt(i);	
			 if( st_file.FileName.equals("") == false  ) {
				 if( st_file.FileArrived == false && st_file.lg_data == 0 && st_file.f_data == null ) { 
					found = false;
				}
			 }			 
		 }
		
		return found;
	}

	int 	NbEntryTabFile(	) {
		return CptObjFile;
	}
	
	int Nb_files_ok(  ) {
		StatusFile	st_file;
 
		int cpt = 0;

		for( int i = 0 ;  i < CptObjFile ;  i++ ) {
			 st_file =	TabStatusFile.elementAt(i);			
			 if( st_file.FileArrived == true   ) cpt++; 
		 }		 

		return cpt;
	}

	/**
	 * Returns 1 as soon as any counted entry has not arrived, otherwise 0.
	 */
	int Nb_files_Not_ok(  ) {
		StatusFile	st_file;
 

		for( int i = CptObjFile - 1 ;  i >= 0 ;  i-- ) {
			 st_file =	TabStatusFile.elementAt(i);			
			 if( st_file.FileArrived == false   ) { 
				 return 1;
			 } 
		 }
		return 0;
	}
	
	/**
	 * Marks the entry matching entry (ignoring case) as arrived, or appends a new arrived entry
	 * and counts it. The result is true only when the entry already existed.
	 */
	synchronized boolean AddLoadToTabFile( String entry ) { 
		StatusFile	st_file; 
		int idx		= -1;
		int max		= TabStatusFile.size();
 
		boolean found = false;
		
		do {
			idx++;
			if( idx < max ) {
				st_file =	TabStatusFile.elementAt(idx);

				if( st_file.FileName.equalsIgnoreCase(entry) )  {
					TabStatusFile.elementAt(idx).FileArrived = true; 
					found = true;
				}
			}			 
		 } while( idx < CptObjFile && found == false );   

		if( found == false ) {
			st_file = new StatusFile();
			st_file.FileName = entry;
			st_file.FileArrived = true;
			st_file.lg_data	= 0;
			st_file.f_data = null; 
		
			TabStatusFile.addElement( st_file );
			CptObjFile++;
		}
		
		return found;	
	}

	
	/**
	 * Registers a file the page needs, as not yet arrived, unless an entry with the same name
	 * (ignoring case) is already counted. Icon requests naming a .puf file are refused with false.
	 * The result is true when the entry already existed.
	 */
	boolean AddEntryToTabFile(	String entry_name , boolean ico ){
		int i;
		boolean found = false;
		StatusFile st_file ;
			
		if( ico == true && entry_name.indexOf(".puf") != -1 )  return false;
 
		for( i = 0 ; found == false && i < CptObjFile ;  i++ ) {
			 st_file =	TabStatusFile.elementAt(i);
 			if( st_file.FileName.equalsIgnoreCase(entry_name) ) 
			 	found = true;
		 } 

 
		if( found == false ) {			 
			st_file = new StatusFile();
			st_file.FileName = entry_name;
			st_file.FileArrived = false;
			st_file.lg_data	= 0;
			st_file.f_data = null; 

	
			TabStatusFile.addElement( st_file );
			

			CptObjFile++;  		
		}					
		return found;
	}
	
	/**
	 * Appends max - 1 entries numbered from pos + 1. For example, FILE_NAME "img", pos 10, max 4
	 * and END_FILE ".png" add img11.png, img12.png and img13.png. max of 1 or less adds nothing.
	 */
	void InsertFileEntries(	String FILE_NAME , int pos , int max , String END_FILE) {
		
		String filename;
	 
		StatusFile	st_file;
		for(  int i = 1 ; i < max ; i++ ) {
			st_file = new StatusFile();					
	 		filename = FILE_NAME + (i+pos) + END_FILE;
	 		st_file.FileName = filename;
			TabStatusFile.add( st_file );
			CptObjFile++;
		}									

	}
	
	/**
	 * Nothing happens until NbGdiBitmap + step would exceed MAX_GDI_BITMAP. Offline, the whole
	 * file table is emptied and CptObjFile reset; online, only the cached bitmaps are recycled and
	 * the entries kept. The returned flag may also be left over from an earlier purge that has not
	 * been read yet.
	 */
	boolean PurgeFileBitmap( int step ) { 
		StatusFile st_file;
		
		if( OffLine  ) {

			if( NbGdiBitmap + step > MAX_GDI_BITMAP ) { 
			
				
				for( int i = 0 ; i < TabStatusFile.size() ; i++ ) {
					st_file = TabStatusFile.elementAt( i );
		
					if( st_file.lg_data > 0) {
						if(  st_file.f_data != null   ) {
							st_file.f_data   = null; 
						} 
					}
					st_file.FileName = "";
					st_file.Bitmap.DeleteObject();				
				}
 
				TabStatusFile.removeAllElements();
				purgedGdiBitmap = true;
				NbGdiBitmap = 0;
				CptObjFile = 0;
			}
		}
		else {
			if( NbGdiBitmap + step > MAX_GDI_BITMAP ) {	
				for( int i = 0 ; i < TabStatusFile.size() ; i++ ) {
					st_file = TabStatusFile.elementAt( i );	
					if( st_file.hbitmap != null ) {
						st_file.hbitmap.recycle();
						st_file.hbitmap = null;
					}
				}
				purgedGdiBitmap = true;
				NbGdiBitmap = 0;
			}
		}
		return purgedGdiBitmap;	
	}
	
	/**
	 * Reads and clears the purge flag in one call, so LoadPage sees each purge once.
	 */
	boolean GetpurgedGdiBitmap() {
		boolean res = purgedGdiBitmap;
		purgedGdiBitmap = false;
		
		return res;
	}

	service_diffusion GetPtrServiceDiffusion() {
		return diff; 
	}
	
	void LoadFindBBsiteBitmap() {
		GetCurrentWnd().Invalidate("LoadFindBBsiteBitmap");  
	}
	
	int  GetState() {
		return state;
	}

	public int RGB(int r, int g , int b) {
		return Color.rgb( r,g,b);
	}
	
	boolean GetInit( ) { return Init; }

	boolean GetLoading() {return Loading; }
	boolean GetLoaded() {return Loaded; }
	boolean GetNoSite() {return NoSite; }
	boolean GetStandby() {return Standby; }
	boolean GetOffLine() {return OffLine; }
	boolean GetRunning( ) { return Running; }
	boolean GetHome( ) { return Home; }
	
	void SetInit( boolean bool ) { Init = bool; }
	void SetLoading( boolean bool ) { Loading = bool; }
	void SetLoaded( boolean bool ) { Loaded = bool; }
	void SetNoSite( boolean bool ) { NoSite = bool; }
	void SetStandby( boolean bool ) { Standby = bool; }
	void SetOffLine( boolean bool ) { OffLine = bool; }
	/**
	 * Turning Running on also posts message 1.
	 */
	void SetRunning( boolean bool ) { 
		Running = 	bool; 
		if( bool == true ) {
		
			Message msgObj = new Message();
			msgObj.what = 1;
			whisp.handler.sendMessageDelayed(msgObj, 0) ;    					          												
		}

	}
	void SetHome( boolean bool ) { Home = bool; }

	String GetMessage () { return OldCaption; }

	/**
	 * SetMessageInUsed drops calls that arrive while one is running. With a non-zero flag before
	 * loading completes, progress comes from diff.GetRemainingObjects minus Nb_files_Not_ok and is
	 * clamped to the highest value shown so far. For example, 60 remaining with 1 file pending
	 * gives 59, and with LastRemaining at 70 the caption reads "(70% loaded) ...". A result of 100
	 * or more with no file pending ends loading.
	 */
	void SetMessage( String caption , int flag ) {
		
		if( SetMessageInUsed == false ) {
			SetMessageInUsed = true;

			if( flag != 0 && Loaded == false ) {

				// Needs a non-null diff whenever a non-zero flag is passed before loading
				// completes.
				int	remaining = diff.GetRemainingObjects();

				if( remaining != -1 ) {
					int not_ok  =  Nb_files_Not_ok();
				
					
					if( remaining >= 100 &&  not_ok == 0 ) {
						setTitle( caption);
						OldCaption = caption;
						W_KillTimer( mTimer );
						W_KillTimer( mTimerReceptionObj );

						
						CptReceptionData = 0;						
						LastRemaining = 0;
						NoSite = false;
						Loaded = true;
					}
					else {
						remaining = remaining - not_ok;
						if( remaining >= LastRemaining ) 
							LastRemaining = remaining;
						else
							remaining = LastRemaining;
						
						caption="("+remaining+"% loaded) "  + caption;
						
						if( Running ) {
							if( caption.equals( OldCaption ) == false ) {
								setTitle( caption );							
								OldCaption = caption;							
							}
						}
					}
				}
				else { 
					setTitle( caption);
					OldCaption = caption;
				}				
			}
			else {

				if( OldCaption.equals( caption )== false ) {
					setTitle( caption);									
					OldCaption = caption;
				}
				LastRemaining = 0;
			}		

			
			SetMessageInUsed = false; 
		}
	}

	service_diffusion GetBBsite() {
	return diff;
	}
	
	boolean ExistEntry(int Ident) {
		boolean existe = false;
		for( int i = 0 ; existe == false && i < Table_Data_Input.size() ; i++ ) {
			if( Table_Data_Input.elementAt(i).IdInput == Ident ) {
				existe = true;
			} 
		}		
		return existe; 
	}


	/**
	 * Only multi-file and indirect inputs produce a notification; any other input, or an index out
	 * of range, gives null. Reading one clears its Modified flag. The action code depends on
	 * whether the handler is offline.
	 */
	textpad_notification GetNotificationData( int idx  ) {
		textpad_notification retval = null;	

		if(  idx  >= 0 && idx  < Table_Data_Input.size() ) {

			St_Data_Input element = Table_Data_Input.elementAt( idx  );
			if( element.Type != CGEdit.TYPE_MULTI_FILES && element.Type != CGEdit.TYPE_ALPHA_INDIRECT ) return null;
			retval = new textpad_notification( element.DataSource , element.Type ); 
			if( retval.Action == true ) {
				if( OffLine ) retval.TypeAction = 15;
				else retval.TypeAction = 5; 
			}
			else retval.TypeAction = 0;
			element.Modified = false;
		}
		return retval;

	}
	
	int GetInputEntryType( int idx )
	{
		if( Table_Data_Input.size() == 0 ) return 0 ;
		if( ( idx >= 0 && idx  < Table_Data_Input.size() ) ) 	
		        return Table_Data_Input.elementAt(idx).Type;		
		return 0;
	}

	/**
	 * idx is not range-checked, so it must be a valid index when the table is not empty. Only
	 * multi-file and indirect inputs accept the value; the result is its length, or -1.
	 */
	int UpdateInput( int idx , String data )
	{
		if( Table_Data_Input.size() == 0 ) return -1 ;
		
		if( Table_Data_Input.elementAt(idx).Type == CGEdit.TYPE_MULTI_FILES || Table_Data_Input.elementAt(idx).Type == CGEdit.TYPE_ALPHA_INDIRECT  ) {
			Table_Data_Input.elementAt(idx).DataSource  = data;
			Table_Data_Input.elementAt(idx).Modified  = true;
		}
		else return -1;
		return data.length();
		 
	}
	
	/**
	 * Returns the index of the input with this ident, appending a new empty entry when none
	 * exists. Registering a screen-size input sets ResizeScreen for the next LoadPage.
	 */
	int GetInputEntry( int ident , int type ) {
		int i = 0;
		boolean existe = false;
		int taille		= Table_Data_Input.size(); 
		while( i < taille  && existe == false ) { 
			 if( Table_Data_Input.elementAt(i).IdInput == ident  ) existe = true; 
			 else i++;
		} 
		if( existe == false ) {
			Table_Data_Input.insertElementAt(new St_Data_Input(),i);
			Table_Data_Input.elementAt(i).IdObject	= -1;
			Table_Data_Input.elementAt(i).Modified 	= false;
			Table_Data_Input.elementAt(i).DataSource = ""; 
			Table_Data_Input.elementAt(i).IdInput 	= ident;
			Table_Data_Input.elementAt(i).DataInput	= "";
			Table_Data_Input.elementAt(i).Type		= type; 
			
			if( type == CGEdit.TYPE_SIZE_SCREEN )
				ResizeScreen = true;
			
		}
		return i;
	}
	
	/**
	 * Removes every input, whatever name and page are passed.
	 */
	synchronized void CleanInput( String name , int id_page )
	{
		int taille		= Table_Data_Input.size();
		if( taille == 0 ) return ;
		taille--;
		for( int i = taille ; i >= 0 ; i-- ) {
			Table_Data_Input.removeElementAt(i);
		}
	}
	
	/**
	 * Returns -1 for an empty table, a null value or an index out of range, otherwise the value's
	 * length. Inputs of type 25 are stored empty.
	 */
	int InitInput(int idx ,String data  ) {
		
		int taille		= Table_Data_Input.size();
		if( taille == 0 ) return -1;
		if( data == null ) return -1; 
		
		if( ( idx < 0 || idx >= taille ) ) return -1;
		
		if( taille>0 && idx < taille ) {
			if( Table_Data_Input.elementAt(idx).Type != 25 ) 
				Table_Data_Input.elementAt(idx).DataInput  = data; 
			else { 
				Table_Data_Input.elementAt(idx).DataInput  = "";
			}
		}
		return data.length();
	}
 


	int GetAssociateObject(int idx  ) {
		if( Table_Data_Input.size() == 0 ) return -1;
		if( ( idx < 0 || idx >= Table_Data_Input.size() ) ) return -1; 
			return Table_Data_Input.elementAt(idx).IdObject; 
		
	}
	
	int GetNumberInputs() {
		return Table_Data_Input.size();
	}
	
	/**
	 * Links an input to a page object; file and indirect inputs also set notification so that
	 * LoadPage starts the notification thread.
	 */
	int Associate( int idx , int id_object )
	{

		int taille		= Table_Data_Input.size();
		if( taille != 0 && ( idx >= 0 && idx < taille ) ) {
			Table_Data_Input.elementAt(idx).IdObject = id_object;
			
			if( Table_Data_Input.elementAt(idx).Type == CGEdit.TYPE_MULTI_FILES || Table_Data_Input.elementAt(idx).Type == CGEdit.TYPE_ALPHA_INDIRECT  )
				notification = true;

			return id_object;
		}
		else {
			Log.e("eDoc  ", "Associate error  + index  "  + Integer.valueOf(idx).toString() );
			return -1;
		}
	}
	
	
	
	/**
	 * File and indirect inputs keep the value in DataSource and clear DataInput; other inputs
	 * change DataInput and set Modified only when the value differs. The result is the value's
	 * length, or -1 on bad input.
	 */
	int AddInput( int idx  ,String data  )
	{

		int taille		= Table_Data_Input.size();
		if( taille == 0 ) return -1;
		if( data == null ) return -1; 
		if( ( idx < 0 || idx >= taille ) ) return -1;
		
		if( Table_Data_Input.elementAt(idx).Type == CGEdit.TYPE_MULTI_FILES || Table_Data_Input.elementAt(idx).Type == CGEdit.TYPE_ALPHA_INDIRECT  ) {
			Table_Data_Input.elementAt(idx).DataInput	= ""; 
			Table_Data_Input.elementAt(idx).DataSource  = data;

			Table_Data_Input.elementAt(idx).Modified  = true;
			Log.e("eDoc  ", "AddInput + WhispIdent  "  + Integer.valueOf(idx).toString() +  " data : |" + data+"|" );
			notification = true;
		}
		else {
			if( Table_Data_Input.elementAt(idx).DataInput.equals( data ) == false ) {
				Table_Data_Input.elementAt(idx).DataInput  = data;
				Table_Data_Input.elementAt(idx).Modified  = true;
			}
		}
		return data.length();
	}
	

	int GetInputType(int	idx )
	{
		int taille		= Table_Data_Input.size();
		if( taille == 0 ) return -1;	
		
		if( idx >= 0 && idx < taille ) {
			return Table_Data_Input.elementAt(idx).Type;	
		}
		else return -1;
	}



 
    /**
     * Replaces every non-overlapping occurrence, left to right; for example, replace("a-b-c", "-",
     * "+") gives "a+b+c". source must not be empty: an empty source matches at the same offset
     * every time and the loop never advances.
     */
    public String replace( String text , String source, String dest) {
    	
    	StringBuffer res = new StringBuffer("");
    	
    	int idx = -1, offset= 0 ; 
    	while( true) {
    		idx = text.indexOf(source,offset);
    		if( idx >= 0 )
    			res.append(text.substring(offset, idx));
    		else {
    			res.append(text.substring(offset));
    			return res.toString();
    		}
    		res.append(dest);
    		
    		offset =  idx + source.length();
    	}
    	
    	
    }
    
    
    /**
     * In debug mode the file is read directly, otherwise through RMS.getRmsValue_pld. Missing data
     * or a parse error gives null.
     */
    Document parseFileInit(String filename) { 
   	
    	Document doc_xml = null;

		whisp.init_xpath();
    	byte [] buffer = whisp.debugMode ==true?RMS.getfiledata(filename):RMS.getRmsValue_pld(filename);
    	
    	if( buffer == null ) return null;
    	 

		ByteArrayInputStream fis = new ByteArrayInputStream(buffer);

    	  
    	try { 
    		doc_xml = whisp.dBuilder.parse(fis); 	    	  

       	} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
       	return doc_xml;

    }
    
	/*  Recherche de valeur de saisie dans le tableau de sauvegarde Table_Data_Input */
	String GetInput(int idx){

	// Returns the value that the form sends for input idx, or "" when idx is out of range. Most
	// types return a stored field. Location, cell, version, language and vocal types compute their
	// value when called, and the action types (INIT_VOCAL, INIT_CAMERA, INIT_IMU) run side effects
	// and return "".
	int	taille			= Table_Data_Input.size();
  String retval = "";
  
	if( taille == 0 ) return retval;

	if( idx >= 0 && idx < taille ) {
		switch( Table_Data_Input.elementAt(idx).Type ) {
			case CGEdit.ASR :
				retval =  Table_Data_Input.elementAt(idx).DataInput ;
				break;
			case 25 :
				retval =  Table_Data_Input.elementAt(idx).DataSource ;
				break;
			case CGEdit.TYPE_SCANNER :
				retval =   Table_Data_Input.elementAt(idx).DataSource	;
				break;
			// Builds "GPS|time=<date>T<time>|lat=..|long=..|altitude=..|speed=.." from the last
			// GPS fix and its own timestamp, or with NA values and the current time when there is
			// no fix.
			case CGEdit.TYPE_GPS : {
				if( whisp.mLocationManager ==null ) return "NA";
				
				Location location = whisp.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Date date = new Date();
				SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd");  
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
				String day = dateFormat.format(date.getTime());
				String time = timeFormat.format(date.getTime());


				
				if( location != null 	) {
					date = new Date( location.getTime() );
					day = dateFormat.format(date.getTime());
					time = timeFormat.format(date.getTime());
					String msg = "GPS|time=" + day+"T"+time+"|lat=" + location.getLatitude() 
						+"|long=" + location.getLongitude()
						+"|altitude=" + location.getAltitude()
						+"|speed=" + location.getSpeed()	;  
					
					retval = msg;
				}
				else {					 
					String msg = "GPS|time="+day+"T"+time+"|lat=NA"
						+"|long=NA|altitude=NA|speed=NA";					
					retval = msg;
				}
				break;
			}
				
				// mcc is the first three characters of the network operator code and mnc the rest.
				// Without a GSM cell location the fields are NA.
				case CGEdit.TYPE_CELLID : {
					if( whisp.telephonyManager ==null ) return "NA";
					GsmCellLocation location = whisp.telephonyManager.getCellLocation() instanceof GsmCellLocation ? (GsmCellLocation) whisp.telephonyManager.getCellLocation() : null;
					Date date = new Date(); 
					SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd");  
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
					String day = dateFormat.format(date.getTime());
					String time = timeFormat.format(date.getTime());
					
					
					
					if( location != null 	) { 
						String networkOperator = whisp.telephonyManager.getNetworkOperator();
						String mcc = networkOperator.substring( 0 ,   3   );
						String mnc = networkOperator.substring(   3   );
						int lac = location.getLac();
						int cid = location.getCid(); 
								
						String msg = "CellId|time=" + day+"T"+time+"|mnc=" + mnc 
							+"|mcc=" + mcc
							+"|lac=" + lac
							+"|cid=" + cid	;  
						
						retval = msg;
					
					}
					else {
						String msg = "CellId|time="+day+"T"+time+"|mnc=NA"
						+"|mcc=NA|lac=NA|cid=NA";					
						retval = msg;
					}
					break;
				}
				
				case CGEdit.TYPE_CUR_VERS  : {					 						
						retval = whisp.Version;
					break;
				}
				
				case CGEdit.TYPE_CUR_LANGUAGE  : {					 						
					retval = whisp.getCurrentLanguage();
					break;
				}
				case  CGEdit.TYPE_VOCAL_STATUS : {
					retval = String.valueOf(whisp.getVocalStatus() );
					break;					
				}
				
			// Type 300 returns the raw input without the shared return below.
			case 300  :
			     return Table_Data_Input.elementAt(idx).DataInput;
			// Expects an expression starting with document('name'). The file is parsed, and the
			// expression with that call removed is evaluated on it as a string; for example,
			// "document('cfg.xml')/root/a" reads cfg.xml and evaluates "/root/a". An expression
			// that fails to evaluate gives null, which Build_Form_bin skips.
			case CGEdit.TYPE_XPATH : {
				String local = Table_Data_Input.elementAt(idx).DataInput; 
				
				String FileName;
			
				
				int pos = local.indexOf("document('");
				
				if( pos == -1 ) { 
					return "";
				}
 
			 
 				String rest = local.substring(pos+"document('".length()); 
				int end = rest.indexOf("')");
				
 
			    FileName = rest.substring(0,end);
				if( FileName != null ) {
				
					String InputDoc = replace( local , "document('"+FileName+"')", "");				
					 
				    Document doc_xml = parseFileInit(FileName) ;
				    if( doc_xml == null ) return "";
				    
					try {
						retval = (String) whisp.xpath.evaluate(InputDoc, doc_xml , XPathConstants.STRING );
					} catch (XPathExpressionException e) {
						e.printStackTrace();
						retval = null;
					}
				}
				break;				
			}
			case CGEdit.TYPE_PACKAGE_INSTALLED : {
				return GetTextPadMode( Table_Data_Input.elementAt(idx).DataInput  );
			} 
 
			// Only the single character after the action marker is read, so the level must be one
			// digit.
			case CGEdit.TYPE_INIT_VOCAL : {  	
				String local = Table_Data_Input.elementAt(idx).DataInput; 
				String val="";  
				String ACTION =  "\\-\\ACTION\\-\\VOCAL\\-\\"; 
				
				if( local.indexOf(ACTION) == 0) {
					val = local.substring(ACTION.length(), ACTION.length() + 1);
					int v=0;
					try {
						v = Integer.parseInt(val ); 
						whisp.initVocal(v);  
					}
					catch (Exception e ) {
						System.out.println("bad Vocal Parameter " + val);
					}
				}			 
				
			}break;
			
			case  CGEdit.TYPE_INIT_CAMERA : {
				String local = Table_Data_Input.elementAt(idx).DataInput; 
				String val="";  
				String ACTION = "\\-\\ACTION\\-\\CAMERA\\-\\";
				
				if( local.indexOf(ACTION) == 0) {
					val = local.substring(ACTION.length(), ACTION.length() + 1);
					try {
						Integer.parseInt(val); 				
					}
					catch (Exception e ) {
						System.out.println("bad Camera Parameter " + val);
					}	
				}	
			}
			break;
			case  CGEdit.TYPE_INIT_IMU : {
				String local = Table_Data_Input.elementAt(idx).DataInput; 
				String val="";  
				String ACTION = "\\-\\ACTION\\-\\IMU\\-\\";
				
				if( local.indexOf(ACTION) == 0) {
					val = local.substring(ACTION.length(), ACTION.length() + 1);
					try {
						Integer.parseInt(val);  		
					}
					catch (Exception e ) {
						System.out.println("bad Camera Parameter " + val);
					}	
				}
			}
			break;
			
			case CGEdit.TYPE_CMD_LINE : {
				return WhispClient.commandLine;				
			}
			
			default :
				retval = Table_Data_Input.elementAt(idx).DataInput  ;
				break;
			}
	}
	return retval  ;
}
	
	void GSMCall(String num) { 
		callNumber( num); 
	}

	/**
	 * Takes the text after the first colon and starts an activity by class name in this package,
	 * passing the text as the "message" extra.
	 */
	void Facebook( String entry ) { 
		String msg = entry.substring( entry.indexOf(":")+1 );
		 
		Intent intent = new Intent( Intent.CATEGORY_LAUNCHER );
		intent.setClassName( whisp.activity.getPackageName() , "com.android.whisp.example" );
		Bundle bundle = new Bundle(); 
		bundle.putString("message", msg );
		intent.putExtras(bundle);
		try {
			whisp.activity.startActivity(intent);	
		}
		catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
    
    
    /**
     * The part before "&attachment=" is the mailto URI, with newlines encoded as %0A. The named
     * file is attached only when it resolves inside whisp.Directory.
     */
    void EMAILSend( String entry ) {
    	String _to;
    	int idx = entry.indexOf("&attachment=");
    	String filename = entry.substring(idx + "&attachment=".length());
    	
    	if( idx != -1 ) {
        	int i = 0;
        	boolean trouve = false;
        	while( i < CptObjFile && trouve == false ) {
        		if( TabStatusFile.elementAt(i).FileName.equalsIgnoreCase( filename ) ) {
        			trouve = true;	        			
        		}
        		else i++;        		
        	}
    		_to = entry.substring(0,idx);    		
    	}
    	else {    		
    		_to = entry;
    	}
    	 
    	Intent intent = new Intent( Intent.ACTION_SENDTO );    	 
    	intent.setType("image/png");     	 
        intent.setData( Uri.parse(_to.replaceAll("\\n", "%0A")) );
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       
       	if( idx != -1 && isInsideDirectory( whisp.Directory , filename ) ){
       		intent.putExtra( Intent.EXTRA_STREAM  , Uri.fromFile( new File(whisp.Directory + filename )));                	
        }
        whisp.activity.startActivity(intent);
        
    } 

    /**
     * Compares canonical paths, so names with ".." or symbolic links are judged by where they
     * resolve. A separator is added back when base ends with one, so "/data/app/" does not accept
     * "/data/appx/f".
     */
    private static boolean isInsideDirectory( String base , String name ) {
    	try {
    		String dir = new File( base ).getCanonicalPath();
    		if( base.endsWith( File.separator ) && !dir.endsWith( File.separator ) ) dir += File.separator;
    		return new File( base + name ).getCanonicalPath().startsWith( dir );
    	} catch (IOException e) {
    		return false;
    	}
    }

	/**
	 * description is split on '#' into a title and one to three button captions, so it needs at
	 * least one '#'. data is split on '-', and button k takes its action, integer and text
	 * parameters from fields 5k+2, 5k+3 and 5k+4. Too few fields or a bad number makes it return
	 * without showing anything.
	 */
	void Popup( String description , int ident ) {
		String data = GetInput( GetInputEntry( ident , 0 ) );
		if( data == null || data.length() == 0 ) return;

		popup box = new popup();
		String[] captions = Pattern.compile("#").split( description );
		box.Caption = captions[0];
		box.NbButtons = 1;
		String caption1 = captions[1];
		String caption2 = "";
		if( captions.length > 2 ) {
			caption2 = captions[2];
			box.NbButtons++;
		}
		String caption3 = "";
		if( captions.length > 3 ) {
			caption3 = captions[3];
			box.NbButtons++;
		}
		box.btns = new Buttons[box.NbButtons];
		box.btns[0] = new Buttons();
		box.btns[0].Caption = caption1;
		if( box.NbButtons >= 2 ) {
			box.btns[1] = new Buttons();
			box.btns[1].Caption = caption2;
		}
		if( box.NbButtons == 3 ) {
			box.btns[2] = new Buttons();
			box.btns[2].Caption = caption3;
		}

		// three fields per button: action name, first and second parameter
		String[] params = Pattern.compile("-").split( data );
		// With fewer than three fields nb is 0, and the default case returns without a popup.
		int nb = Math.min( box.NbButtons , params.length / 3 );
		try {
			switch( nb ) {
			case 1 :
				box.btns[0].ActionName = params[2];
				box.btns[0].Param1 = 0;
				if( params[3].length() > 0 ) box.btns[0].Param1 = Integer.parseInt( params[3].replace("\\", "") );
				box.btns[0].Param2 = params[4];
				break;
			case 2 :
				box.btns[0].Caption = caption1;
				box.btns[0].ActionName = params[2].replace("\\", "");
				box.btns[0].Param1 = 0;
				if( params[3].length() > 0 ) box.btns[0].Param1 = Integer.parseInt( params[3].replace("\\", "") );
				box.btns[0].Param2 = params[4].replace("\\", "");
				box.btns[1].Caption = caption2;
				box.btns[1].ActionName = params[7].replace("\\", "");
				box.btns[1].Param1 = 0;
				if( params[8].length() > 0 ) box.btns[1].Param1 = Integer.parseInt( params[8].replace("\\", "") );
				box.btns[1].Param2 = params[9].replace("\\", "");
				break;
			case 3 :
				box.btns[0].ActionName = params[2].replace("\\", "");
				box.btns[0].Param1 = 0;
				if( params[3].length() > 0 ) box.btns[0].Param1 = Integer.parseInt( params[3] );
				box.btns[0].Param2 = params[4];
				box.btns[1].ActionName = params[7];
				box.btns[1].Param1 = 0;
				if( params[8].length() > 0 ) box.btns[1].Param1 = Integer.parseInt( params[8] );
				box.btns[1].Param2 = params[9];
				box.btns[2].ActionName = params[12];
				box.btns[2].Param1 = Integer.parseInt( params[13] );
				box.btns[2].Param2 = params[14];
				break;
			default :
				return;
			}
		}
		catch ( Exception e ) {
			System.out.println("erreur paramtres Popup");
			return;
		}

		Message msgObj = new Message();
		msgObj.what = 15;
		msgObj.obj = box;
		whisp.handler.sendMessageDelayed(msgObj, 0) ;
	}

    /**
     * Answers "LANG#" with the locale language, "PARAMS#" with the command line and "SOFT#name"
     * with "1" or "0" for whether the package is installed; any other prefix gives "".
     */
    String GetTextPadMode( String param ) {
		if( param.indexOf("LANG#")==0 ) {
			return GetCurrentLang();
		}		
		else
			if( param.indexOf("PARAMS#")==0 )
				return GetCmdLine();
			
			else 
				if( param.indexOf("SOFT#")==0 ) 
					return IsPackageInstalled( param.substring("SOFT#".length()) );
		
				else 
					return ""; 
	}

	/**
	 * entry must contain "##": the number comes before it and the message after it.
	 */
	void SMSSend( String entry  )  { // num##msg
		int idx = entry.indexOf("##");
		String num = entry.substring(0,idx);
		String msg = entry.substring( num.length()+2 );
       	 SmsManager sms = SmsManager.getDefault();     	 
       	 sms.sendTextMessage( num, null, msg, null, null);        

	}
	
	
	/**
	 * Returns -1 without a bearer or while a transaction is running, otherwise 0 once the thread
	 * is started. The actual result is reported only through messages and state.
	 */
	int Transac( String addr, int port ,boolean complete )
	{		
		
		if( whisp.BearerConnected == false ) return -1;
			
		if( transac_running ) return -1;
		
		transac_running = true;
		Connexion conn = new Connexion();
		conn.url = addr;
		conn.port = port;
		conn.protocol = Connexion.PROTOCOL_TCP;
		return ReceptionCEThread( conn , complete) ;  
	}
  
    /**
     * Synchronous form of Transac: it stops the current session, creates an on-demand
     * transactional diff for the resolved address, and starts reception on the calling thread.
     */
    int Transac_old( String addr, int port ,boolean complete )
    { 
    	
    	if( whisp.BearerConnected == false ) return -1;
    		
    	if( transac_running ) return -1;
    	
    	transac_running = true;
    	if( TCPsocket.resolve_address( addr , "") == -1  ) {
			return -1; 
		}

		Message msgObj = new Message();
		msgObj.what	= 0 ;  
		whisp.handler.sendMessageDelayed(msgObj, 0) ;   
    	
    	askForTransac = true;

    	try {
    		StopReceptionCE(false); 
    	}
    	catch( InterruptedException e) {
    		e.printStackTrace();
    	}
		
    	diff.delete();

    	diff = new service_diffusion();
    	diff.put_address_diff(resolve_address(new String(addr)));
    	diff.num_port = port;   
    	diff.BB_site.put_sitetype(BBsite.ST_TRANSAC);
    	diff.BB_site.on_demand(true);
    	stop_reception = false; 
    	InitAll();
    	W_SetTimer( mSimu , MAX_TEMPO_CONNECTION );
    
        boolean res =  diff.start_reception(true);
		if( res == false ) {
			msgObj = new Message();
			msgObj.what = 1; 
			whisp.handler.sendMessageDelayed(msgObj, 0) ;   
			W_KillTimer( mSimu );

			error_message(4, false);
			askForTransac = false;
    		transac_running = false;
    		return -1;
		}
		whisp.connecte = true;
		W_KillTimer( mSimu );
		nb_connections++;
	
    	OffLine = false;
    	
       	W_SetTimer( mTimer , mTimer_max );// Attente services 1 minute 
      	W_SetTimer( mTimerReceptionObj , mTimerReceptionObj_max );
      	
      	askForTransac = false;
		transac_running = false;

    	return 0;
       	
    }
    
    
    /**
     * Needs a current page.
     */
    synchronized int GetDrawDuration() {
      	CPage current_page = GetCurrentPage();
      	return current_page.GetDrawDuration();
      	
    }
    
    /**
     * Encodes each group of 3 bytes as 4 characters, giving 4 × ((length + 2) / 3) bytes; the
     * missing bytes of a short last group are treated as zeros and then replaced by '='. For
     * example, 5 bytes give 8 characters, the last one '='. A length of 0 gives an empty array.
     */
    byte[] base64_encode(byte[] data,  int length )  { 

    	int output_length, i, j;
    	byte[] encoded_data = null;

    	output_length = 4 * ((length + 2) / 3);

    	encoded_data = new byte[ output_length];
    	 
    	for ( i = 0, j = 0; i < length;) {

    	    int octet_a = i < length ? data[i++] & 0xFF : 0;
    	    int octet_b = i < length ? data[i++] & 0xFF : 0;
    	    int octet_c = i < length ? data[i++] & 0xFF : 0;

    	    int triple = (octet_a << 0x10) + (octet_b << 0x08) + octet_c;

    	    encoded_data[j++] = encoding_table[(triple >> 3 * 6) & 0x3F];
    	    encoded_data[j++] = encoding_table[(triple >> 2 * 6) & 0x3F];
    	    encoded_data[j++] = encoding_table[(triple >> 1 * 6) & 0x3F];
    	    encoded_data[j++] = encoding_table[(triple >> 0 * 6) & 0x3F];
    	}

    	for (i = 0; i < mod_table[length % 3]; i++)
    	    encoded_data[output_length - 1 - i] = '=';
    	
    	return encoded_data;
    }
    
    /**
     * The input length must be a multiple of 4, otherwise null is returned, and it needs at least
     * 4 bytes for the padding checks. Each '=' at the end removes one output byte; for example,
     * "TWE=" gives 2 bytes. A '=' contributes 0 (0 & i++ still advances i). Input bytes must be
     * ASCII because they index the table directly.
     */
    byte[] base64_decode( byte[] data,  int input_length) {

    	if( decoding_table == null ) build_decoding_table();

    	if (input_length % 4 != 0) return null;

    	 int	output_length = input_length / 4 * 3;
    	 
    	    if (data[input_length - 1] == '=') output_length--;
    	    if (data[input_length - 2] == '=') output_length--;
    	    byte[] decoded_data = null;

    	decoded_data = new byte[output_length];
    	 
    	int i, j;

    	    for (i=0, j=0 ; i < input_length;) {
    	    	int  sextet_a = data[i] == '=' ? 0 & i++ : decoding_table[data[i++]];
    	    	int  sextet_b = data[i] == '=' ? 0 & i++ : decoding_table[data[i++]];
    	    	int  sextet_c = data[i] == '=' ? 0 & i++ : decoding_table[data[i++]];
    	    	int  sextet_d = data[i] == '=' ? 0 & i++ : decoding_table[data[i++]];

    	    	 int triple = (sextet_a << 3 * 6) + (sextet_b << 2 * 6) + (sextet_c << 1 * 6) + (sextet_d << 0 * 6);

    	        if (j < output_length) decoded_data[j++] = (byte) ((triple >> 2 * 8) & 0xFF);
    	        if (j < output_length) decoded_data[j++] = (byte) ((triple >> 1 * 8) & 0xFF);
    	        if (j < output_length) decoded_data[j++] = (byte) ((triple >> 0 * 8) & 0xFF);
    	    }

    	    return decoded_data;
    	}
    
    /**
     * Maps each alphabet character back to its 6-bit value; every other byte maps to 0.
     */
    void build_decoding_table() {

    	    decoding_table = new byte[256];

    	    for (int i = 0; i < 64; i++)
    	        decoding_table[encoding_table[i]] = (byte) i;
    	}
    
    void base64_cleanup() {
    	    decoding_table = null;
    	}
    
    
    /**
     * Rounds size up to the next multiple of DATA_ALIGN; for example, 13 becomes 16 and 16 stays
     * 16.
     */
    int Padding_size( int size ) {
    	if( size % DATA_ALIGN == 0 ) {
    		return size;
    	}
    	else return ( (size + DATA_ALIGN ) - (size  %  DATA_ALIGN) );
    }
    
    /**
     * Returns a new array of size holding the old bytes at the front; size must be at least
     * ptr.length or arraycopy throws.
     */
    byte[] realloc( byte[] ptr , int size ) {

        byte[] ret_ptr = new byte[size];    	 
    	if( ptr!= null     &&   ptr.length > 0   ) {
        	System.arraycopy(ptr, 0, ret_ptr, 0, ptr.length) ; 
    	}    	
    	 return ret_ptr;
    } 
    
    /**
     * Writes the 4 bytes that generique.intToByteArrayBis produces for the byte-swapped value at
     * offset.
     */
    void addIndepInttoMemory( byte[] buffer,int offset,int value) {
    	byte[] val = generique.intToByteArrayBis( Integer.reverseBytes(value));  
    	System.arraycopy( val, 0 , buffer, offset , 4);
    }
    
    
    /**
     * Serialises every input as a padded record of type, IdInput, character count and UTF-16LE
     * text; for example, "abc" needs 12 + 6 = 18 bytes, padded to 20. A file-content input adds a
     * name length and name, then the base64 size and base64 data, or falls back to an error record
     * carrying only the name. null is returned when the service does not exist or no record was
     * written.
     */
    byte[] Build_Form_bin( int serv_num , int pag_num ,  boolean from_last, boolean from_update )
    { 
    	int new_size  ;  
    	byte[] memory = null;
    	int size_memory = 0 ;
    	services 	serv_elem = diff.get_ptrnum_service(serv_num );
    	
    	if( serv_elem == null ) return null;

    	 for( int i = 0; i < Table_Data_Input.size() ; i++) {    		 
         	int type =  Table_Data_Input.elementAt(i).Type;
         	
         	if( type == CGEdit.TYPE_FILE_CONT ) {
         		
        		String file =  Table_Data_Input.elementAt(i).DataInput;
            	byte [] macroblock = whisp.debugMode ==true?RMS.getfiledata(file):RMS.getRmsValue_pld(file);
            	int ilen = file.length();
            	
            	
        		if( macroblock != null ) {
                    byte [] TestBuf = base64_encode( macroblock, macroblock.length );
        			int  size_test = TestBuf.length ;        		
            		// Record size is 16 bytes of integers plus the UTF-16 name plus the base64
            		// text, padded; the padding bytes stay zero.
            		new_size = size_memory + Padding_size( size_test + 4 * 4 + ilen * 2 );
            		memory = realloc( memory ,  new_size );
            		addIndepInttoMemory(memory , size_memory, type ); 
              		addIndepInttoMemory(memory , size_memory + 4, Table_Data_Input.elementAt(i).IdInput ); 
              		
              		byte [] File_Name  = null;
              		int len = 0;
            		try {
						File_Name  = file.getBytes("UTF-16LE");
						len = File_Name.length/2;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
              		addIndepInttoMemory(memory , size_memory + 8 , len );
          			System.arraycopy( File_Name,  0 , memory, size_memory + 12 , len * 2 );

        		    addIndepInttoMemory(memory , size_memory + 12 + len * 2 ,  size_test ); 
         		    System.arraycopy(TestBuf,  0, memory , size_memory + 12 + len * 2 + 4 ,  size_test );  
        			size_memory = new_size;
        			continue; 
        		}

        		// file content not available: only the file name is sent
        		new_size = Padding_size( ilen * 2 + 4 * 4 );
        		// Layout: type, IdInput, name length, then the name, in a 16-byte-plus-name
        		// record.
        		memory = realloc( memory , size_memory + new_size );
        		addIndepInttoMemory(memory , size_memory, CGEdit.TYPE_FILE_CONT_ERR ); 
        		addIndepInttoMemory(memory , size_memory + 4, Table_Data_Input.elementAt(i).IdInput ); 
        		addIndepInttoMemory(memory , size_memory + 8, ilen ); 
        		byte[] name = file.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        		System.arraycopy( name , 0 , memory , size_memory + 12 , ilen * 2 );
        		size_memory += new_size;
        		continue; 
         	} 
         	
         	
        	// A null value (such as a failed XPath evaluation) writes no record at all.
        	String buffer =  GetInput(i);
          	
        	if( buffer == null ) { 
        		continue;
        	}
        	
          	new_size = Padding_size( 4 * 3 + buffer.length() * 2 );
        	memory      = realloc( memory ,  size_memory + new_size ) ;

    		addIndepInttoMemory(memory , size_memory, type ); 
          	
          	addIndepInttoMemory(memory , size_memory + 4, Table_Data_Input.elementAt(i).IdInput ); 

          	byte word[] = null;

            int l = 0 ;  
            try {
                word = buffer.getBytes( "UTF-16LE" );
                // Counts UTF-16 code units, which is also the number of characters copied below.
                l = ( word.length + 1) / 2 ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
 		

          	addIndepInttoMemory(memory , size_memory + 8 , l );
          	
          	if( l > 0 ) {          		
          		System.arraycopy( word  ,   0 , memory, size_memory + 12 , l * 2  );          		
          	}
         	size_memory += new_size;

    	 }
    	 
    	 return memory;
    	 
    }
 
    /**
     * Builds and sends one FORM frame. The header holds the command length, the UTF-16LE command,
     * an 80-byte UUID area, the user id, the send id, page_num and the resolved page number. It is
     * padded to DATA_ALIGN and followed by Build_Form_bin's records. Without a bearer, message
     * 15000 is posted and nothing is sent.
     */
    synchronized void Send( String data_send , int page_num , boolean update_click ) {  
    	byte[] form_binary = null; 
    	try {  
    	
        	int cmd_len,  total_length, page_number;

        	String  data_send_archive = "";
            StringBuffer DATA_SEND = new StringBuffer("");

        	trame	message_envoi = new trame();
        	
        	timeDuration = System.currentTimeMillis();
        	
        	if(  whisp.BearerConnected == false ) {
        	  				 		 
        		Message msgObj = new Message();
        		msgObj.what		= 15000;  
    			whisp.handler.sendMessageDelayed(msgObj, 0) ;
    			
    			send_running = false;
    			return;
        	}
        	
   			Loaded =true;
        	
        	// send_running is tested and set in this synchronized method, so a second Send returns
        	// while one is still waiting for its reply.
        	boolean	send_is_running = send_running;
        	if( send_running == false ) send_running = true;
        	
        	if( send_is_running == true ) return;

        	Running = true;

        	// The send id is incremented before it is written, so each frame carries a new id.
        	diff.put_send_id(diff.get_send_id()+1);

            byte[] data = data_send.getBytes("UTF-16LE"); 
            boolean from_update = false;        
            boolean update_btn = false;
            data_send_archive = new String(data,"UTF-16LE") ; 
            
            // An "UPDATE" command with page_num 0 targets the service's entry page; any other
            // page_num targets the current page.
            if( DATA_SEND.append(data_send_archive).toString().equals("UPDATE") )  {
            	if( page_num != 0  ) {
                    update_btn = true; 
                    from_update = false;
            	} else {
            		from_update = true;
                    update_btn = true; 
            	}
            } 
        	int serv_num = GetCurrentIdServ();
        	
        	if( page_num == 0  && update_btn == true ) { 
        		page_number =diff.get_ptrnum_service(serv_num).get_page_entry();
        	}
        	else 
        		page_number = GetCurrentIdPag();
            
            cmd_len = data_send.length();
            int n = 0, len = 0;
            byte[] memorybuffer = null;
            
            // command length, command, 80 bytes of UUID and four integers
            total_length	= 4 + cmd_len * 2 + 80 + 4 * 4;  
            total_length	= Padding_size( total_length );
     
            memorybuffer      =  new byte[total_length];             
        
            byte [] mybuffer =generique.intToByteArrayBis(  Integer.reverseBytes(cmd_len) ) ;
            System.arraycopy(mybuffer, 0, memorybuffer, 0 , 4);
		        n += 4;	        
                len = cmd_len * 2;
		        System.arraycopy(data, 0, memorybuffer, n , len);  		        
		        n+=len; 		        
		        // The UUID must encode to at most 80 bytes, which is 40 UTF-16 units; a shorter
		        // one leaves the rest of the area zero.
		        mybuffer = whisp_user.MY_UUID.getBytes("UTF-16LE");
		        System.arraycopy(mybuffer, 0, memorybuffer, n , mybuffer.length);		        
		        n+=80;		        
		        mybuffer = generique.intToByteArrayBis( Integer.reverseBytes( diff.get_user_id() ) ) ; 
		        System.arraycopy(mybuffer, 0, memorybuffer, n , 4);		        
		        n+=4;
		        mybuffer = generique.intToByteArrayBis( Integer.reverseBytes(diff.get_send_id() )   ) ; 
		        System.arraycopy(mybuffer, 0, memorybuffer, n , 4);		        
		        n+=4;		        
		        
		        mybuffer = generique.intToByteArrayBis(  Integer.reverseBytes(page_num)    );
		        System.arraycopy(mybuffer, 0, memorybuffer, n , 4);		        
		        n+=4;
		        mybuffer = generique.intToByteArrayBis(  Integer.reverseBytes(page_number)    );
		        System.arraycopy(mybuffer, 0, memorybuffer, n , 4);		        
		        n+=4;
 

		        form_binary = Build_Form_bin( serv_num ,  page_number , false, from_update); 
		        if( form_binary != null  ) {	
		        	// n grows to include the form, so the frame covers both the header and the
		        	// records.
		        	n = total_length + form_binary.length;
			        memorybuffer    = realloc( memorybuffer , n );
			        System.arraycopy( form_binary, 0, memorybuffer, total_length , form_binary.length );  
		        }
		      
		        int total_len = message_envoi.add_object_to_trame( trame.FORM, serv_num,  memorybuffer, n);
		        byte [] msg = new byte[total_len]; 
		        int len_trame = message_envoi.export_trame( msg);
		        
                int com_stat = -1;
                int	cpt = 3;
                // Tries up to three times; after each failure the HTTP channel is reset and the
                // loop waits 500 ms.
                while( cpt != 0  && com_stat == -1 ) {  
                	
                	try { 
                		if(  diff.channel_transac.setdatatosend(msg , len_trame  ) != -1  )
                          com_stat = 0;

                 		if( com_stat == -1 ) {
                			try {
        						diff.channel_transac.resetHTTP();
        						Thread.sleep(500);
        					} catch (InterruptedException e1) {
        					}                  			
                		}
                	}
                	catch ( Exception e ) {
                	
                		try {
							diff.channel_transac.resetHTTP();
	                		Thread.sleep(500);
						} catch (InterruptedException e1) {
						}
						catch (Exception e2) {
							Log.e("EdocBrowser",  "Erreur ResetHTTP Chandler : " + e2.getMessage() );
						}
                	
                	}
                	cpt--;
                }
                
                // On success the update flag is passed on. Transactional sites arm mSend to wait
                // for the reply and restart the inactivity timer, and Loaded is cleared until
                // SendComplete sets it again.
                if( com_stat == 0  )  {
                	 
                    Message msgObj = new Message();
                    msgObj.what		= 0; 
                    whisp.handler.sendMessageDelayed(msgObj, 0) ;                      
                    
                	diff.do_update(update_click);

                    if( diff.BB_site.get_sitetype() == BBsite.ST_TRANSAC) 	 {
                    	W_SetTimer( mSend , mSend_max );   	
						W_KillTimer( mInactivity );
						W_SetTimer( mInactivity , InactivityTimeout );           	
                    }
                	
                    SetMessage( messages_.LOADSTRING(12) , -1);
        			Loaded = false;

        			if( diff.BB_site.get_sitetype() == BBsite.ST_TRANSAC) diff.w_user_status.notice_keep_alive();
                } 
                else {
                	
                    // On failure send_running is released at once and the alternate site, if
                    // configured, is opened.
                    Message msgObj = new Message();
                    msgObj.what		= 1; 
                    whisp.handler.sendMessageDelayed(msgObj, 0) ;                  					
					
                    send_running = false;
                    
        			if( whisp.alternateSiteAvailable ) {
        				Open( whisp.alternateSite , whisp.alternatePageErreurcon );
        			}                     
                }


    		} catch (Exception e) {
    			e.printStackTrace();
    			
                Message msgObj = new Message();
                msgObj.what		= 1; 
                whisp.handler.sendMessageDelayed(msgObj, 0) ;                  						
    		}
    }



    /**
     * Ends a send, whether the reply arrived or mSend expired: the timers are reset, send_running
     * and diff_update are cleared, and the caption returns to the application name.
     */
    synchronized void SendComplete() {

        Message msgObj = new Message();
        msgObj.what		= 1; 
        whisp.handler.sendMessageDelayed(msgObj, 0) ;          
        
		W_KillTimer( mSend );
		W_KillTimer( mInactivity );
		W_SetTimer( mInactivity , InactivityTimeout );		
		send_running = false;
		diff_update = false;
		Loaded = true;
		SetMessage(  whisp.DescriptionApplicationName , 0);
		
    }


    /**
     * On the home page the page timer's action is run first, unless DoAction(false) returns 12 or
     * 0. The update request is then sent with update_click set.
     */
    void Update(int page_num )	    		    	
    { 
    	diff_update = true;
 
    	RedrawOn = false;
    	
    	if( IndPage == HomePage && IndServ == HomeServ ) {
    		RedrawOn = false;
    		if( GetCurrentPage().GetTimer().DoAction(false) != 12 && GetCurrentPage().GetTimer().DoAction(false) != 0  )
    			GetCurrentPage().GetTimer().DoAction(true);
    		RedrawOn = true;
    	} 
    	
    	Send( "UPDATE" , page_num , true  );
	    return;
	}
    
    boolean  is_diff_update( ) {

    	return diff_update;
    }
 
     
    /**
     * Addresses containing "://" open in a viewer, "mailto:" goes to EMAILSend and "facebook:" to
     * Facebook; anything else is ignored.
     */
    void Run( String address ) {

    	if( address.contains("://") ) {
    		Uri webpage = Uri.parse(address);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage); 
            whisp.activity.startActivity(intent);
    	}
    	else 
    		if( address.indexOf("mailto:")==0  ) { 
        		EMAILSend( address ); 
    		}
    		
    		else
    			if( address.indexOf("facebook:")==0  ) { 
                	Facebook( address );
    			} 
     }
    
    
          /**
           * Starts a call to the number directly; a failure such as a missing permission is
           * printed, not thrown.
           */
          public void callNumber(String number) {
              String uri = "tel:" + number ;
              try {
                  Intent intent = new Intent(Intent.ACTION_CALL);
                  intent.setData(Uri.parse(uri));
                  whisp.activity.startActivity(intent);
              } catch (Exception e) {
                  System.out.println(e);
              }
        }
          
          
       boolean    WaitForLoading( ) {      	  

     	  return diff != null;

       }



	public boolean IsOffline() {
		return OffLine;
	}


	String GetCmdLine() {
		return CmdLine == null ? "" : CmdLine;
	} 

	void ScrollLayer(	int nPos, int srcid , String context  ) {

		return;
	}
 
	int SetVolume( int level ) {
		return 0;
	}

	void setTitle(String caption) {

	}
	 
	 public void launchViaShellExecute( whisp process , String filename ) {
		
	 }
	   
	 	void TextToSpeech(String text) {
	   		Message msgObj = new Message();
	   		msgObj.what = 4000;
	   		msgObj.obj = text;
	   		whisp.handler.sendMessageDelayed(msgObj, 0);
	 	}

	/**
	 * Joins the non-empty entries, each preceded by a space; for example, "a", "", "b" give " a
	 * b".
	 */
	String buildTTSString() {
		tts = "";
		for( int i = 0 ; i < MAX_TTS_STRINGS ; i++ ) {
			if( tts_elem[i].length() > 0 ) {
				tts = tts + " " + tts_elem[i];
			}
		}
		System.out.println("tts string " + tts);
		return tts;
	}
		 
		public int AfxMessageBox(String file_name, int i, int j) {
   		return 1;

		}

		String GetCurrentLang() {
		    Locale locale = Locale.getDefault();
			return locale.getLanguage();
		}

		void SetCmdLine( String cmd ) {
			CmdLine = cmd;
		}
	
		/**
		 * "VOCAL" reports whether text-to-speech is initialised; any other value is looked up
		 * among installed package names. The answer is "1" or "0", and "0" for an empty name.
		 */
		String IsPackageInstalled( String param  ) {

			if( param.length() == 0 ) return "0"; 

			if ( param.equals(  VOCAL ) )  {
				if(  whisp.ttsInitialized ) {
					return "1"; 
				}
				else return "0";
			}

			final PackageManager pm = whisp.activity.getPackageManager();
		    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		    for (ApplicationInfo packageInfo : packages) {
		    	if( param.equals( packageInfo.packageName ) ) {
		    		return "1";
		    	} 
		    }		 	
		    return "0";
		}
		
		/**
		 * Returns false when the package is not installed or no activity is found; otherwise it
		 * starts the package's launch intent.
		 */
		boolean RunPackage( String param  ) {
			
			final PackageManager pm = whisp.activity.getPackageManager();
			boolean found = false;
		    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		    for (ApplicationInfo packageInfo : packages) {
		    	if( param.equals( packageInfo.packageName ) ) {
		    		found = true;
		    		break;
		    	}
		    }
		    
		    if( found == false ) {
		    	return false;
		    }
		    try {

		    	Intent LaunchIntent;
		    	PackageManager manager = whisp.activity.getPackageManager();
		    	LaunchIntent = new Intent( android.content.Intent.ACTION_MAIN, null);
    		    LaunchIntent = manager.getLaunchIntentForPackage( param );
		    	LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	        whisp.activity.startActivity(LaunchIntent);
		    }
		    catch (ActivityNotFoundException e) {
		    	System.out.println( "Activity non trouve");
		    	return false;
		    }
		    return true; 
		}
		
		/**
		 * "VOCAL" starts the text-to-speech install. For any other name, true means the store page
		 * was opened because the package was missing, and false means it is already installed. The
		 * market URI is tried first and the web page is the fallback.
		 */
		boolean  InstallPackage(  String param ) {
			
			if ( param.equals( VOCAL ) ) {			
				whisp.install_TTS();
				return true;
			}
			else { 
				final PackageManager pm = whisp.activity.getPackageManager();
				boolean found = false;
			    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			    for (ApplicationInfo packageInfo : packages) {
			    	if( param.equals( packageInfo.packageName ) ) {
			    		found = true;
			    		break;
			    	}
			    } 
			    
				if( found == false  ) {
					try {
				    	whisp.activity.startActivity( new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + param)));
				    } catch (ActivityNotFoundException anfe) {
		
				    	whisp.activity.startActivity( new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + param)));
				    }
				    return true;
				}
				else 
					return false;
			}
		}

	/**
	 * Restores the file table and the inputs from a saved record. The layout is a file count, an
	 * input count, then each file as a 4-byte header whose bytes 2 and 3 hold the name length, the
	 * name, a 4-byte big-endian data length and the data. Each input follows as three 4-byte
	 * fields (the third is IdInput), a skipped length-prefixed block, the length-prefixed
	 * DataInput and the Type. It returns the end offset, or -1 when the data is missing, the file
	 * count is 0 or parsing fails.
	 */
	int load( String filename ) {
		
		byte[] tampon = null;
 
		tampon	= RMS.getRmsValue_pld( filename  );

		
		if(tampon == null) {
			return -1; 
		}
		try {
       	byte[] b_packet = new byte[4];
       	System.arraycopy(tampon, 0, b_packet, 0 ,  4);
    	int val =  generique.bytesToIntBis( b_packet );
    	int num_files = val;
    	if( num_files == 0 ) return -1;
    	
    	b_packet = new byte[4];
    	System.arraycopy(tampon, 4, b_packet, 0 ,  4);
    	val =  generique.bytesToIntBis( b_packet ); 
    	int num_inputs = val;
    	int pos = 8, pos2;
    	int  local_len;
        	
    	TabStatusFile.ensureCapacity( num_files  );  
	 	StatusFile st_file ;
	    for( int i = 0 ; i < num_files ; i++ ) {
	    	st_file = new StatusFile();
	    	byte[] f_name = null;
	    	int len_f_name  = (tampon[ pos + 2 ] & 0xFF) << 8 | (tampon[ pos + 3 ] & 0xFF );

			pos +=4;
			f_name = new byte[len_f_name ];
			System.arraycopy(tampon, pos, f_name, 0 ,  len_f_name );
			pos+=len_f_name ;
			st_file.FileName = new String(f_name,0,len_f_name );
				
		    st_file.RootServiceFile = true;
			pos2 = pos ;
			
			val=  (tampon[pos2 ] & 0xFF )<< 24 |  
				 ( (tampon[pos2 + 1] & 0xFF) << 16) | 
			     ( (tampon[pos2 + 2] & 0xFF ) << 8) |
			      (tampon[pos2 + 3] & 0xFF) ;
			pos+=4 ; 								
			local_len =  val;
			st_file.lg_data = local_len;

			if( local_len > 0  ) {
				st_file.f_data = new byte[local_len];
		        System.arraycopy(tampon, pos, st_file.f_data, 0 ,  local_len );
                
                pos+=local_len;
			}
			else st_file.f_data = null;								
			st_file.FileArrived = true;
			TabStatusFile.add(st_file);       					
		}  

		// CptObjFile is set to the loaded count, which assumes the table was empty before the
		// call.
		CptObjFile = num_files ; 
		
				
		Table_Data_Input.ensureCapacity(num_inputs);  		
		
	   	 
	    for( int i = 0 ; i < num_inputs ; i++ ) {  
	    	Table_Data_Input.insertElementAt( new St_Data_Input() , i); 
     	
	    	byte [] rms_buf = new byte[4]; 
	    	System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length);pos+=rms_buf.length;
	    	rms_buf = new byte[4]; 
	    	System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length);pos+=rms_buf.length;
	    	rms_buf = new byte[4]; 
	    	System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length);pos+=rms_buf.length;
	    	Table_Data_Input.elementAt(i).IdInput =  generique.bytesToIntBis(rms_buf);			
	       		    		        		    			    		    			 		    		        		    			
	    	rms_buf = new byte[4]; 
	    	System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length); pos+=rms_buf.length; 
            val =  generique.bytesToIntBis( rms_buf );
            rms_buf = new byte[val]; 
            System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length); pos+=rms_buf.length; 
    	  
            rms_buf = new byte[4]; 
	    	System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length); pos+=rms_buf.length;
	    	val =  generique.bytesToIntBis( rms_buf );
	     	
	    	rms_buf = new byte[val]; 
	    	System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length); pos+=rms_buf.length;
	    	Table_Data_Input.elementAt(i).DataInput 	= (new String(rms_buf)).trim();
	    	
	    	rms_buf = new byte[4];
	    	System.arraycopy(tampon, pos, rms_buf, 0, rms_buf.length); pos+=rms_buf.length; 
            val =  generique.bytesToIntBis( rms_buf );
            Table_Data_Input.elementAt(i).Type  		= val;  
	    } 	
		 
		
		Loaded = true;
		return pos;
		}
		catch ( Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Upper bound used for the saved size: 440 bytes per file, 8 header bytes and 24 per input.
	 * For example, 3 files and 2 inputs give 1320 + 8 + 48 = 1376.
	 */
	int get_max_size( ) {
		return CptObjFile * 440 + 4 + 4 + Table_Data_Input.size() * 24;   
	}
 
	
	/**
	 * Counts the entries marked RootServiceFile, which load sets on every entry it restores.
	 */
	int nombre_fichiers_a_sauvagarder()  {
		 
		 int nb = 0;
		 StatusFile elem  ;

		    for( int i = 0 ; i < CptObjFile ; i++ )  {
		    	elem = TabStatusFile.elementAt(i);
		    	if( elem.RootServiceFile == true ) nb++;
		    } 
		    return nb;
	}

    public int GetRedrawMode( ) {
   	 return RedrawMode;
   }
    /**
     * The task is moved back only when the activity is in the foreground, but hide is set either
     * way.
     */
    void Hide() {
    	if( whisp.foreground )
    		whisp.activity.moveTaskToBack(true);
	    hide = true;     
    }

    /**
     * From API level 11 it brings an existing task whose base activity matches this package and
     * class to the front, and returns without doing anything when no such task runs. Older
     * platforms start the launcher activity with fixed flags instead.
     */
    void Show() {
    	hide = false;
    	System.out.println("sdk version " + Build.VERSION.SDK_INT);
    	if( Build.VERSION.SDK_INT >= 11 ) {
    		vibrate(false);
    		List<ActivityManager.RunningTaskInfo> tasks = whisp.am.getRunningTasks(100);
    		for( ActivityManager.RunningTaskInfo info : tasks ) {
    			if( whisp.packagename.equals( info.baseActivity.getPackageName() )
    					&& whisp.classname.equals( info.baseActivity.getClassName() ) && info.numRunning > 0 ) {
    				try {
    					whisp.am.moveTaskToFront( info.id , 0 );
    				}
    				catch ( SecurityException e ) {
    					System.out.println("moveTaskToFront security exception " + e.getMessage());
    				}
    				return;
    			}
    		}
    		return;
    	}
    	vibrate(false);
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	intent.setFlags(282066944);
    	intent.setComponent( new ComponentName( Srv.packageName , Srv.className ) );
    	whisp.activity.startActivity(intent);
    }
     
    public void ResetRedrawMode() {
   	 RedrawMode = 0;
    }
    
	
	
    /**
     * Returns the previous quality so the caller can restore it.
     */
    int SetQualityDraw( int quality ) {
    	int oldquality = DrawQuality;
    	DrawQuality = quality;
    	return oldquality; 
    }
    
    int GetQualityDraw( ) {
    	return DrawQuality;
    }

	/**
	 * Returns true while a script is still in progress.
	 */
	boolean IsScriptCompleted() {
		return ScriptRunning;
	} 

	void AddStrElement( Document document , Element parent,  String elem , String value )  {  
		Element local= document.createElement(elem);
		local.setTextContent(value);
		parent.appendChild(local);	
	}
	void AddIntElement( Document document , Element parent,  String elem , int value )  {  
		Element local= document.createElement(elem);
		local.setTextContent(value+"");
		parent.appendChild(local);	
	}
	
	/**
	 * Builds "IdInput,value," pairs for every input; for example, ids 5 and 7 holding "x" and "y"
	 * give "5,x,7,y,". For a page other than the current one, each value is read from the stored
	 * object: the text is advanced over 19 '*' separators with generique.strstr, and the
	 * characters up to the next '*' are copied back into DataInput.
	 */
	String Build_Form( int serv_num , int pag_num ) {
 		String buff;
		
		services 	serv_elem = diff.get_ptrnum_service(serv_num );
		

		if( serv_elem == null ) return "";		


    	int taille	= Table_Data_Input.size();    	
    	if( taille == 0 ) return "";
    	buff = "";
    	for( int i = 0 ; i < taille ; i++ ) {
           	
           	String buffer;


           	if( IndPage == pag_num ) {
            	buffer = Table_Data_Input.elementAt(i).DataInput ;
           	}
           	else {
               	objet	object_elem = new objet();
               	serv_elem.find_num_page( pag_num ).get_objet( Table_Data_Input.elementAt(i).IdInput , object_elem );
               	
               	String object_containt = object_elem.get_containt();
               	
               	int pos = 0;	
               	for( int j = 0 ; j < 19 ; j++ ) {
               		if( object_containt != null ) object_containt = generique.strstr( object_containt.substring(pos), "*");
               		pos=1; 
               	}
               	// value is between the current '*' and the next one
               	buffer = "";
               	int j = 0;
               	while( true ) {
               		j++;
               		if( object_containt.charAt(j) == '*' ) break;
               		buffer += object_containt.charAt(j); 
               	} 
               	Table_Data_Input.elementAt(i).DataInput = buffer;
           	} 
          	
            buffer = Table_Data_Input.elementAt(i).DataInput ;
          	
          	buff += Table_Data_Input.elementAt(i).IdInput + "," + buffer + ","; 
    	}		
		return buff;
	}

    public String DocumentToString(Document doc) throws DatatypeConfigurationException {

        Transformer transformer;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e1) {
			e1.printStackTrace();
			return "";
		} catch (TransformerFactoryConfigurationError e1) {
			e1.printStackTrace();
			return "";
		}
		
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc);
        try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
			return "";
		}
        return result.getWriter().toString();
    }

	/**
	 * Builds a Context XML document holding the session values passed in, then a Form element with
	 * one Field per "id,value," pair in buff. Pairs with an empty value are left out. buff must
	 * end with a comma so that the scan stops at its end. An empty string is returned if
	 * serialisation fails.
	 */
	String create_context_file( String UUID             ,
                                String ServiceName      ,                                
                                int CurPage            ,   
                                int PageInit           ,  
                                int PageMax            ,  
                                int RootNbPages        ,  
                                String ProcessName      , 
                                String SenderID         ,
                                String buff ,
                                String  userAgent       
								)  {
		
		 int i;
		 
		 int len = buff.length();
		 Document document = null;
		
		 document = whisp.dBuilder.newDocument();
		 
		 document.setXmlVersion("1.0");
		 document.setXmlStandalone(true);

		 
		 Element rootElement = document.createElement("Context");
		 document.appendChild(rootElement);

		 AddIntElement( document , rootElement , "TransacID" , 0 );		 	 
		 AddStrElement( document , rootElement , "UserUUID" , UUID );
		 AddStrElement( document , rootElement , "UserID" , "0" );		 	 
		 AddStrElement( document , rootElement , "UserAgent" , userAgent );
		 						 	 
		 AddStrElement( document , rootElement , "SerName" , ServiceName );
		 	 
		 	 AddIntElement( document , rootElement , "CurPage" , CurPage );

		 AddIntElement( document , rootElement , "PageInit" , PageInit );
		 AddIntElement( document , rootElement , "PageMax" , PageMax );
		 AddIntElement( document , rootElement , "RootNbPages" , RootNbPages );
		 
		 AddStrElement( document , rootElement , "ProcessName" , ProcessName );  
		 AddStrElement( document , rootElement , "SenderID" , SenderID );
		 
		 Element Form= document.createElement("Form");
		 rootElement.appendChild(Form);
		 Element id;
		 
		    // buff holds "FieldID,Value," pairs
		    i = 0;
		    // The id is read up to the comma (at most MAX_STR characters), then the value up to
		    // the next comma; each i++ steps over a comma.
		    while( i < len ) {
		    	StringBuffer  sBuffArray  = new StringBuffer("");

		    	char c = buff.charAt(i );
		    	int cpt = 0;
		    	while( c != ',' && i < len && cpt < MAX_STR ) {
		    		cpt++;
		    		sBuffArray.insert( cpt-1 , buff.charAt(i++ ) );
		    		c =buff.charAt(i );
                }
                i++;
                
		    	
		    	StringBuffer sValueArray = new StringBuffer("");
		        
                c = buff.charAt(i );
                while( c != ',' && i < len  ) {		                	
                   	sValueArray.append( buff.charAt(i++ ) ); 
                    c = buff.charAt(i );                    	                    
                }
                i++;

                
             
                if(     sValueArray.length() != 0       ) {
                    id = document.createElement("Field");
                    id.setAttribute( "FieldID"   , sBuffArray.toString()   );
   				    id.setAttribute( "Value"   , sValueArray.toString()   );
				    Form.appendChild(id);
                }
		    }		 

		 	String xml = "";
            try {
				xml = DocumentToString( document );
			} catch (DatatypeConfigurationException e) {
				e.printStackTrace();
				xml = "";
			} 
	        return xml;
		 
		 
	}


	/**
	 * Only one script runs at a time: ScriptRunning is set here and cleared by Script_Completed or
	 * by the exit paths below. The first free page is one past the service's highest page, or,
	 * after earlier results, the end of the last recorded request. The context is posted as
	 * message 60000.
	 */
	public void Script( String ProcessName , int SenderID ) {
		
		Message msgObj ;
		try {
			System.out.println("Debut script " + ProcessName  + " " + SenderID);
			if( ScriptRunning ) return;
			if( ProcessName.length() == 0 ) return;
			
			
			ScriptRunning = true;
	
			services serv_elem = diff.get_ptrnum_service(1);
			if( serv_elem == null ) {
				ScriptRunning = false; 
				return;
			}
		    
		    int page_ex = 0;
 
		    if( NbRequest == 0 ) 
				page_ex = serv_elem.get_highest_page_number()+1;
	    	else { 
				page_ex = Request.elementAt(RequestIndex).Nbpages + Request.elementAt(RequestIndex).PageInit  ;
	    	}

		    String ctx = Build_Form( 1, IndPage);
		
            String Context = create_context_file( whisp_user.MY_UUID           ,
                                    			  ActiveServName      ,                                
                                    			  IndPage             ,   
                                    			  page_ex             ,  
                                    			  nb_max_pages          ,  
                                    			  serv_elem.get_nb_pages_cache()        ,  
                                    			  ProcessName         ,                                    													 
                                    			  String.valueOf(SenderID), 
                                    			  ctx ,
                                                  whisp.w_user.get_TerminalType() ); 

            if( Context.length() == 0 ) {
    			System.out.println("Script exit create_context_file");
            	ScriptRunning = false;
    			return;
            }

            msgObj = new Message();
            msgObj.what		= 60000;
            msgObj.obj = Context;
            whisp.handler.sendMessageDelayed(msgObj, 0) ; 
		}
		catch (Exception e) {
			System.out.println("Script exit Exception");
			ScriptRunning = false;
		}
	}
 
	
	/**
	 * Loads the script result from "ser0.srx" when the handler is Running and copies its pages
	 * into the first service, then navigates to the result's entry page. Results whose pages would
	 * go beyond nb_max_pages, or whose entry page falls outside the accepted range, are rejected:
	 * the last case reports error 13.
	 */
	void Script_Completed()  
	{
		services	serv_elem = new services( true );
		 
		if( GetHandler().Running ) {
			if( serv_elem.restore_service_from_file_xml( "ser0.srx" ) == false  ) {
				GetHandler().ScriptRunning = false;
				return;
			}
		}

		int nb_pages_service = serv_elem.get_number_pages(); 
	    int page_num     = serv_elem.get_page_entry();
	    new String( diff.BB_site.get_service_entry() );

		int PageMax = serv_elem.get_lowest_page_number() + nb_pages_service;

		if( PageMax > nb_max_pages  ) {
			ScriptRunning = false;
			return ;
		}
 
		  if( page_num >=  diff.my_services.elementAt(0).get_page_entry()   &&    page_num <=    nb_max_pages ) {

			  // Request slots are used as a ring modulo nb_max_pages; a result with no pages just
			  // navigates to its entry page.
			  RequestIndex	= ( RequestIndex + 1 ) % nb_max_pages;	
			  ++RequestId;
			  ++NbRequest;
			 
			  Request.elementAt(RequestIndex).RequestID		= RequestId;

			  Request.elementAt(RequestIndex).Nbpages		= nb_pages_service;
			  Request.elementAt(RequestIndex).PageInit		= serv_elem.get_lowest_page_number();
  
              if(  nb_pages_service == 0   ) {            
      	    	  GotoPage( "" , serv_elem.get_page_entry() , 0 );
            	  ScriptRunning = false;
                  return ;
              }
					diff.my_services.elementAt(0).get_number_pages() ;  
 
					// A negative entry page turns on compaction, which removes the oldest
					// request's pages until the new range is free.
					if( page_num < 0  ) {
						compact = true; 
				    }
					while( compact && NbRequest > 0 	     && ( diff.my_services.elementAt(0).IsRangeFree(  serv_elem.get_lowest_page_number() , nb_pages_service)  == false )   ) {
						int length = Request.elementAt(0).Nbpages;
						int local_page_init = Request.elementAt(0).PageInit;

						int tot = local_page_init + length;						
						for( int i = 0 ; i < length ; i++ ) {
							diff.my_services.elementAt(0).remove_page(  i  + local_page_init );
							CleanInput(   ActiveServName , i  + local_page_init );
						}
						diff.my_services.elementAt(0).build_index();					
						// Shifts the remaining descriptors one slot down after the oldest
						// request's pages are removed.
						for( int i = 0 ; i < NbRequest ; i++ ) {							
							Request.elementAt(i).RequestID  =  Request.elementAt(i+1).RequestID;
							Request.elementAt(i).Nbpages	=  Request.elementAt(i+1).Nbpages;
							Request.elementAt(i).PageInit  =  Request.elementAt(i+1).PageInit;
						}
						if( NbRequest > 0 )		--NbRequest;	
						if( RequestIndex > 0 )	--RequestIndex;
						
						// drop the removed pages of service 1 from the history
						int _size = 0;
						// Walks back from the current slot, empties each service-1 entry that
						// pointed into the removed range, shifts later entries down over it, and
						// then moves IndHistory back by the number removed.
						for( int i = IndHistory - 1 ; i >= 0 ; i-- ) {
							if( TabHistory[i][0] == 1 ) {
								if( TabHistory[i][1] >= local_page_init && TabHistory[i][1] < tot  ) {
									TabHistory[i][1] = -1;
									TabHistory[i][0] = -1;
									_size++;
									for( int j = i ; j < IndHistory-1 ; j++  ) {
										TabHistory[j][1] = TabHistory[j+1][1];  
										TabHistory[j][0] = TabHistory[j+1][0];
									}				       	
								}
							}				       	     		
						}
						IndHistory -= _size;

					}

				  diff.my_services.elementAt(0).get_nb_pages_cache();
  
				  compact = false;
 
					// Copies every object of each new page into the first service and marks the
					// page complete in slot 1, so GotoPage shows it without waiting for reception.
					for(  int re_index = 0 ; re_index < nb_pages_service ; re_index++ ) {									
						objet	object = new 	objet();	 
						while( serv_elem.get_next_objet_page( Request.elementAt(RequestIndex).PageInit + re_index ,  	object) != -1   ) {
							String ctxt_objet =	object.export_containt();
				    		byte[] local_objet_description = ctxt_objet.getBytes();
                            int len = local_objet_description.length;
				    		diff.my_services.elementAt(0).add_objet(local_objet_description, len, false );	
				    	}			             
						StatusServ  stat			=  TabStatusServ.elementAt(1);
						stat.PageCompleted[Request.elementAt(RequestIndex).PageInit + re_index ] = true;  
					} 
					
					serv_elem.build_index();
						  
					this.SetRedrawOn(true);				    	  
					GotoPage("", serv_elem.get_page_entry() , 0 );		
					ScriptRunning = false;
					return;
			 }

 
		  ScriptRunning = false;
		  error_message(13, false);
	} 
	

	/**
	 * Stops the session, clears the state flags, waits 2 s and then acts on xcode: 1 and 3 post
	 * message 1000, and 2 reconnects with the Connexion kept from the last ReceptionCE when a last
	 * address exists.
	 */
	public void EndWhisp( int xcode ) {
		
		try {
			GetHandler().StopReceptionCE(true);			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
		SetLoaded( false );
		SetLoading(false);
		SetRunning(false);
		SetNoSite(true);
		DeleteAllObject();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		} 
		whisp.connecte = false;
		stop_reception = true;
		whisp.start_receive = false;		
		System.gc();
		
		switch( xcode ) {
		case 1 : {    	
	    	
				Message msgObj = new Message();
			    msgObj.what		= 1000; 
				whisp.handler.sendMessageDelayed(msgObj, 0) ;
	    	break;
		}
		case 2 : {
			if( LastAddrConnection.length() > 0 ) 
			 	ReceptionCE();
			break;
		}
		case 3: {
	    	
		 	Message msgObj = new Message();			
		    msgObj.what		= 1000; 
			whisp.handler.sendMessageDelayed(msgObj, 0) ;
	    	break;
		}
		}  
	}
	
	
	/**
	 * Hands the address and port to the UI thread as message 3000.
	 */
	public void Wifi( String address , int port ) {
	  	Message msgObj = new Message();
    	msgObj.obj		= address; 
    	msgObj.arg1  	= port;   
    	msgObj.what		= 3000; 
		whisp.handler.sendMessageDelayed(msgObj, 0) ;	
	}
	
	
	
	
	/**
	 * Allows network access on the calling thread and returns the textual form of the first
	 * address found. An unknown host gives null. Before API level 9 the address is returned
	 * unchanged.
	 */
	String resolve_address( String address  ) {
		String fqname = address;
		if(android.os.Build.VERSION.SDK_INT>8){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
			StrictMode.setThreadPolicy(policy);
			InetAddress[] addrs;
			try {
				addrs = InetAddress.getAllByName(address);
				fqname = addrs[0].getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				fqname = null;
			}

		}
		return fqname;
	}
	
}
