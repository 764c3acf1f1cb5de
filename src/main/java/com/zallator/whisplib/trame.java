/*
 * Encodes and decodes text frames in which each object reads "type;service;length;payload": a
 * one-character type, then a decimal service number and a decimal payload length. The add_*
 * methods build outgoing frames by appending to the shared trames buffer and counting objects, and
 * export_trame or save copy that buffer out. put_trame splits an incoming frame into at most
 * twenty t_object entries. The get_next_object methods then walk those entries with a cursor,
 * returning one object per call whose type maps, through tab_trame_priority, to the requested
 * priority. put_trame must run before extraction, and again after clear_trame.
 */
package com.zallator.whisplib;

public class trame {

	static final int sizeof_int = 4;
	// type des objets possible dans une trame
	static final byte FIRST_TYPE = '0';
	static final byte SIT_BBD = FIRST_TYPE;
	static final byte SER_BBD = SIT_BBD + 1;
	static final byte O_USERS = SER_BBD + 1;
	static final byte RQ_CRCLT = O_USERS + 1;
	static final byte SP_CRCLT = RQ_CRCLT + 1;
	static final byte SP_SITE = SP_CRCLT + 1;
	static final byte STUFFING = SP_SITE + 1;
	static final byte ACK = STUFFING + 1;
	static final byte CRCLT = ACK + 1;
	static final byte ABORT_TRANSAC = CRCLT + 1;
	static final byte INIT_SESSION_RQ = 'B';
	static final byte ABORT_SESSION_RQ = 'A';
	static final byte INIT_SESSION = 'H';
	static final byte ACK_SESSION = 'D';
	static final byte ABORT_SESSION = 'I';
	static final byte FILE_TRAME = 'C';
	static final byte T_ERROR = 'E';
	static final byte FLASH = 'F';
	static final byte FILE_EX = 'G';
	public static final byte FORM = 'J';
	static final byte END_OF_LOADING = 'K';
	static final byte START_OF_LOADING = 'M';
	static final byte GOTO_PAGE = 'L';
	static final byte LAST_TYPE = 'Q';
	static final byte KEEP_ALIVE = 'N';
	static final byte ACTUALIZATION = 'O';
	static final byte ATTR_DOWNL = 'D';
	static final byte ATTR_RESS = 'R';
	static final byte LOADSERVICE = 'P';
	static final byte REQUEST = 'Q';
	/**
	 * Prebuilt frames with service 0 and no payload, in the same form add_object_to_trame writes
	 * when inNb is 0.
	 */
	static final byte[] TRAME_KEEP_ALIVE = "N;0;0;".getBytes();
	static final int LG_TRAME_KEEP_ALIVE = TRAME_KEEP_ALIVE.length;
	static final byte[] TRAME_ACTUALIZATION = "O;0;0;".getBytes();
	static final int LG_TRAME_ACTUALIZATION = TRAME_ACTUALIZATION.length;
	static final byte[] TRAME_ABORT_SESSION = "I;0;0;".getBytes();
	static final int LG_TRAME_ABORT_SESSION = TRAME_ABORT_SESSION.length;
	/**
	 * Priority for each type, indexed by convert_type_entier: the 27 entries cover '0'..'9'
	 * (indexes 0..9) and 'A'..'Q' (10..26). For example, FORM 'J' gives index 19 and priority 2,
	 * and GOTO_PAGE 'L' gives index 21 and priority 0.
	 */
	int tab_trame_priority[] = { 0, 2, 3, 1, 1, 3, 2, 2, 2, 2, 2, 2, 3, 2, 3,
			0, 3, 2, 2, 2, 1, 0, 0, 0, 0, 2, 2, };

	// protocole trame

	// constantes système
	static final int TRAME_HEADER = sizeof_int * 1 + 2;
	/**
	 * Equals 4096 minus TRAME_HEADER (4*1+2 = 6). Six bytes is also the shortest frame put_trame
	 * accepts, for example "N;0;0;".
	 */
	static final int MAX_LENGTH_OBJECT = 4090;
	static int MAX_PACKET_SIZE = 4096;
	public static final int MAX_LENGTH_TRAME = 4096;
	static final int MAX_OBJECTS_TRAME = 20;

