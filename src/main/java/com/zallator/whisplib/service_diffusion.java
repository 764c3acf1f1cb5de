package com.zallator.whisplib;

import android.os.Message;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Whisp site as the client holds it: its BBsite description and its services (index 0 is
 * service 1), read from a .bbx/.srx file offline or received from the server online, with the
 * session (user, send counter, keep-alive) that the online mode keeps.
 */
public class service_diffusion
{
	BBsite BB_site = new BBsite();
	int nb_services;
	Vector<services> my_services = new Vector<services>();
	int num_port;
	String address_diff = "";
	Connexion url_diff;
	TCPsocket channel_transac;
	whisp_user w_user_status = new whisp_user(new CThreadTimer("keep_alive"));
	boolean resume;
	volatile boolean askforstop_receive;
	boolean update_mode;
	String msg_error = "";
	int nb_pages_max;
	int send_id;

	// .bbx names that the tag constants of services do not hold (README: the .bbx site file)
	static final String BBX_SITENAME = "SiteName";
	static final String BBX_SERVICEENTRY = "ServiceEntry";
	static final String BBX_NUMBEROFSERVICES = "NumberOfServices";
	static final String BBX_FILE = "File";
	private static final int MAX_STR = 32;

	void delete()
	{
		stop_reception();
		my_services.clear();
		nb_services = 0;
		BB_site.delete();
	}

	void put_address_diff(String address)
	{
		address_diff = address;
	}

	void put_url_diff(Connexion conn)
	{
		url_diff = conn;
		address_diff = conn.url;
		num_port = conn.port;
	}

	int get_num_port()
	{
		return num_port;
	}

	boolean init_reception()
	{
		askforstop_receive = false;
		resume = true;
		return true;
	}

	// Reads a .bbx site file (schema in README): the site's Identifier and Structure, then each
	// Service from its own .srx file, numbered from 1 in the order of the file.
	boolean file_xml_to_service_diffusion(String filename)
	{
		scriptfile script = new scriptfile();
		script.loadFileInit(filename);
		Document document = script.parseFileInit();
		if (document == null)
		{
			put_msg_error(String.format(LMessage.WhispMessage[33].Message, filename));
			return false;
		}
		Element root = document.getDocumentElement();
		String identifiant = attribute(root, services.SRV_IDENTIFIER, services.SRV_IDENTIFIANT);
		if (identifiant.length() == 0)
		{
			put_msg_error(String.format(LMessage.WhispMessage[34].Message, filename));
			return false;
		}
		try
		{
			BB_site.set_site_identifiant(identifiant.getBytes());
			BB_site.set_site_name(attribute(root, services.SRV_IDENTIFIER, BBX_SITENAME).getBytes());
			BB_site.set_site_version(attribute(root, services.SRV_IDENTIFIER, services.SRV_SERVICEVERSION).getBytes());
			BB_site.increment_version = BB_site.atoi(BB_site.version);
			BB_site.put_service_entry(attribute(root, services.SRV_STRUCTURE, BBX_SERVICEENTRY).getBytes());
			nb_pages_max = Integer.parseInt(attribute(root, services.SRV_STRUCTURE, services.SRV_NUMBEROFPAGES));
			int declared = Integer.parseInt(attribute(root, services.SRV_STRUCTURE, BBX_NUMBEROFSERVICES));
			NodeList list = root.getElementsByTagName(services.SRV_SERVICE);
			for (int i = 0; i < list.getLength(); i++)
			{
				String name = ((Element) list.item(i)).getAttribute(services.SRV_SERVICENAME);
				String file = ((Element) list.item(i)).getAttribute(BBX_FILE);
				byte[] c_name = new byte[MAX_STR];
				System.arraycopy(name.getBytes(), 0, c_name, 0, name.getBytes().length);
				if (BB_site.add_service(c_name) == -1)
				{
					put_msg_error(String.format(LMessage.WhispMessage[35].Message, name, file));
					return false;
				}
				services serv = new services(true);
				if (!serv.restore_service_from_file_xml(file))
				{
					put_msg_error(serv.get_msg_error());
					put_msg_error(String.format(LMessage.WhispMessage[36].Message, name, file));
					return false;
				}
				serv.put_service_name(name);
				add_service(serv);
			}
			if (declared != nb_services)
			{
				put_msg_error(String.format(LMessage.WhispMessage[37].Message, declared, nb_services));
				return false;
			}
		}
		catch (RuntimeException e)	// a number that is not one, a name longer than its field
		{
			put_msg_error(String.format(LMessage.WhispMessage[33].Message, filename));
			return false;
		}
		return true;
	}

