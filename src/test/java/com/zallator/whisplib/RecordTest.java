/*
 * Checks the native field readers on raw object records and the merging of records inside a page.
 * The nativewhisp library must load before each test, since the readers are native.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Object records: the native CGObject / CltObject field readers and the merge of fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest
{
	@Before
	public void load()
	{
		assertTrue(sharelibrary.loadLibrary("nativewhisp", RuntimeEnvironment.getApplication()));
	}

	@Test
	public void labelRecordFields()
	{
		CLabel l = new CLabel();
		l.ReadParam("*10*0*1*0**20*30*200*40*1*1*0*Courier New*16*257*000000255*255255255*000128000*255000000*000255000*128"
				+ "*6*Hel*lo*GotoPage*2***");
		assertEquals(20, l.GetX());
		assertEquals(30, l.GetY());
		assertEquals(200, l.Width);
		// Bounds.bottom is Y 30 plus 40, giving 70.
		assertEquals(70, l.Bounds.bottom);
		assertTrue(l.Visible);
		assertEquals(1, l.GetBkMode());
		assertEquals("Courier New", l.FontName);
		assertEquals(16, l.FontSize);
		assertEquals(257, l.FontStyle);
		assertTrue("thick left border", l.borderAvailable && l.getborder(0) && !l.getborderType(0));
		assertEquals(Color.BLUE, l.ForeColor);
		// White background with alpha 0x80, that is 128, and HasAlpha marks it as not opaque.
		assertEquals(0x80FFFFFF, l.BkColor);
		assertTrue(l.HasAlpha);
		assertEquals(Color.rgb(0, 128, 0), l.LinkForeColor);
		assertEquals(Color.RED, l.SearchForeColor);
		assertEquals(Color.GREEN, l.SearchBackColor);
		assertEquals(6, l.GetJustified());
		// The caption keeps its inner star: Hel*lo is read as one value.
		assertEquals("Hel*lo", l.Display_caption);
		assertEquals("GotoPage", l.GetAction().GetActionName());
		assertEquals(2, l.GetParameter1());
	}

	@Test
	public void emptyFieldsAndTheRestOfTheRecord()
	{
		CGLoad ld = new CGLoad();
		// Empty fields leave Visible false and BkMode 0, yet the later fields, the file name
		// included, are still read and code_retour is true.
		ld.ReadParam("*20*0*5*5*9*0*0*100*50*0***doc.pdf*");
		assertFalse(ld.Visible);
		assertEquals(0, ld.GetBkMode());
		assertEquals(9, ld.type);
		assertEquals(5, ld.range);
		assertEquals("doc.pdf", ld.GetFileName());
		assertTrue(ld.code_retour);
	}

	@Test
	public void fragmentMergesAndResentObjectReplacesOnlyItself()
	{
		page p = new page();
		p.put_page_number(0);
		String[] recs = {"0,1,**LABEL_TXT*10*0*1", "0,2,**PICTURE*10", "0,1,***20", "0,2,**LOAD*11"};
		for (int i = 0; i < recs.length; i++)
			assertEquals(0, p.put_objet(new objet(recs[i].getBytes(), recs[i].length()), i == 2));
		assertEquals(2, p.objets.size());
		assertEquals("**LABEL_TXT*20*0*1", p.objets.get(0).ptr_containt);
		assertEquals("**LOAD*11", p.objets.get(1).ptr_containt);
	}
}
