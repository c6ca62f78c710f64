/*
 * Checks the bytes built by PrintDataVO.getprintbyte for receipts, PrintCodeVO.getByteContent for
 * labels and EscposUtil.convertEscposToBinary for ESC/POS text against hand-written expectations.
 * A receipt buffer is longer than what is written into it and stays zero after that, so the tests
 * compare only a leading slice taken with head or copyOfRange. The other serial tests import bytes
 * from here.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The bytes that go to receipt, label and ESC/POS printers. */
public class PrintBytesTest {

	/**
	 * Casts each int to a byte, so unsigned wire values such as 0xFF can be written as they appear
	 * and wrap to negative Java bytes.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	static PrintDataVO receipt(String printchar, String isreprint, String... content) {
		PrintDataVO vo = new PrintDataVO();
		vo.setPrintchar(printchar);
		vo.setIsreprint(isreprint);
		vo.setContent(content);
		return vo;
	}

	/**
	 * Arrays.copyOf keeps the first length bytes, and a length past the end would pad with zeros
	 * rather than fail.
	 */
	static byte[] head(byte[] data, int length) {
		return Arrays.copyOf(data, length);
	}

	@Test
	public void receiptLinesTakeTheirCommands() {
		// size prefix 11, then br, cu and the final line feed; the rest of the array stays zero
		byte[] data = receipt(null, "1", "11AB", "br", "cu").getprintbyte();
		// With three entries the expected size is (8 + 3 * 8) * 2 + 50 = 114 bytes, well past the
		// 15 bytes of commands.
		assertEquals((8 + 3 * 8) * 2 + 50, data.length);
		// GS ! 0x11 sets the character size from the 11 prefix, and the text follows. Six line
		// feeds come before GS V 1, the cut from cu, and one last line feed ends the job.
		assertArrayEquals(bytes(0x1D, 0x21, 0x11, 'A', 'B', 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x01, 0x0A, 0),
				head(data, 16));
		// a bad size prefix drops its line, a one-character entry gives nothing
		assertArrayEquals(bytes(0x0A, 0), head(receipt(null, "1", "zzAB", "x").getprintbyte(), 2));
	}

	@Test
	public void drawerPulseAloneHasNoLineFeed() {
		// op alone gives the drawer pulse ESC p 0 with the times 0x1E and 0xFF, then a 0x00 and no
		// line feed. Adding br brings line feeds after it.
		assertArrayEquals(bytes(0x1B, 0x70, 0x00, 0x1E, 0xFF, 0x00, 0), head(receipt(null, "1", "op").getprintbyte(), 7));
		assertArrayEquals(bytes(0x1B, 0x70, 0x00, 0x1E, 0xFF, 0x00, 0x0A, 0x0A),
				head(receipt(null, "1", "op", "br").getprintbyte(), 8));
	}

	@Test
	public void barcodeDigitsArePackedInPairs() {
		// GS w 2 sets the bar width and GS h 0x90 a height of 144 dots. GS H 2 puts the readable
		// digits below, and GS k 0x49 starts a CODE128 barcode.
		byte[] setup = bytes(0x1D, 0x77, 0x02, 0x1D, 0x68, 0x90, 0x1D, 0x48, 0x02, 0x1D, 0x6B, 0x49);
		byte[] odd = receipt(null, "1", "ba1-23").getprintbyte();
		assertArrayEquals(setup, head(odd, 12));
		// The length byte 4 counts {C, which picks CODE128 set C, and two digit-pair bytes. 1-23
		// gives 1 and 23, while 1234 gives 12 and 34. ESC J 0x60 then feeds 96 dots before the
		// line feed.
		assertArrayEquals(bytes(4, 0x7B, 0x43, 1, 23, 0x1B, 0x4A, 0x60, 0x0A), Arrays.copyOfRange(odd, 12, 21));
		byte[] even = receipt(null, "1", "ba1234").getprintbyte();
		assertArrayEquals(bytes(4, 0x7B, 0x43, 12, 34, 0x1B, 0x4A, 0x60, 0x0A), Arrays.copyOfRange(even, 12, 21));
	}

