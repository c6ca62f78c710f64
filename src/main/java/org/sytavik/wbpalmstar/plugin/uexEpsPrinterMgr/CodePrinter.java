/*
 * Sends one job's bytes to a network printer over a plain TCP socket on port 9100 and reports the
 * outcome once through the plugin callback. PrintfData starts a new thread per call that pings the
 * host, connects, writes and closes, stopping at the first failing step. The step that ended the
 * run decides the state passed to SetState: "network error", "connect error", "write error",
 * "exception" or "success". The socket and stream are instance fields, so overlapping PrintfData
 * calls on one instance share them.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class CodePrinter {

	private Socket mMyWifiSocket = null;
	private BufferedReader BufReader = null;
	private OutputStream PriOut = null;

	private EUExEpsPrinterMgr euex;
	private PrintCodeVO dataVO;
	private String callback;

	private int mPort = 9100;
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	int TimeOut = 1300;

	public static final boolean MESSAGE_CONNECTED_ERROR = false;
	public static final boolean MESSAGE_CONNECTED = true;

	public static final boolean MESSAGE_WRITE_SUCCESS = true;
	public static final boolean MESSAGE_WRITE_ERROR = false;

	public CodePrinter(PrintCodeVO dataVo, EUExEpsPrinterMgr eu, String callback) {
		mPort = 9100;
		dataVO = dataVo;
		euex = eu;
		this.callback = callback;

	}

	/**
	 * Returns at once because the WriteThread constructor starts the thread itself; the result
	 * arrives only through the callback.
	 */
	public void PrintfData() {
		new WriteThread();

	}

	public void init() {

	}

	/**
	 * Opens a fresh socket to the job's printer host. A refused connect, an unresolved host or a
	 * connect that exceeds TimeOut is caught; the partial socket is closed and false is returned.
	 */
	public boolean connect() {
		boolean bre = true;
		try {

			mMyWifiSocket = new Socket();
			mMyWifiSocket.connect(new InetSocketAddress(dataVO.getPrinter(),mPort), TimeOut);
			PriOut = mMyWifiSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			close();
			bre = false;
		}

		return bre;
	}

	/**
	 * Runs the system ping once per attempt, each with a two-second deadline, and succeeds only
	 * after three consecutive zero exit codes; any failure resets the count. With pingtimes 5, the
	 * sequence ok, fail, ok, ok, ok returns true on the fifth attempt, while ok, ok, fail, ok, ok
	 * returns false. An exec or wait error ends the loop with false.
	 */
	public boolean pingHost(int pingtimes) {
		Runtime run = Runtime.getRuntime(); // 获取当前运行对象
		Process proc = null;
		int status = -1;
		boolean bre = false;
		int countstatus = 0;
		for (int i = 0; i < pingtimes; i++) {
			try {

				proc = run.exec(new String[] { "ping", "-c", "1", "-w", "2", dataVO.getPrinter() });
				status = proc.waitFor();
				proc.destroy();
				// 连续三次成功才认为网络可达
				if (status == 0) {
					countstatus++;
					if (countstatus > 2) {
						bre = true;
						break;
					}

				} else {
					countstatus = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		return bre;
	}

	/**
	 * Returns true when the stream exists and the write succeeds. An empty array writes nothing
	 * but still counts as success, and a null array throws out to WriteThread's catch.
	 */
	public boolean write(byte[] printdata) {
		boolean bre = false;
		if (PriOut != null) {
			try {
				if (printdata.length > 0) {
					PriOut.write(printdata);
					PriOut.flush();					
				}
				bre = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bre;

	}

	private class WriteThread extends Thread {
		public WriteThread() {
			start();
		}

		@Override
		public void run() {
			try {
				// Five attempts, of which three in a row must pass.
				if (!pingHost(5)) {
					SetState("network error");
				} else {
					// ------------连接打印机------------
					if (!connect()) {
						// connect() has already closed on failure, so this close finds the socket
						// null.
						close();
						SetState("connect error");
					} else {
						// ------------打印机发消息------------
						if (write(dataVO.getByteContent())) {
							close();
							// ------------回调消息------------
							SetState("success");
						} else {
							close();
							SetState("write error");
						}
					}
				}
			} catch (Exception e) {
				// Catches unchecked errors from any step, for example a null content array, so the
				// callback still fires exactly once.
				close();
				SetState("exception");
			}
		}
	}

	/**
	 * Each resource is closed in its own try. The socket field stays set if its close throws,
	 * while the stream field is always cleared.
	 */
	public void close() {
		if (mMyWifiSocket != null) {
			try {
				mMyWifiSocket.close();
				mMyWifiSocket = null;
			} catch (IOException e1) {
				e1.printStackTrace();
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

	/**
	 * Combines the given state with the job's identifiers; a failed put is only logged.
	 */
	public void SetState(final String state) {
		JSONObject jsonObject = new JSONObject();// 返回结果		
		
		try {
			jsonObject.put("result", state);
			jsonObject.put("jobid", dataVO.getJobid());
			jsonObject.put("companyid", dataVO.getCompanyid());
			jsonObject.put("isreprint", dataVO.getIsreprint());
		} catch (Exception e) {
			e.printStackTrace();
		}
		euex.functionCallBackPlugin(callback, false, jsonObject.toString());
	}

}
