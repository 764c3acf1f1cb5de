package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 4: the rules of BBsite that the site reading rests on. */
public class BBsiteTest
{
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
		assertEquals(0, site.put_containt("BB1,Demo,3,1,0,0,,0,20,200,x,2,news,menu,1,news,2,,0,x,x,0".getBytes()));
		assertEquals("menu", name(site, 0));
		assertEquals("news", name(site, 1));
	}

	@Test
	public void saveThenLoadGivesTheServicesBack()
	{
		BBsite site = new BBsite();
		site.put_containt("BB1,Demo,3,1,0,0,,0,20,200,x,2,news,menu,1,news,2,,0,x,x,0".getBytes());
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
		site.set_site_version("41".getBytes());
		assertEquals(42, site.increment_site_version());
	}
}
