/*
 * Holds one site's description: fixed-size, zero-terminated byte buffers, numeric settings, and a
 * list of named services with integer ids. put_containt fills the object from a comma-separated
 * text record. save writes a fixed binary record whose size get_max_size predicts, and load reads
 * that record back from a given offset. add_service and remove_service edit the service list, and
 * number_services is kept beside the vector as its count. The C-style helpers strcpy, strlen, atoi
 * and strcmp handle the byte buffers for the accessors and the parser.
 */
package com.zallator.whisplib;

import java.util.Vector;

public class BBsite { 
	int BBsite_data; 
	private static final int NULL = 0;
	/**
	 * Buffer sizes derive from this value, and save, load and get_max_size use the same sizes, so
	 * changing it changes the binary record layout.
	 */
	private static final int MAX_STR = 32;
	private static final int MAX_SERVICES = 50;
	private static final int MAX_INIT_RETRY = 20;
	byte identifiant[] = new byte[MAX_STR+8];				// Identifiant de la BB
	byte site_name[] = new byte[2*MAX_STR];					// Nom du site
	byte version[] = new byte[MAX_STR];						// Version
	byte address_CRCLT[] = new byte[MAX_STR];				// Adresse pour le CRCLT (peut etre different de adresse de la BB)
	int increment_version;									// Version sous forme d'un entier
	int Crclt;												// Valeur du CRCLT
	boolean onoffcrclt;										// ON/OFF Crclt
	int num_port_CRCLT;										// Port du CRCLT
	boolean on_demand_mode;									// Mode demand
	byte service_entry[] = new byte[MAX_STR];				// Chaine qui decrit le service d'entree
	/**
	 * Holds desc_service entries in insertion order, not sorted by id; add_service,
	 * remove_service, put_containt and load keep number_services equal to its size.
	 */
	Vector my_desc_services=new Vector(1,1);				// Vecteur de description des differents services
	int number_services;									// Nombre de service
	public static final boolean FIXE_ADDRESSING = true;		// On ne gere que l'adressage fixe pour le moment
	public static final boolean ON_DEMAND = true;			// Mode de fonctionnement par defaut
	int SiteType;								// Type de site (ST_*)
	
	int send_timeout; 
	int beacon_timeout; 
	int timeout_assoc;
	int max_retry;
	int redundancy;
	
	/**
	 * A nonzero period marks the site as differential (see is_differential) and stops
	 * increment_site_version from advancing the version.
	 */
	int period;
	
	byte address_rerouting[] = new byte[MAX_STR];			// Adresse de redirection
	int  num_port_rerouting;								// Port pour de redirection

	// Types de site
	public static final int ST_PER_BCAST = 1;				// Type de site pereodique
	public static final int ST_RQ_BCAST  = 2;				// Type de site ne repondant qu'a une requette multicast
	public static final int ST_UNICAST = 3;					// Type de site ne communiquant qu'en unicast
	public static final int ST_TRANSAC = 4;					// Type de site passif avec transaction
	public static final int ST_HTTP = 5;					// Type de site passif HTTP
	public static final int ST_HTTPS = 6;					// Type de site passif HTTP secured
	
	// Methodes
	public BBsite()
	{	strcpy(service_entry,"".getBytes());
		increment_version=0;
		Crclt               = 60000;
		onoffcrclt 	        = false;	// CRCLT OFF par defaut
		on_demand_mode      = false;	// Mode on demand desactive par defaut
		SiteType			= ST_PER_BCAST; 
		beacon_timeout=250;
		send_timeout=5;
		strcpy(site_name,"".getBytes());
		strcpy(identifiant,"".getBytes());
		strcpy(address_CRCLT,"".getBytes());
		num_port_CRCLT      = 0;
		number_services     = 0;
		strcpy(version,"0".getBytes());				// Le site est d'origine
		timeout_assoc=200;
		max_retry=20;
		redundancy=10;

		period=0;
		
		strcpy(address_rerouting,"".getBytes());
	}

	/**
	 * After this call the buffer fields are null, so any later accessor, parse, save or load that
	 * touches them throws NullPointerException.
	 */
	void delete()
	{
		my_desc_services.removeAllElements();
		
		identifiant=null;
		site_name=null;
		version=null;
		address_CRCLT=null;
		service_entry=null;
		address_rerouting=null;
	}

