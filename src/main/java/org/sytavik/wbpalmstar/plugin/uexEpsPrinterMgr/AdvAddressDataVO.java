/*
 * A Serializable value object that holds a flag string, a string array and a two-dimensional
 * string array; the setters store the given array references and the getters return them without
 * copying.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class AdvAddressDataVO implements Serializable{

	private static final long serialVersionUID = -5965414792999543857L;
	
	private String isroll;	
	private String[] baseurl;
	private String[][] rollurl;
	
	public String getIsroll() {
		return isroll;
	}
	public void setIsroll(String isroll) {
		this.isroll = isroll;
	}
	public String[] getBaseurl() {
		return baseurl;
	}
	public void setBaseurl(String[] baseurl) {
		this.baseurl = baseurl;
	}
	public String[][] getRollurl() {
		return rollurl;
	}
	public void setRollurl(String[][] rollurl) {
		this.rollurl = rollurl;
	}

}
