/*
 * Base for the plug-in tests. Before each test it empties StandInTerminal's shared lists and
 * builds a new activity, page, terminal and plug-in. After each test in which init ran, it closes
 * the LAN client, destroys the plug-in and waits for port 5613 to close. await and awaitLine run
 * the main looper while they wait, so delayed work in the plug-in moves on while a test waits for
 * lines StandInTerminal collects.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.terminal.StandInTerminal;

/** The plug-in as the engine makes it, on the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHarness {

	protected Activity activity;
	protected EBrowserView page;
	protected EUExEpsPrinterMgr plugin;
	/** A client of the plug-in's LAN socket server, once init has run. */
	protected Socket lanClient;

	@Before
	public void createPlugin() {
		// These lists are static and shared by every test, so each test starts from empty ones.
		StandInTerminal.lines.clear();
		StandInTerminal.offline.clear();
		StandInTerminal.btSockets.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		page = new EBrowserView(activity);
		activity.setContentView(page);
		StandInTerminal.setUp(activity.getApplication());
		plugin = new EUExEpsPrinterMgr(activity, page);
	}

	/**
	 * epsInit, then connects lanClient as soon as the socket server listens, so that destroy closes
	 * the server.
	 */
	protected String init(String json, String callback) throws Exception {
		String result = plugin.epsInit(new String[] { json, callback });
		// Tries every 50 ms for up to 5 s, since the server may not listen yet when epsInit
		// returns; after that the last connection error is thrown. Once connected, later calls
		// reuse lanClient.
		for (long end = System.currentTimeMillis() + 5000; lanClient == null; Thread.sleep(50)) {
			try {
				lanClient = new Socket("127.0.0.1", 5613);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
		return result;
	}

	@After
	public void closeServer() throws Exception {
		if (lanClient != null) {
			lanClient.close();
			// The wait keeps the next test from finding port 5613 still in use.
			plugin.destroy();
			awaitPortClosed();
		}
	}

	/** Waits until port 5613 refuses: a listening socket closes once its thread has left accept(). */
	protected static void awaitPortClosed() throws InterruptedException {
		await(() -> {
			// A connection that succeeds means something still listens.
			try (Socket client = new Socket("127.0.0.1", 5613)) {
				return false;
			} catch (IOException refused) {
				return true;
			}
		}, "port 5613 closed");
	}

	/** Runs the main looper until condition holds, for 10 s at the most. */
	protected static void await(BooleanSupplier condition, Object what) throws InterruptedException {
		// Each round sleeps 20 ms of real time for background threads and moves the looper 20 ms
		// on; the test fails once 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs the main looper until a printed line holds text, and returns that line. */
	protected static String awaitLine(String text) throws InterruptedException {
		await(() -> line(text) != null, text + " in " + StandInTerminal.lines);
		return line(text);
	}

	/**
	 * The first collected line that contains text, or null.
	 */
	private static String line(String text) {
		for (String line : StandInTerminal.lines) {
			if (line.contains(text)) {
				return line;
			}
		}
		return null;
	}

	/** The part of a page callback script that holds this JSON, as the script quotes it. */
	protected static String quoted(String json) {
		// JSONObject.quote wraps the text in double quotes and puts a backslash before each quote
		// inside, e.g. {"a":"b"} becomes "{\"a\":\"b\"}".
		return org.json.JSONObject.quote(json);
	}
}
