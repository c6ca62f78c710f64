/*
 * Checks that epsInit can be called again and again, and that destroy stops both the LAN socket
 * server on port 5613 and the order poll's timer.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;

/** Job 1: set-up in stages, and destroy. */
public class InitTest extends PluginHarness {

	@Test
	public void initResumesAfterAFailedStageAndDestroyClosesTheServer() throws Exception {
		// A plug-in that was never initialised can be destroyed.
		new EUExEpsPrinterMgr(activity, page).destroy();
		// JSON that cannot be read still starts TTS and the socket server.
		assertEquals("TTS load success!socket server start!", init("not json", "1"));
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertEquals("success", plugin.epsInit(new String[] { "{}", "1" }));
		assertEquals("success", plugin.epsInit(new String[] { "{}", "1" }));
		// Later inits start no new TTS data check.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		plugin.destroy();
		awaitPortClosed();
		// the order poll's round, 15 s after init, stopped with it and reopens no server
		Thread.sleep(16000);
		awaitPortClosed();
	}
}
