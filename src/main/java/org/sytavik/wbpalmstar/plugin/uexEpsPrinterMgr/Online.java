/*
 * Process-wide, lazily created registry of sockets keyed by string; clearSocket closes and drops
 * each entry whose key sorts below the time 150 seconds ago, so keys are expected to be
 * millisecond timestamps. getInstance and clearSocket are synchronized, while put, get and remove
 * are not.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Online {
	private static Online mOnline = null;
	private LinkedHashMap<String, Socket> mOnlines = new LinkedHashMap<String, Socket>();

	private Online() {
	}

	public synchronized static Online getInstance() {
		if (mOnline == null) {
			mOnline = new Online();
		}
		return mOnline;
	}

	public synchronized void clearSocket() {

		if (mOnline != null) {
			Iterator<String> iter;
			//keys are timestamps; close sockets older than 150 seconds
			String curTime = String.valueOf(System.currentTimeMillis()-1000 * 30 * 5);
			for (iter = mOnlines.keySet().iterator(); iter.hasNext();) {
				String tempkey = iter.next();
				// The comparison is on strings, so it follows numeric order only for keys with as
				// many digits as the cutoff.
				if (curTime.compareToIgnoreCase(tempkey) > 0) {
					try {
						Socket sock = mOnlines.get(tempkey);
						if (sock != null)
							sock.close();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						iter.remove();
					}
				}
			}
		}
	}

	public void put(String key, Socket socket) {
		// A key already present keeps its first socket and the new one is ignored.
		if (!mOnlines.containsKey(key)) {
			mOnlines.put(key, socket);
		}
	}

	public Socket get(String key) {
		return mOnlines.get(key);
	}

	public void remove(String key) {
		mOnlines.remove(key);
	}
}
