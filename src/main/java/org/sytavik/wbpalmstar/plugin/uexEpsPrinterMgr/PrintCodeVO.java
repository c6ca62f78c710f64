/*
 * Holds one print job and turns its content rows into a GBK-encoded printer command script.
 * getByteContent writes a header from pagesize, then for each row emits TEXT or BARCODE lines at a
 * running y position and ends the row with a PRINT, so each row becomes its own page unless
 * SELFTEST replaces the job.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class PrintCodeVO implements Serializable{
	private static final long serialVersionUID = 1313104530538745971L;
	private String companyid;
	private String jobid;
	private String printer;
	private String[][] content;
	private int[] pagesize;
	private String isreprint;
	private String printchar;
	public PrintCodeVO(){
		
	}	
	public String getCompanyid() {
		return companyid;
	}
	public void setCompanyid(String companyid) {
		this.companyid = companyid;
	}
	public String getJobid() {
		return jobid;
	}
	public void setJobid(String jobid) {
		this.jobid = jobid;
	}
	public String[][] getContent() {
		return content;
	}
	public void setContent(String[][] content) {
		this.content = content;
	}
	
	/**
	 * @return the printer
	 */
	public String getPrinter() {
		return printer;
	}
	/**
	 * @param printer the printer to set
	 */
	public void setPrinter(String printer) {
		this.printer = printer;
	}
	public int[] getPagesize() {
		return pagesize;
	}
	/**
	 * @param pagesize the pagesize to set
	 */
	public void setPagesize(int[] pagesize) {
		this.pagesize = pagesize;
	}
	public String getIsreprint() {
		return isreprint;
	}
	public void setIsreprint(String isreprint) {
		this.isreprint = isreprint;
	}
	public String getPrintchar() {
		return printchar;
	}
	public void setPrintchar(String printchar) {
		this.printchar = printchar;
	}
	public byte[] getByteContent(){
		// pagesize needs width, height and gap in mm at indexes 0 to 2: {60, 40, 2} gives "SIZE
		// 60mm,40mm" and "GAP 2mm,0".
		String s = "SIZE " + pagesize[0] + "mm," + pagesize[1] + "mm\nGAP " + pagesize[2] + "mm,0\nCLS\nSPEED 4\nDENSITY 14\nDIRECTION 1\n";
		int cury = 20;//current yposition
		int i = 0;
		int j = 0;
		byte[] b = new byte[0];
		try{
			pages:
			for (i = 0; i < content.length; ++i) {
				for (j = 0; j < content[i].length; ++j) {
					// SELFTEST in any entry throws away everything built so far, header included.
					if(content[i][j].equalsIgnoreCase("SELFTEST")){
						//self test replaces the whole job
						s = "SELFTEST\n";
						break pages;
	                }
					// Entries shorter than two characters throw here; the catch below then returns
					// an empty array, since b is only set after the loop.
					String strhead=content[i][j].substring(0,2);
					String strdata=content[i][j].substring(2);
					if (strhead.equalsIgnoreCase("BA")){
						// The first two data digits give the x offset in units of 30: "BA0512345"
						// puts barcode 12345 at x 150.
						String preBlank = String.valueOf(Integer.parseInt(strdata.substring(0,2)) * 30);//pre blank space
						strdata = strdata.substring(2); //bar data
						s +="BARCODE " + preBlank + "," + cury + ",\"128\",70,0,0,2,4,\"" + strdata + "\"\n";
						cury += 75;
					}
					else{
						char strsizex=strhead.charAt(0);
						char strsizey=strhead.charAt(1);
						// Both digits must be 1–8, or the line is dropped. "21Hello" prints at
						// width 2, height 1. Height n advances cury by 5 + 25n (30, 55, 80, ...).
						if('0'<strsizex && strsizex<'9' && '0'<strsizey && strsizey<'9'){
								s +="TEXT 20," + cury + ",\"TSS24.BF2\",0," + strsizex + "," + strsizey + ",\"" + strdata + "\"\n";
								cury += 5 + 25 * (strsizey - '0');
						}
					}
				}
				s += "PRINT 1,1\nSET TEAR ON\nCLS\n";//reset all params and top gap
				cury = 20;
			}
			b = s.getBytes("GBK");
		}catch(Exception e){
			e.printStackTrace();
		}
		return b;
	}
}
