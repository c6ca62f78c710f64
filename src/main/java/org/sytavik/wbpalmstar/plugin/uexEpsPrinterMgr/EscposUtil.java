/*
 * Converts a line of ESC/POS command text into printer bytes, reading it token by token into one
 * buffer. Any token that cannot be converted makes the whole result null, so a partial command is
 * never returned.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * ESC/POS commands written as text, turned into the bytes a printer takes.
 */
public class EscposUtil {

	/** ASCII control-code names; the index is the code. */
	private static final List<String> CONTROL_NAMES = Arrays.asList("NUL", "SOH", "STX", "ETX",
			"EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE",
			"DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS",
			"RS", "US");

	/**
	 * Tokens are split at white space: a control-code name, a decimal number up to 255 or a single
	 * ASCII character gives one byte, and a '...' quoted string gives its characters in GBK.
	 * "ESC a 1" gives 1B 61 01, "'AB' LF" gives 41 42 0A. Returns null when a token can't be
	 * converted or there is nothing to send.
	 */
	public static byte[] convertEscposToBinary(String command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		int len = command.length();
		try {
			while (pos < len) {
				if (Character.isWhitespace(command.charAt(pos))) {
					pos++;
					continue;
				}
				int end = pos;
				if (command.charAt(pos) == '\'') {
					// The string ends at a quote that white space or the end follows, so it may
					// hold quotes and spaces itself.
					do {
						// For "'it's ok' LF", the quote after "it" is followed by "s" and is
						// skipped. The one after "ok" is followed by a space and closes the
						// string, so "it's ok" is written.
						end = command.indexOf('\'', end + 1);
					} while (end > 0 && end + 1 < len && !Character.isWhitespace(command.charAt(end + 1)));
					// A string with no closing quote gives null.
					if (end < 0) {
						return null;
					}
					out.write(command.substring(pos + 1, end).getBytes("GBK"));
					pos = end + 1;
					continue;
				}
				while (end < len && !Character.isWhitespace(command.charAt(end))) {
					end++;
				}
				String token = command.substring(pos, end);
				pos = end;
				// Checked in this order, so a lone digit is a number: "5" gives 0x05, not the
				// character code of '5'.
				if (CONTROL_NAMES.contains(token)) {
					out.write(CONTROL_NAMES.indexOf(token));
				} else if (token.matches("\\d{1,3}") && Integer.parseInt(token) < 256) {
					out.write(Integer.parseInt(token));
				} else if (token.length() == 1 && token.charAt(0) < 128) {
					out.write(token.charAt(0));
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// An empty or all-whitespace command gives null, not an empty array.
		return out.size() > 0 ? out.toByteArray() : null;
	}
}
