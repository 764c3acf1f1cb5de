/*
 * Holds one service's pages: the pages in a vector, an array that finds each page by its number,
 * and service-wide counts of objects and pages. The state is filled from a comma-separated
 * descriptor (the byte[] constructor or load_services), from an XML file
 * (restore_service_from_file_xml, which registers each page and then adds its objects), or from a
 * fixed-layout binary buffer (load), and save writes that layout back. Page-number lookups go
 * through find_num_page(int), which rebuilds page_index when first_built_index is false;
 * add_objet, add_new_page, put_max_objet_page and remove_page clear that flag after changing the
 * vector. Failures surface as -1 returns, as text gathered in cs_msg_error, or as a code read once
 * through GetLastError.
 */
package com.zallator.whisplib;

import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class services
{
	/**
	 * Element and attribute names of a service XML file; restore_service_from_file_xml reads the
	 * file's elements and attributes through these names.
	 */
	public static final String SRV_SERVICE = "Service";
	public static final String SRV_CREATOR = "Creator";
	public static final String SRV_PROCESSINSTR = "ProcessInstr";
	public static final String SRV_PAGEINIT = "PageInit";
	public static final String SRV_NUMBEROFPAGES = "NumberOfPages";
	public static final String SRV_PAGE = "Page";
	public static final String SRV_PAGENAME = "PageName";
	public static final String SRV_PAGEINDEX ="PageIndex";
	public static final String SRV_NUMBEROFOBJS = "NumberOfObjects";
	public static final String SRV_OBJECT ="Object";
	public static final String SRV_PRIORITY = "Priority";
	public static final String SRV_WHISPVERSION = "WhispVersion";
	public static final String SRV_LASTUPDATE = "LastUpdate";
	public static final String SRV_SERVICEVERSION = "ServiceVersion" ;
	public static final String SRV_SERVICENAME = "ServiceName" ;
	public static final String SRV_IDENTIFIER = "Identifier" ;
	public static final String SRV_SERVICENUMBER = "ServiceNumber";
	public static final String SRV_STRUCTURE = "Structure";
	public static final String SRV_IDENTIFIANT = "Identifiant";
	public static final String SRV_INDEXKEY = "IndexKey";
	
	
	/**
	 * Size of page_index and the exclusive upper bound of a valid page number, so
	 * is_valid_page_number accepts 0 to 99.
	 */
	public static int MAX_PAGES_ENTRIES = 100;
	/**
	 * Width in bytes of each fixed string field in the save/load layout; the description takes two
	 * widths (64 bytes), and name, creator and version take one each.
	 */
	private static int MAX_STR = 32;

	private static int MAX_objet_SIZE = 4096;
	/**
	 * Byte width of each integer field in the save/load layout.
	 */
	public static final int sizeof_int = 4;
	/**
	 * Pages in insertion order, growing by 5 slots at a time; a page's position here need not
	 * equal its page number, so lookups by number use page_index.
	 */
	Vector<page> my_pages = new Vector<page>(0, 5);
	
	/**
	 * Maps a page number to its page; it holds current data only while first_built_index is true.
	 */
	page[] page_index = new page[MAX_PAGES_ENTRIES];

	boolean isactif;
	int page_entry;
	int IndexKey;
	/**
	 * -1 until put_service_number or load assigns it.
	 */
	int service_number;
	int max_number_objets;
	int number_objets;
	int number_pages;	

	int service_data;
	/**
	 * -1 means no current page; go_page_number and PageCompleted set it, and remove_page sets it
	 * back to -1 when that page is removed.
	 */
	int current_page;
	int index_sc;
	/**
	 * Counts that save writes in place of the live counts; the first save made while
	 * number_objets_cache is 0 takes a snapshot of them, and load sets them to the loaded values.
	 */
	int number_objets_cache;
	int number_pages_cache;
	int number_files_cache;

	int max_pages_entries;

	/**
	 * False means page_index may not match my_pages; find_num_page(int) then rebuilds it before
	 * the lookup.
	 */
	boolean first_built_index;

	/**
	 * Messages added by put_msg_error, each ending in CRLF, kept until reset_msg_error.
	 */
	String cs_msg_error;


	/**
	 * Codes passed to putError; GetLastError returns S_OK (0) once a code has been read.
	 */
	public final static int S_OK = 0;
	public final static int S_EMPTYNAME = 1;
	public final static int S_XMLFORMAT = 2;
	public final static int S_IOERROR = 3;
	public final static int S_XPATHNODES = 4;
	public final static int S_XPATHSTRING = 5;

	private int errorCode;
	private boolean error;



	String whispversion;
	String service_description;
	String service_name;
	boolean first_access;
	String creator;
	String creationdate;
	String store_filename;
	int max_files_frg;
	int nb_files_frg;
	int number_objets_updated;
	int max_number_objets_updated;


	services(boolean default_data)
	{
		// Starts empty and inactive, with no pages and the index marked unbuilt.
		isactif = false;
		page_entry = 0;
		IndexKey = 0;
		service_number = -1;
		max_number_objets = 0;
		number_objets = 0;
		number_pages = 0;
		current_page = -1;
		number_objets_cache = 0;
		number_pages_cache = 0;
		number_files_cache = 0;
		max_pages_entries = MAX_PAGES_ENTRIES;
		for (int i=0; i< MAX_PAGES_ENTRIES; i++)
		{
			page_index[i] = null;
		}
		first_built_index = false;
		cs_msg_error = "";
		whispversion = "";
		service_description = "";
		service_name = "";
		first_access = false;
		creator = "";
		creationdate = "";
		store_filename = "";
		max_files_frg = 0;
		nb_files_frg = 0;
		number_objets_updated = 0;
		max_number_objets_updated = 0;

	}
		
	// Builds the service from a comma-separated description:
	// name, description, version, page entry, index key, number of pages,
	// max objects, then the max objects of each page.
	services(byte[] buffer)
	{

		int i;
		int k;
		// The scratch buffer is at least MAX_STR bytes and one byte longer than the input, so any
		// field plus its terminating zero fits.
		int max_size = Math.max(MAX_STR, buffer.length + 1);
		byte[] data = new byte[max_size];

		page page;

		// Each field runs to the next comma; a buffer missing a comma sends the index past its end
		// and throws ArrayIndexOutOfBoundsException.
		for (i=0, service_name = ""; buffer[i] != ','; i++)
		{
			service_name = service_name + (char) buffer[i];
		}
		i++;
		store_filename = service_name;

		service_description = "";
		for (;buffer[i] != ',';i++)
		{
			service_description = service_description + (char) buffer[i];
		}
	
		i++;

		for (k=0, whispversion = "";buffer[i] != ',';i++,k++)
		{
			whispversion = whispversion + (char) buffer[i];
		}

		i++;
		for (k=0;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
		}
		i++;

		// The zero ends the digits for atoi, because data still holds bytes from a longer earlier
		// field; a field that is empty or not numeric makes atoi throw NumberFormatException.
		data[k] = 0;
		page_entry = atoi(data);

		for (k=0;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
		}
		i++;
		data[k] = 0;

		IndexKey = atoi(data);

		for (k=0;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
		}

		i++;
		data[k] = 0;
		number_pages = atoi(data);
		max_pages_entries = MAX_PAGES_ENTRIES;

		for (int g=0; g< MAX_PAGES_ENTRIES; g++)
		{
			page_index[g] = null;
		}
		first_built_index = false;
		for (k=0;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
		}
		i++;

		data[k] = 0;
		max_number_objets = atoi(data);
		number_objets = 0;

		int j;
		// Every page count but the last ends with a comma, and these pages are numbered 0 to
		// number_pages-2; with number_pages 0 or 1 the loop does not run and only the single page
		// below, numbered 0, is made.
		for (j = 0; j< number_pages-1; j++)
		{
			for (k=0;buffer[i] != ','; i++,k++)
			{
				data[k] = buffer[i];
			}
			i++;

			data[k] = 0;
			page = new page();

			page.put_max_objet_number(atoi(data));
			page.put_page_number(j);
			my_pages.addElement(page);
		}
		// The last count runs to the end of the array because strlen returns its full length.
		// Example: "Name,Desc,1.0,0,7,2,10,4,6" gives page_entry 0, IndexKey 7, number_pages 2,
		// max_number_objets 10, page 0 with max 4 and page 1 with max 6.
		page = new page();
		for (k=0;i< strlen(buffer);i++,k++)
		{
			data[k] = buffer[i];
		}

		data[k] = 0;
		page.put_max_objet_number(atoi(data));
		page.put_page_number(j);
		my_pages.addElement(page);
		// current_page starts at 1 here, whereas load_services sets it to page_entry.
		current_page = 1;


		isactif = false;
		first_access = false;
		creator = "";
		creationdate = "";
		cs_msg_error = "";
		max_files_frg = 0;
		nb_files_frg = 0;
		number_objets_updated = 0;
		max_number_objets_updated = 0;

		number_objets_cache = 0;
		number_pages_cache = 0;
		number_files_cache = 0;

	}
	/**
	 * Searches pages by name in vector order and returns the page number of the first match, or -1
	 * if no page has that name.
	 */
	int find_num_page(String name)
	{
		int i = 0;
		int trouve = 0;
		int nb_pages = my_pages.size();

		while ((i != nb_pages) && (trouve == 0))
		{
			if (my_pages.elementAt(i).get_page_name().equals(name))
			{
				trouve = 1;
			}
			else
			{
				i++;
			}
		}

		if (trouve == 0)
		{
			return -1;
		}
		else
		{
			return my_pages.elementAt(i).get_page_number();
		}
	}


	
	/**
	 * Returns the page with this number, or null when the number is outside 0 to 99 or no page has
	 * it.
	 */
	page find_num_page(int num_page)
	{

		if (!is_valid_page_number(num_page))
		{
			return null;
		}

		try
		{

			if (!first_built_index)
			{
				java.util.Arrays.fill(page_index, null);
				int i = 0;
				int nb_pages = my_pages.size();
				page page;
				// Only the first MAX_PAGES_ENTRIES vector positions are scanned; a page whose
				// number is invalid is left out of the index.
				while ((i != nb_pages)&& (i< MAX_PAGES_ENTRIES))
				{
					page = my_pages.elementAt(i);
					if (page == null)
					{
						System.out.println("erreur find index " + i + "page number ");
						page_index[i] = null;
					}
					else if (is_valid_page_number(page.get_page_number()))
					{
						// If two pages share a number, the one later in the vector replaces the
						// earlier one in the index.
						page_index[page.get_page_number()] = page;
					}
					i++;
				}

				first_built_index = true;
			}


			return page_index[num_page];
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}

	}

	/**
	 * Rebuilds page_index every time, scanning the whole vector; pages sharing a number resolve as
	 * in find_num_page, the later one winning.
	 */
	void build_index()
	{
		page page;
		int i;
		for (i=0; i< MAX_PAGES_ENTRIES; i++)
		{
			page_index[i] = null;
		}
		i = 0;
		int nb_pages = my_pages.size();
		while (i != nb_pages)
		{
			page = my_pages.elementAt(i);
			if (page != null)
			{
				if (is_valid_page_number(page.get_page_number()))
				{
					page_index[page.get_page_number()] = page;
				}
			}
			else if (i < MAX_PAGES_ENTRIES)
			{
				page_index[i] = null;
			}
			i++;
		}

		first_built_index = true;

	}

	private boolean is_valid_page_number(int page_number)
	{
		// True for 0 up to MAX_PAGES_ENTRIES-1, so every page number used as a page_index slot is
		// inside the array.
		return (page_number >= 0) && (page_number < MAX_PAGES_ENTRIES);
	}

	/**
	 * Parses the same comma-separated layout as the byte[] constructor, but appends name,
	 * description and version to their current values, so on a new service they start from the
	 * empty strings set by the other constructor.
	 */
	void load_services(byte[] buffer)
	{
		int i=0;
		int k=0;
		int max_size = Math.max(MAX_STR, buffer.length + 1);
		byte[] data =new byte[max_size];
		String digits = "";

		page page;

		for (i=0; buffer[i] != ',';i++)
			service_name = service_name + (char)buffer[i];

		i++;
		store_filename = service_name;
		for (;buffer[i] != ',';i++)
			service_description = service_description + (char)buffer[i];

		i++;

		for (;buffer[i] != ',';i++)
			whispversion = whispversion + (char)buffer[i];


		i++;

		// Digits are also gathered in a String, and atoi parses that String's bytes; the zero
		// written into data does not affect the value.
		for (k=0;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
			digits = digits + (char)buffer[i];
		}
		i++;

		data[k] = 0;
		page_entry = atoi(digits.getBytes());

		k = 0;
		digits = "";
		for (;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
			digits = digits + (char)buffer[i];
		}
		i++;

		data[k] = 0;
		IndexKey = atoi(digits.getBytes());

		k = 0;
		digits = "";
		for (;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
			digits = digits + (char)buffer[i];
		}

		i++;
		data[k] = 0;
		number_pages = atoi(digits.getBytes());


		for (int g=0; g< MAX_PAGES_ENTRIES; g++)
		{
			page_index[g] = null;
		}
		first_built_index = false;

		k = 0;
		digits = "";
		for (;buffer[i] != ',';i++,k++)
		{
			data[k] = buffer[i];
			digits = digits + (char)buffer[i];
		}
		i++;

		data[k] = 0;
		max_number_objets = atoi(digits.getBytes());
		number_objets = 0;

		// With zero pages it returns here, leaving current_page and the flags reset below as they
		// were.
		if (number_pages == 0)
			return;
		my_pages.ensureCapacity(number_pages);

		k = 0;
		digits = "";
		int j;
		// k and digits are reset after each field so every page count is parsed on its own.
		for (j = 0; j< number_pages-1; j++)
		{
			for (;buffer[i] != ','; i++,k++)
			{
				data[k] = buffer[i];
				digits = digits + (char)buffer[i];
			}
			i++;

			data[k] = 0;
			page = new page();

			page.put_max_objet_number(atoi(digits.getBytes()));
			page.put_page_number(j);

			my_pages.addElement(page);
			digits = "";
			k = 0;
		}

		// The last page is built separately because its count ends at a zero byte rather than a
		// comma; a buffer with no zero byte after it runs the loop past the end and throws.
		page = new page();
		digits = "";

		// the last page count ends with the terminating zero byte
		for (k=0;buffer[i] != 0;i++,k++)
		{
			data[k] = buffer[i];
			digits = digits + (char)buffer[i];
		}

		data[k] = 0;


		page.put_max_objet_number(atoi(digits.getBytes()));
		// A single page takes page_entry as its number; otherwise the last page is numbered
		// number_pages-1. Example: "S,D,1,4,0,1,5,5" followed by a zero byte gives one page
		// numbered 4 with max 5, and current_page 4.
		if (number_pages == 1)
			page.put_page_number(page_entry);
		else
			page.put_page_number(j);

		my_pages.addElement(page);

		current_page = page_entry;

		isactif = false;
		first_access = false;
		creator = "";
		creationdate = "";
		cs_msg_error = "";
		max_files_frg = 0;
		nb_files_frg = 0;

		number_objets_cache = 0;
		number_pages_cache = 0;
		number_files_cache = 0;

	}
	void put_msg_error(String msg)
	{ 
		// Each message becomes one line of the text get_msg_error returns.
		cs_msg_error += msg;
		cs_msg_error += "\r\n";
	}
	String get_msg_error ()
	{
		return cs_msg_error;
	}
	void reset_msg_error()
	{
		cs_msg_error = "";
	}

	boolean is_actif ()
	{
		return isactif;
	}
	boolean set_actif()
	{
		isactif = true;
		return isactif;
	}
	boolean set_inactif()
	{
		isactif = false;
		return isactif;
	}
	void delete()
	{
		// my_pages is emptied first, but page_index still holds its pages, so their object vectors
		// are emptied next. After this, my_pages and page_index are null and any method that uses
		// them throws NullPointerException.
		my_pages.removeAllElements();
		my_pages = null;
		for (int i=0; i<page_index.length ; i++)
		{
			if (page_index[i] != null)
				page_index[i].objets.removeAllElements();
		}
		page_index = null;
	}
	void clear_service()
	{
		// Does nothing when number_pages is 0; otherwise it drops the pages and counts but keeps
		// name, description and version, and the next lookup rebuilds the index from the empty
		// vector.
		if (number_pages > 0)
		{
			if (my_pages.size() > 0)
				my_pages.removeAllElements();
			first_built_index = false;
			number_pages = 0;
			number_objets = 0;
			max_number_objets = 0;
			isactif = false;
			first_access =false;	
		}
	}


	void put_service_name(String service_name)
	{
		this.service_name = service_name;
	}
	String get_service_name()
	{
		return new String(service_name);
	}
	void put_service_description(String service_description)
	{
		this.service_description = service_description;
	}
	String get_service_description()
	{
		return new String(service_description);
	}
	void put_service_version(String service_version)
	{
		whispversion = service_version;
	}
	String get_service_version()
	{
		return whispversion;
	}

	int get_number_objets()
	{
		return number_objets;
	}
	int get_max_objets()
	{
		return max_number_objets;
	}
	int add_objet(byte buf[], int size_buf, boolean frg_file )
	{
		// The objet parses the raw bytes, and the page number it reports decides which page
		// receives it.
		objet this_object = new objet(buf,size_buf);

		int page_num = this_object.get_page_number();

		if (!is_valid_page_number(page_num))
			return -1;

		page page = find_num_page(page_num);

		if (page == null)
		{	

			page = new page();
			page.put_page_number(page_num);

			int nbpage = my_pages.size();
			// A new page goes to vector position page_num when that is not beyond the current
			// size, and is appended otherwise; with 3 pages in the vector, page 2 is inserted at
			// position 2 and page 7 is appended.
			if (page_num <= nbpage)
			{
				my_pages.insertElementAt(page,page_num);
				number_pages++;
			}
			else
			{
				my_pages.addElement(page);
				number_pages++;
			}
			// The index is marked stale so the lookup that follows finds the page just added.
			first_built_index = false;
			page = find_num_page(page_num);
		}

		int status = page.put_objet(this_object,frg_file);

		// A status of 0 counts as stored. Objects from a fragment file do not change
		// number_objets, and once the count passes max_number_objets the maximum is raised to
		// match, so is_service_filled can still report true.
		if (status == 0)
		{
			if (frg_file == false)
			{
				number_objets++;
				if (number_objets > max_number_objets)
				{
					max_number_objets++;
				}
			}
			return page_num;
		}
		else
			return -1;
	}
	int remove_objet(byte[] buf)
	{
		objet obj = new objet(buf, buf.length);
		objet obj1 = new objet();
		int page_num = obj.get_page_number();
		int status = 0;
		page page = find_num_page(page_num);
		if (page != null)
		{
			// The page copies the matching objet into obj1, and the object is removed only if obj1
			// then carries the requested ident. number_objets drops but max_number_objets does
			// not, so the service no longer reads as filled.
			page.get_objet(obj.get_ident(),obj1);
			if (obj1.get_ident() == obj.get_ident())
			{
				page.remove_objet(obj.get_ident());
				number_objets --;

			}
			else
			{
				status = -1;
			}
		}
		else
			status = -1;

		return status;
	}
	void put_page_name(int page_num, String name)
	{
		page current_page = find_num_page(page_num);
		if (current_page != null)
			current_page.put_page_name(name);
	}

	String get_page_name(int page_num)
	{
		page current_page = find_num_page(page_num);

		if (current_page != null)
			return current_page.get_page_name();
		else
			return "";
	}
	/**
	 * i is a position in my_pages, not a page number; it returns -1 when i is at or past the
	 * vector size.
	 */
	int get_page_number(int i)
	{
		if (i < my_pages.size())
			return my_pages.elementAt(i).get_page_number();
		else
			return -1;
	}
	void clear_requested_page(int page_number)
	{
		if ((page_number >= 0) && (page_number <= MAX_PAGES_ENTRIES))
		{
			page actual_page = find_num_page(page_number);
			if (actual_page != null)
				actual_page.clear_requested();
		}
	}
	/**
	 * Returns the page's result for its next objet, or -1 when the number is out of range or no
	 * page has it.
	 */
	int get_next_objet_page(int page_number, objet this_objet)
	{

		if ((page_number < 0) || (page_number > MAX_PAGES_ENTRIES))
			return -1;
		if (first_access)
			first_access = false;

		page current_page = find_num_page(page_number);
		if (current_page != null)
			return current_page.get_next_objet(this_objet);
		else
			return -1;
	}

	/**
	 * Asks each page in vector order for the ident and stops at the first page that leaves
	 * this_objet with that ident; if none does, this_objet keeps whatever the last page left, and
	 * with no pages it is not touched.
	 */
	void get_objet(int objet_ident, objet this_objet)
	{
		page cpage;
		int nb_pages;
		if (first_access)
		{
			first_access = false;
		}
		boolean trouve = false;
		nb_pages = my_pages.size();
		int i = 0;
		while ((trouve!= true)&&( i!= nb_pages))
		{
			cpage = my_pages.elementAt(i);
			cpage.get_objet(objet_ident,this_objet);
			if (this_objet.get_ident() == objet_ident)
				trouve = true;
			else
				i++;
		}
		return;
	}

	/**
	 * The page is chosen by the page number encoded in buf, so an object stored under a different
	 * page is not found.
	 */
	boolean find_objet(byte[] buf)
	{
		objet this_objet = new objet(buf,buf.length);
		page page;
		page = find_num_page(this_objet.get_page_number());
		if (page != null)
			return page.find_objet(this_objet);
		else
			return false;

	}
	int get_number_pages()
	{
		return number_pages;
	}
	int get_max_number_page()
	{
		return number_pages;
	}


	/**
	 * current_page is set even if no page has this number, and an existing page gets its access
	 * count set to 1.
	 */
	int go_page_number(int page_number)
	{
		page acpage;

		if ((page_number <0) || (page_number > MAX_PAGES_ENTRIES))
		{
			return -1;
		}
		current_page = page_number;

		acpage = find_num_page(page_number);
		if (acpage != null)
			acpage.put_acces_count(1);
		return page_number;

	}
	int get_current_page()
	{
		return current_page;

	}
	/**
	 * The new page is numbered by the vector size and named to match: with 3 pages in the vector
	 * it becomes page 3, "Page3". number_pages rises only if it equalled the vector size, keeping
	 * the two counts in step.
	 */
	int add_new_page()
	{
		page page = new page();
		int nb_pages = my_pages.size();

		if (nb_pages == number_pages)
		{
			number_pages++;
		}

		{
			String np = "Page" + nb_pages;

			page.put_page_number(nb_pages);			
			page.put_max_objet_number(0);
			page.put_page_name(np);
			my_pages.addElement(page);
			first_built_index = false;
			return nb_pages;
		}

	}

	int remove_page(int page_number)
	{
		page page = find_num_page(page_number);
		int status = 0;
		if (page != null)
		{
			// The page's objects are subtracted from both service totals before the page is
			// cleared, so is_service_filled still compares matching figures.
			max_number_objets -= page.get_objet_number();
			number_objets -= page.get_objet_number();
			page.clear_objet();
			try
			{
				int position = my_pages.indexOf(page);
				my_pages.set(position,null);
				my_pages.removeElementAt(position);
				number_pages--;	
			}
			catch (IndexOutOfBoundsException e)
			{
				System.out.println("exception ");
			}
			if (page_number == current_page)
				current_page = -1;
			first_built_index = false;
		}
		else
			status = -1;

		return status;
	}
	void reset_acces_count()
	{
		int nb_page;

		nb_page = my_pages.size();
		for (int i=0; i != nb_page; i++)
		{
			my_pages.elementAt(i).reset_acces_count();
		}
	}
	int get_acces_count(int page_number)
	{
		page page = find_num_page(page_number);

		if (page != null)

			return page.get_acces_count();
		else
			return -1;
	}
	int put_acces_count(int page_number, int acces_count)
	{
		page top_page = find_num_page(page_number);

		if (top_page != null)
			return top_page.put_acces_count(acces_count);
		else
			return -1;
	}


	int get_priority_page(int page_number)
	{
		page page = find_num_page(page_number);

		if (page != null)
			return page.get_priority_page();
		else
			return -1;
	}
	int set_priority_page(int page_number, int priority)
	{
		page top_page;
		top_page = find_num_page(page_number);
		int status = -1;

		if (top_page != null)
			status = top_page.set_priority_page(priority);

		return status;
	}

	int get_number_objet_page(int page_number)
	{
		if ((page_number <0) || (page_number > MAX_PAGES_ENTRIES))
			return -1;
		page page = find_num_page(page_number);

		if (page != null)
			return page.get_objet_number();
		else
			return -1;
	}
	int get_max_objet_page(int page_number)
	{
		if ((page_number <0) || (page_number > MAX_PAGES_ENTRIES))
			return -1;
		page page = find_num_page(page_number);

		if (page != null)
			return page.get_max_objet_number();
		else
			return -1;
	}

	/**
	 * Adds to the running total instead of replacing it; put_nb_file_frg does the same.
	 */
	void put_max_file_frg(int max_file_no)
	{
		max_files_frg += max_file_no;
	}
	int get_max_file_frg()
	{
		return max_files_frg;
	}
	void put_nb_file_frg(int max_file_no)
	{
		nb_files_frg += max_file_no;
	}
	int get_nb_file_frg()
	{
		return nb_files_frg;
	}

	void reset_max_objet_updated_number()
	{
		max_number_objets_updated = 0;
		number_objets_updated = 0;
	}
	void put_max_objet(int number)
	{
		// Adds to the service maximum instead of replacing it.
		max_number_objets = number + max_number_objets;
	}

	void put_max_objet_page(int page_num, int number)
	{

		if ((page_num >= 0) && (page_num < MAX_PAGES_ENTRIES))
		{
			page page = find_num_page(page_num);
			// A new page adds its maximum to the service total; for an existing page the page
			// maximum is replaced and the service total is left unchanged.
			if (page == null)
			{
				page = new page();
				page.put_page_number(page_num);
				page.put_max_objet_number(number);
				my_pages.add(page);
				number_pages++;
				max_number_objets += number;
				first_built_index = false;
				page = find_num_page(page_num);
			}
			else
			{
				page.put_max_objet_number(number);
			}
		}
	}
	void put_max_objet_update(int obj_number)
	{
		max_number_objets_updated = obj_number + max_number_objets_updated;
	}
	void put_nb_objet_update(int obj_number)
	{
		number_objets_updated =obj_number + number_objets_updated;
	}
	/**
	 * True when the updated count has reached the expected one, so right after
	 * reset_max_objet_updated_number (both 0) it is already true.
	 */
	boolean is_filled_updated()
	{
		if (number_objets_updated >= max_number_objets_updated)
			return true;
		else
			return false;
	}


	int put_service_number (int service_number)
	{
		this.service_number = service_number;
		return service_number;
	}
	int put_page_entry(int pageentry)
	{
		page_entry = pageentry;
		return pageentry;
	}

	/**
	 * Rebuilds the index first and returns the lowest page number in use, or max_pages_entries
	 * (100 as set by the constructors) when there are no pages.
	 */
	int get_lowest_page_number()
	{
		int i=0;
		build_index();
		for (i=0; i< max_pages_entries; i++)
		{
			if (page_index[i] != null)
			{
				return i;
			}
		}
		return i;
	}
	int get_highest_page_number()
	{
		// Scans down from 99 and returns the highest page number in use; with no pages the loop
		// leaves i at -1, which is returned.
		int i=MAX_PAGES_ENTRIES - 1;
		build_index();
		do
		{
			if (page_index[i] != null)
			{
				return i;
			}
			i--;
		}
		while (i >= 0);
		return i;
	}
	int get_max_page_entry()
	{
		return max_pages_entries;
	}
	public void set_max_pages(int max_pages)
	{
	}

	/**
	 * True only when start_page_number+np fits within max_pages_entries and no page number in that
	 * range is in page_index. page_index is read without a rebuild, so the result reflects its
	 * last build. Example: start 98 with np 3 gives 101 > 100, so false.
	 */
	boolean IsRangeFree(int start_page_number, int np)
	{
		boolean ok = false;
		int stop;
		if ((start_page_number + np) <= max_pages_entries)
		{
			ok = true;
			for (stop = start_page_number + np; start_page_number < stop; start_page_number++)
			{
				if (page_index[start_page_number] != null)
				{
					ok = false; 
				}
			}
		}
		return ok;
	}
	int get_page_entry()
	{
		return page_entry;
	}

	int put_page_indexkey(int indexkey)
	{
		IndexKey = indexkey;
		return indexkey;
	}
	int get_page_indexkey()
	{
		return IndexKey;
	}
	int get_service_number()
	{
		return service_number;
	}
	String get_storage_filename()
	{
		return (new String(store_filename));
	}

	// returns the last error code and clears it
	int GetLastError()
	{
		int code = errorCode;
		errorCode = 0;
		return code;
	}
	void putError(int code)
	{
		error = true;
		errorCode = code;
		// The code is kept until GetLastError reads it.
		System.out.println("error code : " + errorCode);
	}

	Document OpenDoc(String filename)
	{
		String directory = "file://" + whisp.Directory;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		String uri = directory + filename;
		DocumentBuilder builder;
		try
		{
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			// Each failure records a code, prints the stack trace and returns null, so callers
			// must check for null and can call GetLastError.
			putError(S_XMLFORMAT);
			e.printStackTrace();
			return null;
		}
		try
		{
			return builder.parse(uri);
		}
		catch (SAXException e)
		{
			putError(S_XMLFORMAT);
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			putError(S_IOERROR);
			e.printStackTrace();
			return null;
		}
	}

	boolean restore_service_from_file_xml(String filename)
	{
		Log.e("edoc", "restore_service_from_file_xml " + filename);
		// Stops at the first problem and returns false after recording a message; pages and
		// objects already added stay in the service.
		store_filename = filename;
		reset_msg_error();
		scriptfile script = new scriptfile();
		script.loadFileInit(filename);
		Document document = script.parseFileInit();
		if (document == null)
		{
			put_msg_error("Service file" + store_filename + "read data");
			return false;
		}
		Element root = document.getDocumentElement();
		NodeList list;
		try
		{
			// The first node of /Service supplies the creator; description, identifier and
			// structure come from the first element of each name anywhere under the root.
			list = (NodeList) whisp.xpath.evaluate("/Service", document, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
			return false;
		}
		creator = ((Element) list.item(0)).getAttribute(SRV_CREATOR);
		service_description = ((Element) root.getElementsByTagName(SRV_PROCESSINSTR).item(0)).getTextContent();
		Element identifier = (Element) root.getElementsByTagName(SRV_IDENTIFIER).item(0);
		service_name = identifier.getAttribute(SRV_SERVICENAME);
		// The DOM returns an empty string for a missing attribute, so an empty length means the
		// attribute is missing.
		if (service_name.length() == 0)
		{
			put_msg_error("Service file " + store_filename + " null identifiant");
			return false;
		}
		whispversion = identifier.getAttribute(SRV_WHISPVERSION);
		creationdate = identifier.getAttribute(SRV_LASTUPDATE);
		Element structure = (Element) root.getElementsByTagName(SRV_STRUCTURE).item(0);
		String page_init = structure.getAttribute(SRV_PAGEINIT);
		if (page_init.length() <= 0)
		{
			put_msg_error("Service file" + store_filename + "PageInit undefined");
			return false;
		}
		// Integer.parseInt throws NumberFormatException on a value that is not numeric, and this
		// method does not catch it.
		page_entry = Integer.parseInt(page_init);
		String number_of_pages = structure.getAttribute(SRV_NUMBEROFPAGES);
		if (number_of_pages.length() <= 0)
			return false;
		int nb_pages = Integer.parseInt(number_of_pages);
		NodeList pages = root.getElementsByTagName(SRV_PAGE);
		int pages_read = 0;
		for (int i = 0; i < pages.getLength(); i++)
		{
			// element nodes only
			if (pages.item(i).getNodeType() == 1)
			{
				Element page_element = (Element) pages.item(i);
				String page_index_value = page_element.getAttribute(SRV_PAGEINDEX);
				if (page_index_value.length() <= 0)
				{
					put_msg_error("Service file " + store_filename + " PageIndex undefined");
					return false;
				}
				int page_num = Integer.parseInt(page_index_value);
				pages_read++;
				String number_of_objects = page_element.getAttribute(SRV_NUMBEROFOBJS);
				if (number_of_objects.length() <= 0)
				{
					put_msg_error("Service file " + store_filename + " NumberOfObjects undefined");
					return false;
				}
				int nb_objets = Integer.parseInt(number_of_objects);
				if (nb_objets > 20000)
				{
					// too many objects: notify the application
					Message message = new Message();
					// Posts message code 3 to whisp.handler with no delay, then stops the restore.
					message.what = 3;
					whisp.handler.sendMessageDelayed(message, 0L);
					return false;
				}
				// The page is registered with its expected count before its objects are added, so
				// add_objet finds it and the service maximum already includes it.
				put_max_objet_page(page_num, nb_objets);
				NodeList objects = page_element.getElementsByTagName(SRV_OBJECT);
				int objets_read = 0;
				for (int j = 0; j < objects.getLength(); j++)
				{
					if (objects.item(j).getNodeType() == 1)
					{
						String content = ((Element) objects.item(j)).getTextContent();
						byte[] bytes = content.getBytes();
						// add_objet returns the page number the object reports, so an object that
						// belongs to another page, or fails to store, ends the restore.
						if (add_objet(bytes, bytes.length, false) != page_num)
						{
							put_msg_error("Service file " + store_filename + " error object " + content);
							return false;
						}
						objets_read++;
					}
				}
				// The number of Object elements read must equal NumberOfObjects; for example, 5
				// declared with 4 present fails.
				if (objets_read != nb_objets)
				{
					put_msg_error("Service file " + store_filename + " error number of objects Page : " + page_index_value);
					return false;
				}
			}
		}
		if (pages_read != nb_pages)
		{
			put_msg_error("Service file" + store_filename + "error number of pages");
			return false;
		}
		return true;
	}

	boolean PageCompleted(int page_number)
	{
		page acpage;
		// Sets current_page as a side effect; returns true when the page exists and holds exactly
		// its maximum, which includes a page with maximum 0 and no objects.
		current_page = page_number;
		acpage = find_num_page(page_number);
		return acpage != null && acpage.get_max_objet_number() == acpage.get_objet_number();
	}

	boolean is_service_filled()
	{
		return max_number_objets == number_objets;
	}

	private long time_duration(Date start, Date end)
	{
		// Milliseconds from start to end, negative when end comes first.
		return end.getTime() - start.getTime();
	}

	public void _tcscpy(byte[] dest, String src)
	{
		// Copies the bytes of src into dest from index 0; dest must be long enough to take them.
		System.arraycopy(src.getBytes(), 0, dest, 0, src.length());
	}

	int save(byte[] buffer)
	{
		// The first save made while number_objets_cache is 0 takes a snapshot of the live counts;
		// later saves write that snapshot, including which pages are saved.
		if (number_objets_cache == 0)
		{

			number_objets_cache = number_objets;
			number_pages_cache = number_pages;
		}
		int i;
		int index = 0;
		byte[] data = new byte[MAX_STR * 2];
		i = 0;

		// Each string is cut to its field width; the fresh array is zero-filled, so shorter
		// strings are padded with zeros, which load removes with trim.
		System.arraycopy(service_description.getBytes(), 0, data, 0, Math.min(service_description.getBytes().length, data.length));
		System.arraycopy(data,0, buffer,0, 2*MAX_STR);

		index += MAX_STR * 2;

		data = new byte[MAX_STR];

		System.arraycopy(service_name.getBytes(), 0, data, 0, Math.min(service_name.getBytes().length, data.length));
		System.arraycopy(data,0, buffer,index, MAX_STR);

		index += MAX_STR;

		data = new byte[MAX_STR];

		System.arraycopy(creator.getBytes(), 0, data, 0, Math.min(creator.getBytes().length, data.length));
		System.arraycopy(data,0, buffer,index, MAX_STR);

		index += MAX_STR;


		data = new byte[MAX_STR];

		System.arraycopy(whispversion.getBytes(), 0, data, 0, Math.min(whispversion.getBytes().length, data.length));
		System.arraycopy(data,0, buffer,index, MAX_STR);



		index += MAX_STR;

		// The six integers follow the 160 bytes of strings in this order: service number, page
		// entry, index key, object count, page count, files count, ending the header at byte 184.
		data = new byte[sizeof_int];
		System.arraycopy(generique.intToByteArrayBis(service_number),0, data,0, sizeof_int);
		System.arraycopy(data,0, buffer,index, sizeof_int);
		index += sizeof_int;


		data = new byte[sizeof_int];
		System.arraycopy(generique.intToByteArrayBis(page_entry),0, data,0, sizeof_int);
		System.arraycopy(data,0, buffer,index, sizeof_int);
		index += sizeof_int;

		data = new byte[sizeof_int];
		System.arraycopy(generique.intToByteArrayBis(IndexKey),0, data,0, sizeof_int);
		System.arraycopy(data,0, buffer,index, sizeof_int);
		index += sizeof_int;

		data = new byte[sizeof_int];
		System.arraycopy(generique.intToByteArrayBis(number_objets_cache),0, data,0, sizeof_int);
		System.arraycopy(data,0, buffer,index, sizeof_int);
		index += sizeof_int;

		data = new byte[sizeof_int];
		System.arraycopy(generique.intToByteArrayBis(number_pages_cache),0, data,0, sizeof_int);
		System.arraycopy(data,0, buffer,index, sizeof_int);
		index += sizeof_int;

		data = new byte[sizeof_int];
		System.arraycopy(generique.intToByteArrayBis(number_files_cache),0, data,0, sizeof_int);
		System.arraycopy(data,0, buffer,index, sizeof_int);
		index += sizeof_int;

		// Each of the first number_pages_cache pages in vector order is written as a 4-byte length
		// followed by that many bytes from page.save; buffer must hold at least get_max_size()
		// bytes.
		for (i = 0; i < number_pages_cache; i++)
		{
			int lpage = my_pages.elementAt(i).sizeof();
			data = new byte[sizeof_int];
			System.arraycopy(generique.intToByteArrayBis(lpage),0, data,0, sizeof_int);
			System.arraycopy(data,0, buffer,index, sizeof_int);
			index += sizeof_int;

			byte[] odata = new byte[lpage]; 
			my_pages.elementAt(i).save(odata);
			System.arraycopy(odata,0, buffer,index,lpage );
			index += lpage;
		}

		return index;
	}



	/**
	 * Reads the layout written by save starting at index and returns the index just past the last
	 * page, so several services can be read from one buffer in turn.
	 */
	int load(byte[] buffer, int index)
	{
		int i,k;
		k = MAX_STR;
		byte[] data = new byte[k * 2];
		System.arraycopy(buffer, index, data, 0, k * 2);

		String tempStr = new String(data);
		// trim removes the zero padding, since it drops leading and trailing characters at or
		// below a space.
		service_description = tempStr.trim();
		index += k * 2;
		k = MAX_STR;
		data = new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		tempStr = new String(data);
		service_name = tempStr.trim();
		index += k;
		k = MAX_STR;
		data = new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		tempStr = new String(data);
		creator = tempStr.trim();
		index += k;
		k = MAX_STR;
		data = new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		tempStr = new String(data);
		whispversion = tempStr.trim();

		index += MAX_STR;
		k = sizeof_int;
		data = new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		index += sizeof_int;

		service_number = generique.bytesToIntBis(data);

		k = sizeof_int;
		data= new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		index += sizeof_int;

		page_entry = generique.bytesToIntBis(data);


		k = sizeof_int;
		data= new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		index += sizeof_int;

		IndexKey = generique.bytesToIntBis(data);

		k = sizeof_int;
		data= new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		index += sizeof_int;

		// Both the count and the maximum take the stored object count, so a loaded service reads
		// as filled.
		max_number_objets = number_objets = generique.bytesToIntBis(data);

		k = sizeof_int;
		data= new byte[k];
		System.arraycopy(buffer, index, data, 0, k);

		index += sizeof_int;

		number_pages = generique.bytesToIntBis(data);

		k = sizeof_int;
		data= new byte[k];
		System.arraycopy(buffer, index, data, 0, k);
		index += sizeof_int;

		number_files_cache = generique.bytesToIntBis(data);

		// The caches take the loaded counts, so a later save writes the same counts.
		number_pages_cache = number_pages;
		number_objets_cache = number_objets;
		int lpage = 0;

		my_pages.ensureCapacity(number_pages_cache);
		for (i = 0; i < number_pages; i++)
		{
			k = sizeof_int;
			data= new byte[k];
			System.arraycopy(buffer, index, data, 0, k);
			index += k;

			lpage = generique.bytesToIntBis(data);
			// Loaded pages go to positions 0 onward, ahead of any pages already in the vector.
			my_pages.insertElementAt(new page(),i);
			my_pages.elementAt(i).load(buffer, index);

			// The index advances by the stored length, not by what page.load read, so every page
			// starts where save placed it.
			index += lpage;
		}

		return index;
	}

	public String _tcscpy(String str_out, String str_in)
	{   
		return str_in;
	}	

	private int add_criticalsection(int processing_service)
	{
		return 0;
	}
	private int W_CreateEvent()
	{
		return 0;
	}
	private void W_CloseHandleEvent(int event)
	{ 
	}

	private void W_WaitForEvent(int event_int_thread_events, int poolling) 
	{
	}															    
	public byte[] T2A(String str)
	{
		return new byte[str.length()];
	}
	public String A2T(byte[] src)
	{
		// Decodes the bytes with the platform's default charset.
		return new String(src);
	}


	private void error_message(int error_no, boolean send_report) 
	{
	}
	private int W_CreateThread(int pport, service_diffusion diffusion, int thread_id) 
	{
		return 0;
	}
	// parses the digits up to the first zero byte, like C atoi
	public int atoi(byte[] src)
	{
		// Example: "12" followed by zero bytes gives 12; an empty digit run or a non-digit throws
		// NumberFormatException.
		int length = 0;
		while (length < src.length && src[length] != 0)
			length++;
		return Integer.parseInt(new String(src, 0, length));
	}
	private void askforstop_thread(int service_number)
	{
	}
	private void ExitThread(int service_diff) {

	}

	private void WResumeThread(int thread_service) {

	}
	public void strcpy (byte[] dest, byte[] src)
	{
		// Copies all of src, so dest must be at least as long.
		System.arraycopy(src,0,dest,0,src.length);
	}
	public int strlen (byte[] table)
	{
		// Returns the full array length, zero bytes included; the byte[] constructor uses it to
		// read its last field to the end of the buffer.
		return table.length;
	}
	services opEquals(services other)
	{
		return this;
	}
	private int process_send_crclt(service_diffusion send_mesg) {
		return 0;
	}
	int get_max_size()
	{ 
		// Matches save's layout: 160 bytes of strings, 24 bytes of integers, then 4 plus
		// page.sizeof() per page; two pages of sizes 40 and 60 give 184 + 44 + 64 = 292 bytes.
		int size = 5 * MAX_STR;

		size += 6 * sizeof_int;


		for (int i=0; i< number_pages; i++)
		{
			size += (sizeof_int + my_pages.elementAt(i).sizeof());
		}
		return size;
	}

	int get_nb_pages_cache()
	{
		// The cached count is used once a save or load has set it; before that, the live page
		// count.
		if (number_pages_cache == 0)
			return number_pages;
		else
			return number_pages_cache;
	}

	boolean is_service_modified(int service_num)
	{
		return false;
	}

	boolean store_service_to_file_xml(byte buffer[])
	{
		return false;
	}
}
