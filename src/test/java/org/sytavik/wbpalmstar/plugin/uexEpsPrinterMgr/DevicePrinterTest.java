/*
 * Sends jobs through the plug-in's Bluetooth and USB printer methods and through BTPrinter,
 * USBPrinter and UsbCommPrinter directly. It checks the callbacks and the "bt:" and "usb:" lines
 * in which StandInTerminal logs bytes in hex. StandInTerminal.offline, btSockets and the
 * Robolectric USB manager are changed so that printers fail, switch or go away.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.sytavik.wbpalmstar.terminal.StandInTerminal;

/** Jobs 18 to 21: Bluetooth and USB printers. */
public class DevicePrinterTest extends PluginHarness {

	/**
	 * A job for the given printer with the single content line "11AB"; done builds the matching
	 * success answer.
	 */
	private static String job(String jobid, String printer) {
		return "{\"companyid\":\"1\",\"jobid\":\"" + jobid + "\",\"printer\":\"" + printer + "\",\"isreprint\":\"1\",\"content\":[\"11AB\"]}";
	}

	private static String done(String jobid, String content) {
		return quoted("{\"companyid\":\"1\",\"jobid\":\"" + jobid + "\",\"result\":\"success\",\"content\":\"" + content + "\",\"isreprint\":\"1\"}");
	}

	/**
	 * What the content "11AB" reaches a printer as, in the hex the log uses.
	 */
	private static final String RECEIPT = "1D 21 11 41 42 0A 0A 00";

	@Test
	public void aReceiptReachesThePairedBluetoothPrinter() throws Exception {
		assertEquals("success", plugin.epsPrintBTInit(new String[] { "{}" }));
		// Each paired printer is listed as name#address.
		assertEquals("{\"result\":\"success\",\"content\":\"[BT-Printer#00:11:22:33:44:55]\"}", plugin.epsGetBTList(new String[] { "{}" }));
		plugin.epsPrintBTJob(new String[] { job("j3", StandInTerminal.BT_ADDRESS), "18" });
		awaitLine("callback(18,false," + done("j3", ""));
		awaitLine("bt: " + StandInTerminal.BT_ADDRESS + " " + RECEIPT);
	}

	@Test
	public void aChangeOfBluetoothPrinterWritesTheQueuedJobFirstThenClosesTheOldLink() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		// The callback of this plug-in blocks until held opens, so the first job's answer cannot
		// return and the following jobs stay queued while it is held.
		BTPrinter bt = new BTPrinter(new EUExEpsPrinterMgr(activity, page) {
			@Override
			public void functionCallBackPlugin(String functionName, boolean hasNext, String jsonData) {
				try {
					held.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		bt.ThreadPrintfData("1", "j0", StandInTerminal.BT_ADDRESS, new byte[] { 0x31 }, "1", "18");
		bt.ThreadPrintfData("1", "j1", StandInTerminal.BT_ADDRESS, new byte[] { 0x32 }, "1", "18");
		// Opens the latch after 300 ms, while j2 for another address is already being handed in.
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			held.countDown();
		}).start();
		bt.ThreadPrintfData("1", "j2", "00:11:22:33:44:66", new byte[] { 0x33 }, "1", "18");
		awaitLine("bt: 00:11:22:33:44:66 33");
		// Both jobs for the old address are written before the one for the new address.
		assertEquals("[bt: 00:11:22:33:44:55 31, bt: 00:11:22:33:44:55 32, bt: 00:11:22:33:44:66 33]",
				StandInTerminal.lines.toString());
		// The socket to the old printer was closed after its queued job was written.
		assertFalse(StandInTerminal.btSockets.get(0).isConnected());
	}

	@Test
	public void aReceiptReachesTheUsbPrinterOnceGranted() throws Exception {
		assertEquals("success", plugin.epsPrintUSBInit(new String[] { "{}" }));
		shadowOf(Looper.getMainLooper()).idle();
		plugin.epsPrintUSBJob(new String[] { job("j4", "all"), "19" });
		awaitLine("callback(19,false," + done("j4", "print jobs success"));
		awaitLine("usb: " + RECEIPT);
		assertEquals("result:USB connect success! USB print success! ", USBPrinter.getInstance(plugin, activity).testPrinter());
	}

	@Test
	public void aUsbPrinterThatTakesNothingFailsAJobForAllAndNoPrinterIsNoDevice() throws Exception {
		// The attached printer is marked to take nothing, and a second one with the next product
		// id is added.
		StandInTerminal.offline.add(new UsbPrinterUtil(activity).findUsbPrinter(StandInTerminal.USB_VENDOR, StandInTerminal.USB_PRODUCT));
		StandInTerminal.addUsbPrinter(activity.getApplication(), "/dev/bus/usb/001/001", StandInTerminal.USB_VENDOR, StandInTerminal.USB_PRODUCT + 1);
		USBPrinter both = new USBPrinter(plugin, activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(both.GetUsbStatus());
		// A job for "all" fails when one printer takes nothing, even though the other got the
		// byte.
		assertFalse(both.sendCommand(new byte[] { 0x31 }, "all"));
		assertEquals("[usb: 31]", StandInTerminal.lines.toString());

		UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usb.getDeviceList().values()) {
			// With every device removed, a new USBPrinter reports that none is there.
			shadowOf(usb).removeUsbDevice(device);
		}
		assertEquals("No Usb Device!", new USBPrinter(plugin, activity).GetUsbStatus(false));
	}

	@Test
	public void labelAndCodeJobsGoToThePrinterWithTheirKey() throws Exception {
		// The key has the form vendor+product in decimal, as getUsbVPidList builds it.
		plugin.epsPrintVPlist(new String[] { "{}", "20" });
		awaitLine("callback(20,false," + quoted("{\"rusult\":\"success\",\"content\":\"\",\"vplist\":\"[1155+22304]\"}"));
		plugin.epsPrintUSBLabel(new String[] { job("j5", "1155+22304"), "20" });
		awaitLine("callback(20,false," + done("j5", "print jobs success"));
		awaitLine("usb: " + RECEIPT);
		StandInTerminal.lines.clear();
		// A new plug-in instance handles the code job.
		new EUExEpsPrinterMgr(activity, page).epsPrintUSBCode(new String[] {
				"{\"companyid\":\"1\",\"jobid\":\"j6\",\"printer\":\"1155+22304\",\"isreprint\":\"1\",\"pagesize\":[40,30,2],\"content\":[[\"SELFTEST\"]]}", "21" });
		awaitLine("callback(21,false," + done("j6", "print jobs success"));
		awaitLine("usb: 53 45 4C 46 54 45 53 54 0A");
	}

	@Test
	public void escposTextReachesTheUsbPrinterAsCommands() throws Exception {
		UsbCommPrinter printer = new UsbCommPrinter(activity,
				new UsbPrinterUtil(activity).findUsbPrinter(StandInTerminal.USB_VENDOR, StandInTerminal.USB_PRODUCT));
		printer.selectAlignment(UsbCommPrinter.ALIGNMENT.CENTER);
		printer.printString("Hi", UsbCommPrinter.FONT.FONT_A, false, false, false, false);
		printer.cutPaper();
		// Every write is its own line: CENTER gives 1B 61 01, the same bytes "ESC a 1" gives in
		// EscposUtil, and cutPaper writes two lines, four line feeds and then 1D 56 01.
		assertEquals("[usb: 1B 61 01, usb: 48 69 0A, usb: 0A 0A 0A 0A, usb: 1D 56 01]", StandInTerminal.lines.toString());
	}
}
