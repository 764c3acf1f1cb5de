/*
 * Checks the device and platform jobs of the client under Robolectric. Each test starts the
 * example host with no site and triggers one job by an action number sent through DescAction or by
 * a message posted to whisp.handler. Robolectric's shadows record what the job asked of the
 * device: intents, sensors, telephony, location and network. Settings that are read only at
 * startup are changed in whisp's static properties and then applied by restart(). down() puts back
 * the static fields that tests change, because every test shares them.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Device and platform jobs run from the example host (no site), through the actions of Action
 * (DescAction.Send, message 50000) or the whisp messages; Robolectric's shadows stand in for the
 * device and record what was asked of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest
{
	/**
	 * These three are replaced when a test rebuilds the host (openPage,
	 * backgroundServiceRelaunchesTheHost), so down() destroys whichever controller is current.
	 */
	ActivityController<ExampleHostActivity> controller;
	ExampleHostActivity host;
	ShadowActivity sa;

	@Before
	public void up()
	{
		// setup() without an intent means no site is opened.
		controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
		host = controller.get();
		sa = shadowOf(host);
		idle();
	}

	@After
	public void down()
	{
		controller.pause().stop().destroy();
		whisp.init_fond_ecran();
		whisp.ttsInitialized = false;
		whisp.initVocal(0);
	}

	/**
	 * Runs the main-looper tasks that are due now without moving the clock, so posted jobs finish
	 * before the next assertion.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Sends one action with its number and parameters, then idles so the job has run when act
	 * returns.
	 */
	static void act(int num, int p1, String p2)
	{
		DescAction d = new DescAction();
		d.actionNum = num;
		d.Param1 = p1;
		d.Param2 = p2;
		d.Send();
		idle();
	}

	/**
	 * Bypasses actions and posts message code what with obj straight to the client's handler.
	 */
	static void post(int what, Object obj)
	{
		Message.obtain(whisp.handler, what, obj).sendToTarget();
		idle();
	}

	/** The settings of whisp.properties are set, then the client starts again with them. */
	void restart()
	{
		// The same host and layout are reused, so only the settings change between the two runs.
		whisp.onDestroy();
		whisp.onCreate(null, host, whisp.relativelayout);
		idle();
	}

	static CHandler h() { return whisp.GetHandler(); }

	@Test
	public void smsIsSentAndAnEmptyTextIsRefused()
	{
		act(10, 0, "0611223344##Bonjour");
		assertEquals("0611223344", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Bonjour", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		try {
			h().SMSSend("0611223344##");
			fail();
		} catch (IllegalArgumentException e) { }
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void callDialsTheNumber()
	{
		act(9, 0, "0611223344");
		Intent i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:0611223344", i.getDataString());
	}

	@Test
	public void runOpensUrlsMailAndFacebook() throws Exception
	{
		act(8, 0, "http://127.0.0.1:8080/page");
		Intent i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1:8080/page", i.getDataString());

		act(8, 0, "facebook:Hello");
		i = sa.getNextStartedActivity();
		assertEquals("com.android.whisp.example", i.getComponent().getClassName());
		assertEquals("Hello", i.getStringExtra("message"));
	}

	@Test
	public void mailCarriesTheAttachmentUnchanged() throws Exception
	{
		File f = new File(whisp.Directory + "doc.txt");
		Files.write(f.toPath(), "abc".getBytes());
		act(8, 0, "mailto:a@b.fr&attachment=doc.txt");
		Intent i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("mailto:a@b.fr", i.getDataString());
		assertEquals(Uri.fromFile(f), i.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(3, f.length());
	}

	@Test
	public void packagesAreFoundRunAndInstalled()
	{
		PackageInfo pi = new PackageInfo();
		pi.packageName = "org.example.app";
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(host.getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName("org.example.app", "org.example.app.Main");
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(main, launcher);

		int idx = h().GetInputEntry(901, CGEdit.TYPE_PACKAGE_INSTALLED);
		h().AddInput(idx, "SOFT#org.example.app");
		assertEquals("1", h().GetInput(idx));
		h().AddInput(idx, "SOFT#org.absent");
		assertEquals("0", h().GetInput(idx));

		act(18, 0, "org.example.app");
		assertEquals(main, sa.getNextStartedActivity().getComponent());
		act(19, 0, "org.example.app");
		assertNull(sa.getNextStartedActivity());
		act(19, 0, "org.absent");
		assertEquals("market://details?id=org.absent", sa.getNextStartedActivity().getDataString());
	}

	@Test
	public void mapShowsThePlace()
	{
		act(27, 0, "48.85;2.35");
		Intent i = sa.getNextStartedActivity();
		assertEquals("geo:48.85,2.35?z=17", i.getDataString());
		assertEquals("com.google.android.maps.MapsActivity", i.getComponent().getClassName());
	}

	@Test
	public void qrScanFillsTheTextPad()
	{
		CGEdit edit = new CGEdit();
		edit.Int_St_Input = h().GetInputEntry(902, CGEdit.TYPE_ALPHA);
		textpadmsf msf = new textpadmsf();
		msf.ptredit = edit;
		post(6000, msf);
		ShadowActivity.IntentForResult scan = sa.getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(whisp.REQUEST_SCANNER, scan.requestCode);
		sa.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR-42"));
		idle();
		assertEquals("QR-42", h().GetInput(edit.Int_St_Input));
	}

	@Test
	public void showVibrates()
	{
		act(22, 0, "");
		assertEquals(1000, shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void textToSpeechIsCreatedOnceVoiceDataIsThere()
	{
		whisp.propriete_supporttts = "On";
		restart();
		ShadowActivity.IntentForResult check = sa.getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		assertEquals("0", h().IsPackageInstalled("VOCAL"));
		sa.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		assertEquals("1", h().IsPackageInstalled("VOCAL"));
		act(17, 0, "Bonjour");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Bonjour", tts.getLastSpokenText());
		// one character or less: the page's own text (its tts_elem, empty here)
		act(23, 0, "");
		assertEquals("", tts.getLastSpokenText());
	}

	@Test
	public void vocalModeSwitchesBetweenOffAndBoth()
	{
		assertEquals(0, whisp.getVocalStatus());
		act(24, 0, "");
		assertEquals(3, whisp.getVocalStatus());
		act(24, 0, "");
		assertEquals(0, whisp.getVocalStatus());
	}

	@Test
	public void speechRecognitionStartsTheAsrActivity()
	{
		int other = h().GetInputEntry(905, CGEdit.TYPE_ALPHA);
		act(25, 0, "");
		assertEquals("com.android.whisp.asr", sa.getNextStartedActivity().getComponent().getClassName());
		// no ASR text pad (input type 20) on the page: the text goes nowhere
		post(5001, "bonjour");
		assertEquals("", h().GetInput(other));
	}

	@Test
	public void locationInputsAndScriptVariables()
	{
		LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(48.85);
		loc.setLongitude(2.35);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		TelephonyManager tm = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 34);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setNetworkOperator("20801");

		int gps = h().GetInputEntry(906, CGEdit.TYPE_GPS);
		assertEquals("NA", h().GetInput(gps));
		whisp.propriete_gps = "On";
		restart();
		gps = h().GetInputEntry(906, CGEdit.TYPE_GPS);
		assertTrue(h().GetInput(gps), h().GetInput(gps).matches("GPS\\|time=.*\\|lat=48.85\\|long=2.35\\|altitude=0.0\\|speed=0.0"));
		int cid = h().GetInputEntry(907, CGEdit.TYPE_CELLID);
		assertTrue(h().GetInput(cid), h().GetInput(cid).endsWith("|mnc=01|mcc=208|lac=12|cid=34"));

		script s = new script();
		s.addLocalVariables();
		assertTrue(s.GetVarValue("$GeolocGPS").contains("|lat=48.85|long=2.35|"));
		assertTrue(s.GetVarValue("$CellId").endsWith("|mnc=01|mcc=208|lac=12|cid=34"));
		// a CDMA network gives no GSM cell: the fields are NA
		shadowOf(tm).setCellLocation(new CdmaCellLocation());
		assertTrue(h().GetInput(cid), h().GetInput(cid).endsWith("|mnc=NA|mcc=NA|lac=NA|cid=NA"));
		s.addLocalVariables();
		assertTrue(s.GetVarValue("$CellId").endsWith("|mnc=NA|mcc=NA|lac=NA|cid=NA"));
	}

	@Test
	public void gpsOnWithTheProviderOffAsksToTurnItOn()
	{
		shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		whisp.propriete_gps = "On";
		restart();
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Votre GPS est inactif! Voulez-vous l'activer?", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void webViewShowsTheGivenFile() throws Exception
	{
		CGLoad load = new CGLoad();
		load.FileName = "doc.pdf";
		load.Bounds = new CRect(0, 0, 200, 300);
		Vwebview v = load.BuildwebView(host, whisp.relativelayout, null, 0, 0, 0);
		assertEquals("file://" + host.getFilesDir() + "/index.html", shadowOf(v).getLastLoadedUrl());
		String page = new String(Files.readAllBytes(new File(host.getFilesDir(), "index.html").toPath()));
		assertTrue(page, page.contains("src=\"file://" + whisp.Directory + "doc.pdf\""));
	}

	/** The host opens a one-page service: a .vrml picture with action Run, an ASR text pad (type 20). */
	void openPage() throws Exception
	{
		Files.write(new File(whisp.Directory + "scene.vrml").toPath(), "#VRML V2.0 utf8\n".getBytes());
		Files.write(new File(whisp.Directory + "dev.srx").toPath(), ("<Service Creator=\"t\"><ProcessInstr/><Identifier ServiceName=\"dev\" WhispVersion=\"2\" LastUpdate=\"1\"/>"
				+ "<Structure PageInit=\"0\" NumberOfPages=\"1\"><Page PageIndex=\"0\" NumberOfObjects=\"3\">"
				+ "<Object>0,0,**PAGE*255255255*0*****</Object>"
				+ "<Object>0,1,**PICTURE*10*0*1*0**20*80*300*300*1*0*0*300*300*1*scene.vrml*Run*0*http://127.0.0.1:8080/picked*</Object>"
				+ "<Object>0,2,**TEXT_PAD*10*5*2*0**20*400*300*40*1*1*0*default*16*1*000000000*255255255*****Say*20*1**</Object>"
				+ "</Page></Structure></Service>").getBytes("UTF-8"));
		// The running host is destroyed first. The new one opens dev.srx, and host and sa are
		// replaced so later assertions read the new activity.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ExampleHostActivity.class, new Intent(host, ExampleHostActivity.class).putExtra("bbx", "dev.srx")).setup();
		host = controller.get();
		sa = shadowOf(host);
		idle();
	}

	@Test
	public void vrmlPictureSendsItsActionOnATap() throws Exception
	{
		openPage();
		// the page built again by a new host: the first view, never cleaned, is finalized as the
		// collector does and leaves the scene of the second one alone
		VrmlView first = h().GetCurrentPage().vrmlview;
		openPage();
		first.finalize();
		VrmlView v = h().GetCurrentPage().vrmlview;
		// The width of 300 comes from the picture's object record.
		assertEquals(300, v.getLayoutParams().width);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idle();
		assertEquals("http://127.0.0.1:8080/picked", sa.getNextStartedActivity().getDataString());
		// a tap, then Clean before the single-tap delay ends: nothing is sent
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_DOWN, 30, 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1050, MotionEvent.ACTION_UP, 30, 40, 0));
		VrmlRenderer r = v.vrmlrenderer;
		v.Clean();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(sa.getNextStartedActivity());
		// the surface made again after Clean (back from the background) draws no freed scene
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 300, 300);
		assertFalse(r.draw);
	}

	@Test
	public void recognisedSpeechFillsTheAsrTextPad() throws Exception
	{
		openPage();
		post(5001, "bonjour la terre");
		assertEquals("bonjour la terre", h().GetInput(h().GetInputEntry(5, CGEdit.ASR)));
	}

	@Test
	public void sensorsAreListedAndRead()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(acc).setName("acc0");
		shadowOf(sm).addSensor(acc);
		CSensor s = new CSensor();
		s.sensorType = CSensor.Accelerometer;
		for (int round = 0; round < 2; round++) {
			assertTrue(s.initSensor());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0.5f, 9.5f, 0.25f}).build());
			s.onPause();
			assertEquals("accelerometer|m/s^2;0.5;9.5;0.25\r\n", s.data);
		}
		s.getAllSensors();
		assertEquals("acc0\r\n", s.sensorlist);
		s.checkpermission();
		// checkpermission requests these three permissions in this order.
		assertEquals(Arrays.asList("android.permission.BODY_SENSORS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"),
				Arrays.asList(sa.getLastRequestedPermission().requestedPermissions));
	}

	/**
	 * Builds a NetworkInfo whose detailed state follows state, and broadcasts it as the extra of
	 * CONNECTIVITY_ACTION.
	 */
	static void network(NetworkInfo.State state, int type, int subtype)
	{
		NetworkInfo ni = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, state);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		idle();
	}

	@Test
	public void bearerFlagsFollowTheNetwork()
	{
		boolean registered = false;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			registered |= w.broadcastReceiver instanceof NetworkChangeReceiver;
		assertTrue(registered);
		network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI, 0);
		assertTrue(whisp.BearerConnected && whisp.WifiConnected && !whisp.Network2G);
		network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertTrue(whisp.Network2G);
		network(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertFalse(whisp.BearerConnected);
		network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI, 0);	// the flags are static
	}

	@Test
	public void aRingingCallOn2GEndsTheConnection()
	{
		whisp.connecte = true;
		whisp.Network2G = true;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		idle();
		assertTrue(whisp.IncomingCall);
		assertFalse(whisp.connecte);
		// Reset here because the flag is static and would carry into other tests.
		whisp.Network2G = false;
	}

	@Test
	public void wifiSwitchTurnsWifiOff() throws Exception
	{
		WifiManager wm = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		act(16, 0, "HomeAP");
		for (int i = 0; i < 100 && wm.isWifiEnabled(); i++) Thread.sleep(20);	// the switch runs on a thread of its own
		assertFalse(wm.isWifiEnabled());
	}

	@Test
	public void wifiSwitchToAnAbsentNetworkStopsAfterTheScan() throws Exception
	{
		final boolean[] res = {true};
		// A one-element array lets the lambda hand its result back to the test thread.
		Thread t = new Thread(() -> res[0] = whisp.Wifi("AbsentAP", 1));
		t.start();
		while (t.isAlive()) {
			// Scan results are broadcast until the thread ends, because the job waits for them.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			idle();
			t.join(100);
		}
		assertFalse(res[0]);
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver instanceof whisp.WifiReceiver);
		// from the page action (message 3000) the UI thread stays free and delivers the scan results
		long start = System.currentTimeMillis();
		act(16, 1, "AbsentAP");
		assertTrue(System.currentTimeMillis() - start < 5000);
		while (!scanning() && System.currentTimeMillis() - start < 5000) Thread.sleep(20);
		while (scanning()) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			idle();
			Thread.sleep(50);
		}
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	/**
	 * True while any WifiReceiver is registered, which is the case only during a scan.
	 */
	static boolean scanning()
	{
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof whisp.WifiReceiver) return true;
		return false;
	}

	@Test
	public void backgroundServiceRelaunchesTheHost() throws Exception
	{
		whisp.propriete_supportbackground = "On";
		restart();
		assertEquals(Srv.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		org.robolectric.android.controller.ServiceController<Srv> srv = Robolectric.buildService(Srv.class).create();
		long end = System.currentTimeMillis() + 3000;
		Intent relaunch = null;
		while (relaunch == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		srv.destroy();
		assertEquals("com.android.whisp.whisp", relaunch.getComponent().getClassName());
		assertEquals("service", relaunch.getStringExtra("startmode"));
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ExampleHostActivity.class, relaunch.setClass(host, ExampleHostActivity.class)).setup();
		assertEquals("service", whisp.cmdLine);
	}
}
