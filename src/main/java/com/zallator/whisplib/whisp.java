/*
 * Holds, in static fields, the state of a host Activity that runs the whisp library. onCreate
 * loads the native library, builds the main-thread Handler, reads the device metrics and the
 * propriete_* settings, and creates CHandler and a Connexion; it then opens a local script page or
 * connects to the server. Other code posts numbered Messages to handler, whose switch runs each UI
 * action: progress dialog, speech, scanner, map, popups, Wi-Fi switching, disconnect prompts and
 * simulator replay. The constructor must run first, because it loads the properties that onCreate
 * tests. init_storage_path must set Directory before the script list is built.
 */
package com.zallator.whisplib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * Registered as the TextToSpeech init listener in onActivityResult. Its four LocationListener
 * callbacks do nothing, and onCreate never hands this class to LocationManager.
 */
public class whisp implements LocationListener, TextToSpeech.OnInitListener {

	
	/**
	 * Script documents, in the order PopulateList adds them: packaged assets, dcf0.xml, then files
	 * from storage. Before a storage file is added, any entry that script.FindDoc returns an index
	 * for is removed, so the device file takes that entry's place. saveList, UnPopulateList and
	 * DeleteList walk the list by index.
	 */
	static Vector<scriptfile> openedDocument = new Vector<scriptfile>();

/**	Instance de la classe de calcul des metrics et de la classe canvas	*/
	public static CHandler 				ch;


    public static String					ApplicationName 	= "Whisp";
    static String					ModeExecutionApplication;

    
	/**
	 * The "startmode" extra of the launching Intent, read near the end of onCreate; it is null
	 * when the Intent carries no such extra.
	 */
	public static String			cmdLine;
	
	static MenuItem item;
	static Menu menu_whisp;
	public static String			packagename;
	public static String			Version;
	static Intent intent;
	
	
	/**
	 * Set to false when the handler processes message 200 or 2000.
	 */
	public static boolean 			connecte;
	public static String					DescriptionApplicationName	  = "Whisp";
	static String					YES;
	static String					NO;
	static String					ExitMessage;
	/**
	 * init_fond_ecran gives it the disconnect prompt text; message 2000 writes the same text
	 * directly into alertbox.
	 */
	static String					libele = "";
	/***************************************************************************/
	
	
	public static AlertDialog.Builder 		alertbox;
	/**
	 * Created in onCreate and shared by many handler cases. Each case checks it for null and for
	 * its showing state first, so a repeated show or dismiss message changes nothing.
	 */
	public static ProgressDialog 			pd;
	public static DocumentBuilderFactory 	dbFactory ;
	public static DocumentBuilder 			dBuilder ;
	public static XPath 					xpath;

	
	/**
	 * Chooses where PopulateList and cleanup_files list files: true walks Directory on storage,
	 * false walks activity.fileList(). onCreate leaves it true whatever the package flags say.
	 */
	public static boolean 			debugMode;
	/**
	 * Created only when simulator is true; selectSimulatorAction draws the index of the next
	 * replayed action from it.
	 */
	static Random 			rSimulator;
	


	static Activity activity;
	public static Context ctx;
	static ActivityManager am;
	static DisplayMetrics dm;
	static Display display = null;
	static Connexion conn;
	static WhispClient whispclient;
	static TelephonyManager telephonyManager;
	static LocationManager mLocationManager;
	static LocationListener mlocListener;
	static String locationprovider;
	static PowerManager pm = null;
	static PowerManager.WakeLock wl = null;
	
	
	public static whisp_user w_user;
	static RelativeLayout relativelayout;
    public static Handler handler;
	
/***  variables temporisations *************************************/
	static TimerMessage timerMessage;
	static Timer timer;
/******************************************************************/

        
        /**
       ***************************************************************************** Variables de lecture du fichier properties
       *****************************************************************************
         */
        static boolean propriete_ressource;
        /**
         * Stays "0" in the code shown, so onCreate's startMode tests are false and only
         * OpenalternateSite selects the offline start branches.
         */
        public static String startMode="0";
        public static String connectedMode="1";
        /**
         * Every propriete_* string is tested with equals against exact values such as "On" or
         * "Portrait". A value read from whisp.properties in a different case therefore counts as
         * off, or as landscape.
         */
        static String propriete_url;
	static String propriete_port;
	static String propriete_gps = "Off";
	static String propriete_vibrate = "On";
	static String propriete_script = "Off";
	static String propriete_service = "Off";
	static String propriete_cacheversion;
	static String propriete_openOffline = "Off";
	static String propriete_nom;
	static String propriete_orientation;
    /**
     * init_fond_ecran does not reset it, so only this initializer and load_properties set it. "On"
     * makes messages 200 and 2000 offer to reconnect.
     */
    static String propriete_reconnexion = "Off";
    static String propriete_supportbackground = "Off";
    static String propriete_supporttts = "Off";
    static String propriete_supportasr = "Off";
    
/** variables derivees de la lecture du fichier properties*/
    static int			app_orientation;         
    /**
     * True only when propriete_vibrate is "On" and the Vibrator service was found. vibrate() tests
     * it before touching vibe, which stays null otherwise.
     */
    static boolean vibrate_prop=false;
    /**
     * Site name passed to CHandler.Open for local pages and to FindDirectoryRessources for the
     * asset folder; init_fond_ecran sets it to the empty string.
     */
    static String alternateSite = "";
    /**
     * Page indexes given to CHandler.Open: PageEntryScript for the local entry page, and
     * alternatePageErreurconInit when the first server connection fails.
     */
    static int alternatePageErreurconInit = 0;
    static int alternatePageErreurcon = 0;
	static int PageEntryScript = 0;
    static boolean alternateSiteAvailable = false;
	static boolean OpenalternateSite = false;
    
    
/***** Variables pour interface vocale***********************************************************/
        
    public int REQUEST_CODE_ASR = 1; 
    /**
     * Request codes that onActivityResult tells apart: 0 for the speech data check, 2 for the
     * barcode scanner and 3 for sending e-mail.
     */
    public static int MY_DATA_CHECK_CODE=0;
    public int REQUEST_SENDEMAIL=3;
    public static int REQUEST_SCANNER=2;
    boolean isSpeechRecognizerAlive;
    static Vibrator vibe;
    /**
     * Created at most once, in onActivityResult after the voice data check passes. speakWords and
     * cancelSpeaking do nothing while it is null.
     */
    private static TextToSpeech tts;
    static boolean ttsRunning=false;
    static boolean asrRunning=false;
    static boolean ttsInitialized=false;
    static boolean asrInitialized=false;
    public static boolean ttsActived=false; // bouton de controle d'interface vocal
    public static boolean asrActived=false; // bouton de controle d'interface vocale
    /**
     * Two flags packed in one number, 1 for speech output and 2 for recognition, as initVocal and
     * getVocalStatus read them. onCreate sets 3 when both are enabled in the properties, and
     * message 4002 toggles between 0 and 3.
     */
    private static int VocalMode;
    public static boolean supportTTS=false;
    public static  boolean supportASR=false;
    public static boolean supportBackGround=false;
    private SpeechRecognizer recognizer;
    private Intent recognizerIntent;
    public boolean resultreturned;
    private static NetworkChangeReceiver receiverNetwork = null;
 	private static IncomingCallReceiver receiverCallReceiver = null;
    private static OutgoingCallReceiver receiverOutgoingCall = null;
	public static boolean BearerConnected=true;
	public static boolean Network2G=false;
	/**
	 * Wifi() polls these flags from its worker thread. WifiScanned is set by WifiReceiver when a
	 * scan ends; WifiConnected is awaited for up to five seconds after the access point is
	 * selected.
	 */
	public static boolean WifiConnected=false;
	public static boolean WifiMode=false;
	public static boolean WifiScanned=false;
    /**
     * True while Wifi() is switching networks. It is set on entry and cleared on the paths that
     * reconnect to the service.
     */
    static  boolean switching =false;
    public static boolean start_receive = false;
    static boolean disconnect = false;
    static boolean changeOrientation = false;
    
    public static boolean foreground = true;
/***************************************************************************************************/
    /** lignes de commandes */
    public static boolean OutgoingCall=false;
	public static boolean IncomingCall=false;

    /** Repertoires de stockage */
    static String DirectoryName = "whisp";
    public static String NotificationDirectoryName = "NOTIFICATIONS";
    /**
     * init_storage_path sets it to a path ending in the separator, so file names are appended to
     * it directly.
     */
    public static String Directory = null;
    public static String URIDirectory = null;
    
    /** Declaration Type device et orientation */
	static int STOPSPIN = 1;
	static int STARTSPIN;
    public static  int mRuntimeOrientation;
	static int orientation_mode;
	public  static  int Fond_ecran;
    /**
     * SMARTPHONE keeps the int default 0 and TABLETTE is 1; onCreate stores one of them in device.
     */
    public static int SMARTPHONE;
    public static int TABLETTE = 1;
    public static  int device;
	public String orientation;
	float DeltaX_VK;
	float DeltaY_VK;

