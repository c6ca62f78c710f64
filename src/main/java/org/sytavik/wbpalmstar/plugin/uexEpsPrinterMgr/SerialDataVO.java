/*
 * Carries a price display's port settings, a label and a number, and builds the bytes that show
 * the number. getLedData picks a label byte from title, then writes the numeric prefix of number
 * between a select command and a closing 0D.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;
import java.util.Arrays;

//=====================================================
//功能：串口控制灯牌显示
//=====================================================

public class SerialDataVO implements Serializable {

	private static final long serialVersionUID = -4567230601708275952L;
	
	private int baudrate;
	private String comport;
	private String title;
	private String number;
	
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
	public String getTitle() {
		return title;
	}
	public void setTitle(String stitle) {
		this.title = stitle;
	}
	// 返回开头由数字和小数点组成的部分
	public String getNumber() {
		int numberLen = number.length();
		// For example, "12.50x" gives "12.50" and "abc" gives "". number must be non-null.
		for (int chari = 0; chari < numberLen; chari++) {
			if (number.charAt(chari) == '.'
				|| ('0' <= number.charAt(chari) && number.charAt(chari) <= '9')) {
			} else {
				return number.substring(0,chari);
			}
		}
        return number;
	}
	public void setNumber(String snumber) {
		this.number = snumber;
	}
	public byte[] getLedData(){
        String validNumber = getNumber();
        int validNumberLen = validNumber.length();
        byte[] validNumberByte = validNumber.getBytes();
        // Leaves room for six header bytes, the digits and 0D, plus one byte that the fill leaves
        // at 0. "12.5" gives 12 bytes ending 35 0D 00.
        byte[] retByte = new byte[validNumberLen + 7 + 1];
        Arrays.fill(retByte, (byte)0);
        
        retByte[0] = 0x1B;
        retByte[1] = 0x73;
        //价格标签：unit 为 '1'，total 为 '2'，pay 为 '3'，其他为 '4'
        retByte[2] = 0x32;

        // title must be non-null, and matching ignores case.
        if (title.equalsIgnoreCase("unit")) {
        	retByte[2] = 0x31;
        } else if (title.equalsIgnoreCase("total")) {
        	retByte[2] = 0x32;
        } else if (title.equalsIgnoreCase("pay")) {
        	retByte[2] = 0x33;
        } else {
        	retByte[2] = 0x34;
        }
        //1B 51 41 后接显示数据，以 0D 结束
        retByte[3] = 0x1B;
        retByte[4] = 0x51;
        retByte[5] = 0x41;
        
    	for (int numi = 0; numi < validNumberLen; numi++) {
    		retByte[6 + numi] = validNumberByte[numi];
    	}
        retByte[validNumberLen + 5 + 1] = 0x0D;
        
        return retByte;
	}

}
