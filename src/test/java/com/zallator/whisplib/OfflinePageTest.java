/*
 * Drives the host activity through service files written on the fly into the app's whisp folder
 * and checks the resulting views: label wrapping and placement, edits, pictures and loads,
 * image-map zones, search colours, record round-trips and the host's text splitter. Helpers build
 * the star-separated object records, page wrappers and test PNGs. open starts the activity on a
 * file and idle pumps the main looper so posted UI work finishes before views are searched. find
 * collects every instance of a class in a subtree, visible or not, and NotificationTest reuses it.
 * loadKeepsTheUsersScrollAndZoom tests VLoad alone in a bare activity.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline job: the host opens a .srx file of whisp.Directory and its entry page is shown;
 * a link goes to the next page.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePageTest
{
	/**
	 * All other style fields are fixed, so labels differ only in page, id, priority, box,
	 * alignment and text.
	 */
	static String label(int pg, int id, int prio, int x, int y, int w, int h, int align, String text)
	{
		return pg + "," + id + ",**LABEL_TXT*" + prio + "*0*" + id + "*0**" + x + "*" + y + "*" + w + "*" + h
				+ "*1*1*0*default*16*1*000000000*255255255*****" + align + "*" + text + "*****";
	}

	/**
	 * h and w are written again after the box in that order, so a 200 by 100 picture gives
	 * 100*200, the same pair the CGBitmap record read back later shows.
	 */
	static String picture(int pg, int id, int prio, int x, int y, int w, int h, String file)
	{
		return pg + "," + id + ",**PICTURE*" + prio + "*0*" + id + "*0**" + x + "*" + y + "*" + w + "*" + h
				+ "*1*0*0*" + h + "*" + w + "*1*" + file + "*****";
	}

	static String page(int index, String... objects)
	{
		// NumberOfObjects comes from the argument count, so the header matches the objects given.
		StringBuilder b = new StringBuilder("<Page PageIndex=\"" + index + "\" NumberOfObjects=\"" + objects.length + "\">");
		for (String o : objects)
			b.append("<Object>").append(o).append("</Object>");
		return b.append("</Page>").toString();
	}

	static void png(File f, int w, int h, int left, int right) throws Exception
	{
		// Columns left of the middle get left, the rest right; for w 40 that is columns 0-19 and
		// 20-39, matching the west and east zones of plan.png's map.
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++)
			px[i] = (i % w) < w / 2 ? left : right;
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static ActivityController<ExampleHostActivity> open(String site)
	{
		// The file is named bare; callers must already have written it to the whisp folder, or the
		// library reports an error naming it, as missingServiceFileShowsNoPage checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class).putExtra("bbx", site);
		ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
		idle();
		return c;
	}

	static void idle()
	{
		// Twenty rounds of idle with a 20 ms sleep between give delayed or cross-thread messages
		// about 400 ms to come due.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
	}

	static <T extends View> List<T> find(View v, Class<T> cls, List<T> out)
	{
		// Unlike NotificationTest.find this ignores visibility and collects every match, parent
		// before children, so counts include hidden views.
		if (cls.isInstance(v))
			out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), cls, out);
		return out;
	}

	/**
	 * Returns the first label in tree order whose text contains the fragment, so each fragment
	 * used must belong to one label only.
	 */
	static VLabel labelWith(View root, String text)
	{
		for (VLabel l : find(root, VLabel.class, new ArrayList<VLabel>()))
			if (l.getText().toString().contains(text))
				return l;
		return null;
	}

	static RelativeLayout.LayoutParams at(View v)
	{
		// Reads the offsets the library set in the RelativeLayout params, not the window position;
		// the cast needs the view to sit in a RelativeLayout.
		return (RelativeLayout.LayoutParams) v.getLayoutParams();
	}

	@Test
	public void entryPageThenLinkedPage() throws Exception
	{
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0], "whisp");
		dir.mkdirs();
		// pic.png is plain blue; plan.png is red on its left half and green on its right, and is
		// the mask its map file names.
		png(new File(dir, "pic.png"), 40, 20, Color.BLUE, Color.BLUE);
		png(new File(dir, "plan.png"), 40, 20, Color.RED, Color.GREEN);
		// The map file sits beside the picture as plan.png.xml; zone west covers x 0-20 and east x
		// 20-40 of the 40 by 20 mask.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "plan.png.xml"))) {
			out.write(("<ImageMap Mask=\"plan.png\">"
					+ "<Zone Index=\"west\" BackColor=\"255000000\" ForeColor=\"000000255\" Behavior=\"0\" Rect=\"0,0,20,20\"/>"
					+ "<Zone Index=\"east\" BackColor=\"000255000\" ForeColor=\"000000255\" Behavior=\"0\" Rect=\"20,0,40,20\"/>"
					+ "</ImageMap>").getBytes("UTF-8"));
		}
		// Page 0 holds a wrapping label with a link, an edit, a present and a missing picture,
		// load 5 with elements after it, a label after that and a load with doc.pdf; page 1 holds
		// load 1 with the image map, a bottom-aligned label and two search labels.
		String srx = "<Service Creator=\"t\"><ProcessInstr>CDR=Rounded FCR=000000128 BCR=255255255</ProcessInstr>"
				+ "<Identifier ServiceName=\"demo\" WhispVersion=\"2\" LastUpdate=\"1\"/><Structure PageInit=\"0\" NumberOfPages=\"2\">"
				+ page(0, "0,0,**PAGE*230240255*0*****",
						label(0, 1, 10, 20, 20, 200, 100, 2, "one two three four five six seven eight nine ten "
								+ "\\-\\LINK\\-\\1\\-\\1\\-\\\\-\\next page\\-\\ end"),
						"0,2,**TEXT_PAD*10*5*2*0**20*130*200*30*1*1*0*default*16*1*000000000*255255255*****Your name*2*1**",
						picture(0, 3, 10, 240, 20, 40, 20, "pic.png"),
						picture(0, 4, 10, 240, 60, 40, 20, "missing.png"),
						"0,5,**LOAD*20*0*5*5*1*20*200*300*100*1*0*0***",
						label(0, 6, 21, 30, 210, 100, 30, 2, "child"),
						picture(0, 7, 22, 150, 210, 40, 20, "pic.png"),
						"0,10,**TEXT_PAD*23*6*10*0**60*250*100*30*1*1*0*default*16*1*000000000*255255255*****inside*0*1**",
						label(0, 8, 50, 20, 320, 200, 30, 2, "after load"),
						"0,9,**LOAD*60*0*9*0*0*0*0*10*10*1*0*0*doc.pdf*")
				+ page(1, "1,0,**PAGE*255255255*0*****",
						"1,1,**LOAD*30*0*1*5*9*20*20*200*100*1*0*0***",
						picture(1, 2, 31, 20, 20, 200, 100, "plan.png"),
						label(1, 3, 60, 20, 140, 200, 60, 2 | 16, "bottom"),
						label(1, 4, 60, 20, 220, 200, 30, 2, "\\-\\FIND\\-\\hit\\-\\").replace("255255255*****", "255255255**255000000***"),
						label(1, 5, 60, 20, 260, 200, 30, 2, "\\-\\FINDLINK\\-\\1\\-\\0\\-\\\\-\\seek\\-\\"))
				+ "</Structure></Service>";
		// An empty doc.pdf is enough, since only the intent sent for it is checked.
		new File(dir, "doc.pdf").createNewFile();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "demo.srx"))) {
			out.write(srx.getBytes("UTF-8"));
		}

		ActivityController<ExampleHostActivity> c = open("demo.srx");
		View root = c.get().getWindow().getDecorView();

		// the label wraps on several lines; the link is a token of its own
		VLabel first = labelWith(root, "one");
		VLabel link = labelWith(root, "next page");
		assertNotNull(first);
		assertNotNull(link);
		// Wrapping is shown by the link token sitting lower than the first word token, not by a
		// line count.
		assertTrue("wrapped", at(link).topMargin > at(first).topMargin);
		assertEquals(20, at(first).leftMargin); // left aligned
		// the edit shows its caption, the picture its file; the missing picture shows nothing
		assertEquals("Your name", find(root, VEdit.class, new ArrayList<VEdit>()).get(0).getText().toString());
		List<VPicture> pics = find(root, VPicture.class, new ArrayList<VPicture>());
		// Two pictures: the top-level pic.png and the one placed in the load; missing.png adds
		// none.
		assertEquals(2, pics.size());
		// the load holds its two children, placed relative to it
		VLoad load = find(root, VLoad.class, new ArrayList<VLoad>()).get(1);
		// Children are placed from the load's origin: picture x 150 minus load x 20 gives 130, and
		// the edit's 60 minus 20 gives the 40 checked next.
		assertEquals(130, at(find(load, VPicture.class, new ArrayList<VPicture>()).get(0)).leftMargin);
		assertNotNull(labelWith(load, "child"));
		assertEquals(40, at(find(load, VEdit.class, new ArrayList<VEdit>()).get(0)).leftMargin);
		assertNotNull("the page goes on after the load", labelWith(root, "after load"));
		// a load with a document hands it to an outside viewer through the FileProvider
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent view = viewer.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertEquals("content://eDocBrowser.mro.fileprovider/whisp/doc.pdf", view.getData().toString());

		// the host's text measuring: two lines at most
		WhispClient wc = c.get().wc;
		// Seven words in 60 px lines capped at 2 give two lines, mark the text truncated and
		// return a height of 32.
		int h = wc.splitter(0, 0, 60, "default", 16, 2, 1, "one two three four five six seven");
		assertEquals(2, wc.nbLines);
		assertTrue(wc.truncated);
		assertEquals(32, h);
		// Style 2 instead of 1 must switch the splitter's shared typeface to bold.
		wc.splitter(0, 0, 60, "default", 16, 2, 2, "one");
		assertTrue("a later style is used", Splitter.currentTypeface.isBold());

		// A down event at (1, 1) on the link is enough to follow it; idle lets the change to page
		// 1 finish before IndPage is read.
		link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		assertEquals(1, whisp.ch.IndPage);
		VImage map = find(root, VImage.class, new ArrayList<VImage>()).get(0);
		assertEquals(20, at(map).leftMargin);
		// the label after a media load is built, bottom aligned in its box
		VLabel bottom = labelWith(root, "bottom");
		assertNotNull(bottom);
		// Box top 140 plus height 60 less 16 gives 184.
		assertEquals(140 + 60 - 16, at(bottom).topMargin);
		// a tap on the image map selects the zone under it, found through the mask picture
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 50, 0));
		assertEquals("east", map.img.curr_selection_id);
		// search hits: the label's own search colour, else (no page colour) its fore colour
		assertEquals(Color.RED, labelWith(root, "hit").getCurrentTextColor());
		assertEquals(Color.BLACK, labelWith(root, "seek").getCurrentTextColor());
		// copies and records of elements without an action
		CPage pg = whisp.ch.GetCurrentPage();
		// Each label and bitmap is copied and written back with SetStringParam, first without an
		// action; the bitmap then gets action 1 and its record must read back with GotoPage and
		// the swapped size pair.
		for (int i = 0; i < pg.CptObj; i++) {
			if (pg.TabObject[i] instanceof CLabel) {
				CLabel l = new CLabel();
				l.Copy(pg.TabObject[i]);
				l.SetStringParam("1,9,", l);
			}
			if (pg.TabObject[i] instanceof CGBitmap) {
				CGBitmap b = new CGBitmap();
				b.Copy(pg.TabObject[i]);
				assertEquals("plan.png", b.FileName);
				b.SetStringParam("1,9,", b);
				b.PtAction = new Action();
				b.PtAction.SetAction(1);
				b.SetStringParam("1,9,", b);
				assertEquals("1,9,**PICTURE*31*-1*2*20*20*200*100*100*200*1*plan.png*GotoPage*0*", b.PtAction.GetStringParam());
			}
		}
		c.pause().stop().destroy();
	}

	@Test
	public void loadKeepsTheUsersScrollAndZoom()
	{
		// A plain activity, so VLoad is exercised with no service file.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout rl = new RelativeLayout(a);
		VLoad v = new VLoad(a, 0, 0, 100, 100, 1, false, 0);
		// A 400 by 400 child in a 100 by 100 load leaves room to scroll both ways.
		v.relativelayout.addView(new View(a), new RelativeLayout.LayoutParams(400, 400));
		v.SetZoomTextPadInit(2);
		rl.addView(v);
		a.setContentView(rl);
		idle();
		// pinch off: the initial zoom scales about the content's origin
		assertEquals(0, v.relativelayout.getPivotX(), 0);
		// the user scrolls down, then sideways; a relayout keeps both
		v.scrollTo(0, 50);
		// Vertical scroll belongs to the load and horizontal to its inner VLoadH, so each is set
		// and checked on its own view.
		v.VLoadH.scrollTo(30, 0);
		// ScrollY must hold 50 before any relayout, so the value kept does not depend on a layout
		// pass.
		assertEquals(50, v.ScrollY);
		v.requestLayout();
		idle();
		assertEquals(50, v.getScrollY());
		assertEquals(30, v.VLoadH.getScrollX());
	}

	@Test
	public void styleRecordAndTablesOfTheShownPage() throws Exception
	{
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0], "whisp");
		dir.mkdirs();
		png(new File(dir, "pic.png"), 40, 20, Color.BLUE, Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "style.srx"))) {
			out.write(("<Service Creator=\"t\"><ProcessInstr>SCDR=000255000 CDR=3d FCR=000000128</ProcessInstr>"
					+ "<Identifier ServiceName=\"style\" WhispVersion=\"2\" LastUpdate=\"1\"/><Structure PageInit=\"0\" NumberOfPages=\"1\">"
					+ page(0, "0,0,**PAGE*230240255*0*****", label(0, 1, 10, 20, 20, 200, 30, 2, "one"), label(0, 2, 10, 20, 60, 200, 30, 2, "two"))
					+ "</Structure></Service>").getBytes("UTF-8"));
		}
		ActivityController<ExampleHostActivity> c = open("style.srx");
		// SCDR before CDR, FCR as the last value
		assertNotNull(labelWith(c.get().getWindow().getDecorView(), "two"));
		CPage p = whisp.ch.GetCurrentPage();
		// CDR 3d must win over the earlier SCDR, and FCR 000000128 must become rgb(0, 0, 128).
		assertEquals(CPage.CDR_3D, p.GetCDR());
		assertEquals(Color.rgb(0, 0, 128), p.GetFCR());
		// the page record is written back as it was read
		p.SetStringParam("0,0,");
		assertTrue(p.GetTimer().GetAction().GetStringParam().startsWith("0,0,**PAGE*230240255*0*"));
		// deleting takes the element itself out of the table; one not in it changes nothing
		int n = p.GetNbObject();
		CElement last = p.TabObject[n - 1];
		// With n elements, removing element 0 shifts the rest down one, so the old last moves from
		// n-1 to n-2.
		p.DeleteObject(null);
		p.DeleteObject(p.TabObject[0]);
		assertEquals(n - 1, p.GetNbObject());
		assertEquals(last, p.TabObject[n - 2]);
		// a picture read at the first try is counted
		int idx = whisp.ch.AddFullFile(new byte[0], 0, "pic.png", false, false);
		assertEquals(1, whisp.ch.GetImages(idx).ref);
		c.pause().stop().destroy();
	}

	@Test
	public void missingServiceFileShowsNoPage()
	{
		// none.srx is never written; the error must name it and no label may be built.
		ActivityController<ExampleHostActivity> c = open("none.srx");
		assertTrue(whisp.ch.diff.msg_error.contains("none.srx"));
		assertEquals(0, find(c.get().getWindow().getDecorView(), VLabel.class, new ArrayList<VLabel>()).size());
		c.pause().stop().destroy();
	}
}
