/*
 * A LAN client sends a job line to the plug-in's socket server on port 5613, and the job reaches
 * the page with a sockid added. The client gets a "received" reply, and epsCBClient later answers
 * that client by its sockid and closes it. Online holds the sockets by key and drops old ones.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Jobs 2 and 3: jobs from LAN clients of the socket server, and their answers. */
public class LanSocketTest extends PluginHarness {

	/** Sends a job line as a LAN client, and returns the client. */
	private Socket sendJob() throws Exception {
		init("not json", "2");
		// A reply that never comes fails the read after 10 s instead of hanging.
		lanClient.setSoTimeout(10000);
		// The newline ends the job line.
		lanClient.getOutputStream().write("{\"jobid\":\"j9\"}\n".getBytes(StandardCharsets.UTF_8));
		return lanClient;
	}

	private static String sockid(String line) {
		// Reads the digits after sockid as they sit in the quoted callback script, where each
		// quote carries a backslash, e.g. ...sockid\":\"42... gives "42".
		return line.replaceAll(".*sockid\\\\\":\\\\\"(\\d+).*", "$1");
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until the server closes the socket, so it returns only once epsCBClient has closed
		// it.
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void aClientJobReachesThePageAndIsReceived() throws Exception {
		Socket client = sendJob();
		String line = awaitLine("callback(2,true,\"socket\",");
		assertTrue(line, line.contains(quoted("{\"jobid\":\"j9\",\"sockid\":\"" + sockid(line) + "\"}")));
		byte[] reply = new byte[200];
		int size = client.getInputStream().read(reply);
		assertEquals("{\"jobid\":\"j9\",\"sockid\":\"" + sockid(line) + "\",\"msg\":\"received\"}",
				new String(reply, 0, size, StandardCharsets.UTF_8));
	}

	@Test
	public void aClientThatSendsNothingHoldsUpNoOther() throws Exception {
		// lanClient is connected by init and sends nothing, yet the second client's job still
		// reaches the page.
		init("not json", "2");
		try (Socket next = new Socket("127.0.0.1", 5613)) {
			next.getOutputStream().write("{\"jobid\":\"j8\"}\n".getBytes(StandardCharsets.UTF_8));
			awaitLine("{\\\"jobid\\\":\\\"j8\\\"");
		}
	}

	@Test
	public void epsCBClientAnswersTheClientAndClosesItsSocket() throws Exception {
		Socket client = sendJob();
		String sockid = sockid(awaitLine("\"socket\""));
		plugin.epsCBClient(new String[] { "{\"sockid\":\"" + sockid + "\",\"jobid\":\"j9\",\"msg\":\"printed\"}" });
		// The answer keeps jobid and msg but carries no sockid.
		assertTrue(readAll(client.getInputStream()).endsWith("\"received\"}{\"jobid\":\"j9\",\"msg\":\"printed\"}"));
		assertNull(Online.getInstance().get(sockid));
	}

	@Test
	public void onlineDropsSocketsOlderThan150s() throws Exception {
		long now = System.currentTimeMillis();
		Socket old = new Socket();
		Socket recent = new Socket();
		// Keys are times in milliseconds as text: 151 s old is dropped and closed, 149 s old is
		// kept.
		Online.getInstance().put(String.valueOf(now - 151000), old);
		Online.getInstance().put(String.valueOf(now - 149000), recent);
		Online.getInstance().clearSocket();
		assertNull(Online.getInstance().get(String.valueOf(now - 151000)));
		assertTrue(old.isClosed());
		assertSame(recent, Online.getInstance().get(String.valueOf(now - 149000)));
	}
}
