/*
 * Checks plug-in calls that act on the system or the page: setting the clock through a root shell,
 * opening another app, hiding the keyboard, calling page functions, a local table, the host IP and
 * the USB attach screen. activity, page and plugin come from PluginHarness. StandInTerminal
 * supplies the other app and records the page's scripts.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.sytavik.wbpalmstar.terminal.StandInTerminal;

/** Jobs 9 to 11 and 22 to 25: system actions, page calls, the local table and the host address. */
public class SystemActionsTest extends PluginHarness {

	@Test
	public void setTimeWritesTheDateCommandsToARootShell() throws Exception {
		// SU_INPUT names the file that receives what the root shell is given. It is deleted first
		// so that only this call's commands are seen.
		File input = new File(System.getenv("SU_INPUT"));
		input.delete();
		assertEquals("success", plugin.epsSetTime(new String[] { "{\"datetime\":\"2026-12-16 10:00:00\"}" }));
		String commands = "setprop persist.sys.timezone GMT\n/system/bin/date -s '2026-12-16 10:00:00'\nclock -w\nexit\n";
		// The shell may be fed after epsSetTime has answered, so the test waits until the file
		// holds the full command text.
		await(() -> input.exists() && input.length() == commands.length(), input);
		assertEquals(commands, new String(Files.readAllBytes(input.toPath()), "UTF-8"));
	}

	@Test
	public void openOtherAppStartsItsLauncherOrAnswersWhyNot() {
		assertEquals("success", plugin.epsOpenOtherApp(new String[] { "{\"packagename\":\"" + StandInTerminal.OTHER_APP + "\"}" }));
		assertEquals(StandInTerminal.OTHER_APP + ".MainActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A package that is not installed answers with the exception's text instead of success.
		assertEquals("android.content.pm.PackageManager$NameNotFoundException: com.example.none",
				plugin.epsOpenOtherApp(new String[] { "{\"packagename\":\"com.example.none\"}" }));
	}

	@Test
	public void closeInputHidesTheKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(page, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals("success", plugin.epsCloseInput(new String[] { "{}" }));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Calling it with no arguments at all gives param error.
		assertEquals("param error", plugin.epsCloseInput(new String[0]));
	}

	@Test
	public void pageFunctionsGetTheJsonAsOneString() {
		// The JSON reaches each function as one quoted string, with U+2028 escaped because it
		// would end a line in script source. Both calls are guarded, so a function that is missing
		// does nothing.
		plugin.callBackPluginJs("showOrder", "{\"id\":\"a\u2028b\"}");
		plugin.sockCallBackPluginJs("{}");
		assertEquals("[page: javascript:if(showOrder){showOrder(\"{\\\"id\\\":\\\"a\\u2028b\\\"}\");}, "
				+ "page: javascript:if(uexEpsPrinterMgr.cbSockJobs){uexEpsPrinterMgr.cbSockJobs(\"{}\");}]",
				StandInTerminal.lines.toString());
	}

	@Test
	public void theLocalTableIsMadeFilledAndRead() {
		wyDBCommer db = new wyDBCommer(activity);
		// initTable and insertData each answer 1, and selectData returns the one inserted row as a
		// JSON array.
		assertEquals(1, db.initTable());
		assertEquals(1, db.insertData());
		assertEquals("[{\"personid\":1,\"name\":\"user1\",\"amount\":10}]", db.selectData());
	}

	@Test
	public void hostIpIsANonLoopbackIpv4Address() {
		String ip = EUExEpsPrinterMgr.getHostIP();
		// The address doubles as the failure message. Any dotted IPv4 form passes unless it starts
		// with 127.
		assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
	}

	@Test
	public void usbAttachScreenIsDeclaredAndClosesAtOnce() {
		// Limited to this app's package, so only its own manifest can answer the USB attach
		// intent.
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(activity.getPackageName());
		List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(attached, 0);
		assertEquals(USBAttachActivity.class.getName(), found.get(0).activityInfo.name);
		// The screen finishes while it is being created.
		assertTrue(Robolectric.buildActivity(USBAttachActivity.class).create().get().isFinishing());
	}
}