	/**
	 * Results of get_next_object(int): the payload length, the type, and a zero-terminated copy of
	 * the payload.
	 */
	int lg = 0;
	byte type = 0;
	byte[] obj_ = null;

	public trame() {
		internal_trame = new trames();
		internal_trame.length = 0;
		internal_trame.object_number = 0;
		nb_extract_objects = 0;
	}

	trames internal_trame;
	/**
	 * While put_trame runs, this counts the stored objects; afterwards it is the read cursor, the
	 * index of the next entry that get_next_object examines.
	 */
	int nb_extract_objects;
	t_object[] extract_objects = new t_object[MAX_OBJECTS_TRAME];

	@Override
	protected void finalize() {
		obj_ = null;
		extract_objects = null;
		internal_trame = null;
	}

	/* Mettre une trame (internal/external ) dans la structure interne */

	public void put_trame(byte[] inTrame, int inNb) {
		t_object O = null;
		// obj_ is allocated here and nowhere else, and clear_trame nulls it, so
		// get_next_object(int) needs a put_trame first.
		obj_ = new byte[inNb];
		internal_trame.object_number = 0;
		internal_trame.length = inNb;
		nb_extract_objects = 0;
		let: {
			// If the input is shorter than six bytes or its first byte falls outside '0'..'Q',
			// nothing is parsed and the object count stays 0.
			if (inNb < TRAME_HEADER
					|| ((inTrame[0] < FIRST_TYPE) || (inTrame[0] > LAST_TYPE))) {
				/*
				 * pas d'entête ou type invalide : impossible de démarrer
				 * l'extraction
				 */
				internal_trame.length = 0;
				internal_trame.trame_containt[0] = 0;
				System.out.println("erreur type ou taille");
				break let;
			}
			// Each pass reads one object's header and payload and leaves i on the first byte of
			// the next object. For example, "F;3;5;hello" gives type 'F', service 3, length 5 and
			// payload "hello", and i ends at 11.
			for (int i = 0; i < inNb;) {
				O = new t_object(inNb - i);
				O.type = inTrame[i++];
				if ((O.type < FIRST_TYPE) || (O.type > LAST_TYPE)) {
					System.out.println("erreur type " + O.type);
					break let;
				}
				// saute le ; qui suit le type
				for (O.num_service = 0, i++; i < inNb && inTrame[i] != ';'; i++) {
					if (i >= inNb) // ne pas dépasser la fin de la trame
						break;
					else {
						O.num_service = inTrame[i] - '0'
								+ O.num_service * 10;
					}
				}
				// A service number outside 0..10 discards the whole frame, not only this object.
				if (O.num_service < 0 || O.num_service > 10) {
					System.out.println("erreur numero de service "
							+ O.num_service);
					internal_trame.length = 0;
					internal_trame.trame_containt[0] = 0;
					internal_trame.object_number = 0;
					nb_extract_objects = 0;
					return;
				}
				// car le ; qui permet de séparer les chiffres des chars
				for (O.length = 0, i += 1; i < inNb && inTrame[i] != ';'; i++) {
					if (i >= inNb) // ne pas dépasser la fin de la trame
						break;
					else
						O.length = inTrame[i] - '0' + O.length * 10;
				}
				i += 1; // saute le ; qui suit la longueur
				// The declared length must fit both the bytes remaining after the header and the
				// object's buffer; zero-length objects skip both this check and the copy.
				if (O.length > 0
						&& (O.length > inNb - i || O.length > O.containt.length)) {
					System.out.println("erreur longueur objet " + O.length);
					internal_trame.length = 0;
					internal_trame.trame_containt[0] = 0;
					internal_trame.object_number = 0;
					nb_extract_objects = 0;
					return;
				}
				// At most twenty objects are kept; a twenty-first discards the whole frame.
				if (nb_extract_objects >= MAX_OBJECTS_TRAME) {
					System.out.println("erreur nombre d'objets");
					internal_trame.length = 0;
					internal_trame.trame_containt[0] = 0;
					internal_trame.object_number = 0;
					nb_extract_objects = 0;
					return;
				}
				if (O.length > 0) {
					System.arraycopy(inTrame, i, O.containt, 0, O.length);
					i += O.length;
				}

				internal_trame.object_number++;
				if (extract_objects[nb_extract_objects] != null) {
					extract_objects[nb_extract_objects] = null;
				}
				extract_objects[nb_extract_objects++] = O;
				O = null;
			}
			// Rewinding the cursor makes extraction start at the first object. A bad type in a
			// later object leaves through break let and skips this reset, so the cursor stays at
			// the number of objects already stored.
			nb_extract_objects = 0;
		}
	}