	@Test
	public void sjisAndTheReprintBannerComeFirst() throws Exception {
		byte[] sjis = receipt("SJIS", "1", "00\u65e5").getprintbyte();
		// SJIS first sends FS C 1 and FS &, which switch the printer to Shift_JIS kanji. The 00
		// prefix then gives GS ! 0, and the character goes out as its two Shift_JIS bytes.
		assertArrayEquals(bytes(0x1C, 0x43, 0x01, 0x1C, 0x26, 0x1D, 0x21, 0x00, 0x93, 0xFA, 0x0A), head(sjis, 11));

		// isreprint 0 puts GS ! 0x22 and a GBK banner ahead of all content, here before the line
		// feeds of br.
		byte[] reprint = receipt(null, "0", "br").getprintbyte();
		byte[] banner = "\u91cd\u65b0\u6253\u5370".getBytes("GBK");
		assertArrayEquals(bytes(0x1D, 0x21, 0x22), head(reprint, 3));
		assertArrayEquals(banner, Arrays.copyOfRange(reprint, 3, 3 + banner.length));
		assertArrayEquals(bytes(0x0A, 0x0A, 0x0A), Arrays.copyOfRange(reprint, 3 + banner.length, 6 + banner.length));
	}

	static PrintCodeVO label(String[]... content) {
		PrintCodeVO vo = new PrintCodeVO();
		// 40, 30 and 2 become the label's SIZE in mm and its GAP.
		vo.setPagesize(new int[] { 40, 30, 2 });
		vo.setContent(content);
		return vo;
	}

	@Test
	public void labelLinesBecomeTextAndBarcodeCommands() throws Exception {
		String page = "SIZE 40mm,30mm\nGAP 2mm,0\nCLS\nSPEED 4\nDENSITY 14\nDIRECTION 1\n";
		// The two leading digits give the TEXT scale, so 21Hi is 2 by 1 and 13Lo is 1 by 3.
		// BA03ABC becomes a code 128 barcode, and 90No gives no command. PRINT 1,1, SET TEAR ON
		// and CLS close the label.
		assertEquals(page + "TEXT 20,20,\"TSS24.BF2\",0,2,1,\"Hi\"\n"
				+ "BARCODE 90,50,\"128\",70,0,0,2,4,\"ABC\"\n"
				+ "TEXT 20,125,\"TSS24.BF2\",0,1,3,\"Lo\"\n"
				+ "PRINT 1,1\nSET TEAR ON\nCLS\n",
				new String(label(new String[] { "21Hi", "BA03ABC", "90No", "13Lo" }).getByteContent(), "GBK"));
		// selftest replaces the whole job, leaving out even the page setup.
		assertEquals("SELFTEST\n", new String(label(new String[] { "11A", "selftest" }).getByteContent(), "GBK"));
		// An entry of one character gives an empty array, also without the page setup.
		assertEquals(0, label(new String[] { "1" }).getByteContent().length);
	}

	@Test
	public void escposTextBecomesBytes() {
		// Mnemonics, decimal numbers and quoted text each turn into bytes, and the quote inside
		// it's does not end the text.
		assertArrayEquals(bytes(0x1B, 0x61, 0x01), EscposUtil.convertEscposToBinary("ESC a 1"));
		assertArrayEquals(bytes('A', 'B', 0x0A), EscposUtil.convertEscposToBinary("'AB' LF"));
		assertArrayEquals(bytes('i', 't', '\'', 's', ' ', 'x', 0x1D, 0x56, 66, 0), EscposUtil.convertEscposToBinary("'it's x' GS V 66 0"));
		// Unknown words, numbers over 255, an unclosed quote and empty input all give null.
		assertNull(EscposUtil.convertEscposToBinary("BEEP"));
		assertNull(EscposUtil.convertEscposToBinary("ESC a 256"));
		assertNull(EscposUtil.convertEscposToBinary("'AB"));
		assertNull(EscposUtil.convertEscposToBinary(""));
	}
}