	// The attribute of the first tag element under root, "" when there is none.
	private static String attribute(Element root, String tag, String name)
	{
		Element element = (Element) root.getElementsByTagName(tag).item(0);
		return element == null ? "" : element.getAttribute(name);
	}

	int get_nb_pages_max()
	{
		return nb_pages_max;
	}

	void put_msg_error(String msg)
	{
		msg_error += msg;
		msg_error += "\r\n";
		System.out.println("service_diffusion: " + msg);
	}

	// Services are numbered from 1 in the order they are added.
	int add_service(services serv)
	{
		my_services.addElement(serv);
		nb_services = my_services.size();
		serv.put_service_number(nb_services);
		return nb_services;
	}

	services get_ptrnum_service(int num)
	{
		if (num < 1 || num > my_services.size()) return null;
		return my_services.elementAt(num - 1);
	}

	// The number of the service whose name is the C string in name, -1 if none.
	int get_num_service_name(byte[] name)
	{
		int len = 0;
		while (len < name.length && name[len] != 0) len++;
		String s = new String(name, 0, len);
		for (int i = 0; i < my_services.size(); i++)
			if (s.equals(my_services.elementAt(i).get_service_name())) return i + 1;
		return -1;
	}

	int get_send_id()
	{
		return send_id;
	}

	void put_send_id(int id)
	{
		send_id = id;
	}

	int get_user_id()
	{
		return w_user_status.get_user_id();
	}

	// Percent of the announced objects received, -1 while nothing is announced.
	int GetRemainingObjects()
	{
		int max = 0, got = 0;
		for (int i = 0; i < my_services.size(); i++) {
			max += my_services.elementAt(i).get_max_objets();
			got += my_services.elementAt(i).get_number_objets();
		}
		if (max == 0) return -1;
		return Math.min(100, got * 100 / max);
	}

	// Timer callback: -1 ends the timer once the reception is asked to stop.
	int clean_up(Object idEvent)
	{
		return askforstop_receive ? -1 : 0;
	}

	// The site then each service, in the private store under name.
	void save(String name)
	{
		byte[] b = new byte[BB_site.get_max_size()];
		int n = BB_site.save(b);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(b, 0, n);
		out.write(generique.intToByteArrayBis(nb_services), 0, 4);
		for (int i = 0; i < my_services.size(); i++) {
			b = new byte[my_services.elementAt(i).get_max_size()];
			n = my_services.elementAt(i).save(b);
			out.write(generique.intToByteArrayBis(n), 0, 4);
			out.write(b, 0, n);
		}
		RMS.saveRmsValue_old(name, out.toByteArray());
	}

	int load(String name)
	{
		byte[] b = RMS.getRmsValue_pld(name);
		if (b == null) return -1;
		int num = BB_site.load(b, 0);
		int count = generique.bytesToIntBis(java.util.Arrays.copyOfRange(b, num, num + 4));
		num += 4;
		my_services.clear();
		for (int i = 0; i < count; i++) {
			int n = generique.bytesToIntBis(java.util.Arrays.copyOfRange(b, num, num + 4));
			num += 4;
			services serv = new services(true);
			serv.load(b, num);
			num += n;
			add_service(serv);
		}
		return 0;
	}

	// ---------------------------------------------------------------- online part

	static final int RCV_SIZE = 0x10000;	// blocks land in channel_transac.datareceived (the TCP natives grow it to fit)
	Thread reader;

	/**
	 * Connects and subscribes (whisp_user.subscribe on TCP, subscribeHTTP otherwise), asks for the
	 * site with an actualization frame, then starts the reader thread and returns at once.
	 */
	boolean start_reception(boolean transac)
	{
		init_reception();
		if (BB_site.get_sitetype() == BBsite.ST_TRANSAC) {
			if (!w_user_status.subscribe(num_port, address_diff)) {
				put_msg_error("no session with " + address_diff + ":" + num_port + " " + w_user_status.exception);
				return false;
			}
			channel_transac = w_user_status.channel_request;
		} else {
			if (url_diff == null || !w_user_status.subscribeHTTP(url_diff)) {
				put_msg_error("no session with " + address_diff);
				return false;
			}
			// its own Connexion, so that its answers wake only the reader
			Connexion c = new Connexion();
			c.url = url_diff.url;
			c.port = url_diff.port;
			c.protocol = url_diff.protocol;
			c.properties.putAll(url_diff.properties);
			channel_transac = new TCPsocket();
			channel_transac.putConnectionMode(c);
		}
		if (channel_transac.setdatatosend(trame.TRAME_ACTUALIZATION, trame.LG_TRAME_ACTUALIZATION) == -1) {
			put_msg_error("site request not sent to " + address_diff);
			stop_reception();
			return false;
		}
		final TCPsocket channel = channel_transac;
		reader = new Thread(new Runnable() {
			public void run() { receive(channel); }
		}, "service_diffusion");
		reader.start();
		return true;
	}

