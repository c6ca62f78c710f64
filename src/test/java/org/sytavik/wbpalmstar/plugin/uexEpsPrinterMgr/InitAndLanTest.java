package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Jobs 1 to 4: set-up, the LAN socket server and the order poll. */
public class InitAndLanTest extends PluginHarness {

	@Test
	public void initResumesAfterAFailedStageAndDestroyClosesTheServer() throws Exception {
		assertEquals("TTS load success!socket server start!", init("not json", "1"));
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertEquals("success", plugin.epsInit(new String[] { "{}", "1" }));
		assertEquals("success", plugin.epsInit(new String[] { "{}", "1" }));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		plugin.destroy();
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 5613));
	}

	/** Sends a job line as a LAN client, and returns the client. */
	private Socket sendJob() throws Exception {
		init("not json", "2");
		Socket client = new Socket("127.0.0.1", 5613);
		client.getOutputStream().write("{\"jobid\":\"j9\"}\n".getBytes(StandardCharsets.UTF_8));
		return client;
	}

	private static String sockid(String line) {
		return line.replaceAll(".*sockid\\\\\":\\\\\"(\\d+).*", "$1");
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void aClientJobReachesThePageAndIsReceived() throws Exception {
		try (Socket client = sendJob()) {
			String line = awaitLine("callback(2,true,\"socket\",");
			assertTrue(line, line.contains(quoted("{\"jobid\":\"j9\",\"sockid\":\"" + sockid(line) + "\"}")));
			byte[] reply = new byte[200];
			int size = client.getInputStream().read(reply);
			assertEquals("{\"jobid\":\"j9\",\"sockid\":\"" + sockid(line) + "\",\"msg\":\"received\"}",
					new String(reply, 0, size, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void epsCBClientAnswersTheClientAndClosesItsSocket() throws Exception {
		try (Socket client = sendJob()) {
			String sockid = sockid(awaitLine("\"socket\""));
			plugin.epsCBClient(new String[] { "{\"sockid\":\"" + sockid + "\",\"jobid\":\"j9\",\"msg\":\"printed\"}" });
			assertTrue(readAll(client.getInputStream()).endsWith("\"received\"}{\"jobid\":\"j9\",\"msg\":\"printed\"}"));
			assertNull(Online.getInstance().get(sockid));
		}
	}

	@Test
	public void onlineDropsSocketsOlderThan150s() throws Exception {
		long now = System.currentTimeMillis();
		Socket old = new Socket();
		Socket recent = new Socket();
		Online.getInstance().put(String.valueOf(now - 151000), old);
		Online.getInstance().put(String.valueOf(now - 149000), recent);
		Online.getInstance().clearSocket();
		assertNull(Online.getInstance().get(String.valueOf(now - 151000)));
		assertTrue(old.isClosed());
		assertSame(recent, Online.getInstance().get(String.valueOf(now - 149000)));
	}

	@Test
	public void theOrderPollHandsTheBodyToThePageAndFalseWhenItFails() throws Exception {
		HttpServer orders = HttpServer.create(new InetSocketAddress("127.0.0.1", 9100), 0);
		orders.createContext("/shop/check", exchange -> {
			byte[] body = "{\"neworder\":\"2\"}\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		orders.start();
		assertEquals("success", init("{\"domain\":\"http://127.0.0.1:9100/shop/\",\"checkurl\":\"check\"}", "4"));
		plugin.hasNewOrder("4");
		awaitLine("callback(4,true,\"timeinterval\"," + quoted("{\"neworder\":\"2\"}") + ")");
		orders.stop(0);
		plugin.hasNewOrder("4");
		awaitLine("callback(4,true,\"timeinterval\",\"false\")");
	}
}
