// Stand-in for the serial-port library, whose native driver no registry serves: it opens the
// device file for reading and writing (a pty from socat works) and leaves its line settings as
// they are. A missing device is an IOException, as with a real port.
package org.winplus.serial.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * Unlike the library, this stub makes no su permission check and never throws
	 * SecurityException, and it ignores flags.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// Opened for reading first, so that a missing device throws instead of being created.
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
