/*
 * Sends print jobs to a Bluetooth printer over one RFCOMM socket, which stays open between jobs
 * and is shared through a single lazily created instance. ThreadPrintfData runs on the caller's
 * thread to open or reuse the connection, reconnecting when the requested address differs. It then
 * queues a PrintThread on a single-thread executor, so jobs write one at a time in submission
 * order and each reports a JSON result through the plugin callback. A failure at either the
 * connect or the write stage closes the socket, so the next job for the same printer connects
 * again. getBTList separately reports the paired devices without connecting.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BTPrinter {
	
	// 蓝牙连接
	private BluetoothAdapter mBluetoothAdapter = null;//蓝牙适配器
	private BluetoothDevice  mBluetoothDevice  = null;//蓝牙终端
	private BluetoothSocket  mBluetoothSocket  = null; // bi-directional client-to-client data path

	private static BTPrinter instance = null;
	private EUExEpsPrinterMgr euex;
	private ExecutorService printerThreadExecutor = null;
	private OutputStream mOutputStream = null;
	
	/**
	 * Service record UUID that every socket created in ThreadPrintfData is built against.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Creates the shared object on the first call and returns it; the eu passed on any later call
	 * is ignored, so callbacks keep going to the first plugin instance.
	 */
	public static synchronized BTPrinter getInstance(final EUExEpsPrinterMgr eu){
		if(instance == null){
			instance = new BTPrinter(eu);			
		}
		return instance;
	}
	
	/**
	 * The adapter is null on a device without Bluetooth. getBTList checks for that, while in
	 * ThreadPrintfData the resulting exception is caught and reported as a failed job.
	 */
	public BTPrinter(final EUExEpsPrinterMgr eu){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		euex=eu;
		//初始化单线程
		printerThreadExecutor = Executors.newSingleThreadExecutor();
	}
	
    /**
     * Blocks the caller until the socket connects or fails, then queues the write. The connect
     * outcome is handed to the job, so a failed connect still produces a callback, in queue order,
     * with "fail" and the exception text.
     */
    public void ThreadPrintfData(final String companyid,final String jobid,final String printer,final byte[] data,final String isreprint,final String callback) {
		String strResult = "success";
		String strContent = "";
		try{			
			// On the first call the printer string goes straight to getRemoteDevice, which throws
			// on a malformed address; that is reported as a failed job.
			if(mBluetoothDevice == null){//没有初始化	
				mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(printer);
				mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);            
	            mBluetoothSocket.connect();
			}
			else{
				// A different address means connecting afresh to the requested printer, once the jobs
				// queued for the old one are written and its link is closed.
				if(mBluetoothDevice.getAddress().equalsIgnoreCase(printer)==false){
					//不是同一个打印机	
					printerThreadExecutor.submit(new Runnable() {
						public void run() {
							close();
						}
					}).get();
					// Reached only after get() returns, so these assignments never overlap with
					// close() running on the executor thread.
					mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(printer);
					mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);          
		            mBluetoothSocket.connect();
				}
				else{
					//是同一个打印机
					if(mBluetoothSocket == null){
						mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);            
						mBluetoothSocket.connect();
					}
				}
			}
			
			// The queued task reads the mOutputStream field when it runs; a change of printer waits
			// for it, so that is the stream fetched here.
			mOutputStream = mBluetoothSocket.getOutputStream();
    	}catch(Exception e){
    		// Whatever opened before the failure is closed, and the job is still queued; it then
    		// skips the write and only reports.
    		strResult = "fail";
    		strContent = e.toString();
    		e.printStackTrace();	  
    		close();
    	}     
			
    	//执行打印线程
    	printerThreadExecutor.execute(new PrintThread(companyid, jobid, strResult, strContent, data, isreprint, callback));       
    }

    
	/**
	 * Runs on the executor thread through run(); start() is never called on it. Holds one job's
	 * inputs, and run() overwrites result and content with the write outcome.
	 */
	private class PrintThread extends Thread {
		String companyid;
		String jobid; 
		String result;
		String content;
		byte[] data;
		/**
		 * Built once per job; a failed put is only logged, so the callback may carry fewer keys.
		 */
		JSONObject jsonObject = new JSONObject();
		String isreprint;
		String callback;	
		
		public PrintThread(final String strCompanyid,final String strJobid,final String strResult,final String strContent,final byte[] bData,final String bisreprint,final String bcallback)
		{
			companyid = strCompanyid;
			jobid = strJobid;
			result = strResult;
			content = strContent;
			data = bData;
			isreprint = bisreprint;
			callback = bcallback;			
		}
		
		@Override
		public void run() {			
			// Writes only when the connect step succeeded, using the stream field as it stands
			// when the job runs.
			if(result.equals("success")){
				try{
	    			mOutputStream.write(data);
	    			mOutputStream.flush();
	    			result = "success";
					content = "";
	    		}catch(Exception e){
	    			result = "fail";
	    			content = e.toString();
	    			e.printStackTrace();
	    			close();
	    		}		
			}
		
			
			// Covers both a failed connect and a failed write. close() skips fields that are
			// already null, so calling it twice is harmless.
			if(result.equals("fail")){
				//发送打印数据异常，关闭连接
				close();
			}
			try{
				jsonObject.put("companyid", companyid);
				jsonObject.put("jobid", jobid);
				jsonObject.put("result", result);
				jsonObject.put("content", content);			
				jsonObject.put("isreprint", isreprint);
			}catch(Exception e){
				e.printStackTrace();
			}
			// Invoked from the executor thread once per job, whatever the outcome.
			euex.functionCallBackPlugin(callback, false, jsonObject.toString());
		}
	}
    
    
	/**
	 * Closes the stream before the socket and nulls each field only after its close succeeds. If a
	 * close throws, the remaining steps are skipped and the fields keep their references. This
	 * method is called from both the caller's thread and the executor thread.
	 */
	public void close(){
		try{
			if(mOutputStream != null){	            
				mOutputStream.close();
				mOutputStream = null;
			}
			
			if(mBluetoothSocket != null){
				mBluetoothSocket.close();
	            mBluetoothSocket = null;       
			}
		}
		catch(Exception ex){
			ex.printStackTrace();			
		}
	}
    
	/**
	 * Reports "success" with content set to the list's toString, e.g. "[name#address,
	 * name#address]". Otherwise it reports "fail" with a fixed message when there is no adapter or
	 * Bluetooth is off, or with the exception text.
	 */
	public JSONObject getBTList(){
		JSONObject jsonObject = new JSONObject();//返回结果		
		List<String> pairedDeviceList = new ArrayList<String>();//返回结果
		String strResult = "success";
		String strContent = "";
    	try{
    		if(mBluetoothAdapter == null){//设备没有适配器
    			jsonObject.put("result", "fail");
    			jsonObject.put("content", "\u8bbe\u5907\u6ca1\u6709\u84dd\u7259\u9002\u914d\u5668");
    			// Returns early with its own keys, so the put block below is not reached.
    			return jsonObject;
    		}
    		
    		if(mBluetoothAdapter.isEnabled()){//蓝牙已打开
    			mBluetoothAdapter.getName();
    			
    			//获取已经配对过的设备
    	        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();    	
    	        for(BluetoothDevice dev : pairedDevices) {
    	            // A device whose name is null yields the text "null" before the '#'.
    	            String nameAndAddress = dev.getName()+"#"+dev.getAddress();
    	            pairedDeviceList.add(nameAndAddress);
    	        }    	        
    	        strResult = "success";
    			strContent = pairedDeviceList.toString();
    		}else{//蓝牙没有打开                
    			strResult = "fail";
    			strContent = "\u8bbe\u5907\u6ca1\u6709\u6253\u5f00";
    		}        	
    	}catch(Exception e){
    		strResult = "fail";
			strContent = e.toString();
    	}  
    	
    	try{
    		jsonObject.put("result", strResult);
    		jsonObject.put("content", strContent);  
    	}catch(Exception e){
			e.printStackTrace();
		}     	
    	return jsonObject;
	}
    

}
