/*
 * Runs the serial jobs through the plug-in from PluginHarness, whose plugin, awaitLine and quoted
 * are used here, with files in a temporary folder as ports. Each job answers with a page callback
 * carrying its id. The test waits for that line, then reads the file to see exactly what went out.
 * Since a file gives back what was written to it, RS-485 replies are the frames that were sent.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr.PrintBytesTest.bytes;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.terminal.StandInTerminal;

/**
 * Jobs 14 to 17: the LED sign, RS-485 devices and the serial printer. A plain file stands in for
 * a port: what is written to it can be read back, so it also answers like a device that echoes.
 */
public class SerialPortTest extends PluginHarness {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An existing empty file, which SerialPort opens for reading and writing.
	 */
	private String port(String name) throws Exception {
		return folder.newFile(name).getPath();
	}

	private static String json(String text) {
		// The callback quotes its JSON with every / written as \/, so expected text that carries a
		// port path is escaped the same way before quoting.
		return quoted(text.replace("/", "\\/"));
	}

	@Test
	public void thePriceReachesTheLedSign() throws Exception {
		String led = port("led1");
		// epsLEDSerial answers true at once, and the result arrives later as callback 14 with
		// nothing more to follow.
		assertEquals("true", plugin.epsLEDSerial(new String[] { "{\"comport\":\"" + led + "\",\"baudrate\":9600,\"title\":\"pay\",\"number\":\"8.0\"}", "14" }));
		awaitLine("callback(14,false," + json("{\"result\":\"success\",\"comport\":\"" + led + "\"}"));
		// The title pay selects 3.
		assertArrayEquals(bytes(0x1B, 0x73, '3', 0x1B, 0x51, 0x41, '8', '.', '0', 0x0D, 0), Files.readAllBytes(new File(led).toPath()));
	}

	@Test
	public void ledPortsWithTheSameOrAHighLastDigitAreKeptApart() throws Exception {
		// Both paths end in 7, yet each file must hold exactly one frame, so the two ports are not
		// confused because of that digit.
		String first = port("sign7");
		String second = port("price7");
		for (String led : new String[] { first, second }) {
			assertEquals("true", plugin.epsLEDSerial(new String[] { "{\"comport\":\"" + led + "\",\"baudrate\":9600,\"title\":\"pay\",\"number\":\"8\"}", "14" }));
			awaitLine(json("{\"result\":\"success\",\"comport\":\"" + led + "\"}"));
		}
		byte[] frame = bytes(0x1B, 0x73, '3', 0x1B, 0x51, 0x41, '8', 0x0D, 0);
		assertArrayEquals(frame, Files.readAllBytes(new File(first).toPath()));
		assertArrayEquals(frame, Files.readAllBytes(new File(second).toPath()));
	}

	@Test
	public void missingPortsFailToOpen() throws Exception {
		// This file is never created, so opening it throws. epsLEDSerial answers false, and both
		// jobs report fail:openException, the RS-485 one with an empty comReturn.
		String missing = folder.getRoot() + "/led2";
		assertEquals("false", plugin.epsLEDSerial(new String[] { "{\"comport\":\"" + missing + "\",\"baudrate\":9600,\"title\":\"pay\",\"number\":\"8\"}", "14" }));
		awaitLine("callback(14,false," + json("{\"result\":\"fail:openException\",\"comport\":\"" + missing + "\"}"));
		plugin.epsCom485(new String[] { "{\"comport\":\"" + missing + "\",\"baudrate\":9600,\"command\":\"01\"}", "15" });
		awaitLine("callback(15,false," + json("{\"result\":\"fail:openException\",\"comport\":\"" + missing + "\",\"comReturn\":\"\"}"));
	}

	@Test
	public void oneRs485CommandGetsItsReplyAsHex() throws Exception {
		String device = port("rs485");
		plugin.epsCom485(new String[] { "{\"comport\":\"" + device + "\",\"baudrate\":9600,\"command\":\"01 03 00 00 00 01\"}", "15" });
		// The reply read back is the sent frame with its CRC, in upper-case hex separated by
		// spaces.
		awaitLine("callback(15,false," + json("{\"result\":\"success\",\"comport\":\"" + device + "\",\"comReturn\":\"01 03 00 00 00 01 84 0A\"}"));
	}

	private static String multi(String device, String command) {
		// closeport 1 goes with every timed batch, and command is a JSON array of code, time and
		// frame entries.
		return "{\"comport\":\"" + device + "\",\"baudrate\":9600,\"closeport\":\"1\",\"command\":" + command + "}";
	}

	@Test
	public void timedRs485CommandsGoInTimeOrder() throws Exception {
		String device = port("multi");
		// b is listed first, but its time is 300 and a's is 0, so a goes out and answers first.
		// Each reply has hasNext true, lower-case hex and its time after Time:.
		plugin.epsMulti485(new String[] { multi(device, "[[\"b\",\"300\",\"01 03 00 01 00 01\"],[\"a\",\"0\",\"01 03 00 00 00 01\"]]"), "16" });
		String reply = "{\"result\":\"success\",\"comport\":\"" + device + "\",\"comCode\":";
		String a = awaitLine("callback(16,true," + json(reply + "\"a\",\"comReturn\":\"01 03 00 00 00 01 84 0a  Time:0\"}"));
		String b = awaitLine("callback(16,true," + json(reply + "\"b\",\"comReturn\":\"01 03 00 01 00 01 d5 ca  Time:300\"}"));
		assertTrue(StandInTerminal.lines.indexOf(a) < StandInTerminal.lines.indexOf(b));
	}

	@Test
	public void aSilentRs485DeviceTimesOut() throws Exception {
		// Reading /dev/null gives nothing, so the first command, a, ends in fail:read timeout with
		// an empty comReturn.
		plugin.epsMulti485(new String[] { multi("/dev/null", "[[\"a\",\"0\",\"01\"],[\"b\",\"0\",\"02\"]]"), "16" });
		awaitLine("callback(16,true," + json("{\"result\":\"fail:read timeout\",\"comport\":\"/dev/null\",\"comCode\":\"a\",\"comReturn\":\"\"}"));
	}

	@Test
	public void aReceiptReachesTheSerialPrinterItNames() throws Exception {
		for (String printer : new String[] { port("printer"), port("kitchen") }) {
			// Cleared each round so that awaitLine cannot match the first printer's callback.
			StandInTerminal.lines.clear();
			// printer is the port path and the baud rate joined by a colon.
			String job = "{\"companyid\":\"1\",\"jobid\":\"j2\",\"printer\":\"" + printer + ":9600\",\"isreprint\":\"1\",\"content\":[\"11Serial\",\"cu\"]}";
			plugin.epsPrinterSerial(new String[] { job, "17" });
			awaitLine("callback(17,false," + quoted("{\"result\":\"success\"}"));
			// The file must equal the whole getprintbyte buffer of the same JSON, including its
			// zero tail.
			assertArrayEquals(DataHelper.gson.fromJson(job, PrintDataVO.class).getprintbyte(), Files.readAllBytes(new File(printer).toPath()));
		}
	}
}
