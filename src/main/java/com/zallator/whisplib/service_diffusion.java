package com.zallator.whisplib;

import java.util.Vector;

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

	boolean start_reception(boolean transac)
	{
		init_reception();
		put_msg_error("no reception for " + address_diff);
		return false;
	}

	void stop_reception()
	{
		askforstop_receive = true;
		resume = false;
	}

	boolean file_xml_to_service_diffusion(String filename)
	{
		put_msg_error("Site file " + filename + " not read");
		return false;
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

	// After a send, the objects that come next update the pages already there.
	void do_update(boolean update)
	{
		update_mode = update;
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
}
