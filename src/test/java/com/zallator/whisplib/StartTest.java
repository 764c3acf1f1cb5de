package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The start: the host builds WhispClient, which loads nativewhisp, creates the user identity in
 * the RMS store, runs whisp.onCreate and starts CHandler and its timers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void hostStartsTheClient()
	{
		ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class).setup();
		assertTrue(sharelibrary.loadLibrary("nativewhisp", c.get()));
		assertNotNull("CHandler built", whisp.ch);
		assertNotNull("the message timer runs", whisp.timer);
		assertEquals(whisp.ch, CHandler.PtHandler);
		// whisp.properties was read
		assertEquals("80", whisp.propriete_port);
		assertEquals("On", whisp.propriete_vibrate);

		// the identity is kept encrypted in the private store and reads back the same
		String uuid = whisp_user.MY_UUID;
		assertEquals(32, uuid.length());
		assertTrue(new File(c.get().getFilesDir(), "l_MY_UUID").exists());
		whisp_user.MY_UUID = null;
		assertTrue(whisp_user.Load_config());
		assertEquals(uuid, whisp_user.MY_UUID);
		c.pause().stop().destroy();
	}
}
