/*
 * A Serializable value object carrying three strings, sockid, jobid and msg. Its accessors store
 * and return them unchanged, with no check for null or empty.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class ClientDataVO implements Serializable{

	private static final long serialVersionUID = -9186551990679448148L;
	
	private String sockid;
	private String jobid;
	private String msg;
	
	public String getSockid() {
		return sockid;
	}
	public void setSockid(String sockid) {
		this.sockid = sockid;
	}
	public String getJobid() {
		return jobid;
	}
	public void setJobid(String jobid) {
		this.jobid = jobid;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}	

}
