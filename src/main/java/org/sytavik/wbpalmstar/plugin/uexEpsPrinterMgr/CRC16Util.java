/*
 * Computes the two Modbus RTU check bytes that end an RS-485 frame.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

/**
 * Modbus RTU check bytes for RS-485 frames.
 */
public class CRC16Util {

	/**
	 * CRC-16 with the reflected polynomial 0xA001, starting at 0xFFFF, returned low byte first as
	 * it goes on the wire: 01 03 00 00 00 01 gives 84 0A.
	 */
	public static byte[] calcCrc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				// One step per bit, low bit first: shift right, and fold in 0xA001 when the bit
				// shifted out was 1.
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		// Only the low 16 bits matter; they are split into the low byte, then the high byte.
		return new byte[] { (byte) crc, (byte) (crc >>> 8) };
	}
}
