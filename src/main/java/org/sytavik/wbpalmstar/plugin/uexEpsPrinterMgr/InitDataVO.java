/*
 * A Serializable value object holding three strings, domain, companyid and checkurl. Each is set
 * and returned unchanged, and none is validated, so any may be null.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class InitDataVO implements Serializable{

	private static final long serialVersionUID = -5699721261181325144L;
	private String domain;
	private String companyid;
	private String checkurl;
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getCompanyid() {
		return companyid;
	}

	public void setCompanyid(String companyid) {
		this.companyid = companyid;
	}

	public String getCheckurl() {
		return checkurl;
	}

	public void setCheckurl(String checkurl) {
		this.checkurl = checkurl;
	}
	
	

}
