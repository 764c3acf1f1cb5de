/*
 * Runs whole TCP sessions of the client through CHandler and whisp_user. setUp starts the host
 * activity and takes whisp's handler. Tests fire Actions, then poll shared static state (h.diff,
 * the current page, whisp.connecte, send_running) with waitFor while idling the main looper. One
 * test drives the client against WhispStubServer, loaded by reflection, and watches its private
 * sessions map. The others use a bare ServerSocket, either closed to force a refusal or acting as
 * the peer byte by byte to time the keep-alive and check the ABORT.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * TCP mode (CHandler.Transac): a session with the stub server's TCP listener, the keep-alive and a
 * refused connection.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpSessionTest
{
	/**
	 * A two-page service: page 1 is the entry page, and page 2 is named result. Written as
	 * demo.srx, it is the whole site the stub serves.
	 */
	static final String SRX = "<Service Creator=\"t\"><ProcessInstr></ProcessInstr><Identifier ServiceName=\"demo\" WhispVersion=\"2\" LastUpdate=\"2026\"/>"
			+ "<Structure PageInit=\"1\" NumberOfPages=\"2\"><Page PageIndex=\"1\" NumberOfObjects=\"1\"><Object>1,1,**PAGE*255255255*0*</Object></Page>"
			+ "<Page PageIndex=\"2\" PageName=\"result\" NumberOfObjects=\"1\"><Object>2,1,**PAGE*200200200*0*</Object></Page></Structure></Service>";

	String host = InetAddress.getLoopbackAddress().getHostAddress();
	ActivityController<ExampleHostActivity> host_;
	CHandler h;

	@Before
	public void setUp()
	{
		host_ = Robolectric.buildActivity(ExampleHostActivity.class).setup();
		h = whisp.GetHandler();
	}

	@After
	public void tearDown()
	{
		host_.pause().stop().destroy();
	}

	/**
	 * Polls cond every 50 ms for up to 15 s, idling the main looper between polls so posted UI
	 * work can run. On timeout, the failure message carries state().
	 */
	void waitFor(String what, BooleanSupplier cond) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out: " + what + " " + state(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	String state()
	{
		// h.diff is null until a session exists, hence the -1 service count.
		return "diff=" + h.diff + " services=" + (h.diff == null ? -1 : h.diff.nb_services) + " page=" + h.GetCurrentIdPag()
				+ " serv=" + h.GetCurrentIdServ() + " connecte=" + whisp.connecte + " send_running=" + h.send_running;
	}

	/**
	 * For Transac, Parameter1 is the port and Parameter2 the host; for Send, Parameter2 names the
	 * target page.
	 */
	static Action action(String name, int p1, String p2)
	{
		Action a = new Action();
		a.SetAction(name);
		a.Parameter1 = p1;
		a.Parameter2 = p2;
		return a;
	}

	// Transac: INIT/'D', the site and its pages, a form answered with its page, EndWhisp(2)
	// reconnects, Disconnect sends ABORT.
	@Test
	public void sessionWithTheStub() throws Exception
	{
		File dir = Files.createTempDirectory("tcpsite").toFile();
		Files.writeString(new File(dir, "demo.srx").toPath(), SRX);
		// The stub has no package, so it is loaded and driven by reflection. start(0, 0) takes
		// free HTTP and TCP ports, and the private sessions map is read to count open sessions.
		Class<?> c = Class.forName("WhispStubServer");
		Object stub = c.getConstructor(File.class).newInstance(dir);
		c.getMethod("start", int.class, int.class).invoke(stub, 0, 0);
		int port = (Integer) c.getMethod("getTcpPort").invoke(stub);
		java.lang.reflect.Field sf = c.getDeclaredField("sessions");
		sf.setAccessible(true);
		Map<?, ?> sessions = (Map<?, ?>) sf.get(stub);
		try {
			// DoAction returns 1 straight away; the connection, the INIT/'D' exchange and the site
			// load are then awaited with waitFor.
			assertEquals(1, action("Transac", port, host).DoAction(true));
			waitFor("entry page", () -> h.diff != null && h.diff.nb_services == 1 && h.GetCurrentIdPag() == 1 && whisp.connecte);
			assertEquals(TCPsocket.TCPIP_MODE, h.diff.channel_transac.Mode);
			assertTrue(h.diff.channel_transac.connsocket >= 0);
			assertEquals(1, sessions.size());
			assertTrue(h.diff.get_user_id() > 0);

			// The stub answers "result" with the page of that name, so the client should land on
			// page 2.
			action("Send", 0, "result").DoAction(true);
			waitFor("form answered", () -> h.GetCurrentIdPag() == 2 && !h.send_running);
			assertTrue(String.valueOf(c.getField("lastForm").get(stub)).startsWith("result"));

			// The old channel is kept to check that the restart closes it.
			TCPsocket first = h.diff.channel_transac;
			action("EndWhisp", 2, "").DoAction(true);
			waitFor("reconnected", () -> h.diff != null && h.diff.channel_transac != null && h.GetCurrentIdPag() == 1);
			assertEquals(-1, first.connsocket);
			// The old stub session is removed when its connection closes, so the count settles
			// back to 1.
			waitFor("one session left", () -> sessions.size() == 1);

			MenuManager.Disconnect();
			// Disconnect's ABORT makes the stub drop every session of this client, and the client
			// clears its channel.
			waitFor("ABORT received", () -> sessions.isEmpty());
			assertNull(h.diff.channel_transac);
		} finally {
			// Stopping the stub in finally frees its ports even when an assertion fails.
			c.getMethod("stop").invoke(stub);
		}
	}

	// Nobody listens on the port: the code's own error path (error 1, disconnected, may retry).
	@Test
	public void refusedConnection() throws Exception
	{
		// Reserves a free port and closes it at once, so nothing is listening there.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = s.getLocalPort();
		s.close();
		assertEquals(1, action("Transac", port, host).DoAction(true));
		// The handler's error becomes LMessage string 16, and the stored message names the port.
		waitFor("error shown", () -> LMessage.LoadString(16).equals(h.error));
		assertFalse(whisp.connecte);
		assertTrue(h.diff.msg_error.contains(String.valueOf(port)));
		// transac_running is private; reading it by reflection shows the flag was cleared after
		// the failure, so another Transac can start.
		java.lang.reflect.Field f = CHandler.class.getDeclaredField("transac_running");
		f.setAccessible(true);
		assertFalse(f.getBoolean(h));
	}

	// After the 'D' reply the keep-alive "N;0;0;" goes every 5 s; unsubscribe sends the ABORT and
	// closes.
	@Test
	public void keepAliveAndAbort() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// subscribe blocks until the 'D' reply arrives, so it runs on its own thread while the
			// test plays the server.
			whisp_user u = new whisp_user(new CThreadTimer("keep_alive"));
			Thread t = new Thread(() -> u.subscribe(server.getLocalPort(), host));
			t.start();
			try (Socket peer = server.accept()) {
				InputStream in = peer.getInputStream();
				// The INIT trame has the fixed length lg_T_INIT and starts with 'B'.
				byte[] init = new byte[whisp_user.lg_T_INIT];
				new DataInputStream(in).readFully(init);
				assertEquals('B', init[0]);
				// A 'D' reply whose 9-byte content "17;KEY12;" gives user id 17.
				peer.getOutputStream().write("D;0;9;17;KEY12;".getBytes());
				t.join();
				assertEquals(17, u.get_user_id());
				// Timed from the moment subscribe returns; 4 to 7 s allows for scheduling around
				// the 5 s period.
				long t0 = System.currentTimeMillis();
				byte[] ka = new byte[6];
				new DataInputStream(in).readFully(ka);
				long dt = System.currentTimeMillis() - t0;
				assertEquals("N;0;0;", new String(ka));
				assertTrue("about 5 s: " + dt, dt > 4000 && dt < 7000);

				// unsubscribe returns 1 after writing the ABORT trame, which starts with 'A', and
				// closing the connection.
				assertEquals(1, u.unsubscribe());
				byte[] abort = new byte[whisp_user.lg_T_ABORT];
				new DataInputStream(in).readFully(abort);
				assertEquals('A', abort[0]);
				assertEquals(-1, in.read());
				TCPsocket closed = new TCPsocket();	// a keep-alive that fails does not stop the next one
				assertEquals(-1, u.notice_keep_alive(closed));
				assertEquals(-1, u.notice_keep_alive(closed));
				u.channel_request = closed;	// the session's own channel, as after each send
				// The no-argument form uses channel_request, which here is the unconnected socket,
				// so it fails in the same way each time.
				assertEquals(-1, u.notice_keep_alive());
				assertEquals(-1, u.notice_keep_alive());
			}
		}
	}
}