	/** Declaration information d'identification utilisateur */
	public static String AuthMode;

	
	public String CacheVersion;
	
	/** Stockage des informations de la derniere connection */
	public String fichier_PC_ou_mobile;
	public String LastAddrConnection;
	public int LastPortConnection;
	public int LastTypeServiceConnection;
	public boolean LastConnectionMode;
	public String LastOpenedOfflineService;
	int NbRetries;
	int TimeoutRetry;
	public boolean compteur_passage_application = false;
	
	/**
	 * Saved-state flag. onCreate reads it from savedInstanceState, and only a restored activity
	 * with the flag set tries the offline page and the server again.
	 */
	static  boolean ConnectInit = false;					//	definition connection necessaire


    /**
     * Built when the class is loaded, so it uses the Looper of the thread that first touches this
     * class. Its handleMessage only defers to Handler's default, so the rectangles posted by
     * HandleMessage(CRect) are dropped.
     */
    public static     Handler InvalidateHandler = new Handler(){
    	@Override
		public void handleMessage(Message ev){	

             super.handleMessage(ev);
            }
    };
    
    boolean TextPadVisible = false ;

    /**
     * Static state is shared by all instances. Each construction resets the properties to their
     * defaults, rereads whisp.properties and replaces the stored WhispClient, so it has to come
     * before onCreate, which tests those properties.
     */
    public whisp(WhispClient whispclient) {
        init_fond_ecran();
        whisp.whispclient = whispclient;
    }

/**	Creation**********************************************************************************/	
/** Premier point d'entree de l'application, construit le handler(classe de trames),les structures d'ecoute des message reseaux etc. */
	@SuppressWarnings("deprecation")
	public static void onCreate(Bundle savedInstanceState,Activity Activity,RelativeLayout relativeLayout) {
		// onCreate must run on the UI thread, because the Handler and dialogs built below belong
		// to the thread that calls it. The steps keep a fixed order since later ones read what
		// earlier ones set, such as dm before construire_Handler and ch before the page size is
		// stored.
		activity = Activity;
		relativelayout = relativeLayout;
		ctx = activity.getApplicationContext();

		// Without the native library onCreate stops here, and on a first run handler, ch and conn
		// stay unset. HandleMessage() checks handler for that case.
		new sharelibrary();
		boolean state = sharelibrary.loadLibrary("nativewhisp",ctx);
		if ( state == false ) return;
		
		// Creates the app's private files folder and its whisp subfolder; mkdirs just returns
		// false when they already exist.
		File dir = new File(activity.getFilesDir() + "/");
		dir.mkdirs();
		File dossier = new File(activity.getFilesDir()+"/whisp");
		dossier.mkdirs();
        activity.setDefaultKeyMode(android.app.Activity.DEFAULT_KEYS_SHORTCUT);
        am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        classname = "com.android.whisp.whisp";
    	// Simulator mode is off by default. When on, actions recorded through message 50005 are
    	// replayed at random after each load ends.
    	if (simulator){
    		tabactions = new Vector<DescAction>(0,10);
    		actionSimulation = new DescAction();
    		rSimulator = new Random();
        }
        // The XML parser and the XPath object are made before any script list is built.
        init_script();
	
        // Pressing back only dismisses the dialog, and touches outside it are ignored.
        pd = new ProgressDialog(activity);
        pd.setMessage("Loading in progress ...");
        pd.setIndeterminate(true); 
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener (){
             @Override
         	public void onCancel(DialogInterface dialog) {
                 dialog.dismiss();
         	}});
 