	// Marche arret CRCL: retourne true si on demande le Crclt
	void oncrclt(){	onoffcrclt = true;}
	void offcrclt(){onoffcrclt = false;}
	boolean statuscrclt(){	return onoffcrclt;}

	/**
	 * The argument is ignored; only the length of the stored name up to its first zero byte is
	 * returned.
	 */
	int get_site_name(String name)									// Donne juste la longueur du nom
	{
		return strlen(site_name);
	}
	
	/**
	 * name may be at most 64 bytes or strcpy throws; the returned length stops at the first zero
	 * byte in name.
	 */
	int set_site_name(byte name[])
	{
		strcpy(site_name,name);
		return strlen(site_name);
	}
	
	int get_site_identifiant(String ident) { return strlen(identifiant);}
	
	int set_site_identifiant(byte ident[])
	{
		strcpy(identifiant,ident);
		return strlen(identifiant);	
	}
	
	/**
	 * Copies exactly v.length bytes, so v must be no longer than the 32-byte version buffer or
	 * arraycopy throws.
	 */
	void get_site_version(byte v[]) { System.arraycopy(version, 0, v, 0, v.length); }
	void set_site_version(byte v[]) { strcpy(version, v); }

	/**
	 * Parses the stored decimal text, adds one only when period is 0, and writes the result back
	 * as text. For example, version "7" with period 0 becomes "8" and 8 is returned; with period 3
	 * it stays "7" and 7 is returned. increment_version is not updated here.
	 */
	int increment_site_version()
	{
		int v = atoi(version);
		
		if (period == 0) v++;
		byte vbyte[]=(""+v).getBytes();;
		strcpy(version,vbyte); 
		return v;
	}

	// Gestion de description du service d'entree
	void put_service_entry(byte entry[]) { strcpy(service_entry,entry);	}

	/**
	 * Returns a copy of the full 32-byte buffer, including its trailing zero bytes, so callers
	 * cannot modify the stored entry through it.
	 */
	byte[] get_service_entry() { byte ret[]=new byte[service_entry.length]; System.arraycopy(service_entry, 0, ret, 0, ret.length); return ret; }

	// Gestion des informations du CRCLT
	String get_address_CRCLT()
	{
		return new String(address_CRCLT);
	}

	/**
	 * _address must be at least 32 bytes long; it receives the address and is zero-filled past it.
	 */
	void get_address_subscribe(byte _address[])
	{
		strcpy(_address,address_CRCLT);
	}
	
	void put_address_CRCLT(byte _address[]) { strcpy(address_CRCLT,_address); }

	int put_num_port_CRCLT(int _num_port_CRCLT)
	{	num_port_CRCLT = _num_port_CRCLT;
		return num_port_CRCLT;
	}

	int get_num_port_CRCLT()
	{	return num_port_CRCLT;
	}

	// Gestion des informations de redirection
	String get_address_rerouting()
	{
		return new String(address_rerouting); 
	}

	void put_address_rerouting(byte _address[]) { strcpy(address_rerouting,_address); }

	int put_num_port_rerouting(int _num_port_rerouting)
	{
		num_port_rerouting = _num_port_rerouting;
		return num_port_rerouting;
	}

	int get_num_port_rerouting() { return num_port_rerouting; }

