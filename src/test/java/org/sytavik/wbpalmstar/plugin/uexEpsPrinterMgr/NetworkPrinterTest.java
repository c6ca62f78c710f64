package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.sytavik.wbpalmstar.engine.DataHelper;

/** Jobs 12 and 13: receipts and labels to printers on port 9100. */
public class NetworkPrinterTest extends PluginHarness {

	private static final String RECEIPT = "{\"companyid\":\"1\",\"jobid\":\"j1\",\"printer\":\"127.0.0.1\",\"isreprint\":\"1\",\"content\":[\"11Table 5\",\"cu\"]}";
	/**
	 * pagesize [40,30,2] becomes the SIZE and GAP lines of the expected label text.
	 */
	private static final String LABEL = "{\"companyid\":\"1\",\"jobid\":\"j7\",\"printer\":\"127.0.0.1\",\"isreprint\":\"1\",\"pagesize\":[40,30,2],\"content\":[[\"11Code\"]]}";

	/** A printer on 9100 that keeps the bytes of one job. */
	private static Future<byte[]> printer() throws Exception {
		// Bound before the job is sent, so the plug-in's connect finds it listening.
		ServerSocket server = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"));
		return Executors.newSingleThreadExecutor().submit((Callable<byte[]>) () -> {
			try (ServerSocket listener = server; Socket job = listener.accept()) {
				// Returns once the plug-in closes its side; the listener is closed after this one
				// job.
				return job.getInputStream().readAllBytes();
			}
		});
	}

	private static String result(String state, String jobid) {
		return quoted("{\"result\":\"" + state + "\",\"jobid\":\"" + jobid + "\",\"companyid\":\"1\",\"isreprint\":\"1\"}");
	}

	@Test
	public void aReceiptReachesTheNetworkPrinter() throws Exception {
		Future<byte[]> received = printer();
		plugin.epsPrintNetJob(new String[] { RECEIPT, "12" });
		awaitLine("callback(12,false," + result("success", "j1"));
		// The expected bytes come from PrintDataVO's own conversion of the same JSON.
		PrintDataVO vo = DataHelper.gson.fromJson(RECEIPT, PrintDataVO.class);
		assertArrayEquals(vo.getprintbyte(), received.get());
	}

	@Test
	public void aLabelReachesTheNetworkLabelPrinter() throws Exception {
		Future<byte[]> received = printer();
		plugin.epsPrintCode(new String[] { LABEL, "13" });
		awaitLine("callback(13,false," + result("success", "j7"));
		// The content line "11Code" is printed as the text "Code".
		assertEquals("SIZE 40mm,30mm\nGAP 2mm,0\nCLS\nSPEED 4\nDENSITY 14\nDIRECTION 1\n"
				+ "TEXT 20,20,\"TSS24.BF2\",0,1,1,\"Code\"\nPRINT 1,1\nSET TEAR ON\nCLS\n",
				new String(received.get(), StandardCharsets.US_ASCII));
	}

	@Test
	public void bothPrintersAnswerConnectErrorWhenNothingListens() throws Exception {
		// printer() is not called here, so nothing listens on 9100.
		plugin.epsPrintNetJob(new String[] { RECEIPT, "12" });
		plugin.epsPrintCode(new String[] { LABEL, "13" });
		awaitLine("callback(12,false," + result("connect error", "j1"));
		awaitLine("callback(13,false," + result("connect error", "j7"));
	}
}
