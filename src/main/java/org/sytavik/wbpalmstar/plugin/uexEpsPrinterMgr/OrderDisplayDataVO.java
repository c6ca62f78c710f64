/*
 * Carries one item of an order for the second screen as five strings, read and written through
 * plain getters and setters; in the tests the same keys arrive in the JSON, with "pop" holding
 * "add" or "DEL".
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

/**
 * Serializable value holder for one order item on the second screen; every field stays null until
 * set.
 */
public class OrderDisplayDataVO implements Serializable{

	/**
	 * Fixed, so that serialized instances stay readable as long as the fields match.
	 */
	private static final long serialVersionUID = 4530977212064081583L;
	
	private String pop;
	private String pid;
	private String pname;
	private String pprice;
	private String picurl;
	
	public String getPop() {
		return pop;
	}
	public void setPop(String pop) {
		this.pop = pop;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getPname() {
		return pname;
	}
	public void setPname(String pname) {
		this.pname = pname;
	}
	public String getPprice() {
		return pprice;
	}
	public void setPprice(String pprice) {
		this.pprice = pprice;
	}
	public String getPicurl() {
		return picurl;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

}