	// Gestion de la description des differents services
	int add_service(byte service_name[])
	{   desc_service desc = new desc_service();
		// Returns -1 if a service with the same name already exists; otherwise it adds the service
		// under the lowest id not yet taken and returns that id.
		byte serv[];
		int tmp_int;
		int number_services_vector = 0;
		// Slots 1..n hold the current ids and slot n+1 stays 0 to end the gap scan, so the 50-slot
		// size limits how many services fit.
		int tab[]=new int[MAX_SERVICES];		// Tableau contenant les differents id des services (entre 1 et number_services)
		int _found_name = 0;
		
		// The first service always gets id 1, with no duplicate check needed.
		if(number_services == 0)
		{	number_services++;
			desc.set_name_desc_service(service_name);
			desc.set_num_desc_service(number_services);
			my_desc_services.addElement(desc);		
			return number_services;
		}
		
		number_services_vector = my_desc_services.size();
		
		int idx=0;
		// Linear search by name through strcmp, which compares whole arrays including trailing
		// zeros.
		while (!(_found_name == 1) && !(idx == number_services_vector))
		{
			serv=((desc_service)my_desc_services.elementAt(idx)).get_name_desc_service();
			idx++;
			if((strcmp(serv, service_name)) == 0) _found_name = 1;
		}
		if(_found_name == 1) return -1;		// Le service existe deja

		// Copies each service id into tab[1..n]; slot 0 is not used.
		idx=1;
		while (!(idx == number_services_vector+1))
		{
			tab[idx]=((desc_service)my_desc_services.elementAt(idx-1)).get_num_desc_service();
			idx++;
		}
		
		// Sorts only slots 1..n, leaving the zero in slot n+1 as the end marker.
		java.util.Arrays.sort(tab, 1, number_services_vector+1);
		
		int exitloop = 0;
		int id = 1;

		// If the smallest id is above 1, id 1 is free and is chosen.
		if(tab[1] > 1)	// Il y a un hole au debut...
		{	id=1;
		}
		else
		{	tmp_int = 1;
			// Walks the sorted ids until two neighbours are not consecutive and takes the first id
			// after the run. Ids {1,3} give 1+1 != 3, so id 2. Ids {1,2,3} run until tab[3]+1=4
			// differs from the 0 in tab[4], so id 4.
			while(exitloop == 0)
			{	if(tmp_int > number_services) break;
				// With a single service whose id is 1, the next id is 2.
				if(number_services == 1) { 
					if(tab[1] > 1) id=1;
					else id=tab[1]+1;
					exitloop = 1;
				}	
				else if(tab[tmp_int]+1 == tab[tmp_int+1])	// Le precedent id et l'actuel se suivent
				{ 	id = tmp_int;
					tmp_int++;
				}
				else
				{ 	id=tab[tmp_int]+1; exitloop = 1; 
				}
			}	// Endwhile 
		}	// Endif...
		// The count is raised only after the duplicate check, so a rejected name leaves it
		// unchanged.
		number_services++;
		
		desc.set_name_desc_service(service_name);
		desc.set_num_desc_service(id);
		my_desc_services.addElement(desc);
		return id;
	} 

	int remove_service(byte service_name[])
	{   int taille,i;
		// Returns 0 after removing the first service whose name matches, or -1 when the name is
		// empty, the list is empty, or no name matches.
		boolean _found_name = false;
		byte name_to_compare[];
		taille = strlen(service_name);	
		
		if(taille == 0) return -1;
		taille = my_desc_services.size();
		if(number_services > 0)
		{	i = 0;
			while(!(_found_name) && !(i == taille))
			{	name_to_compare=((desc_service)my_desc_services.elementAt(i)).get_name_desc_service();
				if((strcmp(name_to_compare, service_name)) == 0)	
					{
				 		// The other services keep their ids, so this leaves a gap that the next
				 		// add_service fills.
				 		my_desc_services.removeElementAt(i);
				 		number_services--;
				 		_found_name = true;
					}
				else i++;
			} 
			if(_found_name) return 0;
			else return -1;
		}
		else return -1;
	}

	int get_number_services(){ return number_services;}

	// Chargement de la BB a partir d'une chaine de champs separes par des virgules
	int put_containt(byte buf[])
	{	int j = 0;	
		// Parses comma-separated fields in a fixed order: identifier, name, version, type, CRCLT
		// value, CRCLT flag, CRCLT address, CRCLT port, max_retry, timeout_assoc, an ignored
		// field, service count, service entry, then count name/id pairs, rerouting address and
		// port, two ignored fields, and period. It returns 0 on success and -1 on the first bad
		// field, and fields already parsed stay written.
		int x=0;
		byte data[]=new byte[2*MAX_STR];
		String field="";
		desc_service desc;
		
		// Reading stops one byte short of the buffer so a zero terminator fits; a longer field
		// leaves no comma at j, so at_separator rejects it.
		while(j < buf.length && buf[j] != (byte)44 && j < identifiant.length-1)	// On recupere l'identifiant
		{	identifiant[j] = buf[j];
			j++;
		} 
			identifiant[j] = 0; 
		if(j == 0) return -1; 
		if(!at_separator(buf, j)) return -1;
		j++;	
		x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < site_name.length-1)	// On recupere le nom de BB
		{	site_name[x] = buf[j]; j++; x++;
		}
		site_name[x] = 0; 
		if(x == 0) return -1;
		if(!at_separator(buf, j)) return -1;
		j++;	
		field=""; x=0; 
		while(j < buf.length && buf[j] != (byte)44 && x < version.length-1)	// On recupere la version
		{	field=field+(char)buf[j]; version[x] = buf[j]; j++; x++;
		} 
		version[x] = 0; 
		if(x == 0) return -1;
		if(!at_separator(buf, j)) return -1;
		// The numeric form of the version is parsed from the same text; atoi throws
		// NumberFormatException if the text is not a number.
		increment_version = atoi(field.getBytes());
		j++;
		field="";x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	//type
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(x == 0) return -1;
		if(!at_separator(buf, j)) return -1;
		SiteType= atoi(field.getBytes());
		// Every type other than ST_PER_BCAST switches on-demand mode on, as put_sitetype does.
		if      (SiteType==ST_PER_BCAST)on_demand_mode=false ;
		else on_demand_mode=true;
		