	/**
	 * Ends the session: ABORT to the server, then the channel is closed, which ends the reader.
	 */
	void stop_reception()
	{
		askforstop_receive = true;
		resume = false;
		TCPsocket channel = channel_transac;
		if (channel == null) return;
		channel_transac = null;
		if (BB_site.get_sitetype() == BBsite.ST_TRANSAC) {
			w_user_status.unsubscribe();
		} else {
			w_user_status.unsubscribeHTTP();
			channel.killsocket();
		}
	}

	// The reader: each block read is a trame; a lost connection is told to the host (message 2000).
	void receive(TCPsocket channel)
	{
		byte[] buf = new byte[RCV_SIZE];
		while (!askforstop_receive) {
			int lg;
			try {
				lg = channel.getdatatoreceive(buf);
			} catch (RuntimeException e) {	// the channel was closed under the reader
				lg = -1;
			}
			if (askforstop_receive) break;
			if (lg < 0) {
				Message msg = new Message();
				msg.what = 2000;
				whisp.handler.sendMessageDelayed(msg, 0);
				break;
			}
			if (lg == 0) {	// a block that does not fit: the rest of this answer is dropped
				channel.dataHttp = null;
				channel.statusDataHttp = false;
				continue;
			}
			try {
				dispatch(channel.datareceived, lg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One trame: site '0' (BBsite.put_containt), services '1' (services(byte[])), objects '2'
	 * (services.add_objet), go to page 'L', end of loading 'K'; then the CHandler callbacks.
	 */
	void dispatch(byte[] data, int lg)
	{
		CHandler h = CHandler.PtHandler;
		trame t = new trame();
		boolean site = false, service = false, objects = false, end = false;
		int goto_page = -1;
		boolean update = update_mode && nb_services > 0;
		// a trame is searched one priority at a time: a search that fails empties it
		for (int priority = 0; priority <= 3; priority++) {
			t.put_trame(data, lg);
			int num;
			while ((num = t.get_next_object(priority)) != -1) {
				if (t.type == trame.GOTO_PAGE && priority != 0) continue;
				byte[] obj = java.util.Arrays.copyOf(t.obj_, Math.max(t.lg, 0));
				switch (t.type) {
				case trame.SIT_BBD:
					if (BB_site.put_containt(obj) == 0) site = true;
					break;
				case trame.SER_BBD:
					services serv = new services(obj);
					if (num >= 1 && num <= my_services.size()) {
						serv.put_service_number(num);
						my_services.setElementAt(serv, num - 1);
					} else
						add_service(serv);
					service = true;
					break;
				case trame.O_USERS:
					services s = get_ptrnum_service(num);
					if (s != null && s.add_objet(obj, obj.length, false) != -1) objects = true;
					break;
				case trame.GOTO_PAGE:
					goto_page = Integer.parseInt(new String(obj).trim());
					break;
				case trame.END_OF_LOADING:
					end = true;
					break;
				}
			}
		}
		if (h == null) return;
		if (site && service) {
			if (update) h.ReceiveUpdateBBsite();
			else h.ReceiveBBsite();
			h.ReceiveService();
			h.SetRunning(true);	// InitAll stopped it; the pages may load now
		}
		if (goto_page != -1) {
			h.IndPage = -1;	// the page is loaded again with what came
			h.GotoPage(h.IndServ, goto_page, 0);
		} else if (objects && !update)
			h.ReceiveData();
		if (end) {
			if (update) h.EndUpdateBBsite();
			update_mode = false;
			if (h.send_running) h.SendComplete();
		}
	}

	// After a send: its answer ends with 'K' (SendComplete); with update the whole site comes
	// again and replaces the one held (ReceiveUpdateBBsite ... EndUpdateBBsite).
	void do_update(boolean update)
	{
		update_mode = update;
	}
}
