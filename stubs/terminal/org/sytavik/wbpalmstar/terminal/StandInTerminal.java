// Stand-in for the point-of-sale terminal's devices that Robolectric leaves out, used by the
// example host and the tests: a second display, a USB printer that is granted at once (a test may
// attach more, or set one offline), a paired Bluetooth printer with a socket a connection, raw
// sounds that play for a short time and one other installed app. What reaches the page, the
// second screen and the printers is printed, marked, and kept in lines.
package org.sytavik.wbpalmstar.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.engine.EBrowserView;

public class StandInTerminal {

	public static final int USB_VENDOR = 1155;
	public static final int USB_PRODUCT = 22304;
	public static final String BT_NAME = "BT-Printer";
	public static final String BT_ADDRESS = "00:11:22:33:44:55";
	public static final String OTHER_APP = "com.example.kitchen";

	/** Every marked line printed so far, e.g. "usb: 1B 40". */
	public static final List<String> lines = new CopyOnWriteArrayList<String>();
	/** USB printers that take nothing, as when one is switched off; a test adds to it. */
	public static final List<UsbDevice> offline = new CopyOnWriteArrayList<UsbDevice>();
	/** The Bluetooth sockets made so far, one a connection. */
	public static final List<BluetoothSocket> btSockets = new CopyOnWriteArrayList<BluetoothSocket>();

	public static void setUp(Application app) {
		ShadowDisplayManager.addDisplay("w480dp-h320dp");
		addUsbPrinter(app, "/dev/bus/usb/001/002", USB_VENDOR, USB_PRODUCT);

		BluetoothDevice btPrinter = ShadowBluetoothDevice.newInstance(BT_ADDRESS);
		shadowOf(btPrinter).setName(BT_NAME);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(btPrinter));

		// Every sound lasts 300 ms and prepares with no delay, whatever its file, where a real
		// MediaPlayer takes the file's own length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));

		PackageInfo other = new PackageInfo();
		other.packageName = OTHER_APP;
		shadowOf(app.getPackageManager()).installPackage(other);
		ComponentName launcher = new ComponentName(OTHER_APP, OTHER_APP + ".MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	/** Attaches a USB printer with one bulk OUT endpoint under this device name, and returns it. */
	public static UsbDevice addUsbPrinter(Application app, String name, int vendor, int product) {
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printer.setEndpoints(new UsbEndpoint[] { out });
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { printer });
		UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0,
				"Stand-in", "USB printer", "1.0", new UsbConfiguration[] { configuration }, "1",
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf((UsbManager) app.getSystemService(Application.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		return device;
	}

	/** Prints "mark: text" on its own line and keeps it. */
	public static void print(String mark, String text) {
		String line = mark + ": " + text;
		lines.add(line);
		System.out.println(line);
	}

	public static String hex(byte[] data, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}

	/** The page's view prints the scripts it gets as "page", any other web view as "screen". */
	@Implements(WebView.class)
	public static class PrintingWebView extends ShadowWebView {
		@RealObject
		private WebView view;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			print(view instanceof EBrowserView ? "page" : "screen", url);
		}
	}

	/** Grants each permission request at once, as the system does once the user agrees. */
	@Implements(UsbManager.class)
	public static class GrantingUsbManager extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			grantPermission(device);
			Intent granted = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
			try {
				pi.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, granted);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A USB printer: prints what it is sent and takes all of it, unless it is offline. */
	@Implements(UsbDeviceConnection.class)
	public static class PrinterConnection extends ShadowUsbDeviceConnection {
		@RealObject
		private UsbDeviceConnection connection;

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Endpoint and timeout are ignored. An offline device returns -1, as a failed
			// bulkTransfer does on Android, and any other device takes all length bytes at once.
			if (offline.contains(ReflectionHelpers.getField(connection, "mDevice"))) {
				return -1;
			}
			print("usb", hex(buffer, 0, length));
			return length;
		}
	}

	/** A Bluetooth device: each connection to it gets a socket of its own, as on a terminal. */
	@Implements(BluetoothDevice.class)
	public static class PrinterDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ReflectionHelpers.setField(socket, "mDevice", device);
			btSockets.add(socket);
			return socket;
		}
	}

	/** A Bluetooth printer's socket: prints the printer's address and what it is sent. */
	@Implements(BluetoothSocket.class)
	public static class PrinterSocket extends ShadowBluetoothSocket {
		@RealObject
		private BluetoothSocket socket;

		@Implementation
		@Override
		protected OutputStream getOutputStream() {
			return new OutputStream() {
				@Override
				public void write(int b) {
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					print("bt", socket.getRemoteDevice().getAddress() + " " + hex(b, off, len));
				}
			};
		}
	}
}