		j++;

		field="";x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	//crclt
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		// Stored as given, so an empty field sets Crclt to 0 rather than the 60000 that set_CRCLT
		// would use.
		Crclt= atoi(field.getBytes());
		j++;
		field="";x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	//crclt disabled
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		// Only the value 1 turns CRCLT on; any other number, or an empty field, turns it off.
		if (atoi(field.getBytes()) ==1) oncrclt();
		else offcrclt();
		
		j++;	
		x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < address_CRCLT.length-1)	// On recupere l'adresse du CRCLT
		{	address_CRCLT[x] = buf[j];j++;x++;
		}
		address_CRCLT[x] = 0;
		if(!at_separator(buf, j)) return -1;
		j++;
		
		field="";x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// On recupere num_port_CRCLT
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		num_port_CRCLT= atoi(field.getBytes());
		j++;
		
		field="";x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// On recupere max_retry
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		max_retry= atoi(field.getBytes());
		j++;
		
		field="";x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// On recupere timeout_assoc
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		timeout_assoc= atoi(field.getBytes());
		j++;
		
		x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// Champ ignore
		{	data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		j++;
		
		field="";x=0;
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// On recupere number_services
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		number_services= atoi(field.getBytes());
		// A zero count is rejected because the record must contain at least the final name/id pair
		// read after the loop.
		if(number_services==0) return -1;
		j++;	
		
		field="";x=0;
		// Bounded by the full 32 bytes instead of 31, so a 32-byte entry is stored with no zero
		// terminator.
		while(j < buf.length && buf[j] != (byte)44 && x < service_entry.length)	//on recupere service entry
		{	field=field+(char)buf[j]; data[x] = buf[j]; j++; x++;
		} 
		data[x] = 0; 
		if(!at_separator(buf, j)) return -1;
		strcpy(service_entry,field.getBytes());
		
		j++;
		// The old list is dropped before the pairs are read, so a failure from here on leaves a
		// partial list.
		my_desc_services.removeAllElements();
		// Reads the first count-1 pairs; the last pair is read after the loop. For count 2 the
		// tail reads "entry,svcA,1,svcB,2,address,port,x,y,period".
		for(int i = 0; i < number_services -1; i++)			// Loading services
		{	field=""; x=0;
			while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// On recupere le nom du service
			{
				field=field+(char)buf[j];
				data[x] = buf[j];
				j++;x++;
			}
			data[x] = 0;
			if(!at_separator(buf, j)) return -1;
			desc = new desc_service();
			desc.set_name_desc_service(field.getBytes());
			j++;
			field="";x=0;	
			while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)
			{	field=field+(char)buf[j];
				data[x] = buf[j];
				j++;x++;
			}
			data[x] = 0;
			if(!at_separator(buf, j)) return -1;
			desc.set_num_desc_service(atoi(field.getBytes())); 
			my_desc_services.addElement(desc);
			j++;
		}

		// Last service name, parsed the same way as inside the loop.
		field="";x=0;	
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)
		{	field=field+(char)buf[j];
			data[x] = buf[j];
			j++;x++;
		}
		data[x] = 0;
		if(!at_separator(buf, j)) return -1;
		desc = new desc_service();
		desc.set_name_desc_service(field.getBytes());
		j++;
		field="";x=0;	
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)
		{	field=field+(char)buf[j];
			data[x] = buf[j];
			j++;x++;
		}
		data[x] = 0;
		if(!at_separator(buf, j)) return -1;
		desc.set_num_desc_service(atoi(field.getBytes())); 
		my_desc_services.addElement(desc);

		j++;
		x=0;
		// Rerouting address, stored with a zero terminator like the CRCLT address.
		while(j < buf.length && buf[j] != (byte)44 && x < address_rerouting.length-1)	// On recupere l'adresse de redirection
		{	address_rerouting[x] = buf[j];j++;x++;	}
		address_rerouting[x] = 0;
		if(!at_separator(buf, j)) return -1;
		j++;

		field="";x=0;	
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)
		{	field=field+(char)buf[j];
			data[x] = buf[j];
			j++;x++;
		}
		data[x] = 0;
		if(!at_separator(buf, j)) return -1;
		num_port_rerouting=atoi(field.getBytes());
		j++;
		
		x=0;	
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// Champ ignore
		{	data[x] = buf[j];
			j++;x++;
		}
		data[x] = 0;
		if(!at_separator(buf, j)) return -1;
		j++;
		
		x=0;	
		while(j < buf.length && buf[j] != (byte)44 && x < data.length-1)	// Champ ignore
		{	data[x] = buf[j];
			j++;x++;
		}
		data[x] = 0;
		if(!at_separator(buf, j)) return -1;
		j++;
		
		field="";x=0;	
		// The last field ends at a zero byte or the end of the buffer and needs no trailing comma.
		while(j < buf.length && buf[j] != 0 && x < data.length-1)
		{	field=field+(char)buf[j];
			data[x] = buf[j];
			j++;x++;
		}
		data[x] = 0;
		period=atoi(field.getBytes());
		
		return 0;
	}

	/**
	 * Byte 44 is the ASCII comma; a position at or past the buffer end counts as no separator.
	 */
	private boolean at_separator(byte buf[], int j)
	{	return j < buf.length && buf[j] == (byte)44;
	}

	
	// Fonction verifiant si l'objet est OK
	boolean ok()
	{	if(strlen(identifiant) == 0 || strlen(site_name) == 0 || number_services <= 0 ) return false;
 		else return true;
	}

	/**
	 * Sets the mode directly without changing SiteType, and returns the new value.
	 */
	boolean on_demand(boolean on_demand_mode_value)
	{	on_demand_mode=on_demand_mode_value; return on_demand_mode;
	}

	boolean on_demand_status()
	{	return on_demand_mode ;}
	
	int get_CRCLT(){ return Crclt;	}
	
	/**
	 * Zero selects the default of 60000; the argument is returned even when the default is stored.
	 */
	int set_CRCLT(int crclt)
	{ if (crclt==0) Crclt=60000;
	  else Crclt=crclt;
	  return crclt;	
	}
		
	/**
	 * Keeps on_demand_mode consistent with the type: off only for ST_PER_BCAST.
	 */
	void put_sitetype(int sitetype)
	{	SiteType=sitetype;
	if      (SiteType==ST_PER_BCAST)on_demand_mode=false ;
	else on_demand_mode=true;
	}

	
	int get_sitetype()
	{	return SiteType;}

	/**
	 * Reads the same timeout_assoc field that set_timeout_deassoc writes and put_containt parses.
	 */
	int get_timeout_deassoc() {return timeout_assoc;}
	
	void set_timeout_deassoc(int t) {timeout_assoc=t;} 
	
	int get_max_retry() {return max_retry;}
	
	void set_max_retry(int i) {max_retry=i;} 
	
	/**
	 * Zero selects the default of 250, the same value the constructor sets.
	 */
	void put_beacon_timeout(int i)
	{	
		if (i==0) beacon_timeout=250; else beacon_timeout=i;
	}

	int get_beacon_timeout ()
	{	return beacon_timeout;}

	/**
	 * Zero selects the default of 5, the same value the constructor sets.
	 */
	void put_send_timeout (int i)
	{	if (i==0) send_timeout=5; else send_timeout=i;
	}

	int get_send_timeout ()
	{ return send_timeout;}

	/**
	 * Differential means any nonzero period, negative values included.
	 */
	boolean is_differential()
	{if (period==0) return false; else return true;}
	
	void put_differential_period(int differential_period) {period=differential_period;}
	
	int get_differential_period() {return period;}
	
	void put_redundancy_factor( int _redundancy_factor) {redundancy=_redundancy_factor;}
	
	int get_redundancy_factor()
	{return redundancy ;}
	
	// Tri a bulles de tout le tableau (les autres parametres sont ignores)
	void qsort(int tab[], int one, int two, int three)
	{	int i,j;
		
		int temp;
		// Ascending bubble sort of the whole array in place; after pass i, the i largest values
		// sit at the end. The three int parameters are not read.
		for (i=1; i < tab.length; i++) 
	    {	for (j=0; j < tab.length-i; j++) 
	        {	if (tab[j] > tab[j+1]) 
	         	{	temp=tab[j]; 
	         		tab[j]=tab[j+1]; 
	         		tab[j+1]=temp;
	         	}
		    }
		} 
	}

	/**
	 * Counts bytes up to the first zero, or the whole array if none is zero.
	 */
	public int strlen(byte[] value) {
		int length = 0;
		while (length < value.length && value[length] != 0) length++;
		return length;
	}
	
	
	/**
	 * Copies output into the start of input and zero-fills the rest; output longer than input
	 * throws, and equal length leaves no terminator.
	 */
	public void strcpy(byte[] input, byte[] output) {
		System.arraycopy(output, 0, input, 0, output.length);
		java.util.Arrays.fill(input, output.length, input.length, (byte) 0);
	}


	/**
	 * Parses the bytes before the first zero as a decimal int; no digits give 0, and non-numeric
	 * text throws NumberFormatException.
	 */
	public int atoi(byte[] value) {
		int length = 0;
		while (length < value.length && value[length] != 0) length++;
		return length == 0 ? 0 : Integer.parseInt(new String(value, 0, length));
	}
	
	
	/**
	 * Decodes both whole arrays, so equal text with different trailing zero padding does not
	 * compare as 0.
	 */
	public int strcmp(byte[] input, byte[] output) {
		String instr=new String(input);
		String outstr=new String(output);
		return instr.compareTo(outstr);
	}

	/**
	 * Equals the exact byte count save writes: 242 fixed bytes plus 36 per service, so 2 services
	 * give 314.
	 */
	int get_max_size()
	{
		return MAX_STR+8+2*MAX_STR+MAX_STR+MAX_STR+4+1+4+4+MAX_STR+number_services*(4+MAX_STR)+4+1+6*4;
	}
	
	/**
	 * Writes the record starting at offset 0 of b and returns its length; b must hold
	 * get_max_size() bytes. period and the rerouting address and port are not part of the record.
	 */
	int save(byte b[])
	{	int num=0;
		// The layout order here must match load field for field.
		System.arraycopy(identifiant, 0, b, 0, MAX_STR+8);
		num+=MAX_STR+8;
		System.arraycopy(site_name, 0, b, 0+num, MAX_STR+(MAX_STR));
		num+=MAX_STR+(MAX_STR);
		System.arraycopy(version, 0, b, 0+num, MAX_STR);		
		num+=MAX_STR;
		System.arraycopy(address_CRCLT, 0, b, 0+num, MAX_STR);	
		num+=MAX_STR;
		// Integers take 4 bytes each, encoded by generique and decoded in load with bytesToIntBis.
		System.arraycopy(generique.intToByteArrayBis(increment_version), 0, b, 0+num, 4);
		num+=4; 
		if(onoffcrclt) b[num]=1; else b[num]=0;
		num++;
		System.arraycopy(generique.intToByteArrayBis(Crclt), 0, b, 0+num, 4);
		num+=4;
		System.arraycopy(generique.intToByteArrayBis(number_services), 0, b, 0+num, 4);
		num+=4; 
		System.arraycopy(service_entry, 0, b, 0+num, MAX_STR);
		num+=MAX_STR;
		{
			byte name_desc[];
			int num_desc;
			// Iterates by number_services, so the vector must hold that many entries, each with a
			// name of at least 32 bytes.
			for (int i=0;i<number_services;i++)
			{	name_desc=((desc_service)my_desc_services.elementAt(i)).get_name_desc_service();
				num_desc=((desc_service)my_desc_services.elementAt(i)).get_num_desc_service();
				System.arraycopy(name_desc, 0, b, 0+num, MAX_STR);	
				num+=MAX_STR;
				System.arraycopy(generique.intToByteArrayBis(num_desc), 0, b, 0+num, 4);
				num+=4; 
			}
			
		}
		System.arraycopy(generique.intToByteArrayBis(num_port_CRCLT), 0, b, 0+num, 4);
		num+=4; 
		
		
		if(on_demand_mode) b[num]=1; else b[num]=0;
		num++;	
		System.arraycopy(generique.intToByteArrayBis(SiteType), 0, b, 0+num, 4);
		num+=4;
		
		System.arraycopy(generique.intToByteArrayBis(send_timeout), 0, b, 0+num, 4);
		num+=4;	
				System.arraycopy(generique.intToByteArrayBis(beacon_timeout), 0, b, 0+num, 4);
				num+=4;	
						System.arraycopy(generique.intToByteArrayBis(timeout_assoc), 0, b, 0+num, 4);
						num+=4;	
								System.arraycopy(generique.intToByteArrayBis(max_retry), 0, b, 0+num, 4);
								num+=4;	
		System.arraycopy(generique.intToByteArrayBis(redundancy), 0, b, 0+num, 4);
		num+=4;	
		
		return num;
	}
	
	/**
	 * Reads one record starting at num and returns the offset just past it, so several records can
	 * be read one after another from one array.
	 */
	int load(byte[] b, int num)
	{	System.arraycopy(b, num, identifiant, 0, MAX_STR+8);
		num+=MAX_STR+8;
		System.arraycopy(b, num, site_name, 0, MAX_STR+(MAX_STR));
		num+=MAX_STR+(MAX_STR);
		System.arraycopy(b, num, version, 0, MAX_STR);
		num+=MAX_STR;
		System.arraycopy(b, num, address_CRCLT, 0, MAX_STR);
		num+=MAX_STR;
		byte int_bytes[]=new byte[4];
		System.arraycopy(b, num, int_bytes, 0, 4);
		num+=4;
		increment_version=generique.bytesToIntBis(int_bytes);
		// Any nonzero byte reads as true, matching the 1 or 0 that save writes.
		if(b[num]==0) onoffcrclt=false; else onoffcrclt=true;
		num++;
		System.arraycopy(b, num, int_bytes, 0, 4);
		num+=4;
		Crclt=generique.bytesToIntBis(int_bytes);
		
		System.arraycopy(b, num, int_bytes, 0, 4);
		num+=4;
		// This count decides how many 36-byte service entries follow, so it must match the record
		// that was written.
		number_services=generique.bytesToIntBis(int_bytes);
		
		System.arraycopy(b, num, service_entry, 0, MAX_STR);
		num+=MAX_STR;
		
		{
			byte num_desc[]=new byte[4];;
			// The list is rebuilt from the record, replacing any services already held.
			my_desc_services.removeAllElements();
			for (int i=0;i<number_services;i++)
			{	byte name_desc[]=new byte[MAX_STR];
				my_desc_services.addElement(new desc_service());
				System.arraycopy(b, num, name_desc, 0, MAX_STR);
				num+=MAX_STR;
				System.arraycopy(b, num, num_desc, 0, 4);
				num+=4;
				((desc_service)my_desc_services.elementAt(i)).set_name_desc_service(name_desc);
				((desc_service)my_desc_services.elementAt(i)).set_num_desc_service(generique.bytesToIntBis(num_desc));
			}
		}
		byte nu[]= new byte[4]; 
		System.arraycopy(b, num, nu, 0, 4);
		num+=4;
		num_port_CRCLT=generique.bytesToIntBis(nu);	
		
		if(b[num]==0) on_demand_mode=false; else on_demand_mode=true;
		num++;
		System.arraycopy(b, num, nu, 0, 4);
		num+=4;
		SiteType=generique.bytesToIntBis(nu);	
		
		System.arraycopy(b, num, nu, 0, 4);
		num+=4;
		send_timeout=generique.bytesToIntBis(nu);
				System.arraycopy(b, num, nu, 0, 4);
				num+=4;
				beacon_timeout=generique.bytesToIntBis(nu);
						System.arraycopy(b, num, nu, 0, 4);
						num+=4;
						timeout_assoc=generique.bytesToIntBis(nu);	
								System.arraycopy(b, num, nu, 0, 4);
								num+=4;
								max_retry=generique.bytesToIntBis(nu);	
		System.arraycopy(b, num, nu, 0, 4);
		num+=4;
		redundancy=generique.bytesToIntBis(nu);
		return num;
	}

	/**
	 * Returns 1 when i1 is less than i2, and 0 otherwise, including when they are equal.
	 */
	int compare_int(int i1,int i2)
	{
		if(i1<i2) return 1;
		else return 0;
	}
	
		
}
