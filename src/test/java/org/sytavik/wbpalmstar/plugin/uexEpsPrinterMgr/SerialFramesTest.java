/*
 * Checks the frames built for an LED price sign by SerialDataVO and for RS-485 devices by
 * S485DataVO and MultiS485DataVO, and the order in which timed commands are sent.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr.PrintBytesTest.bytes;

import org.junit.Test;

/** The frames written to the LED sign and to RS-485 devices. */
public class SerialFramesTest {

	@Test
	public void ledFrameTakesTheLabelAndTheLeadingNumber() {
		SerialDataVO vo = new SerialDataVO();
		vo.setTitle("UNIT");
		vo.setNumber("12.5yuan");
		// The title UNIT selects 1 after ESC s and another title selects 4. Only the leading
		// number 12.5 is kept, followed by CR and 0.
		assertArrayEquals(bytes(0x1B, 0x73, '1', 0x1B, 0x51, 0x41, '1', '2', '.', '5', 0x0D, 0), vo.getLedData());
		vo.setTitle("other");
		vo.setNumber("7");
		assertArrayEquals(bytes(0x1B, 0x73, '4', 0x1B, 0x51, 0x41, '7', 0x0D, 0), vo.getLedData());
	}

	@Test
	public void rs485FramesEndInTheirModbusCrc() {
		S485DataVO vo = new S485DataVO();
		vo.setCommand("01 03 00 00 00 01");
		// The Modbus CRC-16 is appended low byte first, 84 0A here. Spaces between bytes are
		// optional, and the odd trailing f adds nothing.
		assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0x84, 0x0A), vo.getComData());
		vo.setCommand("0106000A0001f");
		assertArrayEquals(bytes(0x01, 0x06, 0x00, 0x0A, 0x00, 0x01, 0x68, 0x08), vo.getComData());

		MultiS485DataVO multi = new MultiS485DataVO();
		assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0x84, 0x0A), multi.getComByte("010300000001"));
		assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0x84, 0x0A),
				multi.getComData(new String[][] { { "a", "0", "01 03 00 00 00 01" } }).get("a"));
	}

	@Test
	public void timedCommandsAreSortedByTime() {
		MultiS485DataVO multi = new MultiS485DataVO();
		// Commands sort by their time field, and b and d, both at 10, keep the order they were
		// given in.
		multi.setCommand(new String[][] { { "a", "30", "01" }, { "b", "10", "02" }, { "c", "20", "03" }, { "d", "10", "04" } });
		assertArrayEquals(new String[][] { { "b", "10", "02" }, { "d", "10", "04" }, { "c", "20", "03" }, { "a", "30", "01" } },
				multi.getOrderCommand());
	}
}