        alertbox = new AlertDialog.Builder(activity);
        // Central dispatcher. Other code posts a Message whose what field selects one case below,
        // with arg1 and obj carrying its data. Every case runs on this thread, so dialogs, toasts
        // and view updates are made here.
        handler = new Handler() {
            @Override
			public void handleMessage(Message ev){
                switch(ev.what){
                    // End of a load. In simulator mode a new action is drawn and posted as 50000
                    // one second later, so replay goes on at one action per completed load.
                    // Otherwise the layout regains the focus that case 50000 removed.
                    case -1:    

                        if ((pd != null) && (pd.isShowing())){pd.dismiss();}
                    	if ( simulator){
                           	if (selectSimulatorAction()){
                           		 Message msg = new Message();
                        		 msg.what = 50000; 
                        		 msg.obj = actionSimulation; 
                        		 sendMessageDelayed( msg, 1000 );
                        	 }	
                    	}else {
                		relativelayout.setFocusable(true);}
                     break;
                    case 0:// Demarrage ProgressDialog
                    	if ((pd != null) && (!pd.isShowing())){
                    		pd.show();
                    	}
                    	break;
                    case 1:// 	Arret ProgressDialog
                    	
                    	if ((pd != null) && (pd.isShowing())){
                    		pd.dismiss();
                       	}
            		  break;
                      // obj is a textpadmsf. scanner() starts the scan and keeps its edit field
                      // until message 6001 brings the result.
                      case 6000:// Scanner
                    	  scanner((textpadmsf) ev.obj);
                      	break;
                      // Posted by onActivityResult. The scanned text goes into the pending field's
                      // input slot, and the field is then forgotten so that a later result has no
                      // target.
                      case 6001:// Resultat scanner
                    	  GetHandler().AddInput(ptr_CGEdit.Int_St_Input, (String) ev.obj);
                    	  ptr_CGEdit = null;
                      	break;
                      // Opens the local entry page when scripts and service are both on. A result
                      // of 0 returns before super.handleMessage runs.
                      case 100:		
                		  /** Gestion et lecture du Script true et false et connectivite presente*/
                  		if (propriete_script.equals("On")){
                  			if (propriete_service.equals("On"))
                    		  if (GetHandler().Open(alternateSite, PageEntryScript) == 0){
                    			  return;
                        	}
                    	  }
                     break;
                     
                   case 9000:{// Map
                        // obj holds two coordinates separated by ';', which are turned into a geo
                        // URI at zoom 17. For example, "48.85;2.35" gives "geo:48.85,2.35?z=17".
                        // The intent names the Maps activity class directly.
                        String lieu = ((String) ev.obj).replace(';', ',');
                    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                    	                    Uri.parse("geo:" +lieu+"?z=17"));
                    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    	activity.startActivity(intent);
                     break;
                   }
                     
                     
                    // Too-large file: the progress dialog closes before the warning is shown.
                    case 3: // avertissement fichier trop volumineux
						if ((pd != null) && (pd.isShowing())){pd.dismiss();}
                        showwarningdialog();	
                        System.out.println("whisp");
                    break;
    	            // 10 builds the document list, 11 saves it and then empties it, and 20 only
    	            // saves it. Each is ignored when scripts are off; saveList and UnPopulateList
    	            // also test that themselves.
    	            case 10:// Gestion de la lecture du script l'orsque l'etat est a true
                    	  if (propriete_script.equals("On")){ //Listing de l'arborescence des scripts
                	        PopulateList();}
                      break;
                      
                    case 11:
                    	if (propriete_script.equals("On")){
                    		saveList();
                    		UnPopulateList();
                    		System.out.println("handleMessage Save et Unpopulate Apres");
                     	}	
                      break;
                    
                    case 20:
                    	if (propriete_script.equals("On")){
                    		saveList();
                    		System.out.println("handleMessage Save");
                    	}	
                 	  break;
                 	  
    	            // obj holds the text to speak. A string of at most one character makes
    	            // speakWords read the current page instead.
    	            case 4000:// synthese vocale
                        speakWords((String) ev.obj);
                     break;

    	            case 4002:// Initialisation action configuration
                    	System.out.println("configuration vocal " + ev.arg1);
                   	 	// Any non-zero mode turns both features off, while 0 turns both on; for
                   	 	// example, 1 gives 0 and 0 gives 3.
                   	 	if (VocalMode == 0 )
                   	 		VocalMode = 3;
               	 		else
               	 			VocalMode = 0;
                    	
               	 		initVocal(VocalMode);
                    break;
                    
    	            // Stops speech first, then starts recognition only if no speech call is in
    	            // progress.
    	            case 5000:// Initialisation action asr
                    	cancelSpeaking();
                    	if (ttsRunning ==false)
                    		startVoiceRecognitionActivity();
                     break;

    	            // obj is recognized text. The current page maps it to an Action, and a null
    	            // result means the phrase matched nothing.
    	            case 5001:{// Resultat action asr
                    	String voicetext = (String) ev.obj;
                    	if (voicetext != null) { 
        					Action action = GetHandler().GetCurrentPage().ActionASR(voicetext);
        					if ( action != null ) { action.DoAction(true); }        					            		 
                    	}
                     break;
    	            }


                    // arg1 is the input index and obj the text; message 10001 carries both inside
                    // a DescAction instead.
                    case 10000:// ajout DI
                        GetHandler().AddInput (ev.arg1, (String) ev.obj);
                     break;

                     case 10001:{// ajout DI
                    	 DescAction mDesc=(DescAction)ev.obj;
                         GetHandler().AddInput (mDesc.indexTextpad, mDesc.textpadContaint);
                      break;
                     }

                    // No network: a short toast, and the progress dialog closes. 15001 also tells
                    // CHandler that the send ended, and its toast shows arg1 as the error code.
                    case 15000:
                    	Toast.makeText(activity.getApplicationContext(),"No network available! Please retry later",Toast.LENGTH_SHORT).show();
                    	if ((pd != null) && (pd.isShowing())){pd.dismiss();}
                      break;

                    case 15001:
                    	Toast.makeText(activity.getApplicationContext(),networkErrorMsg(ev.arg1),Toast.LENGTH_LONG).show();
                    	if ((pd != null) && (pd.isShowing())){pd.dismiss();}
                    	GetHandler().SendComplete();
                      break;

                    // Records an action for later replay; outside simulator mode the message is
                    // dropped.
                    case 50005:// enregistrement d'action pour le simulateur
                    	if (simulator)
                    		 OnMyRegistereAddaction((DescAction)ev.obj);
                      break;                      
                    
                    // In simulator mode obj is ignored, and the action drawn by
                    // selectSimulatorAction runs instead.
                    case 50000:{// Selecteur d'action aleatoire utilise par simulateur
                    	DescAction action;
    			   	 	if (simulator)
    			   	 		action=actionSimulation;
    			   	 	else
    			   	 		action = (DescAction) ev.obj;
                    	Action action1 = new Action(action);
                    	// A positive result means a request is now in progress. The progress
                    	// dialog shows, and the layout stops taking focus and clicks; message -1
                    	// makes it focusable again.
                    	if (action1.DoAction(true) > 0){	 
	            			if ((pd != null) && (!pd.isShowing())) { pd.show(); }					
                    			relativelayout.setFocusable(false);
            					relativelayout.setClickable(false);	

                    		}
                		// The simulator list and InterfaceIOActions' list are both reset after
                		// each action run here.
                		OnMyRegistereResetactionlist();
                		InterfaceIOActions.ResetListActions();
            		break;
                    }
                      
                    // Wifi() polls with Thread.sleep and blocks this thread while it runs. The
                    // waits are up to 5 s for enabling, 20 s for the scan, 5 s again, 5 s for the
                    // connection and then a fixed 5 s, about 40 s in the worst case.
                    // Popup of CHandler.Popup: one dialog button per popup button, each running
                    // its action.
                    case 15:{
                    	// obj is a popup; the first NbButtons entries of btns become dialog
                    	// buttons, each running its own Action.
                    	popup box = (popup) ev.obj;
                    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    	builder.setMessage(box.Caption);
                    	for (int i = 0; i < box.NbButtons; i++) {
                    		final Buttons btn = box.btns[i];
                    		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int which) {
                    				Action a = new Action();
                    				a.SetAction(btn.ActionName);
                    				a.SetParameter1(btn.Param1);
                    				a.SetParameter2(btn.Param2);
                    				a.DoAction(true);
                    			}};
                    		// Slots are filled positive, negative, neutral in button order. A
                    		// fourth or later button calls setNeutralButton again and so replaces
                    		// the third.
                    		if (i == 0) builder.setPositiveButton(btn.Caption, l);
                    		else if (i == 1) builder.setNegativeButton(btn.Caption, l);
                    		else builder.setNeutralButton(btn.Caption, l);
                    	}
                    	builder.show();
                    	break;
                    }
                    // Wifi() waits for flags that receivers set on this thread, so it runs on
                    // a thread of its own.
                    case 3000:{ // Wifi
                    		final String ssid = (String)ev.obj;
                    		// arg1 is the Wifi() mode: 0 switches Wi-Fi off, while 1 or 2 joins
                    		// the open network named in obj.
                    		final int mode = ev.arg1;
                    		new Thread(new Runnable() {
                    			public void run() {
                    				Wifi(ssid,mode);
                    			}
                    		}).start();
                        break;
                    }
                    // Posted by HandleMessage(); builds the current page's views into the layout.
                    case 999999:// Demarrage interface graphique
                    	GetHandler().GetCurrentPage().BuildPage(ctx,relativelayout);
               		break;
                    // obj becomes whispclient.DCF. FileObserverDCF.txt is then deleted if present
                    // and created empty again. FileObserverDCF is joined to the file name with no
                    // separator, so it must already end with one.
                    case 60000:{
                		if ((pd != null) && (!pd.isShowing())){pd.show();}
                    	whispclient.DCF=(String)ev.obj;
                    	String myFilesDir  = whispclient.FileObserverDCF;
                        File mFileDCF =  new File (myFilesDir+"FileObserverDCF.txt");
                        try {
                        	if (mFileDCF.exists()){
                        		System.out.println("file not deleted"+ myFilesDir+"FileObserverDCF.txt");
                        		mFileDCF.delete();}
                            System.out.println("File write "+ myFilesDir+"FileObserverDCF.txt");
                            mFileDCF.createNewFile();       
                          } catch (IOException e) {
                              e.printStackTrace();
                              System.out.println("wirte failed "+ myFilesDir+"FileObserverDCF.txt");
                          }
                    	break;
                    }

                    // Authentication failure, with no toast on first start. A status of 200 gets
                    // its own text, since the exchange succeeded but the data was wrong.
                    // FileObserverAuthentError.txt is then re-created the same way as in 60000.
                    case 60001:{
                    	if (!WhispClient.IsFirstStarting){
                    		int httpStatus=(Integer)ev.obj;
                    		if (httpStatus==200)
                    			Toast.makeText(activity.getApplicationContext(),"ERROR AUTHENTIFICATION (http Status: "+httpStatus+" - data response error)",Toast.LENGTH_LONG).show();
                    		else
                    			Toast.makeText(activity.getApplicationContext(),"ERROR AUTHENTIFICATION (http Status: "+httpStatus+")",Toast.LENGTH_LONG).show();}
                    	File FileDCF = new File (whispclient.FileObserverAuthentError+"FileObserverAuthentError.txt");
                        try {
                        	if (FileDCF.exists()){
                        		System.out.println("fichier non supprime"+ whispclient.FileObserverAuthentError+"FileObserverAuthentError.txt");
                            	FileDCF.delete();}
                            System.out.println("ecriture fichier "+ whispclient.FileObserverAuthentError+"FileObserverAuthentError.txt");
                            FileDCF.createNewFile();       
                          } catch (IOException e) {
                              e.printStackTrace();
                              System.out.println("Erreur ecriture fichier "+ whispclient.FileObserverAuthentError+"FileObserverAuthentError.txt");
                          }
                    	break;
                    }

                     // 8000 refreshes the CGBitmap in obj and 8001 the CLabel; the whole layout is
                     // invalidated after either one.
                     case 8000:// lecture gif
                         ((CGBitmap) ev.obj).UpdateView();
              			relativelayout.invalidate(); 
            		 break;

                     case 8001:// mise a jour du label
                    	 ((CLabel) ev.obj).UpdateView(); 
              			relativelayout.invalidate(); 
            		 break;

                     
    	            // changeOrientation is cleared so that a later onDestroy call sets result code
    	            // 0.
    	            case 1000:// fin de l'application
    	            	System.out.println("handleMessage saveList et finish");
    	            	changeOrientation = false;
            		  activity.finish();
            		  break;
              		  
