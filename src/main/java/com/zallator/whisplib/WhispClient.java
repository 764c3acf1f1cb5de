/*
 * Connects an Android activity to the whisp engine. The constructor loads the nativewhisp library
 * and the user config, then publishes itself in wc. detectStartMode reads intent extras into url
 * and the token fields, and onCreate turns those fields into whisp statics, the working directory
 * and SSO tokens before calling whisp.onCreate. onCreate also creates the observerDCF and
 * observerSER folders. In script mode a polling thread runs RunScript whenever the DCF trigger
 * file appears, and the SER trigger file that RunScript writes makes the FileObserver call
 * Script_Completed. splitter needs activity and textView, so it can only run after onCreate.
 */
package com.zallator.whisplib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.TextPaint;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallator.whisplib.SSO.sso;
import com.zallator.whisplib.SSO.token;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.w3c.dom.Document;

public class WhispClient
{
	public String	Service;
	public int		port;
	public String	DCF;
	public String	bbx;
	public String	url;
	public int 		pageinit;
	public boolean	scriptMode;	// propriete_script On: the script runner runs (Script)
	public boolean	simulator;
	public int		protocol;
	/**
	 * Static, so the command line set through SetcmdLine is shared by every instance.
	 */
	public  static	String			commandLine  = "" ;
	public 			String			FileObserverDCF;
	public 			String			FileObserverSER;
	public 			String			FileObserverAuthentError;
	public  String			TokenName  =  "" ;
	public  String			TokenValue =  "" ;
	public  String			CusTokenName  =  "" ;
	public  String			CusTokenValue =  "" ;
	public  String			AuthMode  =  "" ;
	public  String			urlPortal = "";

	public 			static String			PathWorking = "";
	Activity 		activity;
	public static boolean			IsFirstStarting = true;
	public static		TextView		textView;
	public static int 	density;
	static FileObserver observerSER;
	private Typeface font;

	//------------------------------------------------
	// Splitter
	//------------------------------------------------

	public int				totalHeight,totalWidth;
	public int				nbLines;
	public boolean			truncated;
	public int				maxWidthToken;

	private int lastStyle = -1, lastFontSize = -1, lastLineSize;


	//------------------------------------------------

	public static WhispClient wc;
	whisp w;
	public static boolean  TestConnection  =  false ;
	public 	 String		whispAndroidVersion = "Version 2.0.9";
	/**
	 * When the native library fails to load, the constructor returns before wc is set, so
	 * instance() keeps returning the previous instance or null. A config that fails to load is
	 * created once and loaded again.
	 */
	public WhispClient(Context c, Activity activity) {
		new sharelibrary();
		boolean is_library_loaded = sharelibrary.loadLibrary("nativewhisp",c);
		if(!is_library_loaded) return;
		new whisp(this);
		whisp.packagename = activity.getPackageName();
		whisp.putpackagename(whisp.packagename);
		new whisp_user();
		boolean is_config_loaded = whisp_user.Load_config();
		if(!is_config_loaded) {
			whisp_user.Do_create_config();
			whisp_user.Load_config();
		}

		WhispClient.wc = this;
	}

	public	void	SetcmdLine(String cmdline)
	{ commandLine = cmdline ;};
	public	String	GetcmdLine()
	{ return commandLine ;};
	public static WhispClient instance(){ return wc; }

	/**
	 * Returns 99 when the intent has no url extra or _url is empty. Returns 1 when both the
	 * TokenName and TokenValue extras are non-empty, and TokenName then becomes auth_token.
	 * Otherwise returns 0. The url field always takes the intent's value first. TokenName is null
	 * when its extra is missing, and is reset to empty when only TokenValue is missing.
	 */
	public int detectStartMode(Activity activity,String _bbx, String  _url)
	{

		Intent intent = activity.getIntent();
		url = intent.getStringExtra("url");
		if ((url == null) || (url.length() == 0)) //No URL
			return 99;
		params.put("url",url);
		if (_url.length() == 0)
			return 99;
		params.put("url",url);
		this.TokenName  = intent.getStringExtra("TokenName");
		if ( (this.TokenName != null) && (this.TokenName.length() != 0) ){ // SSO Mode
			this.TokenValue = intent.getStringExtra("TokenValue");
			if ( (this.TokenValue != null) && (this.TokenValue.length() != 0) ) { // SSO Mode
				this.TokenName = "auth_token";
				return 1;
			}
			this.TokenName = "";
			return 0;
		}
		return 0;
	}

