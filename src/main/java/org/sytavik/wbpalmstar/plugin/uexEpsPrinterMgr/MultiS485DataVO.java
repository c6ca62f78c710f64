/*
 * Holds a baud rate, two port names and a command table, and turns the table into framed byte
 * arrays. Each command row is read at indexes 0 to 2: a key, a decimal time and a hex payload.
 * getOrderCommand sorts the rows by time in place. getComData and getComByte decode the hex text
 * and append the first two bytes that CRC16Util returns for that body.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * VO
 * */
class MultiS485DataVO implements Serializable {

	private static final long serialVersionUID = 8947353482385511077L;

	private int baudrate;
	private String comport;
	private String closeport;
	private String[][] command;

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int sbaudrate) {
		this.baudrate = sbaudrate;
	}

	public String getComport() {
		return comport;
	}

	public void setComport(String scomport) {
		this.comport = scomport;
	}

	public String getCloseport() {
		return closeport;
	}

	public void setCloseport(String scloseport) {
		this.closeport = scloseport;
	}

	public String[][] getCommand() {
		return command;
	}

	public void setCommand(final String [][] command) {
		this.command = command;
	}

	/**
	 * 命令时间排序
	 * */
	public String[][] getOrderCommand() {		
		// Selection sort, ascending by the integer in column 1, done in place on the stored array;
		// the same array is returned. Only columns 0 to 2 are swapped. Example: times 30, 10, 20
		// become 10, 30, 20 after the first pass and 10, 20, 30 after the second. A non-numeric
		// time throws NumberFormatException.
		int comLen = command.length;
		for(int ic = 0 ;ic < comLen -1 ;ic++){
			int intTime  = Integer.parseInt(command[ic][1]);
			int intPos = ic;
			for(int jc = ic+1;jc < comLen;jc++){
				int jTime  = Integer.parseInt(command[jc][1]);
				if(jTime < intTime){
					intPos = jc;
					intTime = jTime;
				}
			}
			if(intPos > ic){
				String strTemp = command[ic][0];
				command[ic][0] = command[intPos][0];
				command[intPos][0] = strTemp;
				strTemp = command[ic][1];
				command[ic][1] = command[intPos][1];
				command[intPos][1] = strTemp;

				strTemp = command[ic][2];
				command[ic][2] = command[intPos][2];
				command[intPos][2] = strTemp;
			}
		}
		
		return command;
	}

	/**
	 * 获取命令转码
	 * */
	public byte[] getComByte(final String pCommand) {		
		// The frame is the decoded body followed by two check bytes. For example, "01 03" yields
		// 0x01, 0x03 and then the first two bytes of calcCrc16's result.
		byte[] retBody = hexStringToBytes(pCommand);
		byte[] retCRC16 = CRC16Util.calcCrc16(retBody);
		
		byte[] retByte = new byte[retBody.length + 2];
		System.arraycopy(retBody, 0, retByte, 0, retBody.length);
		System.arraycopy(retCRC16, 0, retByte, retBody.length, 2);
		return retByte;

	}

	/**
	 * 获取命令转码
	 * */
	public Map<String, byte[]> getComData(final String[][] ordCommand) {
		// Keys come from column 0, so a repeated key keeps only the frame of its last row. A
		// HashMap does not keep the sorted row order.
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int comLen = ordCommand.length;
		for (int il = 0; il < comLen; il++) {
			String strKey = ordCommand[il][0];

			byte[] bytBody = hexStringToBytes(ordCommand[il][2]);
			byte[] bytCRC16 = CRC16Util.calcCrc16(bytBody);

			byte[] bytValue = new byte[bytBody.length + 2];
			System.arraycopy(bytBody, 0, bytValue, 0, bytBody.length);
			System.arraycopy(bytCRC16, 0, bytValue, bytBody.length, 2);
			map.put(strKey, bytValue);
		}

		return map;

	}



	/**
	 * Strips all whitespace and uppercases the text, then reads two characters per byte; with an
	 * odd length the last character is dropped. Example: "0a 1F" becomes "0A1F", then bytes 0x0A
	 * and 0x1F. Null or empty input returns null.
	 */
	private byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.replaceAll("\\s*", "");
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	private byte charToByte(char c) {
		// Returns the character's position among the hex digits, 0 to 15; any other character
		// gives -1.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

}
