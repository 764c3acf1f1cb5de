/*
 * Starts the host on a one-page site with scripts enabled, runs a Script action and waits for the
 * handler to reach the page the script built. The script reads the sender from the context, picks
 * a green background only when it is 7, and fills a one-page template, so a green page shows that
 * the sender reached the script.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The script job through the host: a Script action writes the context file, the runner runs the
 * .wsx, and Script_Completed adds ser0.srx's page to service 1 and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRoundTripTest
{
	/**
	 * One page whose index and PageInit are both page, holding one object numbered 0.
	 */
	static String service(String name, int page, String object)
	{
		return "<Service Creator='t'><ProcessInstr/><Identifier ServiceName='" + name + "'/>"
				+ "<Structure PageInit='" + page + "' NumberOfPages='1'><Page PageIndex='" + page + "' NumberOfObjects='1'>"
				+ "<Object>" + page + ",0," + object + "</Object></Page></Structure></Service>";
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time, and
	 * returns the final state so the caller asserts with its own message.
	 */
	static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	@Test
	public void aScriptActionShowsItsResultPage() throws Exception
	{
		// openedDocument is static and may still hold documents from an earlier test.
		whisp.openedDocument.clear();
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0], "whisp");
		dir.mkdirs();
		Files.write(new File(dir, "site.srx").toPath(), service("demo", 0, "**PAGE*255255255*0*****").getBytes());
		Files.write(new File(dir, "t.srx").toPath(), service("t", 0, "**PAGE*$colour*0*****").getBytes());
		Files.write(new File(dir, "p.wsx").toPath(), ("<script><dcf><variable name='s' select='Context/SenderID'/></dcf>"
				+ "<if test='$s = 7'><variable name='colour' select='000128000'/></if>"
				+ "<template name='t.srx' position='0'/></script>").getBytes());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class);
		intent.putExtra("bbx", "site.srx");
		intent.putExtra("script", true);
		ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
		CHandler h = whisp.GetHandler();
		assertTrue("site shown", waitFor(() -> h.IndPage == 0));

		Action a = new Action();
		// The action carries sender 7 and the script name p, which selects p.wsx.
		assertTrue(a.ReadParam("*Script*7*p"));
		a.DoAction(true);
		assertTrue("result page shown", waitFor(() -> h.IndPage == 1));
		// The colour comes from $colour, set to 000128000 only when the sender is 7.
		assertEquals(Color.rgb(0, 128, 0), h.PtCurrentPage.GetBkColor());
		assertTrue(new File(dir, "ser0.srx").exists());
		c.pause().stop().destroy();
	}
}
