/*
 * Checks the actions of a small demo site end to end under Robolectric. Each test copies the
 * site's resources into the client's files folder and starts the example host with the site, its
 * first page and the simulator flag. It then fetches the handler that reports the current page and
 * history. Page changes come from view taps, from DescAction.Send, from Action.ReadParam and
 * DoAction, or from InterfaceIOActions. Every test ends by pausing, stopping and destroying the
 * activity, because the client's state is static and is shared with the next test.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Actions of the demo site src/test/resources/actions/actions.srx (pages 1 home, 2 links and a
 * picture, 3 timer, 4 form), run as a user does: taps on the views the pages build.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest
{
	/**
	 * Set only by start(), so each test must call start before it uses c or h.
	 */
	ActivityController<ExampleHostActivity> c;
	CHandler h;

	/**
	 * The default site is the demo record plus the picture one of its pages shows.
	 */
	private void start(boolean simulator) throws Exception {
		start("actions", new String[] {"actions.srx", "logo.png"}, simulator);
	}

	/**
	 * The first name in files is the site record handed to the host, and the others are the files
	 * its pages load.
	 */
	private void start(String site, String[] files, boolean simulator) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0], "whisp");
		dir.mkdirs();
		for (String f : files)
			try (InputStream in = getClass().getResourceAsStream("/" + site + "/" + f)) {
				// REPLACE_EXISTING lets a later test overwrite the copies an earlier test left.
				Files.copy(in, new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class);
		intent.putExtra("bbx", files[0]);
		intent.putExtra("pageinit", 1);
		intent.putExtra("simulator", simulator);
		// setup() runs create, start and resume, so the page build is posted by the time it
		// returns.
		c = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
		// Page building is posted work, so the handler is read only after 300 ms of idling.
		idle(300);
		h = whisp.GetHandler();
	}

	/**
	 * Runs posted main-looper work in 20 ms slices and also sleeps real time, so that timers and
	 * other threads progress too; the do-while runs at least one slice even for ms = 0.
	 */
	private static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Walks the whole window depth-first, each parent before its children, so find returns the
	 * first match in tree order.
	 */
	private ArrayList<View> all() {
		ArrayList<View> all = new ArrayList<View>();
		collect(c.get().getWindow().getDecorView(), all);
		return all;
	}

	/**
	 * A null text matches any view of the type; with a text the view is cast to TextView, so type
	 * must then be a TextView kind, and no match gives null.
	 */
	private View find(Class<?> type, String text) {
		for (View v : all())
			if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
				return v;
		return null;
	}

	private static void collect(View v, ArrayList<View> all) {
		all.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
	}

	/**
	 * Only an ACTION_DOWN at (1, 1) is sent, and the page asserts after each tap show that this is
	 * enough to run a view's action.
	 */
	private void touch(View v) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(200);
	}

	private void tap(String label) throws InterruptedException {
		touch(find(VLabel.class, label));
	}

	@Test
	public void tapsOnLabelLinkPictureAndRectangleNavigateWithHistory() throws Exception {
		start(false);
		assertEquals(1, h.GetCurrentIdPag());
		tap("Go to page 2");
		assertEquals(2, h.GetCurrentIdPag());
		assertNotNull(find(VLabel.class, "Page 2"));
		touch(find(VPicture.class, null));
		assertEquals(3, h.GetCurrentIdPag());
		tap("Back");
		assertEquals(2, h.GetCurrentIdPag());
		tap("Next");
		assertEquals(3, h.GetCurrentIdPag());
		tap("Back");
		// a label without text is a zone: its rectangle carries the action (GotoHomePage)
		for (View v : all())
			if (v instanceof VRectangle && ((VRectangle) v).act != null) v.performClick();
		idle(200);
		assertEquals(1, h.GetCurrentIdPag());
		tap("Timer page: ");
		// Tapping plain text with no action leaves the page unchanged.
		assertEquals(1, h.GetCurrentIdPag());
		tap("wait here");
		assertEquals(3, h.GetCurrentIdPag());
		c.pause().stop().destroy();
	}

	@Test
	public void pageTimerRunsItsAction() throws Exception {
		start(false);
		// Action 1 is GotoPage (see actionPartIsReadByNameOrNumber), so this opens page 3
		// directly.
		new DescAction() {{ actionNum = 1; Param1 = 3; }}.Send();
		idle(200);
		assertEquals(3, h.GetCurrentIdPag());
		// The 2.6 s covers page 3's timer, whose action brings page 1 back.
		idle(2600);
		assertEquals(1, h.GetCurrentIdPag());
		assertNotNull(find(VLabel.class, "Actions demo"));
		c.pause().stop().destroy();
	}

	@Test
	public void linksOutsideTheServiceAreRefused() throws Exception {
		start(false);
		tap("Missing page");
		assertEquals(1, h.GetCurrentIdPag());
		assertNotNull(find(VLabel.class, "Go to page 2"));
		// The index is kept so the test can show that refused links push nothing onto the history.
		int history = h.IndHistory;
		Action a = new Action();
		// ReadParam only checks the syntax, so a page number with no page still reads as true and
		// DoAction then refuses it.
		assertTrue(a.ReadParam("*GotoPage*100*"));
		a.DoAction(true);
		a.ReadParam("*GotoPage*3*nosuchservice");
		a.DoAction(true);
		a.ReadParam("*GotoPageName**actions#Page9");
		a.DoAction(true);
		idle(200);
		assertEquals(1, h.GetCurrentIdPag());
		assertEquals(history, h.IndHistory);
		a.ReadParam("*GotoPageName**actions#Page4");
		a.DoAction(true);
		idle(200);
		assertEquals(4, h.GetCurrentIdPag());
		c.pause().stop().destroy();
	}

	@Test
	public void popupShowsItsDialogAndRunsTheChosenButton() throws Exception {
		start(false);
		tap("Popup");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Where to?", shadowOf(d).getMessage().toString());
		assertEquals("Stay", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		assertEquals(2, h.GetCurrentIdPag());
		c.pause().stop().destroy();
	}

	@Test
	public void formInputReachesTheHandlerAndAnActionInputIsStoredFirst() throws Exception {
		start(false);
		InterfaceIOActions.ExecuteLinkAction("Form");
		idle(200);
		assertEquals(4, h.GetCurrentIdPag());
		((TextView) find(VEdit.class, null)).setText("Ann");
		idle(100);
		assertEquals("Ann", h.GetInput(h.GetInputEntry(5, 0)));
		// input indexes run from 0 to size - 1
		assertEquals(-1, h.GetInputType(h.GetNumberInputs()));
		assertEquals("", h.GetInput(h.GetNumberInputs()));

		tap("Back");
		DescAction d = new DescAction();
		// Action 13 is Popup (see actionPartIsReadByNameOrNumber), and the asserted message is the
		// part of Param2 before '#'.
		d.actionNum = 13;
		d.Param1 = 6;
		d.Param2 = "Sure?#Yes";
		// The text pad content is aimed at input 6 and sent along with the popup action.
		d.indexTextpad = h.GetInputEntry(6, 0);
		d.textpadContaint = "b-1-GotoPage-2-actions";
		d.Send();
		idle(200);
		assertEquals("Sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		c.pause().stop().destroy();
	}

	@Test
	public void hostListsThePageActionsAndRunsOne() throws Exception {
		start(false);
		ArrayList<String> labels = new ArrayList<String>();
		for (DescAction d : InterfaceIOActions.ListOfLinkActions()) labels.add(d.getLabelLink());
		assertEquals("[Go to page 2, wait here, Form, Missing page, Popup]", labels.toString());
		// offline: GotoPage with Param1 2 is the full screen image action
		assertEquals(InterfaceIOActions.SpecificActionLabel.FullScrenImage.getLabel(), InterfaceIOActions.ActFullScreenImage().getLabelLink());
		InterfaceIOActions.ExecuteAction(InterfaceIOActions.ListOfLinkActions().get(1));
		idle(200);
		assertEquals(3, h.GetCurrentIdPag());
		assertEquals(1, InterfaceIOActions.ListOfLinkActions().size());
		c.pause().stop().destroy();
	}

	@Test
	public void simulatorReplaysRecordedActions() throws Exception {
		// one action per page: page 1 goes to page 2, page 2 goes back
		start("nav", new String[] {"nav.srx"}, true);
		java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
		// Polls up to 30 times 200 ms until two pages are in the history, recording each page
		// seen.
		for (int i = 0; i < 30 && h.IndHistory < 2; i++) {
			idle(200);
			seen.add(h.GetCurrentIdPag());
		}
		// Integer hash codes equal their values, so a HashSet of 1 and 2 prints them in ascending
		// order.
		assertEquals("[1, 2]", seen.toString());
		c.pause().stop().destroy();
	}

	@Test
	public void exitDisconnectsAndFinishes() throws Exception {
		start(false);
		InterfaceIOActions.ExecuteLinkAction("Form");
		idle(200);
		tap("Exit");
		assertTrue(whisp.disconnect);
		assertFalse(whisp.connecte);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void endWhispAndDisconnectActions() throws Exception {
		start(false);
		whisp.propriete_reconnexion = "On";
		Action a = new Action();
		a.SetAction("Disconnect");
		a.DoAction(true);
		idle(100);
		assertTrue(whisp.disconnect);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("deconnect"));
		// "Oui" while offline: the attempts and their pauses leave the UI thread free
		ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the device look offline to the reconnection attempts.
		shadowOf(cm).setActiveNetworkInfo(null);
		long t = System.currentTimeMillis();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// The 5 s bound shows the click did not block while the attempts were failing.
		assertTrue(System.currentTimeMillis() - t < 5000);
		shadowOf(cm).setActiveNetworkInfo(online);
		while (!whisp.connecte && System.currentTimeMillis() - t < 15000) idle(100);
		assertTrue(whisp.connecte);
		whisp.propriete_reconnexion = "Off";
		a.SetAction(20);
		a.SetParameter1(1);
		a.DoAction(true);
		idle(100);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void pageRefreshKeepsTheBuiltPage() throws Exception {
		start(false);
		int views = all().size();
		whisp.HandleMessage();
		idle(100);
		assertEquals(views, all().size());
		assertNotNull(find(VLabel.class, "Go to page 2"));
		c.pause().stop().destroy();
	}

	@Test
	public void actionPartIsReadByNameOrNumber() {
		Action a = new Action();
		assertTrue(a.ReadParam("*GotoPage*2*svc**"));
		assertEquals(1, a.GetTypeAction());
		assertEquals(2, a.GetParameter1());
		assertEquals("svc", a.GetParameter2());
		assertTrue(a.ReadParam("*13**x#y"));
		assertEquals("Popup", a.GetActionName());
		assertEquals(0, a.GetParameter1());
		assertEquals("x#y", a.GetParameter2());
		a.SetStringParam("1,2,**LABEL_TXT*t");
		assertEquals("1,2,**LABEL_TXT*t*Popup*0*x#y", a.GetStringParam());
	}

	@Test
	public void noActionUnknownActionOrBadNumberIsRefused() {
		Action a = new Action();
		assertFalse(a.ReadParam("*****"));
		assertFalse(a.ReadParam("*Fly*1*"));
		assertFalse(a.ReadParam("*99*1*"));
		assertFalse(a.ReadParam("*GotoPage*two*"));
		assertEquals(0, a.GetTypeAction());
		assertEquals(0, a.DoAction(true));
	}

	@Test
	public void doActionFalseOnlyTells() throws Exception {
		start(false);
		Action a = new Action();
		a.ReadParam("*Update*0*");
		assertEquals(12, a.DoAction(false));
		a.ReadParam("*GotoPage*2*");
		assertEquals(1, a.DoAction(false));
		idle(100);
		assertEquals(1, h.GetCurrentIdPag());
		c.pause().stop().destroy();
	}
}