	public void onCreate(Bundle savedInstanceState, Activity a,  RelativeLayout layout) {
		System.out.println("Start WhispClient:onCreate");
		 activity = a;
		w = new whisp(this);
		if (scriptMode) whisp.propriete_script = "On";
		// A non-empty bbx selects offline mode, with bbx as alternateSite and pageinit as
		// PageEntryScript. Otherwise url becomes the whisp URL.
		if ((bbx != null) && (bbx.length() > 0)) {	// offline mode
			whisp.propriete_openOffline = "On";
			whisp.alternateSite = bbx;
			whisp.PageEntryScript =  pageinit;
			whisp.propriete_url = "";
			PathWorking = new String(a.getApplicationContext().getExternalFilesDir("").toString());
		}
		else {		// online mode
			whisp.propriete_url = url;
			whisp.propriete_openOffline = "Off";
			whisp.alternateSite = "";
			PathWorking = new String(a.getApplicationContext().getFilesDir().toString());
		}
		File[] dirs = a.getApplicationContext().getExternalFilesDirs("");
		String	stringPath = new String(a.getApplicationContext().getFilesDir().toString());
		// PathWorking from either branch is replaced here by the first external files directory
		// plus whisp/. That path is also whisp.Directory and the base of both observer folders.
		whisp.Directory = PathWorking = dirs[0]+ File.separator +"whisp" +File.separator;
		whisp.URIDirectory = "file://"+PathWorking;
		Log.e("edoc", "*********** " + PathWorking + "*********** ");
		System.out.println("*********** " + PathWorking + "*********** ");
		imageWhisp.SetPath(PathWorking);
		File f = new File(PathWorking);
		if (!f.exists()) f.mkdir();
		textView = new TextView(a);
		whisp.simulator = simulator;

		DictionaryRec dr = new DictionaryRec();

		String mode1 = sso.getSsoMode1();
		// With AuthMode equal to SSO mode 1, a portal URL that is set and differs from url gives
		// token type 1 with only the auth token. Otherwise type 2 is used and the custom token is
		// added too. Any other AuthMode sets mode 0 and adds no tokens.
		if (AuthMode.equals( mode1)) { // ssoMode = 1
			if ( urlPortal != null && !urlPortal.equals("") && !urlPortal.equals(url) ) {
				System.out.println("[WhispClient::OnCreate] Url Portal = " + urlPortal + "  || length: " + urlPortal.length());
				// Add Auth token as SSO Auth token 1
				if ( TokenName != null && !TokenName.equals("") ) {
					token tk = new token();
					tk.setToken(sso.getAuthTokenConfName(),TokenName, TokenValue, true);
					sso.AddToken(tk);
				}
				sso.setSsoTokenType(sso.getSsoTypeToken1());
				System.out.println("[WhispClient::OnCreate] Type SSO Token 1");

			} else {
				// Add Auth token as SSO Auth token 1
				if ( TokenName != null && !TokenName.equals("") ) {
					token tk = new token();
					tk.setToken(sso.getAuthTokenConfName(),TokenName, TokenValue, true);
					sso.AddToken(tk);
				}
				// Add Custom Auth token as SSO Auth token 2
				if ( CusTokenName != null && !CusTokenName.equals("") ) {
					token cus_tk = new token();
					cus_tk.setToken( sso.getCusTokenConfName(),CusTokenName, CusTokenValue, true);
					sso.AddToken(cus_tk);
				}

				sso.setSsoTokenType(sso.getSsoTypeToken2());
			}
			whisp.AuthMode= mode1;
		}
		else {
			whisp.AuthMode = sso.getSsoMode0();
		}

		whisp.onCreate(savedInstanceState, a, layout);
		activity = a;
		FileObserverDCF = whisp.Directory +"observerDCF/";
		FileObserverSER = whisp.Directory +"observerSER/";
		FileObserverAuthentError = whisp.Directory + "observerDCF/";

		Log.e("edoc", "*********** FileObserverSER **************** " + FileObserverSER + "*********** ");
		Log.e("edoc", "*********** FileObserverDCF **************** " + FileObserverDCF + "*********** ");
		File fDCF = new File(FileObserverDCF);
		{if (!fDCF.exists()) fDCF.mkdir();}
		File fSER = new File(FileObserverSER);
		{if (!fSER.exists()) fSER.mkdir();}

		// Trigger files left from an earlier run are deleted; otherwise the polling thread would
		// run a script at once on a stale DCF file.
		f=new File(FileObserverDCF+"FileObserverDCF.txt");
		if(f.exists()) f.delete();
		f=new File(FileObserverSER+"FileObserverSER.txt");
		if(f.exists()) f.delete();

		// Kept in a static field so the observer stays reachable while it watches. It reacts only
		// to the creation of FileObserverSER.txt and deletes the file after calling
		// Script_Completed.
		observerSER = new FileObserver(FileObserverSER, FileObserver.CREATE) {
			@Override
			public void onEvent(int i, String s ) {
				if (s != null) {
					if (s.equals("FileObserverSER.txt")) {
						System.out.println("FileObserverSER file : " + s);
						whisp.ch.Script_Completed();
						File f = new File(FileObserverSER+"FileObserverSER.txt");
						f.delete();
					}

				}
			}
		};
		observerSER.startWatching();
		// Message 10 goes to whisp.handler before the polling thread starts. onDestroy sends 11
		// only if that thread exists.
		if (whisp.propriete_script.equals("On")) {
			whisp.handler.sendEmptyMessage(10);
			Script();
		}
	}

