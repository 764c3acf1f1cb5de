/*
 * Drives the library over HTTP against the stub server, which is started by reflection before each
 * test and serves demo.srx from a temporary folder. open launches the host on the server URL,
 * sendForm acts as a user, and waitFor polls while draining the main looper, since network work
 * finishes on other threads. Other tests call the frame parser, the HTTP block reader and cookie
 * handling directly, with no server round trip. Static whisp flags are reset in startStub and
 * stopAll because they outlive a test.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallator.whisplib.SSO.sso;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Online over HTTP against the stand-in server of stubs/ (loopback, any free port): the site, a
 * form and the end of the session; the lost server; the rules of frames and answer blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest
{
	/**
	 * Page 1 asks Name? with a text pad and an OK label whose action is Send to the page named
	 * result; page 2 shows Hello $7, which the test expects to read Hello Bob once field 7 was
	 * sent as Bob.
	 */
	static final String SRX = "<Service Creator=\"t\"><ProcessInstr></ProcessInstr>"
			+ "<Identifier ServiceName=\"demo\" WhispVersion=\"2\" LastUpdate=\"2026\"/>"
			+ "<Structure PageInit=\"1\" NumberOfPages=\"2\">"
			+ "<Page PageIndex=\"1\" NumberOfObjects=\"4\"><Object>1,1,**PAGE*255255255*0*</Object>"
			+ "<Object>1,2,**LABEL_TXT*1*0*2*0*demo*10*10*300*40*1*1*0*default*16*1*000000000*255255255*****0*Name?*****</Object>"
			+ "<Object>1,3,**TEXT_PAD*1*7*3*0*demo*10*60*300*40*1*1*0*default*16*1*000000000*255255255*****Ann*20*1**</Object>"
			+ "<Object>1,4,**LABEL_TXT*1*0*4*0*demo*10*110*300*40*1*1*0*default*16*1*000000000*255255255*****0*OK*Send*0*result**</Object></Page>"
			+ "<Page PageIndex=\"2\" PageName=\"result\" NumberOfObjects=\"2\"><Object>2,1,**PAGE*255255255*0*</Object>"
			+ "<Object>2,2,**LABEL_TXT*1*0*2*0*demo*10*10*300*40*1*1*0*default*16*1*000000000*255255255*****0*Hello $7*****</Object></Page>"
			+ "</Structure></Service>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Stub stub;
	ActivityController<ExampleHostActivity> host;

	@Before
	public void startStub() throws Exception
	{
		whisp.BearerConnected = true;	// static: a network-change test may leave it false
		File site = tmp.newFolder("site");
		Files.writeString(new File(site, "demo.srx").toPath(), SRX);
		stub = new Stub(site);
	}

	@After
	public void stopAll()
	{
		if (host != null) host.pause().stop().destroy();
		if (stub != null) stub.stop();
		whisp.disconnect = false;	// static: Disconnect sets it once per process
	}

	/** The stand-in server of stubs/ (no package: reached by reflection). */
	static class Stub
	{
		final Class<?> c;
		final Object s;

		/**
		 * The first start argument is 0, so the server picks a free port and the URL must be read
		 * back through getUrl.
		 */
		Stub(File site) throws Exception
		{
			c = Class.forName("WhispStubServer");
			s = c.getConstructor(File.class).newInstance(site);
			c.getMethod("start", int.class, int.class).invoke(s, 0, -1);
		}

		/**
		 * Calls a no-argument method by name; any reflection failure becomes an AssertionError, so
		 * callers need no checked exceptions and the test simply fails.
		 */
		Object get(String name)
		{
			try {
				return c.getMethod(name).invoke(s);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}

		/**
		 * Reads a public field by name, with the same failure rule as get.
		 */
		Object field(String name)
		{
			try {
				return c.getField(name).get(s);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}

		String getUrl() { return (String) get("getUrl"); }
		void stop() { get("stop"); }
		java.util.Map<?, ?> sessions() { return (java.util.Map<?, ?>) field("sessions"); }
	}

	/**
	 * With sso the token name and value travel as extras; returns only once the Name? label is on
	 * screen, or fails when the wait times out.
	 */
	void open(boolean sso)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class);
		intent.putExtra("url", stub.getUrl());
		if (sso) {
			intent.putExtra("TokenName", "auth_token");
			intent.putExtra("TokenValue", "t0k3n");
		}
		host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
		waitFor(() -> shows(host.get().getWindow().getDecorView(), "Name?"));
	}

	/**
	 * Polls for up to 10 seconds, idling the main looper between checks so results posted from
	 * network threads get applied; a timeout fails with timed out, and an interrupt only cuts one
	 * sleep short.
	 */
	static void waitFor(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	/**
	 * True when any TextView in the tree contains text as a substring.
	 */
	static boolean shows(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/**
	 * Returns the first match in depth-first order; when text is given the view is cast to
	 * TextView and must equal it exactly, so type must then be a TextView class.
	 */
	static View find(View v, Class<?> type, String text)
	{
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type, text);
				if (f != null) return f;
			}
		return null;
	}

	// as a user: types into the text pad, then taps the label whose action is Send "result"
	void sendForm(String input)
	{
		View root = host.get().getWindow().getDecorView();
		((TextView) find(root, VEdit.class, null)).setText(input);
		// Only ACTION_DOWN at (1,1) is dispatched, with no ACTION_UP; the callers then wait for
		// its effects.
		find(root, VLabel.class, "OK").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void siteThenFormThenDisconnect()
	{
		open(true);		// single sign-on: the probe passes, the token goes as the login cookie
		assertTrue(sso.getCookies().contains("auth_token=t0k3n"));
		CHandler h = CHandler.PtHandler;
		// The handler's user id must equal the key of the server's session, taken as the first key
		// of the sessions map.
		assertEquals(((Integer) stub.sessions().keySet().iterator().next()).intValue(), h.diff.get_user_id());

		sendForm("Bob");
		// Waits until the handler is on page 2 and that page is marked completed in the status
		// entry at index 1.
		waitFor(() -> h.IndPage == 2 && h.TabStatusServ.elementAt(1).PageCompleted[2]);
		// The server recorded the target page name and the field map, with field 7 holding the
		// typed Bob.
		assertEquals("result {7=Bob}", stub.field("lastForm"));
		waitFor(() -> shows(host.get().getWindow().getDecorView(), "Hello Bob"));

		MenuManager.Disconnect();	// ABORT ends the session on the server
		assertTrue(stub.sessions().isEmpty());
	}

	@Test
	public void portalLoginKeepsItsCookieAndEnds() throws Exception
	{
		// Same server, with /whisp replaced by /portal.
		String portal = stub.getUrl().replace("/whisp", "/portal");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("urlportal", portal);
		Activity act = Robolectric.buildActivity(Activity.class, intent).setup().get();
		new authent().startauthent(act);
		// startauthent makes the WebView the first child of the content view and loads the portal
		// in it.
		WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(portal, shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView fetches nothing: the portal's answer is fetched here and its cookie kept
		HttpURLConnection c = (HttpURLConnection) new URL(portal).openConnection();
		CookieManager.getInstance().setCookie(portal, c.getHeaderField("Set-Cookie"));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output is captured while the page-finished callback runs and restored in finally, so a
		// throwing callback does not leave System.out redirected.
		System.setOut(new PrintStream(log));
		try {
			shadowOf(web).getWebViewClient().onPageFinished(web, portal);
		} finally {
			System.setOut(out);
		}
		// Once the portal page finishes, the activity finishes and sso holds an auth_token cookie.
		assertTrue(act.isFinishing());
		assertTrue(sso.getCookies().contains("auth_token="));
		assertFalse(log.toString().contains(CookieManager.getInstance().getCookie(portal)));	// the token stays out of the log
	}

	// readHttpsStream reads the host's cookies before the data: one without a value does not throw
	@Test
	public void cookieWithoutValueIsRead()
	{
		Connexion cx = new Connexion();
		cx.url = "https://example.org/whisp";
		CookieManager.getInstance().setCookie(cx.url, "flag");
		// No assertion: the test passes as long as getCookie returns without throwing on the
		// value-less cookie.
		new HttpConnection(cx).getCookie("example.org");
	}

	@Test
	public void lostServerShowsErrorAndReconnectDialog()
	{
		open(false);
		// The server is stopped after the first page is shown, so the Send meets no server;
		// reconnection is switched On before the tap, and both a toast and the reconnect dialog
		// are awaited.
		stub.stop();
		whisp.propriete_reconnexion = "On";
		sendForm("Bob");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
		// The toast must equal the message whisp gives for code 408.
		assertEquals(whisp.networkErrorMsg(408), ShadowToast.getTextOfLatestToast());
		AlertDialog reconnect = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(reconnect).getMessage().toString().contains("reconnecter"));
	}

	@Test
	public void framesOfEveryTypeAreRead()
	{
		trame t = new trame();
		// Two frames back to back; get_next_object(2) returns 1 then 2 and sets type to each
		// frame's leading letter.
		byte[] in = "P;1;2;abQ;2;0;".getBytes();
		t.put_trame(in, in.length);
		assertEquals(1, t.get_next_object(2));
		assertEquals('P', t.type);
		assertEquals(2, t.get_next_object(2));
		assertEquals('Q', t.type);

		// file frames: the declared length is what was written, so the next object is read too
		trame f = new trame();
		f.add_file_to_trame(1, "a.txt".getBytes(), "xyz".getBytes(), 3, (byte) '1');
		f.add_fileEX_to_trame(2, "b.txt".getBytes(), "uv".getBytes(), 2, 7, 5, (byte) '2');
		// The buffer is sized by get_trame_length, and export_trame's return is the length passed
		// to put_trame.
		byte[] out = new byte[f.get_trame_length()];
		t.put_trame(out, f.export_trame(out));
		assertEquals(1, t.get_next_object(3));
		assertEquals("1;a.txt;xyz", new String(t.obj_, 0, t.lg));
		assertEquals(2, t.get_next_object(3));
		// The EX frame is checked on its first 12 bytes, and its data uv from offset 40 up to lg.
		assertEquals("2;b.txt;5;7;", new String(t.obj_, 0, 12));
		assertEquals("uv", new String(t.obj_, 40, t.lg - 40));
	}

	@Test
	public void answerBlocksAreReadOneByOne()
	{
		TCPsocket s = new TCPsocket();
		s.Mode = TCPsocket.HTTP_MODE;
		s.stateChanged = new StateChangeSync();
		// Two answer blocks in one buffer, with payloads abc and de; each getdatatoreceive call
		// returns one block's size and copies that block to the start of datareceived.
		s.dataHttp = "10003abc10002de".getBytes();
		s.maxSize = s.dataHttp.length;
		s.statusDataHttp = true;
		assertEquals(3, s.getdatatoreceive(null));
		assertArrayEquals("abc".getBytes(), Arrays.copyOf(s.datareceived, 3));
		assertEquals(2, s.getdatatoreceive(null));
		assertArrayEquals("de".getBytes(), Arrays.copyOf(s.datareceived, 2));
		// statusDataHttp turns false once the last block has been read.
		assertTrue(!s.statusDataHttp);
	}
}
