/*
 * A Serializable value object holding a single basedir string, which its accessors store and
 * return unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class DScreenDataVO implements Serializable{

	private static final long serialVersionUID = 9062567674323249514L;
	
	private String basedir;

	public String getBasedir() {
		return basedir;
	}

	public void setBasedir(String basedir) {
		this.basedir = basedir;
	}

}