    	            case 200:// connexion perdue: keep-alive en echec (arg1 RCV_RQ) ou appel en 2G (arg1 1)
    	            case 2000:// Traitement deconnexion serveur
                		  System.out.println("handleMessage 2000");
                		  // Pending message 0 entries are removed first, so a queued show does not
                		  // reopen the progress dialog after it is dismissed here.
                		  this.removeMessages(0);
                		  if ((pd != null) && (pd.isShowing()))pd.dismiss();
                		  connecte = false;  
                		  /***** message de deconnexion essayer de reconnecter  ou pas */
                		  if (propriete_reconnexion.equals("On")){   
                        // alertbox is one shared builder, so each disconnect rewrites its message
                        // and buttons before a new dialog is shown.
                        alertbox.setMessage("Vous avez été deconnecté du service! Voulez-vous ressayez de vous reconnecter?");
                        alertbox.setCancelable(true); 
                        
                        alertbox.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

                             public void onClick(DialogInterface arg0, int arg1) {   
                            	// Up to 3 connection attempts, with a 10 s sleep after each
                            	// failure (30 s in total) on a thread of their own, not the UI
                            	// thread. An interrupted sleep does not count down, so that
                            	// attempt is repeated.
                            	new Thread(new Runnable() {
                            	public void run() {
                            	int nb_retries=3; 
                            	do {
                            	    	// A successful connect leaves the loop at once, without
                            	    	// the sleep.
                            	    	if (MenuManager.connect(conn)){
                            	    		break;  
                            	    		}
                            	       	try {
											Thread.sleep(10000);
		                                	nb_retries--;
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
                            	}
                    		  while(nb_retries!=0) ;
                            	}
                            	}).start();
                            }               
                      });
                      // Choosing no leaves the session disconnected, and nothing else is done.
                      alertbox.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface arg0, int arg1) {
                                 return;
                               }               
                        });
                        alertbox.show();        	
                		  }
                break;
                    default:
                    	break;
              }
             super.handleMessage(ev);
            }
        };

        
		try {
			// The package name and versionName come from the package manager; the native side
			// receives the name through putpackagename.
			PackageInfo binaryversion =  activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			
			
			packagename = activity.getPackageName();
			Version = binaryversion.versionName;
			putpackagename(packagename);
			
			if (0 != (binaryversion.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE))
			{
				debugMode = true;
			}
			else
			{
				debugMode = false;
			}
			debugMode = false;
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// From here on debugMode is true, whatever the package flags gave above.
		debugMode = true;
		
		// The default display is looked up once and kept across later onCreate calls.
		if (display == null) 
			display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
	    dm = new DisplayMetrics();
  	   	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 1 when the screen is taller than it is wide, for example 720x1280 pixels, otherwise 0.
		if ( dm.heightPixels > dm.widthPixels )
			orientation_mode = 1;
		else	
			orientation_mode = 0;
		
		mRuntimeOrientation = activity.getRequestedOrientation();
	    // The longer side decides the device class, with a limit of 768 pixels whatever the
	    // density. For example, 480x800 gives 800 and so TABLETTE, while 320x480 gives 480 and so
	    // SMARTPHONE.
	    int dim = (dm.heightPixels > dm.widthPixels)?dm.heightPixels:dm.widthPixels;
	    if ( dim < 768)
	    	device = SMARTPHONE;
	    else
	    	device = TABLETTE;
	    
		
	    // NetworkChangeReceiver gets connectivity changes from now until onDestroy unregisters it.
	    receiverNetwork = new NetworkChangeReceiver();
	    activity.registerReceiver(receiverNetwork, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    // The assignment inside the condition also records supportBackGround. The network receiver
	    // above and the one registered here are unregistered in onDestroy (incoming calls reach
	    // the manifest's IncomingCallReceiver).
	    if (supportBackGround =propriete_supportbackground.equals("On"))
	    {
	    	receiverOutgoingCall = new OutgoingCallReceiver();
	        IntentFilter intentFilterOutgoingCal = new IntentFilter();
	        intentFilterOutgoingCal.addAction("android.intent.action.NEW_OUTGOING_CALL");
	    	activity.registerReceiver(receiverOutgoingCall,intentFilterOutgoingCal);
	    	initService();
	    }

		
		// Anything other than exactly "Portrait" counts as landscape.
		if ( propriete_orientation.equals("Portrait"))
			app_orientation = 1;
		else
			app_orientation = 0;
	    // The vocal flags add up: speech output 1 plus recognition 2 gives 3, which matches
	    // initVocal's modes.
	    VocalMode=0;

/**Initialisation de la librairie text to speech et de la reconnaissance vocale*/
	    if (propriete_supporttts.equals("On")) {
    	    init_TTS();
    	    supportTTS = true;
    	    VocalMode = 1;
	    }
		if (propriete_supportasr.equals("On")) {
		    init_ASR();  
		    supportASR = true;
		    VocalMode +=2;
		}
		
		// The shared canvas is made once and kept across calls.
		initialiser();

		// CHandler is created only after dm is filled, because construire_Handler passes dm to
		// CHandler.GetSystemMetrics.
		construire_Handler();

        // init_storage_path must set Directory beforehand; a null Directory yields the text
        // "nullNOTIFICATIONS".
        NotificationDirectoryName=Directory+"NOTIFICATIONS";

		// The page size is the display size in pixels measured above, in the current orientation.
		ch.PtCurrentPage.WIDTH = (dm.widthPixels);
		ch.PtCurrentPage.HEIGHT = (dm.heightPixels);

	    // Keeps the launching Intent in the static intent field while its extra is read.
	    cmdLine = (intent = activity.getIntent()).getStringExtra("startmode");
	      
		if ( propriete_openOffline.equals("On"))
			OpenalternateSite = true;

        
        if (propriete_gps.equals("On"))
        {
        	// No location updates are requested here. mlocListener stays null, so onDestroy has no
        	// listener to remove; when GPS is off, only a dialog offering the settings screen
        	// appears.
        	mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				showGPSDisabledAlertToUser();
			}
	    	mlocListener = null;

        }
        else
        	mLocationManager=null;
        
        telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);

        if (propriete_vibrate.equals("On"))
        {
	        vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	        if ( vibe != null )
	        	vibrate_prop = true;
        }
        else
        	vibe = null;

		w_user = new whisp_user();

		// Loads the stored user configuration. When that fails, a new one is created and loaded
		// once more, with no further check.
		if  (!whisp_user.Load_config())
			{
			whisp_user.Do_create_config();
            whisp_user.Load_config();
			}
		conn = new Connexion();  
