/*
 * Owns one serial connection to a printer and reports every outcome as JSON {"result": ...}
 * through the plugin callback. openSerialPort stores the callback index and opens the device once.
 * writeSerialData then sends bytes on a fresh thread, and SetState reports success or a fail: code
 * under the index from the latest open. Any failure closes the port and clears the streams, so a
 * later open starts from scratch.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.winplus.serial.utils.SerialPort;

/**
 * @brief
 *  串口类，管理打印机串口数据收发操作。
 *   
 */
public class printerSerialPort {
private SerialPort mSerialPort; //串口类 串口驱动
private FileInputStream mInputStream; //数据输入流
private FileOutputStream mOutputStream; //数据输出流
private String comport; //申请的串口名
private int baudrate; //波特率
private SendingThread mSendingThread; //发送线程对象
private String callback; //回调索引
private EUExEpsPrinterMgr euex; //通讯模块
	/**
	 * @param comport 打印机串口名称
	 * @param baudrate 打印机串口波特率
	 * @param eu 通讯模块对象
	 */
	public printerSerialPort(String comport,int baudrate,EUExEpsPrinterMgr eu) {
		this.euex=eu;
		this.comport=comport;
		this.baudrate=baudrate;
}
	
	public String getComport() {
		return comport;
	}

	/**
	 * 打开串口
	 * @param callback 回调索引
	 * @return 是否打开成功
	 */
    public boolean openSerialPort(String callback) {
    	this.callback=callback;
    	boolean sflag=true;
	try {
		// The port is opened only when none is held, so a repeated open keeps the existing device
		// and streams. The last argument, 0, is passed as given.
		if (mSerialPort==null)mSerialPort =new SerialPort(new File(comport), baudrate, 0);
	} catch (SecurityException e) {
		e.printStackTrace();
		closeSerialPort();
		sflag=false;
		SetState("fail:openException"); //打开串口异常
		return sflag;
	} catch (IOException e) {
		e.printStackTrace();
		closeSerialPort();
		sflag=false;
		SetState("fail:openException"); //打开串口异常
		return sflag;
	}
	// The streams are fetched once and kept until closeSerialPort clears them.
	if (mSerialPort != null) {
	if (mOutputStream == null) {
		mOutputStream = (FileOutputStream) mSerialPort.getOutputStream();
	}
	if (mInputStream == null) {
		mInputStream = (FileInputStream) mSerialPort.getInputStream();
	}
	sflag=true;
	}
	else {
		closeSerialPort();
		sflag=false;
		SetState("fail:nullSerialPort"); //串口驱动为空 未成功打开
	}
        return sflag;
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // Each stream is closed on its own, so one failing close does not stop the others. All
        // fields are nulled so that openSerialPort can reopen the port.
        if (mOutputStream!=null){
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mOutputStream=null;
		}
        if (mInputStream!=null){
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream=null;
			}
    	if (mSerialPort != null) {
        	mSerialPort.close();
        	mSerialPort=null;
        }
    }

    /**
     * 写入串口 获取反馈
     * @param bdata 输入byte数据
     */
    public void writeSerialData(byte[] bdata){
    	// Every call starts a new thread and returns at once; the outcome arrives later through
    	// the callback.
    	mSendingThread=new SendingThread(bdata);
    	mSendingThread.start();
    }
    
	public void SetState(String state) {
		JSONObject jsonObject = new JSONObject();
        try {
			jsonObject.put("result", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The second argument is false for every state, success included.
        euex.functionCallBackPlugin(this.callback, false,jsonObject.toString());
	}

	private class SendingThread extends Thread {
		  private byte[] mBuffer;
		  private byte[] min=new byte[20];
		        
		  public SendingThread(byte[] bdata){
			  mBuffer=bdata;
		  }  
		  public void run() {          	
		     try {
		            	// A null stream means the port was never opened or has been closed. In
		            	// that case the port is closed again and fail:mOutputStream is reported.
		            	if (mOutputStream != null) {
		            	mOutputStream.write(mBuffer);
		            	SetState("success");//发送成功
		            	}
		            	else{
		            	closeSerialPort();
		            	SetState("fail:mOutputStream"); //串口输出流异常
		            	}
		            }catch (IOException e) {
		            	e.printStackTrace();
		            	closeSerialPort();
		            	SetState("fail:sendException"); //发送异常
		            }
		    	
		        }
	}
}
