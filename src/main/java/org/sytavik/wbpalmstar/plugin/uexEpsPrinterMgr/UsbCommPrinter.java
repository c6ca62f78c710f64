/*
 * Wraps one USB device as a printer channel for ESC/POS style commands. The constructor picks the
 * endpoints, opens the device and claims the interface that holds the OUT endpoint. write sends
 * bytes through that OUT endpoint and throws unless the device accepts every byte. The formatting
 * helpers turn command text into bytes with EscposUtil and pass the bytes to write. close releases
 * and drops the connection, and openusb reopens it only when it was dropped, so code that closes
 * after a failure must call openusb before the next write.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * USB 设备
 * 
 * 
 */
public class UsbCommPrinter {
	private static final String TAG = "UsbCommPrinter";
	/**
	 * The timeout, in milliseconds, for every bulk write.
	 */
	private static final int TRANSFER_TIMEOUT = 200;
	private final UsbDevice mDevice;
	private final UsbInterface mInterface;
	private final UsbEndpoint mEndpoint;
	private final UsbEndpoint mInEndpoint;
	/**
	 * Not final, because close sets it to null and openusb sets it again.
	 */
	private UsbDeviceConnection mConnection;
	private final Context mContext;
	/**
	 * selectAlignment maps LEFT, CENTER and RIGHT to 0, 1 and 2.
	 */
	public enum ALIGNMENT {
		LEFT, CENTER, RIGHT
	};
	public enum FONT {
		FONT_A, FONT_B
	};
	/**
	 * 查找输出/输入端点并打开设备
	 * 
	 * @throws IOException
	 */
	public UsbCommPrinter(Context context,UsbDevice device) throws IOException {
		UsbInterface iface = null;
		UsbInterface outface = null;
		UsbEndpoint epout = null;
		UsbEndpoint epin = null;

		// This takes the first OUT and the first IN endpoint found across all interfaces, of any
		// transfer type. Only a missing OUT endpoint is an error, so mInEndpoint may stay null.
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			iface = device.getInterface(i);
			if (iface == null) {
				throw new IOException("failed to get interface " + i);
			}

			int epcount = iface.getEndpointCount();
			for (int j = 0; j < epcount; j++) {
				UsbEndpoint ep = iface.getEndpoint(j);
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					if (epout == null) {
						epout = ep;
						outface = iface;
					}
					// The inner loop stops once both directions are found, and the check after it
					// stops the outer loop. For example, if interface 0 has only an IN endpoint
					// and interface 1 an OUT endpoint, epin comes from 0, epout from 1, and
					// interface 1 is the one claimed.
					if (epin != null)
						break;
				}
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					if (epin == null)
						epin = ep;
					if (epout != null)
						break;
				}
			}
			if (epout != null&&epin!=null)
				break;
		}
		if (epout == null) {
			throw new IOException("no output endpoint.");
		}
		mDevice = device;
		// The interface that holds the OUT endpoint, the one the writes go through.
		mInterface = outface;
		mEndpoint = epout;
		mInEndpoint=epin;
		mContext =context;
		UsbManager usbman = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);

		// Throws when the device can't be opened, so the constructor never returns an object
		// without a connection.
		mConnection = usbman.openDevice(device);
		if (mConnection == null) {
			throw new IOException("failed to open usb device.");
		}
		// Passing force=true lets the claim detach a kernel driver.
		mConnection.claimInterface(mInterface, true);
	}
	
	public synchronized void openusb()throws IOException
	{
		// Does nothing while a connection is open. Because it shares the instance lock with close,
		// a reopen and a close never interleave.
		if (mConnection == null) {
			UsbManager usbman = (UsbManager) mContext
					.getSystemService(Context.USB_SERVICE);

			mConnection = usbman.openDevice(mDevice);
			if (mConnection == null) {
				throw new IOException("failed to open usb device.");
			}
			mConnection.claimInterface(mInterface, true);
		}
	}
	
	/**
	 * 
	 * 
	 * @param data
	 *            打印内容，二进制
	 * 
	 * @throws IOException
	 */
	public void write(byte[] data) throws IOException {
		// A short or negative transfer count throws. For example, a 100-byte job that sends only
		// 64 bytes within 200 ms fails.
		if (mConnection.bulkTransfer(mEndpoint, data, data.length,
				TRANSFER_TIMEOUT) != data.length) {
			throw new IOException("failed to write usb endpoint.");
		}
	}

	/**
	 * 发送查询指令并读取返回数据
	 */
	public void execmd(byte[] data) throws IOException {
		// Sends the same three-byte command whatever data holds, then reads up to 128 bytes from
		// the IN endpoint, waiting at most 4000 ms.
		byte[] b={0x1B,0x21,0x3F};
		if (mConnection.bulkTransfer(mEndpoint, b, b.length,TRANSFER_TIMEOUT) != b.length) {
			throw new IOException("failed to write usb endpoint.");
		}
		byte[] receiveBytes=new byte[128];
		mConnection.bulkTransfer(mInEndpoint, receiveBytes,receiveBytes.length, 4000);
		String.valueOf(receiveBytes);
	}
	
	public synchronized void close() {
		if (mConnection == null)
			return;
		// Releases the interface before closing the connection.
		mConnection.releaseInterface(mInterface);
		mConnection.close();
		mConnection = null;
	}

	/**
	 * 
	 * @param alignment
	 *            打印对齐方式
	 * @throws IOException
	 */
	public void selectAlignment(ALIGNMENT alignment) throws IOException {
		int iAlignment;
		switch (alignment) {
		case LEFT:
			iAlignment = 0;
			break;
		case CENTER:
			iAlignment = 1;
			break;
		case RIGHT:
			iAlignment = 2;
			break;
		default:
			iAlignment = 0;
			break;
		}
		// For example, CENTER produces the command "ESC a 1".
		String command = String.format("ESC a %d", iAlignment);
		byte[] b = EscposUtil.convertEscposToBinary(command);
		// When the converter returns null, nothing is written.
		if (b != null)
			write(b);
	}
	
	public void printString(String string, FONT font, Boolean bold,Boolean underlined, Boolean doubleHeight, Boolean doubleWidth)
			throws IOException {

		String command = "";
		byte[] b = EscposUtil.convertEscposToBinary(command);
		if (b != null)
			write(b);
		// The text is wrapped in single quotes and followed by LF, so "Total" becomes 'Total' LF.
		b = EscposUtil.convertEscposToBinary(String.format("'%s' LF", string));
		if (b != null)
			write(b);
	}
	
	public void cutPaper() throws IOException {
		// Feeds four lines, then the partial cut GS V 1, as receipts end.
		byte[] b = EscposUtil.convertEscposToBinary("LF LF LF LF");
		if (b != null)
			write(b);
		b = EscposUtil.convertEscposToBinary("GS V 1");
		if (b != null)
			write(b);
	}
}
