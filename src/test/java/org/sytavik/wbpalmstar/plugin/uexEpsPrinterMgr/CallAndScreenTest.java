/*
 * Drives the plug-in's number calling and second-screen methods and checks what StandInTerminal
 * logs: page callbacks, scripts sent to the screen's page and spoken TTS text. Each step waits
 * with awaitLine or await, which also run the main looper, so delayed tones and rolling ads move
 * on during the test.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.sytavik.wbpalmstar.terminal.StandInTerminal;

/** Jobs 5 to 8: calling a number aloud and the second screen. */
public class CallAndScreenTest extends PluginHarness {

	/**
	 * The page the second screen loads; it shows up as the "screen:" line.
	 */
	private static final String BASEDIR = "{\"basedir\":\"file:///screen/index.html\"}";

	@Test
	public void alarmCallPlaysTheToneThenSpeaksTheNumber() throws Exception {
		// without voice data the tone plays and nothing is spoken
		plugin.epsAlarmCall(new String[] { "{\"callno\":\"A10\",\"mp3file\":\"pay\"}", "4" });
		awaitLine("callback(4,false," + quoted("{\"result\":\"1\"}") + ")");
		// Runs the main looper one more second, so what the first call posted with a delay has run
		// before init.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// init starts the TTS data check as an activity for result, which the next two lines
		// answer as passed.
		init("not json", "1");
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		plugin.onActivityResult(check.requestCode, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		plugin.epsAlarmCall(new String[] { "{\"callno\":\"A12\",\"mp3file\":\"pay\"}", "5" });
		awaitLine("callback(5,false," + quoted("{\"result\":\"1\"}") + ")");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The callback comes before anything is spoken, because speech waits for the tone.
		assertTrue(tts.getSpokenTextList().isEmpty());
		// a second call before the first tone ends: each number follows its own tone
		plugin.epsAlarmCall(new String[] { "{\"callno\":\"B34\",\"mp3file\":\"order\"}", "6" });
		await(() -> tts.getSpokenTextList().size() == 2, "two numbers spoken");
		// Spoken in call order, A12 before B34.
		assertEquals(Arrays.asList("A12", "B34"), tts.getSpokenTextList());
	}

	@Test
	public void theSecondScreenOpensOnDisplay1AndCloses() {
		assertEquals("success", plugin.epsDoubleScreen(new String[] { BASEDIR }));
		assertTrue(StandInTerminal.lines.contains("screen: file:///screen/index.html"));
		assertEquals("success", plugin.epsCloseScreen(new String[] { "{}" }));
	}

	@Test
	public void withOneDisplayTheSecondScreenFails() {
		DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		// Removing the display at index 1 leaves only one, so the second screen has nowhere to
		// open.
		ShadowDisplayManager.removeDisplay(displays.getDisplays()[1].getDisplayId());
		assertEquals("fail", plugin.epsDoubleScreen(new String[] { BASEDIR }));
		// With no screen open, closing answers with the text "null".
		assertEquals("null", plugin.epsCloseScreen(new String[] { "{}" }));
	}

	@Test
	public void orderItemsAreAddedAndDeletedInTheScreensPage() throws Exception {
		String add = "{\"pop\":\"add\",\"pid\":\"7\",\"pname\":\"Tea\",\"pprice\":\"3.5\",\"picurl\":\"tea.png\"}";
		plugin.epsOrderDisplay(new String[] { add, "7" });
		// Before any screen opens, an add answers fail with "no double screen".
		awaitLine("callback(7,false," + quoted("{\"rusult\":\"fail\",\"pid\":\"7\",\"pop\":\"add\",\"content\":\"no double screen\"}"));
		plugin.epsDoubleScreen(new String[] { BASEDIR });
		plugin.epsOrderDisplay(new String[] { add, "8" });
		// The item goes to the script as id, name, picture, price.
		awaitLine("screen: javascript:wvtojs_orderAdd(\"7\",\"Tea\",\"tea.png\",\"3.5\")");
		awaitLine("callback(8,false," + quoted("{\"rusult\":\"success\",\"pid\":\"7\",\"pop\":\"add\",\"content\":\"\"}"));
		// "DEL" in capitals also deletes.
		plugin.epsOrderDisplay(new String[] { "{\"pop\":\"DEL\",\"pid\":\"7\"}", "9" });
		awaitLine("screen: javascript:wvtojs_orderDel(\"7\")");
	}

	@Test
	public void adsShowOneOrRollWithTheirDelays() throws Exception {
		plugin.epsDoubleScreen(new String[] { BASEDIR });
		plugin.epsAdvAddress(new String[] { "{\"isroll\":\"0\",\"baseurl\":[\"ad1.png\",\"img\"]}", "6" });
		awaitLine("screen: javascript:wvtojs_setContent(\"ad1.png\",\"img\")");
		// Each roll entry is an address, a kind and a delay, here 300 and 300.
		plugin.epsAdvAddress(new String[] { "{\"isroll\":\"1\",\"rollurl\":[[\"ad2.png\",\"img\",\"300\"],[\"ad3.mp4\",\"video\",\"300\"]]}", "6" });
		String ad2 = "screen: javascript:wvtojs_setContent(\"ad2.png\",\"img\")";
		String ad3 = "screen: javascript:wvtojs_setContent(\"ad3.mp4\",\"video\")";
		List<String> lines = StandInTerminal.lines;
		// ad2 showing again after ad3 means the roll started over.
		await(() -> lines.indexOf(ad2) < lines.indexOf(ad3) && lines.indexOf(ad3) < lines.lastIndexOf(ad2), "ad2, ad3, ad2");
		// one ad ends the roll at once
		plugin.epsAdvAddress(new String[] { "{\"isroll\":\"0\",\"baseurl\":[\"ad4.png\",\"img\"]}", "6" });
		String ad4 = "screen: javascript:wvtojs_setContent(\"ad4.png\",\"img\")";
		// One second is more than the 600 ms of a whole roll, so a roll still running would have
		// shown another ad by then.
		long end = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > end, "a whole roll");
		assertEquals(ad4, lines.stream().filter(line -> line.startsWith("screen:")).reduce((a, b) -> b).get());
		assertEquals("callback(6,false," + quoted("{\"rusult\":\"success\",\"content\":\"\"}") + ");}",
				awaitLine("callback(6").replaceAll(".*(callback.*)", "$1"));
	}
}
