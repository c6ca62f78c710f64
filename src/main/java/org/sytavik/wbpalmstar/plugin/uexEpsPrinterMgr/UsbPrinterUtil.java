/*
 * Looks up USB devices through a UsbManager taken once from the context: either one device by its
 * ids, or the ids of every attached device as text keys.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds attached USB devices by vendor and product id.
 */
public class UsbPrinterUtil {

	private UsbManager mUsbManager;

	public UsbPrinterUtil(Context context) {
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * The attached device with these ids, or null when none is attached.
	 */
	public UsbDevice findUsbPrinter(int vendorId, int productId) {
		// Returns the first device, in the order the manager's map yields them, whose ids both
		// match.
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (device.getVendorId() == vendorId && device.getProductId() == productId) {
				return device;
			}
		}
		return null;
	}

	/**
	 * One "vendor+product" key in decimal for each attached device, e.g. "1155+22304".
	 */
	public List<String> getUsbVPidList() {
		// Empty when nothing is attached; the order follows the manager's map.
		List<String> vplist = new ArrayList<String>();
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			vplist.add(device.getVendorId() + "+" + device.getProductId());
		}
		return vplist;
	}
}
