package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.sytavik.wbpalmstar.terminal.StandInTerminal;

/** Jobs 18 to 21: Bluetooth and USB printers. */
public class DevicePrinterTest extends PluginHarness {

	private static String job(String jobid, String printer) {
		return "{\"companyid\":\"1\",\"jobid\":\"" + jobid + "\",\"printer\":\"" + printer + "\",\"isreprint\":\"1\",\"content\":[\"11AB\"]}";
	}

	private static String done(String jobid, String content) {
		return quoted("{\"companyid\":\"1\",\"jobid\":\"" + jobid + "\",\"result\":\"success\",\"content\":\"" + content + "\",\"isreprint\":\"1\"}");
	}

	private static final String RECEIPT = "1D 21 11 41 42 0A 0A 00";

	@Test
	public void aReceiptReachesThePairedBluetoothPrinter() throws Exception {
		assertEquals("success", plugin.epsPrintBTInit(new String[] { "{}" }));
		assertEquals("{\"result\":\"success\",\"content\":\"[BT-Printer#00:11:22:33:44:55]\"}", plugin.epsGetBTList(new String[] { "{}" }));
		plugin.epsPrintBTJob(new String[] { job("j3", StandInTerminal.BT_ADDRESS), "18" });
		awaitLine("callback(18,false," + done("j3", ""));
		awaitLine("bt: " + RECEIPT);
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
	public void labelAndCodeJobsGoToThePrinterWithTheirKey() throws Exception {
		plugin.epsPrintVPlist(new String[] { "{}", "20" });
		awaitLine("callback(20,false," + quoted("{\"rusult\":\"success\",\"content\":\"\",\"vplist\":\"[1155+22304]\"}"));
		plugin.epsPrintUSBLabel(new String[] { job("j5", "1155+22304"), "20" });
		awaitLine("callback(20,false," + done("j5", "print jobs success"));
		awaitLine("usb: " + RECEIPT);
		StandInTerminal.lines.clear();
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
		assertEquals("[usb: 1B 61 01, usb: 48 69 0A, usb: 42 45 45 50 0A]", StandInTerminal.lines.toString());
	}
}
