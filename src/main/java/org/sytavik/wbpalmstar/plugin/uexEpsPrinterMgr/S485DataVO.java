/*
 * Carries serial port settings and a hex command string, and builds the frame sent on the line.
 * getComData parses the command into bytes and appends the two bytes that CRC16Util.calcCrc16
 * computes over them.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

class S485DataVO implements Serializable {

	private static final long serialVersionUID = 2613762084902622454L;
	
	private int baudrate;
	private String comport;
	private String command;
	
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
	public String getCommand(){
		return this.command;
	}
	public void setCommand(String command){
		this.command = command;
	}
	public byte[] getComData(){
        
        //计算CRC
        byte[] retBody = hexStringToBytes(command);
        byte[] retCRC16 = CRC16Util.calcCrc16(retBody);
        //构造数据
        byte[] retByte = new byte[retBody.length + 2];
        System.arraycopy(retBody, 0, retByte, 0, retBody.length);
        System.arraycopy(retCRC16, 0, retByte, retBody.length, 2);
        
        return retByte;
	}
	/**
	 * Whitespace is removed and letters are uppercased before pairing, so "01 03 0a" gives {0x01,
	 * 0x03, 0x0A}. A trailing odd character is dropped, and null or empty input gives null.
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
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
}
