/*
 * Wraps one serial port, named by a device path and baud rate, for sending byte buffers.
 * openSerialPort must succeed before writeSerialData, which starts a new thread per call to write
 * to the shared output stream. Open failures and write outcomes are reported as JSON, holding the
 * result text and port path, through the callback stored by the latest openSerialPort call. Any
 * failure closes the port, so later writes fail until openSerialPort is called again.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.winplus.serial.utils.SerialPort;

public class LEDSerialPort {
	
	private EUExEpsPrinterMgr euex;
	private String comport;
	private int baudrate;
	private String callback;
	
	private SerialPort mSerialPort;
	private FileOutputStream mOutputStream;//用于发送消息
	private FileInputStream mInputStream;//用于接收消息
	private SendingThread mSendingThread = null;
	
	
	public LEDSerialPort(final String comport,final int baudrate,final EUExEpsPrinterMgr eu){
		euex = eu;
		this.comport = comport;
		this.baudrate = baudrate;
	}
	
	public String getComport(){
		return comport;
	}
	
	/**
	 * 打开串口
	 * */
	public boolean openSerialPort(final String callback){
		// While the port is open, a repeat call reuses the port and its streams and only replaces
		// the callback. Success returns true with no callback; an open exception closes
		// everything, reports "fail:openException" and returns false.
		boolean retBln = false;
		this.callback = callback;
		if(mSerialPort == null)
		{
			try
			{
				this.mSerialPort = new SerialPort(new File(comport), baudrate, 0);
			}
			catch(SecurityException e)
			{ 
				e.printStackTrace();
				closeSerialPort();
				SetState("fail:openException");
				return retBln;				
			}
			catch(IOException e)
			{
				e.printStackTrace();
				closeSerialPort();
				SetState("fail:openException");
				return retBln;
			}
		}
		
		if(mSerialPort != null){
			if (mOutputStream == null) {
				// Each stream is fetched only when its field is empty, so a repeated open keeps
				// the existing streams.
				mOutputStream = (FileOutputStream) mSerialPort.getOutputStream();
			}
			if(mInputStream == null){
				mInputStream = (FileInputStream) mSerialPort.getInputStream();			
			}
			retBln = true;
		}
		else{
			closeSerialPort();
			SetState("fail:nullSerialPort");
		}
		return retBln;
		
	}
	/**
	 * 关闭串口
	 * */
	public void closeSerialPort(){
		// close streams and serial port
				if (mOutputStream != null){
					try {
						mOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mOutputStream = null;
				}
				if (mInputStream   != null){
					try {
						mInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mInputStream = null;
				}
				// The port closes last, after both streams. The stream fields are nulled even when
				// their close throws, so openSerialPort can start over.
				if(mSerialPort != null){
					mSerialPort.close();
					mSerialPort = null;
				}
				
				
	}
	
	/**
	 * 发送数据
	 * */
	public void writeSerialData(final byte[] bdata){
		// Each call starts its own thread. Writes from overlapping calls are not ordered against
		// each other, and the field keeps only the latest thread.
		mSendingThread = new SendingThread(bdata);
		mSendingThread.start();
	}
	
	/**
	 * 发送数据线程
	 * **/
	private class SendingThread extends Thread{
		private byte[] mBuffer;
		public SendingThread(final byte[] bdata){
			mBuffer = bdata;
		}
		@Override
		public void run(){
			try {
				// The field is read when the thread runs, so a port closed in the meantime leads
				// to "fail:mOutputStream".
				if(mOutputStream != null){
					mOutputStream.write(mBuffer);
					SetState("success");
				}		
				else{
					closeSerialPort();
					SetState("fail:mOutputStream");					
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeSerialPort();
				SetState("fail:sendException");
			}
			
			
		}
	}
	
	public void SetState(final String result){
		JSONObject jsonObject = new JSONObject();// 返回结果
		try {
			jsonObject.put("result", result);
			jsonObject.put("comport", this.comport);
		} catch (Exception e) {
			e.printStackTrace();
		}
		euex.functionCallBackPlugin(callback, false, jsonObject.toString());
		
	}

}