	public void onDestroy() {
		System.out.println("Start onDestroy");
		if (th != null) {
			th.interrupt();
			whisp.handler.sendEmptyMessage(11);
		}
		whisp.onDestroy();
	}
	public void SendDCF()
	{
	}


	/**
	 * Gets the best font size from Splitter.getBestFont and sets it, with the current typeface, on
	 * the shared textView's paint. It then lays out stringToSplit within width, passing maxLines
	 * negated. Returns 0 when initSplitter does not return 1. Otherwise it copies the layout
	 * status into the public fields and returns totalHeight.
	 */
	public int splitter (int x, int y, int width, String font, int fontSize, int maxLines, int style, String stringToSplit) {

		lastStyle = style;
		int bfont = 	Splitter.getBestFont(activity, font, lastStyle, fontSize);

		Splitter split = new Splitter(activity);

		textView.setTextSize(0,bfont);
		TextPaint textPaint= textView.getPaint();
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		textPaint.setTypeface(Splitter.currentTypeface);
		int ok =split.initSplitter(0,0,width,textPaint,textPaint,bfont,fontSize, -maxLines,style, stringToSplit,stringToSplit.length());

		if (ok != 1) return 0;
		split.getTextViewAndStatus(1);
		totalHeight = split.status.totalHeight;
		totalWidth  = split.status.totalWidth;
		nbLines     = split.status.nbLines;
		truncated   = split.status.truncated;
		maxWidthToken	= split.status.maxWidthToken;

		return totalHeight;

	}


	void ckeckPermission() {
		int chk = activity.checkCallingPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		if (chk == 0) {
			System.out.print("error");
		}
	}

	public void memoryWarning (){ }
	Thread th;
	/**
	 * Script runner: each time message 60000 creates observerDCF/FileObserverDCF.txt, the script
	 * named in DCF runs and observerSER/FileObserverSER.txt tells the observer that ser0.srx is
	 * there. Ends when onDestroy interrupts it.
	 */
	public void Script ()
	{

		 th = new Thread(new Runnable() {
			public void run() {
				// Polls every 100 ms. The trigger is deleted before RunScript, so a new DCF
				// request made during a run is picked up on a later pass. An interrupt during
				// RunScript leaves the interrupt flag set, so the next sleep throws at once and
				// the thread ends.
				while (true) {
					File f = new File(FileObserverDCF+"FileObserverDCF.txt");
					if (f.exists()) {
						f.delete();
						RunScript();
					}
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		});
		th.start();

	}

	/**
	 * DCF becomes dcf0.xml and the script Context/ProcessName runs. When it fails, ser0.srx is
	 * removed so that Script_Completed ends the script without pages.
	 */
	void RunScript ()
	{
		try {
			// DCF is parsed as UTF-8 and replaces the document held for dcf0.xml before the script
			// runs. execute is called only when putName accepts the ProcessName.
			Document dcf = whisp.dBuilder.parse(new ByteArrayInputStream(DCF.getBytes("UTF-8")));
			int index = script.GetDoc("dcf0.xml");
			whisp.openedDocument.elementAt(index).doc = dcf;
			whisp.openedDocument.elementAt(index).modify();
			script s = new script();
			if (!s.putName(whisp.xpath.evaluate("Context/ProcessName", dcf)) || !s.execute())
				RMS.deletefile("ser0.srx");
		} catch (Exception e) {
			e.printStackTrace();
			RMS.deletefile("ser0.srx");
		}
		// The SER trigger is deleted and then recreated, so each run produces a fresh CREATE event
		// whether the script succeeded or failed.
		File ser = new File(FileObserverSER+"FileObserverSER.txt");
		ser.delete();
		try {
			ser.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Relies on onCreate having set w.
		w.onActivityResult(requestCode, resultCode, data);
	}
	public void onRequestPermissionsResult(int requestCode,	                              String[] permissions,                             int[] grantResults) {
	}
	/**
	 * Holds the intent's url under key url; filled by detectStartMode.
	 */
	HashMap<String,String> params = new HashMap<String,String>();

	private Paint mPaint = new Paint();

	/**
	 * Returns the decoded image's raw pixels in the bitmap's own config, e.g. 400 bytes for a
	 * 10x10 image decoded as ARGB_8888. Any failure, including a file that does not decode,
	 * returns null.
	 */
	byte[] convertPngToBitmap(String img_file, int width, int height, int sizeImage) {
		try{
			Bitmap bitmap = BitmapFactory.decodeFile(img_file);
			ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(byteBuffer);
			return byteBuffer.array();
		} catch (Exception e) {}
		return null;
	}
}
