/*
 * Checks the record and service rules of BBsite and services as plain JUnit tests without Android:
 * service numbering and unique names, parsing of a comma-separated site record, save/load round
 * trips into a buffer sized by get_max_size, version increment, and page bookkeeping by page
 * number. Names and descriptions are fixed-width fields, so the tests compare trimmed or truncated
 * strings.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of BBsite and services that the site reading rests on. */
public class BBsiteTest
{
	/**
	 * Reads the i-th service descriptor's name field, with its padding trimmed.
	 */
	static String name(BBsite site, int i)
	{
		return new String(((desc_service) site.my_desc_services.elementAt(i)).get_name_desc_service()).trim();
	}

	static byte[] c_name(char c)
	{
		byte[] b = new byte[32];	// names are compared as their whole MAX_STR field
		b[0] = (byte) c;
		return b;
	}

	@Test
	public void servicesAreNumberedInTurnAndNamesAreUnique()
	{
		BBsite site = new BBsite();
		assertEquals(1, site.add_service(c_name('a')));
		assertEquals(2, site.add_service(c_name('b')));
		assertEquals(3, site.add_service(c_name('c')));
		assertEquals(-1, site.add_service(c_name('b')));
	}

	@Test
	public void eachEntryOfTheSiteRecordKeepsItsOwnService()
	{
		BBsite site = new BBsite();
		// The record lists two services, each name followed by its number, and put_containt
		// returns 0 when it accepts the record.
		assertEquals(0, site.put_containt("BB1,Demo,3,1,0,0,,0,20,200,x,2,news,menu,1,news,2,,0,x,x,0".getBytes()));
		assertEquals("menu", name(site, 0));
		assertEquals("news", name(site, 1));
	}

	@Test
	public void saveThenLoadGivesTheServicesBack()
	{
		BBsite site = new BBsite();
		site.put_containt("BB1,Demo,3,1,0,0,,0,20,200,x,2,news,menu,1,news,2,,0,x,x,0".getBytes());
		// The buffer is sized by get_max_size, and load from offset 0 restores the count, the
		// names and the numbers.
		byte[] b = new byte[site.get_max_size()];
		site.save(b);
		BBsite copy = new BBsite();
		copy.load(b, 0);
		assertEquals(2, copy.my_desc_services.size());
		assertEquals("news", name(copy, 1));
		assertEquals(2, ((desc_service) copy.my_desc_services.elementAt(1)).get_num_desc_service());
	}

	@Test
	public void versionIsReadUpToItsPadding()
	{
		BBsite site = new BBsite();
		// Only two bytes are given, with no padding after them, and they still parse as 41.
		site.set_site_version("41".getBytes());
		assertEquals(42, site.increment_site_version());
	}

	@Test
	public void siteRecordWithEmptyNumbersALongNameThenAShorterEntry()
	{
		BBsite site = new BBsite();
		site.add_service(c_name('a'));
		assertFalse(site.ok());		// no identifier nor name yet
		String name = "a service name of forty bytes 1234567890";
		// Empty numeric fields are accepted, and a 40-byte service name is cut to its first 32
		// bytes.
		assertEquals(0, site.put_containt(("BB1,Demo,3,1,,0,,,20,200,x,2,news,menu,1," + name + ",2,,0,x,x,0").getBytes()));
		assertTrue(site.ok());
		assertEquals(name.substring(0, 32), name(site, 1));
		// A second, shorter record replaces the service entry entirely, so nothing of "news"
		// remains.
		site.put_containt("BB1,Demo,3,1,0,0,,0,20,200,x,1,top,top,1,,0,x,x,0".getBytes());
		assertEquals("top", new String(site.get_service_entry()).trim());
	}

	@Test
	public void servicePagesAreCountedFoundAndRemovedByTheirNumber()
	{
		// The first field of each object record is its page number, so pages 3 and 0 are added,
		// and get_highest_page_number gives -1 while there are none.
		services s = new services(true);
		assertEquals(-1, s.get_highest_page_number());
		s.add_objet("3,1,**PAGE*255255255*0*".getBytes(), 22, false);
		s.add_objet("0,1,**PAGE*255255255*0*".getBytes(), 22, false);
		assertEquals(2, s.get_number_pages());
		assertEquals(2, s.add_new_page());
		assertNotNull(s.find_num_page(2));
		assertEquals(0, s.remove_page(3));
		assertNull(s.find_num_page(3));
		// After page 3 is removed, the page at position 1 is the new page 2.
		assertEquals(2, s.get_page_number(1));
		s.clear_service();
		assertNull(s.find_num_page(0));

		String instr = "CDR=Rounded FCR=000000128 BCR=255255255 MDE=Transparent SFCR=255000000";
		s.put_service_description(instr);
		byte[] b = new byte[s.get_max_size()];
		s.save(b);
		services copy = new services(true);
		copy.load(b, 0);
		// The description survives save and load cut to 64 characters.
		assertEquals(instr.substring(0, 64), copy.get_service_description());
	}
}
