/*
 * Runs the host activity offline on a site file and its service files, written into the app's
 * external whisp folder. It then checks which service and page the handler lands on, which labels
 * the window shows, and the error text for a bad site. site and service build the XML, start
 * writes the files and launches ExampleHostActivity, and shown reads the visible labels after
 * draining the main looper.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** A .bbx site with several services, read offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSiteTest
{
	/**
	 * Lists each service with the file name plus .srx, while count is written on its own as
	 * NumberOfServices, so it may differ from the number of names, as
	 * declaredNumberOfServicesMustMatch needs.
	 */
	static String site(String entry, int count, String... services)
	{
		StringBuilder s = new StringBuilder("<Site><Identifier Identifiant=\"DEMO01\" SiteName=\"Demo\" ServiceVersion=\"3\"/>"
				+ "<Structure ServiceEntry=\"" + entry + "\" NumberOfServices=\"" + count + "\" NumberOfPages=\"100\"/>");
		for (String name : services) s.append("<Service ServiceName=\"" + name + "\" File=\"" + name + ".srx\"/>");
		return s.append("</Site>").toString();
	}

	/**
	 * One page per entry of pages, each with a PAGE object and one label whose caption ends with
	 * the service name and page index, so page 1 of news shows news 1.
	 */
	static String service(String name, int pageInit, int... pages)
	{
		StringBuilder s = new StringBuilder("<Service Creator=\"t\"><ProcessInstr/><Identifier ServiceName=\"" + name
				+ "\" WhispVersion=\"VERSION210\" LastUpdate=\"\"/><Structure PageInit=\"" + pageInit + "\" NumberOfPages=\"" + pages.length + "\">");
		for (int p : pages)
			s.append("<Page PageIndex=\"" + p + "\" NumberOfObjects=\"2\"><Object>" + p + ",1,**PAGE*255255255*0*</Object><Object>" + p
					+ ",2,**LABEL_TXT*10*0*2*0**20*40*400*60*1*0*0*DejaVuSans*24*1*000000000*255255255****255*0*" + name + " " + p + "*****</Object></Page>");
		return s.append("</Structure></Service>").toString();
	}

	ActivityController<ExampleHostActivity> controller;

	/**
	 * files alternates file names and contents, and an odd count makes files[i + 1] go out of
	 * bounds; the looper is idled so work posted during setup has run before the handler is
	 * returned.
	 */
	CHandler start(String bbx, int pageinit, String... files) throws Exception
	{
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0], "whisp");
		dir.mkdirs();
		for (int i = 0; i < files.length; i += 2) Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class);
		intent.putExtra("bbx", bbx).putExtra("pageinit", pageinit);
		controller = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return CHandler.PtHandler;
	}

	/** The texts of the labels that the window shows. */
	String shown()
	{
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder s = new StringBuilder();
		texts(controller.get().findViewById(android.R.id.content), s);
		return s.toString().trim();
	}

	/**
	 * Depth-first walk that skips a view and its whole subtree unless VISIBLE and appends each
	 * VLabel's text plus '|', so one label on news page 1 gives news 1| and none gives an empty
	 * string.
	 */
	static void texts(View v, StringBuilder s)
	{
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof VLabel) s.append(((VLabel) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
	}

	@After
	public void stop()
	{
		// controller stays null when start throws before building the activity, and then there is
		// nothing to tear down.
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void entryServicePageThenServiceByName() throws Exception
	{
		CHandler h = start("site.bbx", -1, "site.bbx", site("news", 2, "menu", "news"),
				"menu.srx", service("menu", 0, 0), "news.srx", service("news", 1, 0, 1));
		// Services are numbered from 1 in site order, menu 1 and news 2, and the entry service
		// opens on its PageInit, page 1.
		assertEquals(2, h.diff.nb_services);
		assertEquals(2, h.GetCurrentIdServ());
		assertEquals(1, h.GetCurrentIdPag());
		assertEquals("news", h.ActiveServName);
		assertEquals("news 1|", shown());
		h.GotoPage("menu", 0, 0);
		assertEquals(1, h.GetCurrentIdServ());
		assertEquals(0, h.GetCurrentIdPag());
		assertEquals("menu", h.ActiveServName);
		assertEquals("menu 0|", shown());
	}

	@Test
	public void missingServiceFileEndsInError() throws Exception
	{
		CHandler h = start("gone.bbx", -1, "gone.bbx", site("menu", 2, "menu", "lost"), "menu.srx", service("menu", 0, 0));
		// No lost.srx is written; the error text is the assertion message so a failure prints it,
		// and the handler stops with no label drawn.
		assertTrue(h.diff.msg_error, h.diff.msg_error.contains("Service lost Serprocess file lost.srx  does not exist"));
		assertFalse(h.Running);
		assertEquals("", shown());
	}

	@Test
	public void declaredNumberOfServicesMustMatch() throws Exception
	{
		// Declares 3 services but lists only menu.
		CHandler h = start("count.bbx", -1, "count.bbx", site("menu", 3, "menu"), "menu.srx", service("menu", 0, 0));
		assertTrue(h.diff.msg_error, h.diff.msg_error.contains("Bad number of services: declared 3, counted 1"));
	}

	@Test
	public void sameServiceTwiceIsRefused() throws Exception
	{
		// menu appears twice with the same file, so the second add is refused.
		CHandler h = start("twice.bbx", -1, "twice.bbx", site("menu", 2, "menu", "menu"), "menu.srx", service("menu", 0, 0));
		assertTrue(h.diff.msg_error, h.diff.msg_error.contains("Add service menu file menu.srx still exist"));
	}
}
