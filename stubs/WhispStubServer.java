// STAND-IN for the Whisp server (the real server cannot be had). A small server on this machine
// that speaks the client's envelope (HttpConnection, TCPsocket) and serves a site built from the
// .srx/.bbx files of a folder, so the online jobs can be run and tested. Not part of the library.
//
// Run:   java stubs/WhispStubServer.java <siteDir> <httpPort> [<tcpPort>]     (port 0 = any free port)
// Tests: new WhispStubServer(siteDir).start(0, 0); getUrl() / getTcpPort(); stop(). No package: a test in
// a package reaches it by reflection (Class.forName("WhispStubServer")).
//
// HTTP: each request is a PUT whose body is the Base64 of one message; the reply is 200 with one
// Base64 line. A message is either raw (a trame: INIT 'B', ABORT 'A', keep-alive 'N') or framed
// (the client's length prefix: digit k then k+2 digits, then the trame). Raw messages get a raw
// reply; framed ones get blocks, each "digit d, d+3 digits of length, trame" as TCPsocket.getnextbloc
// reads them. TCP: the same messages on one connection per session, without Base64.
// Frames: see the README, "Online over HTTP" (site '0', service '1', objects '2', goto page 'L', end 'K').

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WhispStubServer {

	/** Name of the login cookie (SSO.sso.LOGIN_COOKIE). */
	public static final String LOGIN_COOKIE = "auth_token";
	static final int MAX_OBJECTS_PER_TRAME = 20;	// trame.MAX_OBJECTS_TRAME

	static class Page { int index; String name = ""; List<String> objects = new ArrayList<>(); }
	static class Service {
		String name, description = "", version = "", file; int pageInit;
		TreeMap<Integer, Page> pages = new TreeMap<>();
	}
	public static class Session { public int userId; public String key; public String uuid; }

	final File siteDir;
	String siteId = "WHISPSTUB", siteName, siteVersion = "1", entry;
	final List<Service> services = new ArrayList<>();
	/** Open sessions by user id. */
	public final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	final AtomicInteger nextUser = new AtomicInteger(1);
	/** Last form received (command and inputs by id), for whoever watches the stub. */
	public volatile String lastForm;
	HttpServer http;
	ServerSocket tcp;
	volatile boolean running;

	public WhispStubServer(File siteDir) throws Exception {
		this.siteDir = siteDir;
		siteName = siteDir.getName();
		loadSite();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/WhispStubServer.java <siteDir> <httpPort> [<tcpPort>]");
			System.exit(2);
		}
		WhispStubServer s = new WhispStubServer(new File(args[0]));
		s.start(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : -1);
		System.out.println("Whisp stub server: site " + s.siteName + ", http://127.0.0.1:" + s.getHttpPort() + "/whisp"
				+ (s.tcp != null ? ", tcp 127.0.0.1:" + s.getTcpPort() : ""));
	}

	/** Starts the listeners on loopback; a port of 0 takes a free one, a negative tcpPort none. */
	public void start(int httpPort, int tcpPort) throws IOException {
		running = true;
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", this::handleHttp);
		http.start();
		if (tcpPort >= 0) {
			tcp = new ServerSocket(tcpPort, 10, lo);
			Thread t = new Thread(this::acceptLoop, "stub-tcp");
			t.setDaemon(true);
			t.start();
		}
	}

	public void stop() {
		running = false;
		if (http != null) http.stop(0);
		try { if (tcp != null) tcp.close(); } catch (IOException e) { }
	}

	public int getHttpPort() { return http.getAddress().getPort(); }
	public int getTcpPort() { return tcp.getLocalPort(); }
	public String getUrl() { return "http://127.0.0.1:" + getHttpPort() + "/whisp"; }

	// ------------------------------------------------------------------ site from disk

	void loadSite() throws Exception {
		File[] files = siteDir.listFiles();
		if (files == null) throw new IOException("no site folder " + siteDir);
		Arrays.sort(files);
		Element bbx = null;
		for (File f : files) {
			if (f.getName().endsWith(".bbx")) bbx = parse(f).getDocumentElement();
		}
		if (bbx != null) {
			// as service_diffusion.file_xml_to_service_diffusion reads it: <Identifier Identifiant=
			// SiteName= ServiceVersion=/> <Structure ServiceEntry=/> <Service ServiceName= File=/>...
			Element id = first(bbx, "Identifier"), st = first(bbx, "Structure");
			if (id != null && id.hasAttribute("Identifiant")) siteId = id.getAttribute("Identifiant");
			if (id != null && id.hasAttribute("SiteName")) siteName = id.getAttribute("SiteName");
			if (id != null && id.hasAttribute("ServiceVersion")) siteVersion = id.getAttribute("ServiceVersion");
			if (st != null && st.hasAttribute("ServiceEntry")) entry = st.getAttribute("ServiceEntry");
			NodeList l = bbx.getElementsByTagName("Service");
			for (int i = 0; i < l.getLength(); i++) {
				Element e = (Element) l.item(i);
				Service sv = loadService(new File(siteDir, new File(e.getAttribute("File")).getName()));
				if (e.hasAttribute("ServiceName")) sv.name = e.getAttribute("ServiceName");
				services.add(sv);
			}
		} else {
			for (File f : files)
				if (f.getName().endsWith(".srx")) services.add(loadService(f));
		}
		if (services.isEmpty()) throw new IOException("no .srx service in " + siteDir);
		if (entry == null) entry = services.get(0).name;
	}

	static Element first(Element root, String tag) {
		NodeList l = root.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	static Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	static Service loadService(File f) throws Exception {
		Element root = parse(f).getDocumentElement();
		Service s = new Service();
		s.file = f.getName();
		Element id = (Element) root.getElementsByTagName("Identifier").item(0);
		s.name = id.getAttribute("ServiceName");
		s.version = id.getAttribute("WhispVersion");
		NodeList pi = root.getElementsByTagName("ProcessInstr");
		if (pi.getLength() > 0) s.description = pi.item(0).getTextContent();
		Element st = (Element) root.getElementsByTagName("Structure").item(0);
		s.pageInit = Integer.parseInt(st.getAttribute("PageInit").trim());
		NodeList pages = root.getElementsByTagName("Page");
		for (int i = 0; i < pages.getLength(); i++) {
			Element pe = (Element) pages.item(i);
			Page p = new Page();
			p.index = Integer.parseInt(pe.getAttribute("PageIndex").trim());
			p.name = pe.getAttribute("PageName");
			NodeList objs = pe.getElementsByTagName("Object");
			for (int j = 0; j < objs.getLength(); j++) p.objects.add(objs.item(j).getTextContent());
			s.pages.put(p.index, p);
		}
		return s;
	}

	// ------------------------------------------------------------------ frames (as trame.java builds them)

	static byte[] frame(char type, int serv, byte[] content) {
		byte[] head = (type + ";" + serv + ";" + content.length + ";").getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = Arrays.copyOf(head, head.length + content.length);
		System.arraycopy(content, 0, out, head.length, content.length);
		return out;
	}

	static byte[] concat(List<byte[]> parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.writeBytes(p);
		return o.toByteArray();
	}

	/** Server to client block prefix (TCPsocket.getnextbloc): digit d, then d+3 digits of length. */
	static byte[] block(byte[] trame) {
		int d = 1;
		while (String.valueOf(trame.length).length() > d + 3) d++;
		String p = d + String.format("%0" + (d + 3) + "d", trame.length);
		return concat(List.of(p.getBytes(StandardCharsets.ISO_8859_1), trame));
	}

	/** Client to server prefix (TCPsocket.setdatatosendHttp): digit k, then k+2 digits; null if none. */
	static byte[] unframe(byte[] msg) {
		if (msg.length < 4 || msg[0] < '1' || msg[0] > '6' || msg[1] == ';') return null;
		int n = msg[0] - '0' + 2;
		int lg = Integer.parseInt(new String(msg, 1, n, StandardCharsets.ISO_8859_1));
		return Arrays.copyOfRange(msg, 1 + n, 1 + n + lg);
	}

	/** Site record read by BBsite.put_containt. */
	byte[] siteRecord(int siteType) {
		StringBuilder b = new StringBuilder();
		b.append(siteId).append(',').append(siteName).append(',').append(siteVersion).append(',').append(siteType)
				.append(",60000,0,,0,20,200,0,").append(services.size()).append(',').append(entry).append(',');
		for (int i = 0; i < services.size(); i++) b.append(services.get(i).name).append(',').append(i + 1).append(',');
		b.append(",0,0,0,0");
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Service record read by services(byte[]): pages 0..highest index, the object count of each. */
	static byte[] serviceRecord(Service s) {
		int n = s.pages.isEmpty() ? 1 : s.pages.lastKey() + 1;
		int total = 0;
		StringBuilder counts = new StringBuilder();
		for (int p = 0; p < n; p++) {
			Page pg = s.pages.get(p);
			int c = pg == null ? 0 : pg.objects.size();
			total += c;
			counts.append(p == 0 ? "" : ",").append(c);
		}
		// a comma would end the field early: ProcessInstr commas travel as blanks
		String r = s.name + "," + s.description.replace(',', ' ') + "," + s.version + "," + s.pageInit + ",0," + n + ","
				+ total + "," + counts;
		return r.getBytes(StandardCharsets.UTF_8);
	}

	/** Objects of pages as trames of at most 20 objects each. */
	static List<byte[]> objectTrames(int serv, List<String> objects) {
		List<byte[]> out = new ArrayList<>();
		List<byte[]> cur = new ArrayList<>();
		for (String o : objects) {
			cur.add(frame('2', serv, o.getBytes(StandardCharsets.UTF_8)));
			if (cur.size() == MAX_OBJECTS_PER_TRAME) { out.add(concat(cur)); cur.clear(); }
		}
		if (!cur.isEmpty()) out.add(concat(cur));
		return out;
	}

	/** The whole site: one trame with the site and its services, the objects, then 'K'. */
	List<byte[]> siteTrames(int siteType) {
		List<byte[]> head = new ArrayList<>();
		head.add(frame('0', 0, siteRecord(siteType)));
		for (int i = 0; i < services.size(); i++) head.add(frame('1', i + 1, serviceRecord(services.get(i))));
		List<byte[]> out = new ArrayList<>();
		out.add(concat(head));
		for (int i = 0; i < services.size(); i++) {
			List<String> all = new ArrayList<>();
			for (Page p : services.get(i).pages.values()) all.addAll(p.objects);
			out.addAll(objectTrames(i + 1, all));
		}
		out.add(frame('K', 0, new byte[0]));
		return out;
	}

	// ------------------------------------------------------------------ messages

	static class Trame { char type; int serv; byte[] content; int next; }

	/** Reads one "T;S;L;<L bytes>" from b at off, or null. */
	static Trame readTrame(byte[] b, int off) {
		try {
			int semi1 = indexOf(b, off + 1), semi2 = indexOf(b, semi1 + 1), semi3 = indexOf(b, semi2 + 1);
			Trame t = new Trame();
			t.type = (char) b[off];
			t.serv = Integer.parseInt(new String(b, semi1 + 1, semi2 - semi1 - 1, StandardCharsets.ISO_8859_1));
			int lg = Integer.parseInt(new String(b, semi2 + 1, semi3 - semi2 - 1, StandardCharsets.ISO_8859_1));
			t.content = Arrays.copyOfRange(b, semi3 + 1, semi3 + 1 + lg);
			t.next = semi3 + 1 + lg;
			return t;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static int indexOf(byte[] b, int from) {
		for (int i = from; i < b.length; i++) if (b[i] == ';') return i;
		throw new IllegalArgumentException("no ;");
	}

	/**
	 * Answers one message. Returns the reply payload (raw trame or framed blocks), or null for no
	 * reply (keep-alive over TCP), or throws SecurityException for a form of no open session.
	 */
	byte[] answer(byte[] msg, Session tcpSession, int siteType, boolean http) {
		byte[] inner = unframe(msg);
		boolean framed = inner != null;
		Trame t = readTrame(framed ? inner : msg, 0);
		if (t == null) throw new IllegalArgumentException("bad message");
		switch (t.type) {
		case 'B': { // INIT "V2,<uuid>,<first>,<last>,<email>,2,2,<KeyA>,<KeyB>,<terminal>,"
			String[] f = new String(t.content, StandardCharsets.ISO_8859_1).split(",");
			Session s = tcpSession != null ? tcpSession : new Session();
			s.uuid = f.length > 1 ? f[1] : "";
			s.userId = nextUser.getAndIncrement();
			s.key = Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase();
			sessions.put(s.userId, s);
			return frame('D', 0, (s.userId + ";" + s.key + ";").getBytes(StandardCharsets.ISO_8859_1));
		}
		case 'A': { // ABORT: ends the sessions of this client
			String[] f = new String(t.content, StandardCharsets.ISO_8859_1).split(",");
			String uuid = f.length > 1 ? f[1] : "";
			sessions.values().removeIf(s -> s.uuid.equals(uuid) || s == tcpSession);
			return "END".getBytes(StandardCharsets.ISO_8859_1);
		}
		case 'N':
			return http ? frame('N', 0, new byte[0]) : null;
		case 'O': // the site (first load and actualization)
			return blocks(siteTrames(siteType));
		case 'J':
			return blocks(form(t, tcpSession, siteType));
		default:
			return blocks(List.of(frame('E', 0, ("unknown " + t.type).getBytes(StandardCharsets.ISO_8859_1))));
		}
	}

	static byte[] blocks(List<byte[]> trames) {
		List<byte[]> b = new ArrayList<>();
		for (byte[] t : trames) b.add(block(t));
		return concat(b);
	}

	/**
	 * A form (CHandler.Send / Build_Form_bin): int32 LE lengths, UTF-16LE texts. The reply is the
	 * page the command names (PageIndex or PageName; else the page number sent) with "$<IdInput>" in
	 * its objects replaced by the inputs, then 'L' (go to that page) and 'K' (end). "UPDATE" sends the
	 * whole site again.
	 */
	List<byte[]> form(Trame t, Session tcpSession, int siteType) {
		ByteBuffer b = ByteBuffer.wrap(t.content).order(ByteOrder.LITTLE_ENDIAN);
		int cmdLen = b.getInt();
		byte[] c = new byte[cmdLen * 2];
		b.get(c);
		String cmd = new String(c, StandardCharsets.UTF_16LE);
		byte[] u = new byte[80];
		b.get(u);
		int userId = b.getInt(), sendId = b.getInt(), pageNum = b.getInt(), pageNumber = b.getInt();
		Session s = sessions.get(userId);
		if (s == null || (tcpSession != null && s != tcpSession)) throw new SecurityException("no session " + userId);
		b.position(pad(b.position()));
		Map<Integer, String> inputs = new LinkedHashMap<>();
		while (b.remaining() >= 12) {
			int start = b.position();
			int type = b.getInt(), id = b.getInt(), len = b.getInt();
			byte[] txt = new byte[Math.min(len * 2, b.remaining())];
			b.get(txt);
			inputs.put(id, new String(txt, StandardCharsets.UTF_16LE));
			if (type == 2000 && b.remaining() >= 4) { // a file: its Base64 follows
				int size = b.getInt();
				b.position(b.position() + Math.min(size, b.remaining()));
			}
			b.position(Math.min(b.limit(), pad(Math.max(b.position(), start + 12))));
		}
		lastForm = cmd + " " + inputs;
		System.out.println("stub: form #" + sendId + " user " + userId + " service " + t.serv + ": " + lastForm);
		if (cmd.equals("UPDATE")) return siteTrames(siteType);
		int serv = t.serv >= 1 && t.serv <= services.size() ? t.serv : 1;
		Service sv = services.get(serv - 1);
		Page target = null;
		for (Page p : sv.pages.values())
			if (cmd.trim().equals(String.valueOf(p.index)) || (!p.name.isEmpty() && cmd.trim().equals(p.name))) target = p;
		if (target == null) target = sv.pages.get(pageNum > 0 ? pageNum : pageNumber);
		if (target == null) target = sv.pages.get(sv.pageInit);
		List<String> objs = new ArrayList<>();
		for (String o : target.objects) {
			for (Map.Entry<Integer, String> e : inputs.entrySet()) o = o.replace("$" + e.getKey(), e.getValue());
			objs.add(o);
		}
		List<byte[]> out = new ArrayList<>(objectTrames(serv, objs));
		out.add(frame('L', serv, String.valueOf(target.index).getBytes(StandardCharsets.ISO_8859_1)));
		out.add(frame('K', serv, new byte[0]));
		return out;
	}

	static int pad(int n) { return (n + 3) / 4 * 4; }	// CHandler.DATA_ALIGN

	// ------------------------------------------------------------------ HTTP

	void handleHttp(HttpExchange ex) throws IOException {
		byte[] reply;
		int status = 200;
		if (ex.getRequestMethod().equals("GET")) { // the portal (authent.startauthent): logs in at once
			ex.getResponseHeaders().add("Set-Cookie", LOGIN_COOKIE + "=" + Long.toHexString(System.nanoTime()) + "; Path=/");
			byte[] page = "<html><body>Whisp stub portal: logged in</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
			return;
		}
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			byte[] msg = Base64.getMimeDecoder().decode(body);
			reply = answer(msg, null, 5, true);
		} catch (SecurityException e) {
			status = 403;
			reply = null;
		} catch (RuntimeException e) {
			status = 400;
			reply = null;
		}
		// the login cookie that the SSO probe and the portal check look for
		if (!hasLoginCookie(ex.getRequestHeaders().getFirst("Cookie")))
			ex.getResponseHeaders().add("Set-Cookie", LOGIN_COOKIE + "=" + Long.toHexString(System.nanoTime()) + "; Path=/");
		if (reply == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			byte[] line = (Base64.getEncoder().encodeToString(reply) + "\n").getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(status, line.length);
			ex.getResponseBody().write(line);
		}
		ex.close();
	}

	static boolean hasLoginCookie(String cookie) {
		if (cookie == null) return false;
		for (String c : cookie.split(";")) if (c.trim().startsWith(LOGIN_COOKIE + "=")) return true;
		return false;
	}

	// ------------------------------------------------------------------ TCP

	void acceptLoop() {
		while (running) {
			try {
				Socket s = tcp.accept();
				Thread t = new Thread(() -> serveTcp(s), "stub-tcp-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One session per connection: raw trames and framed messages, replies without Base64. */
	void serveTcp(Socket sock) {
		Session session = new Session();
		session.uuid = "";
		try (Socket s = sock; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			while (running) {
				byte[] msg = readTcpMessage(in);
				if (msg == null) break;
				byte[] reply;
				try {
					reply = answer(msg, session, 4, false);
				} catch (SecurityException e) {
					break;
				}
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
				byte[] inner = unframe(msg);
				if ((inner != null ? inner : msg)[0] == 'A')
					break;	// ABORT ends the session and its connection
			}
		} catch (IOException e) {
			// connection closed by the client
		}
		sessions.values().remove(session);
	}

	/** A framed message (prefix then trame) or a raw trame "T;S;L;<L bytes>"; null at end of stream. */
	static byte[] readTcpMessage(InputStream in) throws IOException {
		int first = in.read();
		if (first < 0) return null;
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(first);
		int second = in.read();
		if (second < 0) return null;
		head.write(second);
		if (first >= '1' && first <= '6' && second != ';') {
			int n = first - '0' + 2;
			byte[] digits = in.readNBytes(n - 1);
			head.writeBytes(digits);
			int lg = Integer.parseInt(new String(head.toByteArray(), 1, n, StandardCharsets.ISO_8859_1));
			head.writeBytes(in.readNBytes(lg));
			return head.toByteArray();
		}
		int semis = 1; // type;serv;len;
		int c;
		StringBuilder len = new StringBuilder();
		while (semis < 3 && (c = in.read()) >= 0) {
			head.write(c);
			if (c == ';') semis++;
			else if (semis == 2) len.append((char) c);
		}
		if (semis < 3) return null;
		head.writeBytes(in.readNBytes(Integer.parseInt(len.toString())));
		return head.toByteArray();
	}
}