/*#########*/// Lecture si present du fichier config

	    byte[] buf; 
	    // When RMS.getfiledata returns bytes for config.txt, they are taken as the server URL
	    // instead of the url property, decoded with the platform default charset. Either way the
	    // client UUID goes into the properties and the protocol is HTTP.
	    buf = RMS.getfiledata("config.txt");
	    if (buf != null) {
	    	String dataurlConfig= new String(buf);
		        conn.url = dataurlConfig;
				conn.properties.put("UDIDClient", whisp_user.MY_UUID);
				conn.protocol = Connexion.PROTOCOL_HTTP;
			}
	    else{
	    	        conn.url = propriete_url;
			        conn.properties.put("UDIDClient", whisp_user.MY_UUID);
					conn.protocol = Connexion.PROTOCOL_HTTP;
					}
		System.out.println("whisp onCreate : URL de connexion " + conn.url);
			
		timer = new Timer();
		timerMessage=new TimerMessage();
		// TimerMessage runs at once and then every CThreadTimer.portion1 milliseconds until
		// onDestroy cancels it.
		timer.schedule(timerMessage, 0, CThreadTimer.portion1);

        /** Gestion et lecture du Script true et false et connectivite presente*/
	if (propriete_script.equals("On")){
		// With scripts and service both on, the list is built and the entry page opened before any
		// server connection; a result of 0 from Open ends onCreate here.
		if (propriete_service.equals("On"))
		{
		         PopulateList(); // Listing.de.l'arboresence
			 changeOrientation = false;
			 MenuManager.initConnectivity();
	  		 if (GetHandler().Open(alternateSite, PageEntryScript) == 0){  // Ouverture
	  			 return;}	
	  		}
		}
		
		
		// A restored activity reconnects only if ConnectInit was saved as true. A fresh start
		// always goes through one of the two branches further down.
		if (savedInstanceState != null)
		{
			ConnectInit = savedInstanceState.getBoolean("ConnectInit");
			if ( ConnectInit )
			{
		// Offline start: the entry page opens first, and a result other than 0 falls through to
		// the connection attempt.
		if (((startMode=="1")&&alternateSiteAvailable) || OpenalternateSite){  /// startmode := 1 OfflineMode if properties openOffline enabled 
			PopulateList(); // Populate.chemin.arboresence
	  		 if (GetHandler().Open(alternateSite, PageEntryScript) == 0){
	  			 return;}
	  		 }
				// When the connection fails, the local site's error page opens if one is
				// available; otherwise a dialog reports that no network is available.
				if (!MenuManager.connect( conn )){ // Test connectivite.presente. avec Ip/port
					if ( alternateSiteAvailable )
					{
		    		 	GetHandler().Open(alternateSite, alternatePageErreurconInit);
					}
					else
						new AlertDialog.Builder(activity)
						.setMessage("pas de connexion r\ufffdseau disponible! Ressayer ult\ufffdrieurement")
						.setPositiveButton(YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}})
						.show();
				}
			}
			changeOrientation = false;
		}
		else{
	
	// Fresh start with openOffline on: the entry page opens first, and the server is tried only if
	// Open did not return 0. Otherwise the server is tried straight away.
	if (((startMode=="1")&&alternateSiteAvailable) || OpenalternateSite){  /// startmode := 1 OfflineMode if properties openOffline enabled 
		if (GetHandler().Open(alternateSite, PageEntryScript) == 0){
			 return;}
	  		 if (!MenuManager.connect( conn )) {
				if (alternateSiteAvailable){
					GetHandler().Open(alternateSite, alternatePageErreurconInit); 
				} else {
	                	new AlertDialog.Builder(activity)
						.setMessage("pas de connexion r\ufffdseau disponible! Ressayer ult\ufffdrieurement")
						.setPositiveButton(YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
            					})
						.show();
	        		}
	  		 }
			}
			else {
				  if (!MenuManager.connect(conn)) {
						if (alternateSiteAvailable){
							GetHandler().Open(alternateSite, alternatePageErreurconInit);
						} else {
				                	new AlertDialog.Builder(activity)
									.setMessage("pas de connexion r\ufffdseau disponible! Ressayer ult\ufffdrieurement")
									.setPositiveButton(YES, new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) {}
		            					      })
									.show();
				        		}
				  		 }
				}
			changeOrientation = false;
		}
	}
    

    /** Taille de police maximale dont la hauteur tient dans la taille donnee **/
    int getBestFont(int inittextsize) {
    	// Steps down from the requested size one unit at a time until the bold default typeface's
    	// line height, bottom minus top, is no more than inittextsize. For example, if size 40
    	// measured 47 pixels, sizes 39, 38 and so on are tried until one fits.
    	int textsize;
		Paint p = new Paint();
        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        p.setTypeface(tf);
        textsize=inittextsize;
        p.setTextSize(textsize);
		
		Paint.FontMetricsInt fm=p.getFontMetricsInt();
		
		while ( (fm.bottom - fm.top) > ( inittextsize)){
			textsize--;
			p.setTextSize(textsize); 
 			fm=p.getFontMetricsInt();
		}
		
    	return textsize;
    }
 
    /**
     * Writes each char's code in hex followed by a space, so "Ab" gives "41 62 ". The buffer
     * starts at three places per char and grows when a code needs more digits.
     */
    public String stringToHexa(String text) {
        final StringBuffer hexString = new StringBuffer(text.length() * 3);
        for (int i = 0; i < text.length(); ++i) {
            hexString.append(Integer.toHexString(text.charAt(i))).append(' ');
        }
        return hexString.toString();
    }
    
    /**
     * Matches only the latest scan's results against the exact SSID. ScanResult names carry no
     * quotes, so ssid must be the bare name. Returns false when there are no results.
     */
    public static boolean IsAPAccessable (String ssid)
    {
		final WifiManager wm = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);	
		List<ScanResult> scanResult = wm.getScanResults();
		if ( scanResult == null )
			return false;
		for ( ScanResult result : scanResult )
		{
			if ( result.SSID.equals(ssid) )
				return true;
		}
		return false;
    }
    /**
     * Returns the id of a saved network whose SSID field equals config.SSID, quotes included, or
     * -1 when none does.
     */
    public static int checkPreviousConfiguration (WifiConfiguration config)
    {
		final WifiManager wm = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);	
		List<WifiConfiguration> configNetworks =wm.getConfiguredNetworks();
		for ( WifiConfiguration conf:configNetworks )
		{
			if ( conf.SSID.equals(config.SSID))
			{
				return conf.networkId;
			}
		}
		return -1;
 
    }
    /**
     * Message 3000 runs this on its own thread. Mode 0 only turns Wi-Fi off. Otherwise it turns
     * Wi-Fi on if needed, scans, checks that ssid is visible and disconnects the service. It then
     * adds or reuses an open network entry, selects it, waits for the link and reconnects the
     * service. Returns enableNetwork's result, or false when a step fails or the thread is
     * interrupted.
     */
    public static boolean Wifi(String ssid, int mode)
    {
		final WifiManager wm = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);	
		
		boolean wifichange=false;
		boolean res=false;
		switching=true;
		if (mode==0){
			wm.setWifiEnabled(false); // 2G mode
			return true;
		}
		// wifichange records that Wi-Fi was off at the start, so a failed search can turn it off
		// again.
		if ( !wm.isWifiEnabled())
		{
    	   	wm.setWifiEnabled(true);
    	   	System.out.println("Activation du Wifi");
    	   	wifichange=true;
		}
		else {
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if ((wifiInfo.getNetworkId() != -1) && ( ssid.equals(wifiInfo.getSSID()) ) ){
				System.out.println("Deconnexion du reseau courant");
			}
		}
		// Fifty polls of 100 ms each, with the remaining count printed. A count of 0 means the
		// wait ran out, and the method carries on regardless.
		int nbretries=50;
		while ((wm.getWifiState()!=WifiManager.WIFI_STATE_ENABLED)&&(nbretries!=0)){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			nbretries--;
		}
		System.out.println("Wifi Active nbretries "+nbretries);
		// Cleared before the receiver is registered and the scan started, so only a scan that
		// finishes after this point ends the wait.
		WifiScanned = false;
		WifiReceiver receiverWifi = new WifiReceiver();
		activity.registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    	wm.startScan();
    	
    	nbretries=200;
		while ((WifiScanned!=true )&&(nbretries!=0)){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			nbretries--;
		}
		System.out.println("Apres lancement du scann retries "+nbretries);
		activity.unregisterReceiver(receiverWifi);

		
		// Unknown SSID: Wi-Fi is switched back off only when this call turned it on.
		if (!(IsAPAccessable (ssid))){
			System.out.println("SSID non detect\ufffd");
	        if (wifichange) { wm.setWifiEnabled(false);}
			return false;
		}
		System.out.println("AP recherche disponible");
		// Already attached to the target: the link is dropped so that the selection below starts a
		// fresh association.
		WifiInfo wifiInfo = wm.getConnectionInfo();
		if ((wifiInfo.getNetworkId() != -1) && ( ssid.equals(wifiInfo.getSSID()) ) ){
        	wm.disableNetwork(wifiInfo.getNetworkId());
        	wm.disconnect();
			System.out.println("Deconnexion du reseau courant");
		}

	    WifiConnected=false;
   		int currentWifiState = wm.getWifiState();
   		switch (currentWifiState) {
       
           case WifiManager.WIFI_STATE_DISABLING:
               Log.e("DEBUG", "wifi state is WIFI_STATE_DISABLING");
               break;
           case WifiManager.WIFI_STATE_DISABLED:
               Log.e("DEBUG", "wifi state is disabled");
               break;
           case WifiManager.WIFI_STATE_ENABLING:
               Log.e("DEBUG", "wifi state is WIFI_STATE_ENABLING");
               break;
           case WifiManager.WIFI_STATE_ENABLED:
               Log.e("DEBUG", "wifi state is WIFI_STATE_ENABLED");
               break;
           case WifiManager.WIFI_STATE_UNKNOWN:
               Log.e("DEBUG", "wifi state is WIFI_STATE_UNKNOWN");
               break;
              }
		  // Waits once more for the enabled state before the service connection is closed.
		  nbretries=50;
			while ((wm.getWifiState()!=WifiManager.WIFI_STATE_ENABLED)&&(nbretries!=0)){

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
				nbretries--;
			}
			System.out.println("Deconnexion du reseau courant attente wifi disponible");
			// The service connection is closed before the network changes. It is reopened at the
			// end of mode 1 or 2, or at once if adding the network fails.
			MenuManager.Disconnect();
			System.out.println("Deconnexion du service");
		  WifiConfiguration wifiConfig = new WifiConfiguration();
		  // WifiConfiguration wants the SSID in double quotes, so Guest becomes "Guest". Key
		  // management NONE makes this an open network with no password.
		  wifiConfig.SSID = String.format("\"%s\"", ssid);
		  wifiConfig.hiddenSSID = false;
		  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		  wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		  wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		  wifiConfig.status = WifiConfiguration.Status.ENABLED;
		  	
			  int networkId=-1;
			  try {
				  System.out.println("Verification de la configuration demandee");
				  // A saved entry with the same quoted SSID is reused. Otherwise one is added, the
				  // configuration is saved, and the id is read back from the saved list.
				  if ((networkId=checkPreviousConfiguration(wifiConfig))==-1) {
					  networkId = wm.addNetwork(wifiConfig);
					  System.out.println("Ajout de la configuration");
					  if (networkId == -1) {
						  wm.setWifiEnabled(false);
						  switching=false;
						  System.out.println("Cas d'erreur reconnexion sur le r\ufffdseau 3g  initial");
							MenuManager.connect(conn);
						  return false;
					  }
					  wm.saveConfiguration();
					  networkId=checkPreviousConfiguration(wifiConfig);
				  }
			  }catch(Exception e)
			{
				  System.out.println("erreur addnetwork "+e.getMessage());
				  return false;
			}
		  switch (mode)
		  {
		  case 0: // desactiver l'AP courant sans le supprimer.
			  	res = wm.enableNetwork(networkId,false);
			  break;
		  // Both modes select the network with disableOthers set to true, so the device leaves
		  // other saved networks for this one.
		  case 1: // activer l'AP cible. mode connexion a un AP
		  case 2: // activer l'AP cible. mode connexion a un AP
			  		System.out.println("Selection de l'AP demande");
			  		WifiConnected=false;
				    res = wm.enableNetwork(networkId,true);
		   			final ConnectivityManager  connectivityManager =(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	   				if ( connectivityManager == null )
	   					return false;
			  	 try {
			  		 nbretries=50;
				    	// Polls WifiConnected for up to fifty 100 ms steps. On success the count
				    	// is forced to 0 to leave the loop, so the printed count is 0 after a
				    	// success as well as after a timeout.
				    	while (nbretries!=0){
				    		if (WifiConnected!=true){
					    		try {
					    			Thread.sleep(100);
					    		} catch (InterruptedException e) {
					    			e.printStackTrace();
					    			return false;
					    		}
					    		nbretries--;
					    		continue;
				    		}
				    		nbretries=0;
				    	}
				    	System.out.println("Attente de la connexion sur le nouvel AP nbretries "+nbretries);
				    } catch ( NullPointerException  e)
				    {
				    	e.printStackTrace();
				    	System.out.println("Erreur connexion sur l'Ap impossible");
				    	wm.setWifiEnabled(false);
				    	System.out.println("Arret du wifi");

				    }
	
		  		// A fixed five-second pause before the service reconnects; an interrupt only
		  		// shortens it.
		  		try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {	
					e.printStackTrace();
					}
					System.out.println("Reconnexion sur le service");
					WifiMode=true;
					MenuManager.connect(conn);
			  		switching=false;
			  break;
		  }

		// For a mode other than 1 or 2, res stays false even though the network entry was set up.
		return res;   
    }

    /**
     * Resets the defaults before load_properties overrides them. propriete_reconnexion,
     * propriete_cacheversion and propriete_nom are not reset here, so they keep their current
     * values.
     */
    public static void init_fond_ecran (){
        propriete_orientation = "Portrait";
        propriete_url="";
        propriete_port="80";
        propriete_gps="Off";
        propriete_vibrate="On";
        propriete_script="Off";
        propriete_service="Off";
        propriete_supportbackground="Off";
        propriete_openOffline="Off";
        propriete_ressource=false;
		alternateSite = "";
		whisp.YES="Yes";
		whisp.NO="No";
		whisp.ExitMessage="Exit Application?";
		libele =  new String("Vous avez été deconnecté du service! Voulez-vous ressayez de vous reconnecter?");
        propriete_supporttts="Off";
        propriete_supportasr="Off";
        load_properties();
	}

    /**
     * Reads the propriete_* values from whisp.properties, shipped with the library (keys: the field
     * names without the prefix); a key that the file lacks keeps its default.
     */
    static void load_properties() {
        Properties p = new Properties();
        // The leading slash looks the file up from the classpath root. A missing file or a read
        // error returns before any value is replaced, so every default stays.
        try (InputStream in = whisp.class.getResourceAsStream("/whisp.properties")) {
            if (in == null) return;
            p.load(in);
        } catch (IOException e) {
            return;
        }
        propriete_orientation = p.getProperty("orientation", propriete_orientation);
        propriete_url = p.getProperty("url", propriete_url);
        propriete_port = p.getProperty("port", propriete_port);
        propriete_gps = p.getProperty("gps", propriete_gps);
        propriete_vibrate = p.getProperty("vibrate", propriete_vibrate);
        propriete_script = p.getProperty("script", propriete_script);
        propriete_service = p.getProperty("service", propriete_service);
        propriete_supportbackground = p.getProperty("supportbackground", propriete_supportbackground);
        propriete_openOffline = p.getProperty("openOffline", propriete_openOffline);
        // Boolean.parseBoolean accepts only "true", in any case, so "On" or "yes" give false,
        // unlike the other keys.
        propriete_ressource = Boolean.parseBoolean(p.getProperty("ressource", "" + propriete_ressource));
        propriete_supporttts = p.getProperty("supporttts", propriete_supporttts);
        propriete_supportasr = p.getProperty("supportasr", propriete_supportasr);
        propriete_reconnexion = p.getProperty("reconnexion", propriete_reconnexion);
        propriete_cacheversion = p.getProperty("cacheversion", propriete_cacheversion);
        propriete_nom = p.getProperty("nom", propriete_nom);
    }
    
	/***********************************************************************************************
	 * Gestion des erreurs WWW (Creation de la chaine de caractere referant au code d'erreur)      *
	 ***********************************************************************************************/
	static String networkErrorMsg(int errorcode) {
		// For example, 404 gives "Error communication code : 404".
		return "Error communication code : " + errorcode;
	}
 // Fonctions natives
	public  static native String  mergeObject(String oldContent, String newContent); 
	/**
	 * Both methods are native; calling either before the native library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void   putpackagename (String packagename);
	
/** Initialisation du parseur XML et de XPath */
    public static void init_script() {
		// If the builder cannot be configured, dBuilder stays null and only the XPath object is
		// made; init_xpath later creates only what is still null.
		dbFactory = DocumentBuilderFactory.newInstance();
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		xpath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * Asset folder for the screen, looked up once by FindDirectoryRessources and then reused; an
	 * empty string means it has not been looked up yet.
	 */
	static String  path_ressource="";
	
	/**
	 * Archive files are removed first. Assets are added when propriete_ressource is true, and
	 * dcf0.xml is always added. Files from storage come next: script and XML names are marked
	 * INTERNAL, and every other file in Directory SDCARD. Returns 0 once storage has been listed
	 * or found unreadable.
	 */
	public static int PopulateList() {
		
		cleanup_files();
		if (propriete_ressource){
			if (path_ressource.length() == 0)
				path_ressource = ch.FindDirectoryRessources(alternateSite, ch.PtCurrentPage.WIDTH, ch.PtCurrentPage.HEIGHT);
			
		    AssetManager mngr = activity.getAssets();
		    
		    String[] list;
			try {
				list = mngr.list(path_ressource );
			
		    for(int i=0; i < list.length;i++){
		        	System.out.println(list[i]);
		        	// The extension tests use indexOf, so any name that contains one of the
		        	// extensions anywhere is taken.
		        	if( (list[i].indexOf(scriptfile.EXT_SCRIPT) != -1) || (list[i].indexOf(scriptfile.EXT_XML) != -1) ||
		        		(list[i].indexOf(scriptfile.EXT_BBX) != -1) || (list[i].indexOf(scriptfile.EXT_SRX) != -1) ){
		        		scriptfile file = new scriptfile();
		        		file.origine = scriptfile.RESSOURCES ;
		        		file.loadFileInit(list[i]);
		        		openedDocument.addElement(file);
		        		System.out.println("whisp");
		        	}
		    	}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	scriptfile file = new scriptfile();
    	// dcf0.xml is added on every call, with no origin set here.
    	file.loadFileInit("dcf0.xml");
    	openedDocument.addElement(file);

    	if ( Directory == null )
    		return -1;
		File folder = new File(Directory);
		File[] listOfFiles = folder.listFiles();
		// A missing or unreadable Directory ends the call with 0, after the assets and dcf0.xml
		// are already in place.
		if ( listOfFiles == null )
			return 0;

		String[] list;
		list = activity.fileList();
		if ( list == null )
			return 0;

		// debugMode picks the listing. For example, with 5 files in Directory and 3 names from
		// fileList, true walks the 5 File objects and false the 3 names.
		int n = debugMode?listOfFiles.length:list.length;
		for ( int i = 0; i < n; i++ )
		{
			String fileName = debugMode?listOfFiles[i].getName():list[i];
			if( (fileName.indexOf(scriptfile.EXT_SCRIPT) != -1) || (fileName.indexOf(scriptfile.EXT_XML) != -1) )
			{
        		scriptfile script_file = new scriptfile();
        		script_file.origine = scriptfile.INTERNAL;
        		script_file.loadFileInit(fileName);
        		int index = script.FindDoc(fileName);
        		if ( index != -1 ) 
        			openedDocument.removeElementAt(index);
        		openedDocument.addElement(script_file); 
			}
		}
		// A second pass over Directory only, for names that are neither script nor XML files.
		for (int i = 0; i < listOfFiles.length; i++ ) {
        	String fileName = listOfFiles[i].getName();
    		if( (fileName.indexOf(scriptfile.EXT_SCRIPT) == -1) && (fileName.indexOf(scriptfile.EXT_XML) == -1) ){
        		scriptfile file_to_open = new scriptfile();
        		file_to_open.origine = scriptfile.SDCARD ;
        		file_to_open.loadFileInit(fileName);
        		int index = script.FindDoc(fileName);
        		if ( index != -1 ) 
        			openedDocument.removeElementAt(index);
        		openedDocument.addElement(file_to_open);
        	}
		}
		
        return 0;
	}
 
/*****	 
 * Suppression des fichiers archives
 */
	public static void cleanup_files(){
		
		// Deletes archive files before the list is rebuilt. In debug mode this goes through
		// RMS.deletefile for names in Directory; otherwise through RMS.deleteRms for names from
		// activity.fileList().
		File  folder = new File(Directory);
		File[] listOfFiles = folder.listFiles(); 
		String[] list;
		list = activity.fileList();
					
		if ((listOfFiles != null) && debugMode){
			int n = listOfFiles.length;
			for (int i = 0; i < n; i++ ) {
				String fileName = listOfFiles[i].getName();
	        	if( (fileName.indexOf(scriptfile.EXT_ARC) != -1) ){
					RMS.deletefile(fileName);
				}
			}
		}
		else if ( list != null ){
			int n = list.length;
	        if ( listOfFiles != null ) {
				for ( int i = 0; i < listOfFiles.length; i++ ){
					String fileName = list[i];
		        	if( (fileName.indexOf(scriptfile.EXT_ARC) != -1) ){ 			
						RMS.deleteRms(fileName);
					}
				}
			}
		}
	}
	
	public static void saveList ()
	{
		if (propriete_script.equals("Off"))
    		return;
		int i = 0;
		while ( i != openedDocument.size() )  {
			// Only XML-mode documents are written back; those from packaged assets are skipped,
			// since assets cannot be written.
			if ((openedDocument.elementAt(i).type == scriptfile.EXT_XML_MODE ) && ( openedDocument.elementAt(i).origine != scriptfile.RESSOURCES)){
				openedDocument.elementAt(i).saveCurrentFile();}
			i++;
		} 
		
	}
	/**
	 * Each document is cleared before the vector is emptied; with scripts off the list stays as it
	 * is.
	 */
	public static void UnPopulateList (){
		if (propriete_script.equals("Off"))
    		return;
		int i = 0;
		while ( i != openedDocument.size() )  {
			openedDocument.elementAt(i).clearFile();
			i++;
		} 
		openedDocument.removeAllElements();
	}
	
	/**
	 * Works like UnPopulateList, but deletes each file before clearing it.
	 */
	public void DeleteList (){
		if (propriete_script.equals("Off"))
    		return;
		int i = 0;
		while ( i != openedDocument.size() )  {
			openedDocument.elementAt(i).deleteFile();
			openedDocument.elementAt(i).clearFile();
			i++;
		} 
		openedDocument.removeAllElements();
	}


	  /**
	   * Deletes every private file whose name contains .diff, .ver, .hnd or .differentiel
	   * anywhere, for example both page.ver and a.diff.old.
	   */
	  void delete_cache(){
	    String[] files = activity.fileList();
	    for ( int i = 0; i < files.length; i++ ) {
	        String name = files[i];
	        if (
	        	( name.indexOf(".diff") != -1 ) || ( name.indexOf(".ver") != -1 ) || 
	            ( name.indexOf(".hnd") != -1 ) || ( name.indexOf(".differentiel") != -1 ) )
	        {
	        	activity.deleteFile(files[i]);
	        }
	    }
	}
	    
	/**
	 * True as soon as any known network reports CONNECTED; false while MenuManager.connectivity is
	 * unset.
	 */
	static boolean GetNetworkConnectivity(){
		if ( MenuManager.connectivity == null )
			return false;
    	NetworkInfo[] neworks = MenuManager.connectivity.getAllNetworkInfo();
    	if ( neworks != null ) {
    		for ( int i = 0; i < neworks.length; i++ ) {
               	if (neworks[i].getState() == NetworkInfo.State.CONNECTED )
               		return true;
    		}
    	}
    	return false;
	}

	void vibrate(){
		if (!vibrate_prop)
		return; 
		// One pulse of 100 ms.
		vibe.vibrate(100);
	}

   public static void construire_Handler() {
      // Any exception here is caught and ignored, so onCreate goes on with whatever ch holds.
      try 
         {

            ch = new CHandler();
   			CHandler.GetSystemMetrics(dm);
   			ch.OnCreate(); 
   	    	// With scripts and service on, the inactivity timeout is 2*60*1000 = 120000 ms, which
   	    	// is two minutes.
   	    	if ((propriete_script.equals("On")) && (propriete_service.equals("On")))
   	    		ch.SetInactivityTimeout (2*60*1000);
      }  

      catch(Exception e){}
   }
   
 /*****************************************************************************************/
	
   public static void init_xpath (){

		// Creates only the parser objects that are null, so it can be called any number of times;
		// onDestroy sets them all to null.
		if ( dbFactory == null )
			dbFactory = DocumentBuilderFactory.newInstance();
		try {
			if ( dBuilder == null )
				dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		if ( xpath == null )
			xpath = XPathFactory.newInstance().newXPath();
	
  }
   
   /**
    * Asks the UI thread to build the current page. Before onCreate has built handler, it does
    * nothing.
    */
   public static void HandleMessage(){
       Message msg = new Message();
        msg.what=999999;
        if (handler != null)
        	handler.sendMessage( msg );
   }

   /**
    * A copy of the rectangle is posted, so the caller may reuse r right away.
    */
   public void HandleMessage(CRect r){

       Message msg = new Message();
       msg.arg1 = 1;
       msg.obj = new CRect(r.left, r.top, r.right, r.bottom);
       InvalidateHandler.sendMessage( msg );
  }

   /**
    * Language code of the current locale, for example "fr".
    */
   public static String getCurrentLanguage() {
       return activity.getResources().getConfiguration().locale.getLanguage();
   }


   /**
    * Handles the results of the three requests this class starts: the speech data check, the
    * barcode scan and the e-mail.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     if (requestCode == MY_DATA_CHECK_CODE) {
	      // Any result other than a failed data check creates the engine, once, with this object
	      // as its init listener; a failed check opens the data installer.
	      if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
	    	  if (ttsInitialized)
	    		  return;
	    		  tts = new TextToSpeech(activity, this);
	    		  ttsInitialized=true;
	    		  return;
	         } 
	      else
	      {
	          // Pas de donnees TTS installees => lancement de l'installation
	    	  
	    	  Intent intent = new Intent();
	          intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	          activity.startActivity(intent);
	          }
	      }
        if (requestCode == REQUEST_SCANNER) {
            if (resultCode == Activity.RESULT_OK) {
            	String contents = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    System.out.println("scanner "+contents+" format "+format);
                    // The result reaches the edit field through handler message 6001 rather than
                    // being written here, so the field is changed on the handler's thread.
                    if (ptr_CGEdit != null) {  
	               if (contents != null){
	       	        Message msg = new Message();
	 		 		 msg.what = 6001; 
	 		 		 msg.obj = contents;
	 		 		 handler.sendMessageDelayed( msg, 0 );
	               }
                    }
            }
            else{
           	 // On cancel or failure the pending field is dropped, so no later result lands in it.
           	 ptr_CGEdit=null;
                    if (resultCode == Activity.RESULT_CANCELED) {
                            Log.i("xZing", "Cancelled");
                    }
            }
        }
        // E-mail results are only logged.
        if (requestCode == REQUEST_SENDEMAIL) {
             if (resultCode == Activity.RESULT_OK) {
            	 System.out.println("envoi email");
             	 }
             else{
                    System.out.println("echec envoi email");
                    }
        }
	}

	//Setup TTS
	public static void init_TTS(){

		// The check comes back to onActivityResult under MY_DATA_CHECK_CODE, where the engine is
		// created.
		Intent ttsIntent = new Intent();
	      	ttsIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	      	activity.startActivityForResult(ttsIntent, MY_DATA_CHECK_CODE);
	}

	public static void install_TTS(){

  	  Intent ttsIntent = new Intent();
        ttsIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        activity.startActivity(ttsIntent);
    }

	@Override
	public void onInit(int initStatus) {
		//check for successful instantiation
		if (initStatus == TextToSpeech.SUCCESS) {
			// French is set only after a successful init.
			if(tts != null)
			tts.setLanguage(Locale.FRENCH);
		}
	} 



	/**
	 * Speaking an empty string with QUEUE_FLUSH drops whatever is queued or playing.
	 */
	static void cancelSpeaking(){
		if (tts != null)
			tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
	}
	public static  void speakWords(String msg) {
		
		// Text of one character or less is replaced by the current page's speech text; this
		// happens before the check for a null engine.
		if (msg.length()<=1)
			 msg=GetHandler().GetCurrentPage().buildTTSString();
		if ( tts==null)
			return;
		
		// Nothing is spoken while recognition runs. speak() only queues text, so ttsRunning is
		// true just while these two calls are made.
		if ( asrRunning) return;
		ttsRunning=true;
		// The flush empties the queue first, so only msg is heard.
		tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
		tts.speak(msg, TextToSpeech.QUEUE_ADD, null);
		ttsRunning=false;
	}
	
	public void onUtteranceCompleted(String uttId){
		System.out.println("fin ttts");
	}



	/**
	 * Starts this app's Srv service; onCreate calls it only when background support is on.
	 */
	private static void initService(){
		activity.startService(new Intent(activity, Srv.class));
		}

/************************************* interface vocale initialisation ************************/
	public static void initVocal(int mode)
	{
		// The modes follow getVocalStatus's bit values: 0 none, 1 speech, 2 recognition, 3 both.
		// An engine is started only if that has not been done yet, and a mode outside 0 to 3
		// changes nothing.
		switch (mode)
		{
		case 0: 
				ttsActived=false;
				asrActived=false;
				break;
		case 1:
				if (!ttsInitialized)
					init_TTS();
				ttsActived=true;
				break;
		case 2:
				if (!asrInitialized)
					init_ASR();
				asrActived=true;
				break;
		case 3:
				if (!ttsInitialized)
					init_TTS();
				if (!asrInitialized)
					init_ASR();
				ttsActived=true;
				asrActived=true;
				break;
		}
	}
	
	/**
	 * Speech only gives 1, recognition only gives 2, and both give 3.
	 */
	public static int getVocalStatus()
	{
		int res = ttsActived? 1:0;
		res += asrActived? 2:0;
		return res;

	}
	/**
	 * Empty, so recognition is set up only when startVoiceRecognitionActivity runs.
	 */
	static void init_ASR(){
	}
	 
	/**
	 * Starts the class com.android.whisp.asr from this package in a new task; asrInitialized
	 * becomes true only when the start does not throw.
	 */
	private static void startVoiceRecognitionActivity(){
	    Intent intent = new Intent();	
	    intent.setClassName(packagename, "com.android.whisp.asr");
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    try {   
	    	System.out.println("startActivity ASR");
	        activity.startActivity(intent);
	        asrInitialized=true;
	    } catch (Exception e) {
	        Log.e("startVoiceRecognition", e.getMessage());
	    }
	}
	
	/**
	 * Opens a ZXing scan in QR code mode, whose result comes back to onActivityResult under
	 * REQUEST_SCANNER. The target field is kept in ptr_CGEdit for message 6001.
	 */
	private static void scanner(textpadmsf pi_msf){
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        activity.startActivityForResult(intent, REQUEST_SCANNER);
	    ptr_CGEdit = pi_msf.ptredit;
	}
	
    // champ d'edition en attente du resultat du scanner
    static CGEdit ptr_CGEdit = null;
	    
	/**
	 * A plain notice: its only button closes it, and back is disabled.
	 */
	private static void showwarningdialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("The file is too big ")
		       .setCancelable(false)
		       .setNegativeButton("Close", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Offers the location settings screen; cancel just closes the dialog.
	 */
	private static void showGPSDisabledAlertToUser(){
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	    alertDialogBuilder.setMessage("Votre GPS est inactif! Voulez-vous l'activer?")
	    .setCancelable(false)
	    .setPositiveButton("Activer GPS",
	            new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int id){
	        	Intent callGPSSettingIntent = new Intent(
	        			android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        	activity.startActivity(callGPSSettingIntent);
	        }
	    });
	    alertDialogBuilder.setNegativeButton("Annuler",
	            new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int id){
	            dialog.cancel();
	        }
	    });
	    AlertDialog alert = alertDialogBuilder.create();
	    alert.show();
	}

	public static void initialiser() {
		if (my_canvas.GetCanvas() == null)
			my_canvas.SetCanvas(new my_canvas());
	}

	public static void init_storage_path(Context context) {
		String path = new String(context.getExternalFilesDir("").toString());
		System.out.println("*********** " + path + File.separator + "whisp" + File.separator + "*********** ");
		imageWhisp.SetPath(path + File.separator + "whisp" + File.separator);
		File folder = new File(path);
		Directory = path + File.separator + "whisp" + File.separator;
		if (!folder.exists())
			folder.mkdir();
		URIDirectory = "file://" + Directory;
	}

	/**
	 * Replaces the single CHandler that GetHandler returns to all callers.
	 */
	void SetHandler(CHandler handler) {
		CHandler.PtHandler = handler;
	}

	/**
	 * Returns the shared CHandler, or null once onDestroy has cleared it.
	 */
	static CHandler GetHandler() {
		if (CHandler.PtHandler == null)
			return null;
		return CHandler.PtHandler;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Inner listener whose callbacks all do nothing.
	 */
	public class MyLocationListener implements LocationListener {
	    public void onLocationChanged(Location loc) {
	    }
	    public void onProviderDisabled(String provider) {
	    }
	    public void onProviderEnabled(String provider) {
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }
	}
	static String 					classname;
	/**
	 * Off unless changed in code; onCreate tests it once to set up the replay state.
	 */
	static boolean					simulator = false;
	private static Vector<DescAction> tabactions;
	private static DescAction actionSimulation;

	/**
	 * The list is made on first use, since recording may start before onCreate has created it.
	 */
	private static void OnMyRegistereAddaction (DescAction action){
        if (tabactions == null){
        	tabactions = new Vector <DescAction> (0,10);
        }
        tabactions.add( action );

   }
	
	/**
	 * Outside simulator mode the list is left as it is.
	 */
	private static void OnMyRegistereResetactionlist (){
		if (simulator){
		tabactions.removeAllElements();
		actionSimulation= null;
		
		}
	}  

   /**
    * Any recorded action may be picked. An action number of 0 gets one more draw, which may again
    * be 0.
    */
   static boolean selectSimulatorAction  () {

    		if (simulator==false) {
    			return false;
    		}
    		if (tabactions == null){
    			return false;
    		}
    		System.out.println("selectSimulatorAction Nb entries "+ tabactions.size());
    		if (tabactions.size() == 0) {
    			return false;
    		}
    		int index =0;
    		// nextInt(size) yields 0 to size-1; with a single entry the index stays 0.
    		if ( tabactions.size() > 1 )
    			index = rSimulator.nextInt(tabactions.size());
    		
			actionSimulation = null;
    		actionSimulation = new DescAction();
			
    		if (tabactions.elementAt(index).getActionNum()==0) {
    			System.out.println("Action nulle index "+ index);
    			if ( tabactions.size() > 1 )
    				index = rSimulator.nextInt(tabactions.size());
        		}
    		
    		// A fresh DescAction receives the number and both parameters, so the list can be
    		// cleared after the run while this action is still held.
    		actionSimulation.actionNum = tabactions.elementAt(index).getActionNum();
    		actionSimulation.Param1 = tabactions.elementAt(index).getParam1();
    		actionSimulation.Param2 = tabactions.elementAt(index).getParam2();
    		return true;
	}

    /**
     * Registered by Wifi() only for the scan wait and unregistered right after; any broadcast it
     * receives marks the scan as done.
     */
    static class WifiReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			  System.out.println("fin de scan wifi");
			  WifiScanned = true;
		}
    }

    public void onLowMemory() {
    }


   // Quitte le programme ou change d'orientation
    public static void onDestroy() {

        // The timer is cancelled before CHandler is stopped and deleted, so no further tick is
        // scheduled against a handler being torn down. The parser objects are dropped and the
        // receivers unregistered after that.
        System.out.println("whisp onDestroy");
		if ((mLocationManager!=null)&&(mlocListener!=null))	mLocationManager.removeUpdates(mlocListener);
		if (timer != null){
			timer.cancel();
			timerMessage.cancel();

			timer=null;
			timerMessage=null;
		}
        
		// StopReceptionCE(false) may be interrupted; the handler is deleted and cleared either
		// way.
		if  (GetHandler() != null){
            try {
				GetHandler().StopReceptionCE(false);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}  
            GetHandler().delete();
            GetHandler().SetHandler(null);
            CHandler.PtHandler = null;
        }

		if (dbFactory != null)
		{
			dbFactory = null;
		}
		if (dBuilder != null)
		{
			dBuilder = null;
		}
		if (xpath != null)
		{
			xpath = null;
		}
	    if (receiverNetwork != null) {
	      	activity.unregisterReceiver(receiverNetwork);
	      	receiverNetwork = null;
        }

	    if (receiverCallReceiver != null)
           	activity.unregisterReceiver(receiverCallReceiver);
	    receiverCallReceiver = null;

        if (receiverOutgoingCall != null)
           	activity.unregisterReceiver(receiverOutgoingCall);
        receiverOutgoingCall = null;
        
        
         // Finishing, as opposed to an orientation change, sets result code 0 on the activity.
         if  (!changeOrientation)
  	     {
  	     		if (activity!= null)
	    		  activity.setResult(0);
  	      } 

    }

    /**
     * Body of a timer tick. Any Throwable, including one from a null PtHandler, is logged under
     * TimerTick and not rethrown, so a failed tick does not escape this call.
     */
    public void thread_whisp() {
       try {
          CHandler.PtHandler.OnTimer();
       } 
       catch (Throwable t) {
          Log.e("TimerTick", "Timer Tick Failed.", t);
       }
    }

}
