/*
 * Runs the app's voice-command handling under Robolectric against a local PcListener. It checks
 * which phrases are recognised, what each one sends and the vibration that follows. The listener
 * is closed in finally, so the last phrase finds no PC listening.
 */
package com.selsator.remotecontrolcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	GlobalClass global = (GlobalClass) RuntimeEnvironment.getApplication();

	/**
	 * Passes true, so a recognised phrase is also run; the result says only whether the phrase was
	 * recognised.
	 */
	boolean say(String phrase) {
		return global.readVoiceInput(new ArrayList<String>(Arrays.asList(phrase)), true);
	}

	@Test
	public void keywordsSendCommandsAndVibrate() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		global.network.server_ip = "127.0.0.1";
		// The shadow keeps the last vibration pattern, so the pattern after a successful send can
		// be told apart from the one after a failed send.
		ShadowVibrator vibrator = shadowOf((Vibrator) global.getSystemService(Context.VIBRATOR_SERVICE));
		PcListener pc = new PcListener();
		long[] sent;
		try {
			assertFalse(say("Banana split"));
			// recognised but not to be run: nothing is sent
			assertTrue(global.readVoiceInput(new ArrayList<String>(Arrays.asList("Google weather")), false));
			assertTrue(pc.drain(300).isEmpty());

			assertTrue(say("media next"));
			assertEquals("tcp 80 14 03", pc.await("tcp", 2000));
			sent = vibrator.getPattern();
			assertNotNull(sent);
			assertTrue(say("Audio mute"));
			assertEquals("tcp 80 14 06", pc.await("tcp", 2000));

			// volume up sends volume up only
			assertTrue(say("Volume up"));
			List<String> up = pc.drain(500);
			// Sorting makes the comparison independent of the order in which the TCP and UDP lines
			// were captured.
			Collections.sort(up);
			assertEquals(Arrays.asList("tcp 80 14 04", "udp 80 14 04", "udp 80 14 04"), up);
		} finally {
			pc.close();
		}
		// with no PC listening the send fails
		assertTrue(say("media next"));
		// The phrase is still recognised here, so the failed send shows only as a different
		// vibration pattern.
		assertFalse(Arrays.equals(sent, vibrator.getPattern()));
	}
}
