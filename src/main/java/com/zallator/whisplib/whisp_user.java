/*
 * Keeps one user's identity, profile and key material in static fields shared by every instance,
 * stores them encrypted through RMS, and registers or unregisters with a server using framed
 * requests. The no-argument constructor sets default values and the crypto object.
 * Do_create_config then stores the encrypted values, and Load_config reads them back and builds
 * the INIT ('B') and ABORT ('A') frames. The subscribe and unsubscribe methods send those frames
 * over a TCPsocket. m_Crypto is assigned only by the no-argument constructor, so one must be built
 * before Do_create_config or Load_File run, and only the timer constructor sets the keep-alive
 * timer that subscribe needs.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.os.Environment;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;

public class whisp_user {
	
	public static final int WHISP_UUID_SIZE=40;
	static final int WHISP_UUID_STR_LGTH = 32;
	static final int MAX_STR= 32;
	static final int NB_MAX_USERS = 1; 
	/**
	 * Prebuilt request frames filled by build_trames, with their used lengths kept in lg_T_INIT
	 * and lg_T_ABORT. MAX_LENGTH_TRAME is a compile-time constant, so it can be used here before
	 * its declaration.
	 */
	static byte [] T_data_containt_INIT  = new byte[whisp_user.MAX_LENGTH_TRAME];
	public static byte [] T_data_containt_ABORT = new byte[whisp_user.MAX_LENGTH_TRAME];

	private static int whisp_user_id;
	//codage du terminal
	static final int TLink_LAN=1;
	static final int TLink_T1=2;
	static final int TLink_TN1=3;
	static final int TLink_ADSL=4;
	static final int TLink_GPRS=5;
	static final int TLink_UMTS=6;
	static final int TLink_56KBS=7;
	static final int TLink_WLAN=8;
	
	// codage status de User
	static final int STATUS_UNSUBSCRIBED=0;
	static final int STATUS_SUBSCRIBED=1;
	static final int STATUS_UNSUBSCRIBING=2;
	static final int STATUS_TIME_OUT=2;
	static final int STATUS_START_TRANS=1;
	static final int STATUS_END_TRANS=3;
	static final int TIME_OUT=3;
	
	static int group;
	/**
	 * In this class status only ever takes STATUS_UNSUBSCRIBED or STATUS_SUBSCRIBED.
	 */
	static int status;// cf ci dessus
	static int TerminalLink; // cf ci dessus
	public static String TerminalType;
	private static int user_id; // user id sur le serveur
	static String Hardware;
	public static String	MY_UUIDSession;
	/**
	 * Key lengths passed to ExportKey; the constructor sets both to taille_max (256), and
	 * get_description later overwrites both with 2.
	 */
	static int 	lgA;
	static int 	lgB;
	static int 	lg_T_INIT;
	static int 	lg_T_ABORT;
	
	static final String WHISP_KEY_DESC = "user.uuid";
	
	static final int MAX_PACKET_SIZE = 400; 
	static final int MAX_LENGTH_TRAME = MAX_PACKET_SIZE;
	/**
	 * One crypto object is shared by all code here, and ImportKey changes its active key, so each
	 * Encrypt or Decrypt uses whichever key was imported last.
	 */
	static mycrypto m_Crypto;
	public static String 	MY_UUID;
	static boolean 			first_time;
	static Context 			ctx;
	static final String KEY_WHISP ="WHISP_FIXED_KEY_PLACEHOLDER";
	public static CHandler Handler;
	CThreadTimer timer_keep_alive;
	
	static final int SERVICE_SITE = 0;
	static char []			cle = new char[256];
	static byte []			KeyA = new byte[256];
	static byte []			KeyB = new byte[256];
	/**
	 * Receives the session key parsed from a subscribe reply, followed by a 0 byte; SESS_lg holds
	 * its length.
	 */
	static byte [] 			SESS_KEY = new byte [256];
	int 					SESS_lg ;
	public static String 	first_name;
	public static String  	last_name;
	public static String  	email;
	public static String  	code;
	public static String  	domain;
	
	Connexion 		conn;
	String 			exception = "";
	TCPsocket       channel_request          = null;
	/**
	 * Number of key bytes exported for the random part of the storage key.
	 */
	static int  	taille_max		         = 256;
	public static int  	taille_max_fichiers	 = 60;
	/**
	 * RMS file that subscribeHTTP appends the connection URL to and that unsubscribeHTTP deletes.
	 */
	static String 	watermark 		= "watermark.aaa";
	// trames --------------------
	static final String SUBSCRIB_V0 = "V0";
	static final String SUBSCRIB_V1 = "V1";
	static final String SUBSCRIB_V2 = "V2";
	static final String SUBSCRIB_V3 = "V3";
	static final String SUBSCRIB_V4 = "V4";
	
	static final int RCV_RQ = 1;
	static final int RCV_AB = 2;

	
	/**
	 * Scratch frame and buffer for keep-alive frames; both notice_keep_alive overloads clear and
	 * rebuild them on every call.
	 */
	trame tempo = new trame(); 
	byte  data_containt [] = new byte[MAX_PACKET_SIZE];
	

	/**
	 * Because these fields are static, building a second instance resets the profile, ids and
	 * crypto object seen by every existing instance.
	 */
	public whisp_user(){
		m_Crypto = new mycrypto();
		m_Crypto.InitCrypto();
		first_time = true;
		lgA = lgB = whisp_user.taille_max;
		whisp_user_id=0;
		first_name="NONE";
		last_name="ANONYMOUS";
		email="NONE";
		code = "code";
		domain="domain";
		user_id=0;
		status =STATUS_UNSUBSCRIBED;
		whisp_user.Hardware="PC";
		// A new session id is generated on every construction; it is "" if CreateGuid fails.
		MY_UUIDSession=whisp_user.CreateGuid();
		whisp_user_id=-1;
		group=0;
		TerminalLink=0;
		
		DonneesSystemeMobile IdMobile = new DonneesSystemeMobile();
		TerminalType=IdMobile.get_TerminalType();
		
		// This last assignment is the value the constructor leaves, replacing the 0 and -1 set
		// above.
		whisp_user_id=123456789;
	}
	
	/**
	 * Sets only the timer, so the static state must already be set up by the other constructor.
	 */
	public whisp_user (CThreadTimer timer){
		timer_keep_alive = timer;
	}

	
	/**
	 * Handler is static, so setting it through any instance replaces it for all.
	 */
	public void set_Handler(com.zallator.whisplib.CHandler hd){
	com.zallator.whisplib.whisp_user.Handler = hd;
	}

	/**
	 * Clearing m_Crypto affects the static state, so Do_create_config and Load_File cannot run
	 * again until a new instance is built with the no-argument constructor.
	 */
	void delete(){
		try {
			if (timer_keep_alive!=null){
				timer_keep_alive.KillTimer();
				timer_keep_alive=null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		m_Crypto = null;
		TerminalType="";
		channel_request=null;
	}

	//UID
	static String CreateGuid() {

		// When no exception occurs, the result is 32 hex characters built from fixed-length
		// substrings: 8+4+4+4+8+4. Any exception gives "".
		try {
			int lValue=0;
			// Masking an int with 0xFFFFFFFF keeps all 32 bits, so lValue is the absolute tick
			// count; Math.abs leaves Integer.MIN_VALUE negative, which gives hex "80000000".
			int getTC = generique.GetTickCount();
			getTC = Math.abs(getTC);
			lValue |= (getTC) & 0xFFFFFFFF;
			
			String loctime = Integer.toHexString(lValue);
			loctime = generique.remplir_octets_vides_par_zero(loctime);
			// Characters 4 to 7 of the padded hex; timeMid below takes characters 0 to 7.
			String timeLow = loctime.substring(4, 8);
			
			loctime = Integer.toHexString(lValue);
			loctime = generique.remplir_octets_vides_par_zero(loctime);
			String timeMid= loctime.substring(0, 8);
			
			// Adds 0x146BF4 to timeLow's value and keeps the first four characters of the padded
			// hex sum.
			loctime=generique.remplir_octets_vides_par_zero(Integer.toHexString(Integer.parseInt(timeLow, 16) +0x146BF4 & 0xFFFFFFFF));
			String timeHiVersion=loctime.substring(0,4);

			String loclockSeq = "";
			java.util.Random rnd1 = new Random();
			rnd1.setSeed(java.lang.System.currentTimeMillis());
			loclockSeq=Integer.toHexString(Math.abs(rnd1.nextInt()) & 0xFFFFFFFF);
			loclockSeq = generique.remplir_octets_vides_par_zero(loclockSeq);
			String CloclockSeq="";
			try {
				// The two halves are swapped: for "abcd1234" CloclockSeq is "1234", and the result
				// is "1234abcd".
				CloclockSeq = loclockSeq.substring(4, 8);
				loclockSeq  = loclockSeq.substring(0, 4);
			} catch (StringIndexOutOfBoundsException e) {e.printStackTrace(); return "";}
			loclockSeq= CloclockSeq+loclockSeq;
			rnd1.setSeed(java.lang.System.currentTimeMillis());
			String clockSeq="";
			int nbRandom = (100000);
			// After Math.abs the value lies in 0..99999, whose hex is at most "1869f"; only its
			// first four padded characters are kept.
			int randomNumber = rnd1.nextInt() % nbRandom;
			randomNumber = Math.abs(randomNumber);
			long randomNumB = ((long)randomNumber) & 0xFFFFFFFF;
			clockSeq=java.lang.Long.toHexString(randomNumB|0);
			clockSeq = generique.remplir_octets_vides_par_zero(clockSeq);
			try {
				clockSeq = clockSeq.substring(0, 4);
			} catch (StringIndexOutOfBoundsException e) {e.printStackTrace(); return"";}
			int numloclockSeq = Integer.parseInt(timeHiVersion, 16);
			// Bit 28 lies above the 16-bit value, so when the padded text is 8 characters,
			// characters 4 to 7 repeat timeHiVersion. For example, "0abc" becomes 0x10000abc,
			// whose hex is "10000abc", and the result is "0abc".
			numloclockSeq =  (numloclockSeq |0x10000000 );
			
			String numNodeloclockSeqHi = generique.remplir_octets_vides_par_zero(java.lang.Long.toHexString(numloclockSeq |(long)0x00000000));
			numNodeloclockSeqHi= numNodeloclockSeqHi.substring(4, 8);
			
			String numNodeLo ="";
			rnd1.setSeed(java.lang.System.currentTimeMillis());
			numNodeLo= Integer.toHexString(Math.abs(rnd1.nextInt()) & 0xFFFFFFFF);
			numNodeLo = generique.remplir_octets_vides_par_zero(numNodeLo);
			numNodeLo = numNodeLo.substring(0, 4);
			
			String identifiantU = "";
			identifiantU = timeMid + timeHiVersion + numNodeloclockSeqHi + clockSeq + loclockSeq + numNodeLo;
			System.out.println("lValue " + identifiantU + " length : " + identifiantU.length());
			return identifiantU;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		}

	/**
	 * Gets a UUID from UUID.txt on external storage, or creates and writes one. It then stores a
	 * random key encrypted under the fixed key, and every profile field encrypted under a key
	 * derived from that random key. The WHISP_KEY_DESC marker is written last, so any failure
	 * before then leaves no marker and Load_config returns false.
	 */
	static boolean Do_create_config(){
		File Fid = Environment.getExternalStorageDirectory() ;
		FileInputStream fis;
		Fid = new File(Fid,"UUID.txt");
		try {
			fis = new FileInputStream(Fid);
			
			String n;
			BufferedReader bin;		
			bin	= new BufferedReader(new  InputStreamReader(fis));

			// Each line read replaces MY_UUID, so the last line of the file wins.
			while ((n = bin.readLine()) != null) {
				MY_UUID=n;
			}
		} catch (java.io.FileNotFoundException e) {	e.printStackTrace(); } 
		catch (IOException e) { e.printStackTrace();}

		// A missing or empty file leaves MY_UUID unchanged, so a new one is generated only while
		// it is still null.
		if (MY_UUID==null){
			MY_UUID = whisp_user.CreateGuid();
			FileOutputStream fOut;
			try {
				fOut = new FileOutputStream(Fid);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				osw.write(MY_UUID);
				osw.close();
			} catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) { e.printStackTrace(); }
		}
		// A UUID of "" (from a failed CreateGuid or an empty first line) stops here before
		// anything is exported or stored.
		if (MY_UUID.equals(""))
			return false;
		if ((KeyA = m_Crypto.ExportKey(KeyA, (int)lgA)) == null)  return false;
		if ((KeyB = m_Crypto.ExportKey(KeyB, (int)lgB)) == null)  return false;
		byte [] dataA = new byte[whisp_user.taille_max];
		if ((dataA=m_Crypto.ExportKey(dataA,whisp_user.taille_max))== null) return false;
		// The exported bytes become the middle part of the derived key; Load_File rebuilds the
		// same string after decrypting them.
		String Skey=new String(dataA);
		RMS.saveRmsValue_old ("taille_fichier",String.valueOf(whisp_user.taille_max).getBytes());
		// The random key is encrypted under the fixed key so that Load_File can recover it without
		// the derived key.
		m_Crypto.ImportKey(whisp_user.KEY_WHISP.getBytes());
		if ((dataA=m_Crypto.Encrypt(dataA))== null) return false;
		RMS.saveRmsValue_old ("cle_chiffree_par_cle_fixe",dataA);
		String s1 = whisp_user.get_Volume_id();					// ex "45095468"
		// Volume id, random key text and terminal id are joined in this order; Load_File must
		// build exactly the same string to decrypt the fields.
		String s = s1+Skey+whisp_user.get_terminal_id() ;		// ex:"Az590JHG6576"
		byte [] key = new byte [s.length()]; 
		key = s.getBytes();
		m_Crypto.ImportKey((byte []) key); 
		byte [] Data ;
		Data = MY_UUID.getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("l_MY_UUID",Data);
		Data = first_name.getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("l_first_name",Data);
		Data = last_name.getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("l_last_name",Data);
		Data = email.getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("l_email",Data);
		Data = code.getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("l_code",Data);
		Data = domain.getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("l_domain",Data);
		Data = TerminalType.getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("l_TerminalType",Data);
		Data = (lgA+"").getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("lgA",Data);
		// KeyA now holds its own ciphertext, and the same happens to KeyB below, until Load_File
		// decrypts them again.
		if ((KeyA = m_Crypto.Encrypt(KeyA)) == null) return false;
		RMS.saveRmsValue_old ("KeyA",KeyA);

		Data = (lgB+"").getBytes();
		if ((Data = m_Crypto.Encrypt(Data)) == null) return false;
		RMS.saveRmsValue_old ("lgB",Data);
		if ((KeyB = m_Crypto.Encrypt(KeyB)) == null) return false;
		RMS.saveRmsValue_old ("KeyB",KeyB);
		// Only the presence of this marker matters; Load_File checks it before reading anything
		// else.
		Data  = "pas vide".getBytes();
		RMS.saveRmsValue_old	(WHISP_KEY_DESC,Data);
		return true;
	}

	/**
	 * The parameter names the marker entry and hides the static cle array. Fields are decrypted in
	 * the order they were stored, so a failure partway through returns false with the earlier
	 * fields already replaced.
	 */
	static	boolean Load_File(String cle){

		byte [] data ;
		if ((data = RMS.getRmsValue_pld(cle))== null) return  false;
		// The fixed key must be active to decrypt the random key before the derived key can be
		// rebuilt.
		m_Crypto.ImportKey(whisp_user.KEY_WHISP.getBytes());
		byte [] dataA;
		dataA= RMS.getRmsValue_pld("cle_chiffree_par_cle_fixe");
		if ((dataA=m_Crypto.Decrypt(dataA))== null) return false;
		String Skey=new String(dataA);
		String s = whisp_user.get_Volume_id()+Skey+whisp_user.get_terminal_id() ;
		byte [] key = new byte [s.length()]; 
		key = s.getBytes();
		// charger les données bien chiffrées par la nouvelle clé
		// chiffrage des données avec la clé globale.
		m_Crypto.ImportKey((byte []) key); 

		// From here on, every entry is decrypted with the derived key imported above.
		data= RMS.getRmsValue_pld("l_MY_UUID");
		if ((data=m_Crypto.Decrypt(data))== null) return  false;
		MY_UUID = new String (data);
		data= RMS.getRmsValue_pld("l_first_name");
		if ((data=m_Crypto.Decrypt(data))== null) return  false;
		first_name= new String (data);
		data= RMS.getRmsValue_pld("l_last_name");
		if ((data=m_Crypto.Decrypt(data))== null) return false;
		last_name= new String (data);
		data= RMS.getRmsValue_pld("l_email");
		if ((data=m_Crypto.Decrypt(data))== null) return  false;
		email= new String (data);
		data= RMS.getRmsValue_pld("l_code");
		if ((data=m_Crypto.Decrypt(data))== null) return false;
		code= new String (data);

		data= RMS.getRmsValue_pld("l_domain");
		if ((data=m_Crypto.Decrypt(data))== null) return false;
		domain= new String (data);
		data= RMS.getRmsValue_pld("l_TerminalType");
		if ((data=m_Crypto.Decrypt(data))== null) return false;
		
		data= RMS.getRmsValue_pld("lgA");
		if ((data=m_Crypto.Decrypt(data))== null) return false;
		lgA = generique.bytesToInt(data);
		data= RMS.getRmsValue_pld("KeyA");
		if ((data=m_Crypto.Decrypt(data))== null) return false;
		KeyA=data;
		data= RMS.getRmsValue_pld("lgB");
		if ((data=m_Crypto.Decrypt(data))== null)  return false;	
		lgB = generique.bytesToInt(data);
		data= RMS.getRmsValue_pld("KeyB");
		if ((data=m_Crypto.Decrypt(data))== null)	 return false;
		KeyB=data;
		return  true;	
	}

	static	boolean Load_config(){
		if (!Load_File(WHISP_KEY_DESC)) return false;
		// The frames come from the just-loaded profile; until build_trames runs, lg_T_INIT and
		// lg_T_ABORT are 0 and both frame buffers hold zeros.
		build_trames();		
		return true;
	}
	
	/**
	 * Both constant ids feed the derived storage key, so changing either makes data stored earlier
	 * impossible to decrypt.
	 */
	static String get_Volume_id(){
		return "45095468";
	}
	
	static String get_terminal_id(){
		return "Az590JHG6576";
	}

	/**
	 * Reports true without checking storage.
	 */
	boolean Is_created_config(){
		// tester si les données sont créées
		return true;
	}

	
	void get_uuid(String uuid){
	}
	
	
	int get_whisp_user_id()
	{
		return whisp_user_id;
	}
	
	void put_whisp_user_id	(int id){
		whisp_user_id= id;
	}
		 
	
	int get_user_id()
	{
		return user_id;
	}
	
	void put_user_id	(int id){
		user_id= id;
	}
		 
	
	/**
	 * Registers over the given connection. The reply must hold a 'D' object of the form
	 * "id;sessionkey", so "42;abcd" sets user_id to 42, SESS_KEY to "abcd" and SESS_lg to 4. On
	 * success it appends the connection URL to the watermark file.
	 */
	boolean subscribeHTTP(Connexion connb){
		conn=connb;
		System.out.println("entree dans subscribe ");
		channel_request= new TCPsocket();
		channel_request.putConnectionMode(connb);
		// d'abord envoyer la demande de désinscription
		if (channel_request.setdatatosendRaw(T_data_containt_ABORT, lg_T_ABORT )!=-1){
			channel_request=null;
			channel_request= new TCPsocket();
			channel_request.putConnectionMode(connb);
		}		
		// user_id is reset because the parser below builds it up digit by digit.
		user_id=0;
		
		if (channel_request.setdatatosendRaw(T_data_containt_INIT, lg_T_INIT )==-1){
			channel_request.killsocket();
			return false;
		}
		byte rcv_data_containt []= new  byte[whisp_user.MAX_LENGTH_TRAME];

		int lg =  channel_request.getdatatoreceiveRaw(rcv_data_containt);
		// Any reply length of zero or less closes the socket and fails.
		if (lg <= 0){ // connexion close by peer.
			channel_request.killsocket();
			return false;
		}
		if (lg==-1){ // connexion close by peer.
			return true;
		}

		trame rcv_trame = new trame();
		rcv_trame.put_trame (rcv_data_containt,lg);
		// Needs an object to be found and its type to be 'D'; otherwise the socket is closed and
		// false is returned.
		int nb = rcv_trame.get_next_object(2);
		if (nb == -1 || rcv_trame.type != 'D') 
		{
			channel_request.killsocket();
			return false;
		}
		status=whisp_user.STATUS_SUBSCRIBED;
		int index = 0;
		byte [] val = new byte [10];
		int i;
		System.out.println("lg : " + rcv_trame.lg );
		for ( i = 0; i < rcv_trame.lg; ++i) {
			if ( rcv_trame.obj_[i] != ';')
			{
				if (index < val.length - 1)
					val[index] = rcv_trame.obj_[i];
				// Each byte before ';' is taken as a decimal digit; more than about ten digits
				// overflow int and wrap.
				user_id *= 10;
				user_id += rcv_trame.obj_[i] - '0';
				++index;	
			}
			else break;
		}
		val[Math.min(index, val.length - 1)] = 0;
		// Skips the ';' that ends the id.
		++i;
		int j = 0;
		// Copies at most 255 bytes, leaving room for the 0 written after the key.
		while (i < rcv_trame.lg && j < SESS_KEY.length - 1 && rcv_trame.obj_[i] != ';')
		{
			SESS_KEY[j] = rcv_trame.obj_[i];
			++i;
			++j;	
		}
		SESS_lg=j;
		SESS_KEY[j] = 0;
		
		//  creer un fichier watermark.aaa pour savoir que l'on est authentifié sur le serveur
		byte data[];
		// The URL is appended rather than overwritten, so each successful call adds another copy.
		data = conn.url.getBytes();
		RMS.saveRmsValueAppend (watermark,data,0,data.length);
		System.out.println("Creation du fichier watermark " + watermark);
		
		System.out.println("sortie du subscribe id " +user_id );
		return true;
		
	}
	
	/**
	 * Registers over a direct TCP connection: it sends INIT without a prior ABORT, parses the
	 * reply the same way as subscribeHTTP, then starts keep-alives. A failed connect copies the
	 * socket's exception text into exception.
	 */
	boolean  subscribe(int port, String serveur){
		
		channel_request= new TCPsocket();
		if (channel_request.setport(port) == -1)
		{
			return false;
		}
		channel_request.setremotehost(serveur);
		if (channel_request.getremotehost().length() == -1)
			return false;
		if (channel_request.setactive(channel_request.getremotehost(), channel_request.getport()) == -1 || channel_request.connsocket == -1)
		{
			exception=channel_request.exception;
			return false;
		}
		// d'abord envoyer la demande d'inscription
		user_id=0;
		if (channel_request.setdatatosendRaw(T_data_containt_INIT, lg_T_INIT )==-1){
			channel_request.killsocket();
			return false;
		}

		byte rcv_data_containt []= new  byte[whisp_user.MAX_LENGTH_TRAME];
		int lg =  channel_request.getdatatoreceiveRaw(rcv_data_containt);
		if (lg <= 0){ // connexion close by peer.
			channel_request.killsocket();
			return false;
		}
		if (lg==-1){ // connexion close by peer.
			return true;
		}


		trame rcv_trame = new trame();
		rcv_trame.put_trame (rcv_data_containt,lg);
		int nb = rcv_trame.get_next_object(2);
		if (nb == -1 || rcv_trame.type != 'D') 
		{
			channel_request.killsocket();
			return false;
		}
		status=whisp_user.STATUS_SUBSCRIBED;
		int index = 0;
		byte [] val = new byte [10];
		int i;
		for ( i = 0; i < rcv_trame.lg; ++i) {
			if ( rcv_trame.obj_[i] != ';')
			{
				if (index < val.length - 1)
					val[index] = rcv_trame.obj_[i];
				user_id *= 10;
				user_id += rcv_trame.obj_[i] - '0';
				++index;	
			}
			else break;
		}
		val[Math.min(index, val.length - 1)] = 0;
		++i;
		int j = 0;
		while (i < rcv_trame.lg && j < SESS_KEY.length - 1 && rcv_trame.obj_[i] != ';')
		{
			SESS_KEY[j] = rcv_trame.obj_[i];
			++i;
			++j;	
		}
		SESS_lg=j;
		SESS_KEY[j] = 0;
		// envoyer le keep-alive

		try {
			// With a null timer (instance built without the timer constructor) this throws, and
			// false is returned even though status is already SUBSCRIBED.
			timer_keep_alive.SetTimer(this, channel_request, 5000);
		} catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		} 
		return true;
	}

	
	
	/**
	 * Returns 0 when already idle or after a NullPointerException, 1 after closing an existing
	 * socket, and -1 when there is no socket but status is not UNSUBSCRIBED.
	 */
	int unsubscribe(){
		if 		(channel_request==null && status ==whisp_user.STATUS_UNSUBSCRIBED )		return  0; 
		// envoi du ABORT (unsubscribe)
		if (timer_keep_alive!=null)		timer_keep_alive.KillTimer();
		try {
			if (channel_request!=null){
			
				// ABORT is sent only on a connected socket. If that send fails, the socket is
				// dropped and 1 is returned without resetting status.
				if (channel_request.connsocket!=-1){
					if (channel_request.setdatatosendRaw(T_data_containt_ABORT, lg_T_ABORT )==-1) {
						if (channel_request!=null){
							channel_request.killsocket();
							channel_request=null;
						}
						return 1;
					}
				}
				if (channel_request!=null){
				channel_request.killsocket();
				channel_request=null;
				}
				System.out.println("de inscription du service");
				if (channel_request!=null){
					channel_request.killsocket();
					channel_request=null;
				}
				// Status is reset only on the path where the socket existed and no ABORT send
				// failed.
				status=whisp_user.STATUS_UNSUBSCRIBED;
				return 1;
			}
			else 
				return -1;
		} catch (NullPointerException e) {
			status=whisp_user.STATUS_UNSUBSCRIBED;
			channel_request=null;
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Return codes differ from unsubscribe: 0 after a sent ABORT, 1 after a failed send, and -1
	 * when channel_request is null.
	 */
	int unsubscribeHTTP(){
		// Status is reset before any send, so it reads unsubscribed even when the ABORT fails.
		status=whisp_user.STATUS_UNSUBSCRIBED;
		try {
			// envoi du ABORT (unsubscribe)
			System.out.println("unsubscribe");
			if (channel_request.setdatatosendRaw(T_data_containt_ABORT, lg_T_ABORT ) == -1) {
				channel_request.killsocket();
				channel_request=null;
				return 1;
			}
			System.out.println("Suppression du fichier watermark");
			// The watermark is removed only after ABORT was sent without error.
			RMS.deletefile(watermark);
			channel_request=null;
			return 0;
		} catch (NullPointerException e) {
			status=whisp_user.STATUS_UNSUBSCRIBED;
			channel_request=null;
			e.printStackTrace();
		}
		return -1;
	}

	void put_first_name(String fname){
		first_name=fname;
	}

	String get_first_name(){
		return first_name ;
	}

	void put_last_name(String lname){
		last_name=lname;
	}

	String get_last_name(){
		return last_name ;
	}

	
	void put_code(String icode){
		code=icode;
	}

	String get_code(String domain){
		
		return code;
	}

	
	void put_email(String mail){
		email=mail;
	}

	String get_email(){
		return email;
	}

	
	void put_domain(String idomain){
		domain=idomain;
	}

	String get_domain(){
		return domain;
	}


	void put_group		(int group_id){
		group = group_id;
	}
	
	int  get_group		(){
		return group;
	}
	
	int get_user_status(){
		return status;
	}
	void put_TerminalType(String hardware){
		TerminalType = hardware;
	}
	
	String 			get_TerminalType(){
		return   TerminalType;
	}


	/**
	 * Also sets lgA and lgB to 2 in the shared state. It writes comma-separated text starting with
	 * "V2", then the UUID, names, email, both lengths, the first byte of each key as a char and
	 * the terminal type, ending with a comma. buffTL must hold the whole text, or arraycopy
	 * throws.
	 */
	static int get_description(byte [] buffTL){
		lgA=2;
		lgB=2;
		String descript = "V2"+","+MY_UUID+","+first_name+","+last_name+","+email+"," +lgA+","+lgB+","+(char)KeyA[0] + "," + (char)KeyB[0] +","+TerminalType+',';
		byte [] ret = descript.getBytes();
		System.arraycopy(ret,0,buffTL,0,ret.length);		
		return ret.length;		
	}


	static void build_trames()
	{
		trame tempo = new trame();
		byte buffer[] = new byte[MAX_PACKET_SIZE];
		int lg = get_description(buffer);
		// One more byte is sent than the text holds; it is the 0 left in the freshly allocated
		// buffer.
		lg++;
		// INIT and ABORT carry the same description and differ only in the object type, 'B' or
		// 'A'.
		tempo.add_object_to_trame((byte)'B',0,buffer,lg);
		lg_T_INIT  = tempo.export_trame(T_data_containt_INIT);
		// construire la demande  de désinscription
		tempo.clear_trame();
		// The frame is cleared first, so the ABORT export holds only the 'A' object.
		tempo.add_object_to_trame((byte)'A',0,buffer,lg);
		lg_T_ABORT = tempo.export_trame(T_data_containt_ABORT);
	}
	
	
	void put_TerminalLink	(int id){
		TerminalLink= id;
	}

	
	int  get_TerminalLink	(){
		return TerminalLink;
	}


	
	/**
	 * These getters return the shared static arrays themselves, so writing into a result changes
	 * the stored key.
	 */
	byte [] get_KeyA	(){
		return KeyA;
	}


	byte [] get_KeyB	(){
		return KeyB;
	}

	byte []	get_Key_Sess	(){
		return SESS_KEY;
	}

	/**
	 * Sends an 'N' frame with no payload on channel_request; on a failed send the socket is closed
	 * and dropped, and -1 is returned.
	 */
	int notice_keep_alive	(){
		if 		(channel_request==null )   	return -1; 
		tempo.clear_trame();
		tempo.add_object_to_trame((byte)'N',0,null,0);
		int lg = tempo.export_trame(data_containt);
		if  (channel_request.setdatatosendRaw(data_containt, lg ) == -1) {
			channel_request.killsocket();
			channel_request=null;
			return -1;
		}
		return 0;
	}

	
	/**
	 * Same frame on a caller-supplied socket. On failure it closes that socket and posts message
	 * 200 with arg1 RCV_RQ through whisp.handler, but the caller still holds its reference.
	 */
	int notice_keep_alive	(TCPsocket channel){
		
		if 		(channel==null )   	return -1; 
		tempo.clear_trame();
		tempo.add_object_to_trame((byte)'N',0,null,0);
		int lg = tempo.export_trame(data_containt);
		if  (channel.setdatatosendRaw(data_containt, lg ) == -1) 
		{
			channel.killsocket();
			Message msg_ConnexionIrrevocablementCloturee = new Message();
			msg_ConnexionIrrevocablementCloturee.what = 200;
			msg_ConnexionIrrevocablementCloturee.arg1 = RCV_RQ ;
			whisp.handler.sendMessageDelayed(msg_ConnexionIrrevocablementCloturee,0);
			return -1;
		}
		return 0;
	}
}
