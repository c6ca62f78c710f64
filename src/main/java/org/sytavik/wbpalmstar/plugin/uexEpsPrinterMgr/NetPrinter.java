/*
 * Sends one byte buffer to a network printer over a plain TCP socket on a background thread and
 * reports the outcome as JSON through the plugin's callback. PrintfData stores the job in instance
 * fields and starts WriteThread, whose run pings the host, connects, writes, closes and then
 * reports. Because the job lives in fields, calling PrintfData again on the same instance before
 * an earlier thread has written can change what that thread sends and reports.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class NetPrinter {
	private EUExEpsPrinterMgr euex;

	public static final boolean MESSAGE_CONNECTED_ERROR = false;
	public static final boolean MESSAGE_CONNECTED = true;
	public static final boolean MESSAGE_WRITE_ERROR = false;
	public static final boolean MESSAGE_WRITE_SUCCESS = true;
	private Socket mMyWifiSocket = null;
	private BufferedReader BufReader = null;
	private OutputStream PriOut = null;

	private String mstrIp = "192.168.1.248";
	private int mPort = 9100;
	private String companyid="";
	private String jobid="";
	private String callback;
	private String isreprint;
	private byte[] printcontent;

	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	int TimeOut = 1300;

	public NetPrinter(String printerIp,EUExEpsPrinterMgr eu) {
		this.mPort = 9100;
		this.mstrIp = printerIp;
		this.euex=eu;
	}

	public void PrintfData(byte[] data, String jid, String cid,String isreprint,String callback) {
		this.companyid=cid;
		this.jobid=jid;
		this.printcontent=data;
		this.isreprint=isreprint;
		this.callback=callback;
		new WriteThread();
	}

	public boolean connect() {
		boolean connected = false;
		try {
			mMyWifiSocket = new Socket();
			mMyWifiSocket.connect(new InetSocketAddress(mstrIp, mPort),TimeOut);
			PriOut = mMyWifiSocket.getOutputStream();
			connected = true;
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
		return connected;
	}
	/**
	 * Needs more than three successes in a row, and any failed ping resets the count; with 5
	 * tries, one success, one failure, then three successes leaves a count of 3 and returns false.
	 * Each try runs the system ping for one packet with a one-second deadline, and an exception
	 * stops the loop with false.
	 */
	public boolean pingHost(int pingtimes) {
		int i=0;
		boolean reachable=false;
		int countstatus=0;
		//more than three consecutive successful pings count as reachable
		while(i++<pingtimes){
			try {
				Process ping = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-w", "1", mstrIp});
				int status = ping.waitFor();
				ping.destroy();
				if (status == 0){
					countstatus++;
					if( countstatus>3)
					{
						reachable = true;
						break;
					}
				}else{
					countstatus=0;
				}
			}catch(IOException e){
				e.printStackTrace();
				break;
			}catch(InterruptedException e){
				e.printStackTrace();
				break;
			}
		}
		return reachable;
	}

	/**
	 * False when connect has not set PriOut or the write fails; flush pushes the buffer out before
	 * the caller closes the socket.
	 */
	public boolean write() {
		boolean isWriteable = false;
		if (PriOut == null)
			return isWriteable;
		try {
			PriOut.write(printcontent);
			PriOut.flush();
			isWriteable = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isWriteable;
	}
	/**
	 * Calling this again after a close is harmless, which the failed-connect path and WriteThread
	 * both rely on.
	 */
	public void close() {
		if (mMyWifiSocket != null) {
			try {
				mMyWifiSocket.close();
				mMyWifiSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (BufReader != null) {
			try {
				BufReader.close();
				BufReader = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (PriOut != null) {
			try {
				PriOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			PriOut = null;
		}
	}
	
	public void SetState(String state){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", state);
			jsonObject.put("jobid", jobid);
			jsonObject.put("companyid", companyid);
			jsonObject.put("isreprint", isreprint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		euex.functionCallBackPlugin(callback, false,jsonObject.toString());
	}
	private class WriteThread extends Thread {
        /**
         * Starting from the constructor is why PrintfData only has to create the thread.
         */
        public WriteThread() {
            this.start();
        }

        @Override
        public void run() {
			if (pingHost(5)){
				if(connect()){
					if (write()){
						close();
						SetState("success");
					}else{
						close();
						SetState("write error");
					}
				}else{
					close();
					SetState("connect error");
				}
			}else{
				// No socket was opened on this path, so nothing is closed.
				SetState("network error");
			}
        }
    }
}
