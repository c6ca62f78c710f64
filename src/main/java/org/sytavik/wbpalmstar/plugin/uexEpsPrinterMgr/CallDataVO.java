/*
 * A Serializable value object that pairs a callno string with an mp3file string; its accessors
 * store and return both exactly as given.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class CallDataVO implements Serializable{

	private static final long serialVersionUID = 1313104530538745860L;
	private String callno;
	private String mp3file;
	
	public String getCallno() {
		return callno;
	}
	public void setCallno(String callno) {
		this.callno = callno;
	}
	public String getMp3file() {
		return mp3file;
	}
	public void setMp3file(String mp3file) {
		this.mp3file = mp3file;
	}

}
