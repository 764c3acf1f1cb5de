/*
 * Runs a Robolectric host activity on a service file whose entry page subscribes to four
 * notification sources, then writes notification XML files into the library's notification folder
 * and checks that the shown label and picture change to match. start writes the service file and
 * two small PNGs before building the activity, so the page finds them on its first load. shown
 * pumps the main looper for a given time so the polling and its UI updates can land before views
 * are searched. Each test judges results only through visible views, so a hidden view counts as
 * absent.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A page whose label (type 5000, inside a LOAD group) and picture (type 4000) follow the
 * notification files of their sources. The page has four sources (src, pics, a, b).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	/**
	 * Shared run of style fields spliced into every text pad and label record below, so all of
	 * them read the same style.
	 */
	static final String CLT = "*DejaVuSans*24*1*000000000*255255000****255";

	/**
	 * Builds one page-0 TEXT_PAD record; pad 2 carries 7, the label's id, and pad 3 carries 8, the
	 * picture's id, the same Ids that label and picture put in their notifications; the caption
	 * starts with the source name, later found as <name>.notif.
	 */
	static String pad(int id, int idmes, String caption, int type)
	{
		return "<Object>0," + id + ",**TEXT_PAD*10*" + idmes + "*" + id + "*0**0*0*10*10*0*0*0" + CLT + "*" + caption + "*" + type + "*0**</Object>";
	}

	/**
	 * Page 0 holds the four pads, load 6, label 7 and picture 8; page 1 is empty and only serves
	 * as somewhere to leave page 0 for; page 2 has a label fed by source hid and picture 4 fed
	 * through id 11 by source map, inside load 3.
	 */
	static final String SRX = "<Service Creator=\"t\"><ProcessInstr/><Identifier ServiceName=\"notif\" WhispVersion=\"VERSION210\" LastUpdate=\"\"/>"
			+ "<Structure PageInit=\"0\" NumberOfPages=\"3\"><Page PageIndex=\"0\" NumberOfObjects=\"8\"><Object>0,1,**PAGE*200200255*0*</Object>"
			+ pad(2, 7, "src:Hello:1:100:100:::0:0: :", 5000) + pad(3, 8, "pics: :0:0:0: ", 4000)
			+ pad(4, 9, "a:x:1:100:100:::0:0: :", 5000) + pad(5, 10, "b:y:1:100:100:::0:0: :", 5000)
			+ "<Object>0,6,**LOAD*20*0*6*10*1*50*300*400*200*1*0*0**</Object>"
			+ "<Object>0,7,**LABEL_TXT*25*7*7*0**60*320*300*60*1*1*0" + CLT + "*0*placeholder*****</Object>"
			+ "<Object>0,8,**PICTURE*25*8*8*0**60*400*100*100*1*0*0*100*100*1*red.png*****</Object></Page>"
			+ "<Page PageIndex=\"1\" NumberOfObjects=\"1\"><Object>1,1,**PAGE*255255255*0*</Object></Page>"
			+ "<Page PageIndex=\"2\" NumberOfObjects=\"6\"><Object>2,1,**PAGE*255255255*0*</Object>"	// a picture in a media load, a hidden label
			+ "<Object>2,5,**TEXT_PAD*10*12*5*0**0*0*10*10*0*0*0" + CLT + "*hid:x:0:100:100:::0:0: :*5000*0**</Object>"
			+ "<Object>2,6,**LABEL_TXT*25*12*6*0**60*320*300*60*0*1*0" + CLT + "*0*hidden*****</Object>"
			+ "<Object>2,2,**TEXT_PAD*10*11*2*0**0*0*10*10*0*0*0" + CLT + "*map: :0:0:0: *4000*0**</Object>"
			+ "<Object>2,3,**LOAD*20*0*3*10*9*50*100*200*100*1*0*0**</Object>"
			+ "<Object>2,4,**PICTURE*25*11*4*0**50*100*200*100*1*0*0*100*100*1*red.png*****</Object></Page></Structure></Service>";

	/**
	 * Built anew in start and torn down in stop, so each test starts from a newly created
	 * activity.
	 */
	ActivityController<ExampleHostActivity> controller;
	/**
	 * Read after setup, so it is the folder the running page uses; the tests find .notif files
	 * here and drop <source>.xml answers into it.
	 */
	File notifications;

	@Before
	public void start() throws Exception
	{
		// notif.srx and the PNGs go in this folder because the activity is given only the bare
		// file name.
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0], "whisp");
		new File(dir, "NOTIFICATIONS").mkdirs();	// made by the first CHandler.OnCreate of a process only
		Files.write(new File(dir, "notif.srx").toPath(), SRX.getBytes("UTF-8"));
		// Both are blank 8x8 bitmaps; red2.png exists so a second picture notification can name a
		// different file.
		for (String png : new String[] {"red.png", "red2.png"})
			try (FileOutputStream out = new FileOutputStream(new File(dir, png))) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class);
		intent.putExtra("bbx", "notif.srx").putExtra("pageinit", -1);
		controller = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
		// Runs the UI messages posted during setup so page 0 is built before any test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		notifications = new File(whisp.NotificationDirectoryName);
	}

	@After
	public void stop()
	{
		// Walks the activity through pause and stop before destroy, the order a device uses.
		controller.pause().stop().destroy();
	}

	void write(String source, String xml) throws Exception
	{
		// Each call replaces the whole file for that source; the page sees it only when it next
		// polls, which is why checks after a write go through shown with a wait.
		Files.write(new File(notifications, source + ".xml").toPath(), xml.getBytes("UTF-8"));
	}

	static String picture(String file)
	{
		// Notification for element 8 of type 4000 whose body is the file name; the page-2 test
		// rewrites Id and Visible with String.replace.
		return "<Notifications Creator=\"pics\"><Notification Id=\"8\" Type=\"4000\" Visible=\"1\" Action=\"0\" SenderId=\"0\" Parameter=\"\">"
				+ file + "</Notification></Notifications>";
	}

	static String label(String text)
	{
		// Notification from source src for element 7 of type 5000; text goes in raw, so it can
		// carry the backslash-delimited link, emphasis and icon tokens.
		return "<Notifications Creator=\"src\"><Notification Id=\"7\" Type=\"5000\" Visible=\"1\" Action=\"0\" SenderId=\"0\" Parameter=\"\""
				+ " Width=\"100\" Height=\"100\" ForeColor=\"\" BackColor=\"\">" + text + "</Notification></Notifications>";
	}

	/** The first shown view of the class, after the polling and the UI messages had time to run. */
	<T extends View> T shown(Class<T> c, int ms) throws Exception
	{
		// Idles the looper about every 100 ms until ms have passed; with ms 0 the body never runs,
		// so the call only searches the current tree.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100))
			shadowOf(Looper.getMainLooper()).idle();
		return find(controller.get().findViewById(android.R.id.content), c);
	}

	static <T extends View> T find(View v, Class<T> c)
	{
		// A view that is not VISIBLE hides its whole subtree from the search, which is how a
		// hidden label or picture counts as absent.
		if (v.getVisibility() != View.VISIBLE) return null;
		// Depth-first in child order, so the first visible match wins.
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	static int[] at(View v)
	{
		int[] xy = new int[2];
		// Window coordinates, so the result includes the content area's offset inside the window.
		v.getLocationInWindow(xy);
		return xy;
	}

	@Test
	public void labelAndPictureFollowTheirFiles() throws Exception
	{
		// Opening page 0 must already have written one subscription file per source, and src's
		// must name its source.
		assertTrue(new String(Files.readAllBytes(new File(notifications, "src.notif").toPath())).contains("Source = \"src\""));
		for (String s : new String[] {"pics", "a", "b"}) assertTrue(s, new File(notifications, s + ".notif").exists());
		// Before any answer the label shows Hello from its pad's caption rather than the
		// placeholder in its own record, and no picture is visible.
		assertEquals("Hello", shown(VLabel.class, 0).getText().toString());
		int[] place = at(shown(VRectangle.class, 0));
		assertNull(shown(VPicture.class, 0));

		write("src", label("World"));
		write("pics", picture("red.png"));
		// The 3000 ms wait must cover both files, since the box and picture are then read with no
		// wait.
		assertEquals("World", shown(VLabel.class, 3000).getText().toString());
		assertArrayEquals(place, at(shown(VRectangle.class, 0)));
		int[] picture = at(shown(VPicture.class, 0));
		assertArrayEquals(new int[] {60, 456}, picture);	// (60, 400) in the window, under the 56 px bar

		// A second round with new text and a new file must keep box and picture where they were,
		// so a replaced view goes back to the same place.
		write("src", label("Again"));
		write("pics", picture("red2.png"));
		assertEquals("Again", shown(VLabel.class, 2500).getText().toString());
		assertArrayEquals(place, at(shown(VRectangle.class, 0)));
		assertArrayEquals(picture, at(shown(VPicture.class, 0)));
	}

	@Test
	public void malformedFileLeavesThePage() throws Exception
	{
		write("src", label("World"));
		assertEquals("World", shown(VLabel.class, 3000).getText().toString());
		// A truncated file is not valid XML; the label must keep World.
		write("src", "<Notifications Creator=\"src\"><Notification Id=\"7\"");
		assertEquals("World", shown(VLabel.class, 2500).getText().toString());
		// Well-formed XML with a non-numeric Id must also leave the label unchanged.
		write("src", label("World").replace("Id=\"7\"", "Id=\"x\""));
		assertEquals("World", shown(VLabel.class, 2500).getText().toString());
		// A valid file afterwards still updates the label, so the bad files did not stop the
		// polling.
		write("src", label("Again"));
		assertEquals("Again", shown(VLabel.class, 3000).getText().toString());
	}

	@Test
	public void leavingThePageUnsubscribes() throws Exception
	{
		write("src", label("World"));
		CHandler h = CHandler.PtHandler;
		// Leaving page 0 for the empty page 1 must delete src's subscription and pending answer
		// and clear the page's notification thread.
		h.GotoPage(h.GetCurrentIdServ(), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(notifications, "src.notif").exists());
		assertFalse(new File(notifications, "src.xml").exists());
		assertNull(h.GetCurrentPage().notifThread);

		// The .notif file is checked with no idle in between, so the return to page 0 must
		// subscribe at once.
		h.GotoPage(h.GetCurrentIdServ(), 0, 0);
		assertTrue(new File(notifications, "src.notif").exists());
		write("src", label("Back"));
		assertEquals("Back", shown(VLabel.class, 3000).getText().toString());
	}

	@Test
	public void labelWithLinkIconAndFrameIsRebuiltWhole() throws Exception
	{
		// The %s is the link text; the emphasis run and the icon follow it in the same label.
		String text = "\\-\\LINK\\-\\1\\-\\1\\-\\\\-\\%s\\-\\ \\-\\EMPH\\-\\242\\-\\255000000\\-\\em\\-\\ \\-\\ICON\\-\\red.png\\-\\8\\-\\8\\-\\";
		write("src", label(String.format(text, "go")));
		assertEquals("go", shown(VLabel.class, 3000).getText().toString());
		// The second answer also sets Action to 1; afterwards exactly one picture and two
		// rectangles may exist, since this find counts hidden views too, so leftovers from the
		// first answer would show.
		write("src", label(String.format(text, "went")).replace("Action=\"0\"", "Action=\"1\""));
		assertEquals("went", shown(VLabel.class, 3000).getText().toString());
		View root = controller.get().findViewById(android.R.id.content);
		assertEquals(1, OfflinePageTest.find(root, VPicture.class, new ArrayList<VPicture>()).size());
		assertEquals(2, OfflinePageTest.find(root, VRectangle.class, new ArrayList<VRectangle>()).size());	// box, frame
	}

	@Test
	public void pictureInAMediaLoadFollowsItsFile() throws Exception
	{
		CHandler h = CHandler.PtHandler;
		// Page 2 holds the picture inside a load, fed by source map through id 11.
		h.GotoPage(h.GetCurrentIdServ(), 2, 0);
		View root = controller.get().findViewById(android.R.id.content);
		for (String file : new String[] {"red.png", "red2.png"}) {
			// Retargets the picture notification from element 8 to 11, the id page 2's pad and
			// picture share.
			write("map", picture(file).replace("Id=\"8\"", "Id=\"11\""));
			// Both files must land at the same place with a single image in the tree, so each new
			// file replaces the image instead of adding one.
			assertArrayEquals(new int[] {50, 156}, at(shown(VImage.class, 2500)));	// the load's place
			assertEquals(1, OfflinePageTest.find(root, VImage.class, new ArrayList<VImage>()).size());
		}
		assertNull(shown(VRectangle.class, 0));	// the hidden label shows no box either
		// Visible 0 must hide the image; as find skips non-visible views, shown then returns null.
		write("map", picture("red2.png").replace("Id=\"8\" Type=\"4000\" Visible=\"1\"", "Id=\"11\" Type=\"4000\" Visible=\"0\""));
		assertNull(shown(VImage.class, 2500));
	}
}