	// retourne le nombre d 'objets dans la trame
	int get_object_number() {
		return (internal_trame.object_number);
	}

	// copie dans trame_extracted le prochain objet de la priorité donnée
	// et retourne son numéro de service, -1 s'il n'y en a plus
	int get_next_object(byte Otype, byte[] trame_extracted, int order,
			int priority) {
		// char trame_extracted need PACKET_SIZE bytes
		int i = 0, j = 0;
		boolean trouve = false;
		int lg = 0, serv = 0;
		t_object o = null;
		// The search resumes from the cursor. Entries whose priority differs are skipped, and once
		// a later match is returned they sit behind the cursor and are never revisited.
		i = nb_extract_objects;

		if ((internal_trame.object_number <= 0)
				|| (internal_trame.object_number > MAX_OBJECTS_TRAME)) {
			trame_extracted[0] = 0;
			internal_trame.object_number = 0;
			return (-1);
		}
		while ((i >= 0) && (i < internal_trame.object_number) && !trouve) {
			if (tab_trame_priority[convert_type_entier(extract_objects[i].type)] != priority) {
				i++;
				continue;
			}
			o = extract_objects[i];
			Otype = o.type;
			lg = o.length;
			serv = o.num_service;
			if (lg > 0) {
				for (j = 0; j < lg; j++)
					trame_extracted[j] = o.containt[j];
			}
			// A zero is written right after the payload, so trame_extracted needs at least lg + 1
			// bytes.
			trame_extracted[lg] = 0;
			i++;
			trouve = true;
		}
		// Once no match remains, object_number is zeroed. Every later call, for any priority, then
		// returns -1 at the first check until put_trame runs again.
		if (!trouve) { // pas trouvé, return a blank trame
			trame_extracted[0] = 0; /* rien du tout */
			internal_trame.object_number = 0;
			return (-1); /* recherche terminé */
		}
		nb_extract_objects = i;
		return (serv);
	}

	// copie dans obj_ le prochain objet de la priorité donnée (ou de type
	// GOTO_PAGE) et retourne son numéro de service
	// retourne -1 et type 90 ("Z") si rien possible
	int get_next_object(int priority) {
		int i = 0;
		boolean trouve = false;
		byte type_o = 0;
		// lg ends at -1 when the frame holds no objects and at 0 when objects remain but none
		// match; type is 'Z' in both cases.
		lg = -1;
		int serv = 0;
		// nb_extract_objects est remis à zéro par put_trame
		i = nb_extract_objects;

		if ((internal_trame.object_number <= 0)
				|| (internal_trame.object_number > MAX_OBJECTS_TRAME)) {
			type = 'Z';
			obj_[0] = 0;
			lg = -1;
			internal_trame.object_number = 0;
			return (-1);
		}
		while ((i >= 0) && (i < internal_trame.object_number) && !trouve) {
			type_o = extract_objects[i].type;
			// GOTO_PAGE objects match whatever priority is requested, in addition to the objects
			// whose priority equals it.
			if ((type_o == GOTO_PAGE)
					|| (tab_trame_priority[convert_type_entier(type_o)] == priority)) {
				t_object o = extract_objects[i];
				type = o.type;
				lg = o.length;
				serv = o.num_service;
				if (lg > 0) {
					System.arraycopy(o.containt, 0, obj_, 0, o.containt.length);
				}
				obj_[lg] = 0;
				i++;
				trouve = true;
			} else
				i++;
		}
		if (!trouve) // pas trouvé
		{
			type = 'Z'; // NULL
			obj_[0] = 0;
			lg = 0;
			internal_trame.object_number = 0;
			return (-1);
		}
		nb_extract_objects = i;
		return (serv);
	}

