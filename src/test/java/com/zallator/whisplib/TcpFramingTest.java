/*
 * Checks the native TCPsocket natives in TCPIP_MODE against a real ServerSocket on loopback that
 * plays the peer. setUp loads nativewhisp and opens the listener on a free port; each test
 * connects with setactive and then reads or writes the peer socket directly. This compares the
 * bytes on the wire with what the natives send and parse. tearDown kills the client socket before
 * closing the listener.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** The TCPsocket natives in TCPIP_MODE against a loopback peer. */
@RunWith(RobolectricTestRunner.class)
public class TcpFramingTest
{
	ServerSocket server;
	/**
	 * A fresh TCPsocket per test; its connsocket, datareceived and exception fields are read as
	 * results.
	 */
	TCPsocket sock = new TCPsocket();
	String host = InetAddress.getLoopbackAddress().getHostAddress();

	@Before
	public void setUp() throws Exception
	{
		assertTrue(sharelibrary.loadLibrary("nativewhisp", RuntimeEnvironment.getApplication()));
		// Port 0 picks a free port, and the backlog is one connection.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() throws Exception
	{
		sock.killsocket();
		server.close();
	}

	/**
	 * readFully blocks until exactly n bytes arrive, so a frame that is too short hangs the test
	 * instead of passing.
	 */
	private static byte[] read(Socket s, int n) throws Exception
	{
		byte[] b = new byte[n];
		new DataInputStream(s.getInputStream()).readFully(b);
		return b;
	}

	// Sent blocks get "k" + k+2 digits, received blocks "d" + d+3 digits; a bad header is -1.
	@Test
	public void framedBlocks() throws Exception
	{
		// setactive returns the connection handle and also keeps it in connsocket.
		int fd = sock.setactive(host, server.getLocalPort());
		assertTrue(fd >= 0);
		assertEquals(fd, sock.connsocket);
		try (Socket peer = server.accept()) {
			// Five bytes use k = 1: the digit "1", then k + 2 = 3 digits "005", giving
			// "1005hello".
			assertEquals(5, sock.setdatatosend("hello".getBytes(), 5));
			assertEquals("1005hello", new String(read(peer, 9)));
			byte[] big = new byte[999];
			assertEquals(999, sock.setdatatosend(big, 999));
			// 999 bytes need more than three digits, so k = 2: "2" followed by the 4 digits
			// "0999".
			assertEquals("20999", new String(read(peer, 5)));
			read(peer, 999);

			OutputStream out = peer.getOutputStream();
			// Blocks from the peer use d, then d + 3 digits. "1" plus "0005" carries "world"; "2"
			// plus "00012" carries the 12-byte trame. The trailing "Xx" is not a valid header.
			out.write("10005world200012J;1;4;abcdeXx".getBytes());
			byte[] buf = new byte[5];
			assertEquals(5, sock.getdatatoreceive(buf));
			assertEquals("world", new String(buf));
			// With a null buffer, the block's bytes land in datareceived and the count is
			// returned.
			assertEquals(12, sock.getdatatoreceive(null));
			assertEquals("J;1;4;abcdeX", new String(sock.datareceived, 0, 12));
			// The leftover "Xx" cannot be read as a header, so the call returns -1.
			assertEquals(-1, sock.getdatatoreceive(buf));
		}
	}

	// Raw bytes go and come as they are; killsocket closes and resets connsocket, -1 is accepted.
	@Test
	public void rawBytesAndKill() throws Exception
	{
		sock.setactive(host, server.getLocalPort());
		try (Socket peer = server.accept()) {
			// The raw call adds no prefix: the peer reads the 6 trame bytes as they are.
			assertEquals(6, sock.setdatatosendRaw(trame.TRAME_KEEP_ALIVE, 6));
			assertArrayEquals(trame.TRAME_KEEP_ALIVE, read(peer, 6));
			peer.getOutputStream().write("D;0;7;42;key;".getBytes());
			byte[] buf = new byte[400];
			// The raw read returns how many bytes it placed in buf; the reply is compared up to
			// that count.
			int n = sock.getdatatoreceiveRaw(buf);
			assertEquals("D;0;7;42;key;", new String(Arrays.copyOf(buf, n)));

			sock.killsocket();
			assertEquals(-1, sock.connsocket);
			// A -1 from the peer's read means it sees end of stream, so the connection really
			// closed.
			assertEquals(-1, peer.getInputStream().read());
			// killsocket(-1) must not throw, and sending after the kill returns -1.
			sock.killsocket(-1);
			assertEquals(-1, sock.setdatatosendRaw(trame.TRAME_KEEP_ALIVE, 6));
		}
	}

	// Nobody listening: setactive returns -1, connsocket stays -1 and exception tells why.
	@Test
	public void refused() throws Exception
	{
		int port = server.getLocalPort();
		// Closing the listener frees the port, so the connection attempt is refused.
		server.close();
		assertEquals(-1, sock.setactive(host, port));
		assertEquals(-1, sock.connsocket);
		assertFalse(sock.exception.isEmpty());
	}

	// The first octet tells the kind of address.
	@Test
	public void addressKinds()
	{
		assertEquals(TCPsocket.ADD_UNICAST, TCPsocket.check_addr_ip(host));
		assertEquals(TCPsocket.ADD_MULTICAST, TCPsocket.check_addr_ip("224.0.0.1"));
		assertEquals(TCPsocket.ADD_BROADCAST, TCPsocket.check_addr_ip("255.255.255.255"));
	}
}
