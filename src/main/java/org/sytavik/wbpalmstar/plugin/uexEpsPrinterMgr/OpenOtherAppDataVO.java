/*
 * Serializable holder for one package name, set and read through its two accessors.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class OpenOtherAppDataVO implements Serializable{
	private static final long serialVersionUID = -5782667297883667452L;
	
	private String packagename;

	public String getPackageName() {
		return packagename;
	}

	public void setPackageName(String packagename) {
		this.packagename = packagename;
	}
}
