/*
 * Launches the host activity the way a manual start would, driven by system properties, and
 * reports what appears. start() builds the intent from site, pageinit, url and script, then pumps
 * the main looper in real time for the wait period. Afterwards it prints the visible view tree via
 * print(), the connection state, the latest toast and any showing dialog, and writes a PNG of the
 * decor view. Its only assertion is that a decor view exists; the printed output and the
 * screenshot are what it yields.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The README start command: starts ExampleHostActivity with -Dsite=<file> (its folder is copied
 * into whisp.Directory) and -Dpageinit=N, or -Durl=<url>; -Dscript=On puts script mode On; waits -Dwait seconds (default 3),
 * prints each view shown (class, bounds, text) and saves a PNG to -Dshot (default
 * target/start.png). With neither site nor url it shows the client's empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest
{
	@Test
	public void start() throws Exception
	{
		// An empty default means the property was not given; with neither site nor url, no site or
		// url extra is put.
		String site = System.getProperty("site", "");
		String url = System.getProperty("url", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class);
		if (site.length() > 0) {
			File src = new File(site).getAbsoluteFile();
			// Every plain file beside the site file is copied into a whisp folder under the app's
			// first external files directory, replacing same-named files, so the site's companion
			// files come along.
			File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0], "whisp");
			dir.mkdirs();
			for (File f : src.getParentFile().listFiles())
				if (f.isFile()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Only the file name travels in the "bbx" extra. pageinit defaults to 0, and parseInt
			// throws if it is not an integer.
			intent.putExtra("bbx", src.getName());
			intent.putExtra("pageinit", Integer.parseInt(System.getProperty("pageinit", "0")));
		}
		if (url.length() > 0) intent.putExtra("url", url);
		// Only the exact text On enables script mode; any other value, or no property, sends
		// false.
		intent.putExtra("script", "On".equals(System.getProperty("script")));
		ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
		// The wait is given in whole seconds; for example, -Dwait=5 gives a 5000 ms deadline.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("wait", "3"));
		// Idling the main looper every 50 ms lets posted work and timers run until the deadline.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = controller.get().getWindow().getDecorView();
		assertNotNull(root);
		System.out.println("== views shown ==");
		print(root, "");
		System.out.println("== " + (whisp.connecte ? "connected" : "not connected") + ", service " + whisp.GetHandler().IndServ + " page " + whisp.GetHandler().IndPage);
		System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that has been dismissed prints as null, as does the case where none was ever
		// shown.
		System.out.println("== dialog: " + (dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage()));
		// Math.max(1, …) keeps createBitmap from failing if the decor view was never laid out and
		// has zero size.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		String shot = System.getProperty("shot", "target/start.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + new File(shot).getAbsolutePath());
		// Takes the activity through the rest of its lifecycle before the test ends.
		controller.pause().stop().destroy();
	}

	private static void print(View v, String indent)
	{
		// A view that is not VISIBLE is skipped, and so is its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		int[] at = new int[2];
		v.getLocationInWindow(at);
		String text = (v instanceof TextView) ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " [" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + "]" + text);
		// Children print two spaces deeper, so the indentation mirrors the view hierarchy.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
