/*
 * Turns text of hex digits, in either case, into bytes, two digits to a byte.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

/**
 * Hex text to bytes.
 */
public class ByteHEXUtils {

	/**
	 * Two hex digits a byte: "11" gives 0x11, "1b6A" gives 0x1B, 0x6A. A character that is not a
	 * hex digit throws NumberFormatException.
	 */
	public byte[] hexToByte(String hex) {
		// The length is halved and rounded down, so an odd last digit is dropped, e.g. "123" gives
		// only 0x12.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new NumberFormatException("not hex: " + hex);
			}
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}
}