	// pour construire la structure interne
	// retourne la longueur de la trame
	int add_object_to_trame(byte type_, int num_service, byte[] inTrame,
			int inNb) {
		byte[] obj;
		int header_lg = 0;
		int total = 0;
		// The header is the type character, the service and the payload length as decimal text.
		// For example, type 'F', service 3 and inNb 5 give "F;3;5;", which is 6 bytes, so total is
		// 11.
		if (inNb > 0) {
			obj = (((char) type_) + ";" + num_service + ";" + inNb + ";")
					.getBytes();
			header_lg = obj.length;
			total = inNb + header_lg;
		} else {
			obj = (((char) type_) + ";" + num_service + ";0;").getBytes();
			header_lg = obj.length;
			total = header_lg;
		}
		// When the result would reach 4096 bytes, the buffer is replaced by one exactly length +
		// total long that keeps the old bytes. Each later add past that size therefore reallocates
		// again.
		if (internal_trame.length + total >= MAX_LENGTH_TRAME) {
			// agrandir le tampon en conservant son contenu
			byte[] old_containt = internal_trame.trame_containt;
			internal_trame.trame_containt = new byte[total
					+ internal_trame.length];
			System.arraycopy(old_containt, 0, internal_trame.trame_containt,
					0, Math.min(internal_trame.length, old_containt.length));
		}
		System.arraycopy(obj, 0, internal_trame.trame_containt,
				internal_trame.length, header_lg);
		internal_trame.length += header_lg;
		// tout vide accepté
		if (inNb != 0)
		{
			System.arraycopy(inTrame, 0, internal_trame.trame_containt,
					internal_trame.length, inNb);
			internal_trame.length += inNb;
		}

		internal_trame.object_number++;
		return (internal_trame.length);
	}

	int add_file_to_trame(int inOrder, byte[] inFile_name,
			byte[] inFile_packet, int inNb, byte inControlByte) {
		// The declared length counts the control byte and its ';', the name and its ';' (name
		// length + 3), plus the packet. For example, order 1, control 'X', name "a.txt" and inNb
		// 100 give "C;1;108;X;a.txt;".
		int j = 0;
		byte[] obj = (((char) FILE_TRAME) + ";" + inOrder + ";"
				+ (inNb + inFile_name.length + 3) + ";" + ((char) inControlByte)
				+ ";" + new String(inFile_name) + ";").getBytes();
		int lg = obj.length;
		// This method never grows the buffer: a result reaching 4096 returns -1 and leaves the
		// frame unchanged.
		if (lg + inNb + internal_trame.length >= MAX_LENGTH_TRAME) {
			return (-1);
		}
		for (j = 0; j < lg; j++) {
			internal_trame.trame_containt[internal_trame.length + j] = obj[j];
		}
		internal_trame.length += lg;
		for (j = 0; j < inNb; j++)
			internal_trame.trame_containt[internal_trame.length + j] = inFile_packet[j];
		internal_trame.length += inNb;
		internal_trame.object_number++;
		return (internal_trame.length);
	}

	// ajoute un objet fichier étendu à la trame
	// retourne la taille courante de la trame, -1 si elle serait trop grande
	int add_fileEX_to_trame(int inOrder, byte[] inEX_file_name,
			byte[] inEX_file_packet, int inNb, int NB_BlocByte,
			int Num_Patch_Byte, byte inControlByte) {
		// A fixed 40-byte block holds the control byte, the name, and the patch and block numbers
		// as text; anything past 40 bytes is cut and the rest is zero-padded. The declared length
		// is the packet plus 40, so order 2 and inNb 500 give the header "G;2;540;".
		byte[] blank_trame = new byte[40];

		byte[] obj = ((((char) FILE_EX) + ";" + inOrder + ";")).getBytes();
		byte[] info = (((char) inControlByte) + ";" + new String(inEX_file_name) + ";"
				+ Num_Patch_Byte + ";" + NB_BlocByte + ";").getBytes();
		System.arraycopy(info, 0, blank_trame, 0, Math.min(info.length, blank_trame.length));
		byte[] header = (new String(obj) + (inNb + 40) + ";" + new String(blank_trame))
				.getBytes();

		int lg = header.length;

		// This limit is inclusive: a result of exactly 4096 bytes is accepted here, whereas
		// add_file_to_trame refuses it.
		if (lg + inNb + internal_trame.length > MAX_LENGTH_TRAME) {
			return (-1);
		}

		System.arraycopy(header, 0, internal_trame.trame_containt,
				internal_trame.length, lg);
		internal_trame.length += lg;
		System.arraycopy(inEX_file_packet, 0, internal_trame.trame_containt,
				internal_trame.length, inNb);
		internal_trame.length += inNb;
		internal_trame.object_number++;
		return (internal_trame.length);
	}

	/**
	 * outTrame must hold get_trame_length() bytes; the method returns that count.
	 */
	int export_trame(byte[] outTrame) {
		int outNb = internal_trame.length;
		System.arraycopy(internal_trame.trame_containt, 0, outTrame, 0, outNb);
		return (outNb);
	}

	/**
	 * Copies raw bytes without parsing them. object_number and the extraction entries are left
	 * unchanged, and inNb must not exceed the buffer size.
	 */
	void import_trame(byte[] inTrame, int inNb) {
		internal_trame.length = inNb;
		System.arraycopy(inTrame, 0, internal_trame.trame_containt, 0,
				internal_trame.length);
	}

	/**
	 * Drops the payload buffers of the entries before the cursor and nulls obj_. The frame buffer
	 * keeps its bytes, but its length and count go to 0.
	 */
	void clear_trame() {
		int i = 0;
		obj_ = null;

		for (i = 0; i < nb_extract_objects; i++)
			extract_objects[i].containt = null;
		nb_extract_objects = 0;
		internal_trame.length = 0;
		internal_trame.object_number = 0;
	}

	int get_trame_length() {
		return (internal_trame.length);
	}

	/**
	 * 4100 bytes: the 4-byte length prefix written by save plus a full 4096-byte frame.
	 */
	int get_max_size() {
		return (MAX_LENGTH_TRAME + sizeof_int);
	}

	/**
	 * The layout is the length as four bytes from generique.intToByteArrayBis, followed by the
	 * frame bytes; for example, a length of 11 returns 15.
	 */
	int save(byte[] p_save) {
		byte[] p_ptr = generique.intToByteArrayBis(internal_trame.length);
		int p_size = sizeof_int;
		System.arraycopy(p_ptr, 0, p_save, 0, sizeof_int);
		System.arraycopy(internal_trame.trame_containt, 0, p_save, sizeof_int,
				internal_trame.length);
		p_size += internal_trame.length;
		return (p_size);
	}

	/**
	 * Reverses save and returns the bytes consumed, which is 4 + length. object_number and the
	 * extraction entries are not rebuilt.
	 */
	int load(byte[] p_save) {
		int p_size = 0;
		p_size = generique.bytesToIntBis(p_save);
		internal_trame.length = p_size;
		int p_size_reel = sizeof_int + p_size;
		System.arraycopy(p_save, sizeof_int, internal_trame.trame_containt, 0,
				internal_trame.length);
		return (p_size_reel);
	}

	/**
	 * Digits '0'..'9' map to 0..9, and letters map from 'A' to 10 upward; for example, 'Q' (81)
	 * gives 81 - 65 + 10 = 26. A negative result is wrapped by adding 256.
	 */
	public int convert_type_entier(byte type) {
		int t;
		if ((type <= SIT_BBD + 9/* '9' */)) {
			t = type - 48; /* '0' */
		} else {
			t = type - 65; /* 'A' */
			t = t + 10;
		}
		if (t < 0)
			t = 256 + t;
		return (t);
	}
}
