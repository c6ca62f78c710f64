/*
 * Manages up to five USB printers through Android's UsbManager, keeping each one in three parallel
 * slot arrays that fill in order. The constructor registers a permission receiver and then asks
 * permission for every attached device. Each granted device reaches setDevice, which claims its
 * printer-class interface and stores the connection, device and bulk OUT endpoint in the next free
 * slot. Print jobs enter through ThreadPrintfData, which reconnects when no slot holds a
 * connection and queues a PrintThread on a single-thread executor, so jobs run one at a time in
 * submission order. Every write to the slots happens under the instance lock, which the receiver,
 * Closeusb and sendCommand share.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 
 * USB 打印机管理类
 * 
 */
public class USBPrinter {
	/**
	 * Created on the first getInstance call and only assigned there.
	 */
	private static USBPrinter instance = null;
	/**
	 * The PendingIntent and the IntentFilter both use this action, so the receiver gets the
	 * replies to this class's permission requests.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"; // 定义的静态字符串，应用内唯一
	private static final String TAG = "UsbAdmin";
	private UsbManager mUsbManager; // 安卓USB管理类
	private static PendingIntent mPermissionIntent = null; // 对应意图
	/**
	 * Index k of mDevice, mConnection and mEndpointOut describes the same printer. Slots 0 to
	 * mUsbPrinterCount-1 are filled and the rest stay null.
	 */
	private UsbDevice[] mDevice = {null,null,null,null,null}; // 连接的USB设备，最多5个
	private UsbDeviceConnection[] mConnection = {null,null,null,null,null};
	private UsbEndpoint[] mEndpointOut = {null,null,null,null,null};
	/**
	 * Counts the filled slots and is also the index that setDevice fills next. Closeusb resets it
	 * to 0.
	 */
	private int mUsbPrinterCount = 0;
	private EUExEpsPrinterMgr euex = null;
	private ExecutorService printerThreadExecutor;
	String USBName;

	/**
	 * 返回单实例对象
	 * 
	 * @param euex EUExEpsPrinterMgr
	 * @param context 上下文
	 * @return 单实例
	 */
	public synchronized static USBPrinter getInstance(EUExEpsPrinterMgr euex,
			Context context) {
		// Because the method is synchronized, concurrent first calls create only one instance.
		// Later calls ignore their arguments and return the first instance.
		if (instance == null) {
			instance = new USBPrinter(euex, context);
		}
		return instance;
	}

	/**
	 * USB打印机构造函数
	 * @param eu
	 * @param context
	 */
	public USBPrinter(EUExEpsPrinterMgr eu, Context context) {
		printerThreadExecutor = Executors.newSingleThreadExecutor(); // 打印事件的顺序执行
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE); // 获得系统USB管理员
		// The receiver is registered before Openusb requests permissions, so the replies to those
		// requests reach it.
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);
		
		euex = eu;
		Openusb();
		
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Takes the same monitor as Closeusb and sendCommand, so a device is never added
				// while a send or a close is walking the slots.
				synchronized (USBPrinter.this) {
					/**
					 * 得到设备信息
					 */
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					/**
					 * 得到设备权限
					 */
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// the Usb device selected for communication 选择用于通信的USB设备
						if (null != device) {
							setDevice(device,"all");							
						}
						else
						{
							// A grant that carries no device extra closes every slot.
							Closeusb();
						}
					} else {
						Log.d(TAG, "permission denied for device " + device);
					}
				}
			}
		}
	};

	/**
	 * 获取到设备句柄
	 */
	@SuppressLint("NewApi")
	private void setDevice(UsbDevice device,String strprinter) {
		UsbEndpoint ep = null;
		if (null != device) {
			UsbInterface intf = null;
			int InterfaceCount = device.getInterfaceCount();
			
			int i = 0, j = 0;
			// Ignores any device whose vendor and product ids match a stored device, so repeated
			// permission replies for one printer don't take a second slot.
			for (i = 0;i< 5;i++)
			{
				if(mDevice[i] != null)
				{
					if (mDevice[i].getVendorId() == device.getVendorId() && mDevice[i].getProductId() == device.getProductId()) 
					{
						//相同设备号发过来的，不处理。
						return;
					}
				}
			}
			
			// A device is stored only while count is 0 to 4. With five slots filled, further
			// devices are ignored.
			if(mUsbPrinterCount<=4)
			{
				// Finds the first printer-class interface that has a bulk OUT endpoint. The inner
				// break leaves i below UsbEndpointCount, and the check after the inner loop turns
				// that into an outer break, so j stays on that interface and ep on that endpoint.
				for (j = 0; j < InterfaceCount; j++) {
					intf = device.getInterface(j);
					Log.i(TAG, "接口是:" + j + "类是:" + intf.getInterfaceClass());
					if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
						int UsbEndpointCount = intf.getEndpointCount();
						for (i = 0; i < UsbEndpointCount; i++) {
							ep = intf.getEndpoint(i);
							Log.i(TAG, "端点是:" + i + "方向是:" + ep.getDirection()
									+ "类型是:" + ep.getType());
							if (ep.getDirection() == UsbConstants.USB_DIR_OUT
									&& ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { // 输出端点
								Log.i(TAG, "接口是:" + j + "端点是:" + i);
								break;
							}
						}
						if (i != UsbEndpointCount) {
							break;
						}
					}
				}
				
				// j reaches InterfaceCount only when no interface qualified. For example, a device
				// with 2 interfaces and no printer class ends with j == 2.
				if (j == InterfaceCount) {
					Log.i(TAG, "没有打印机接口");
					return;
				}
				UsbDeviceConnection connection = mUsbManager.openDevice(device); // 打开设备
				// Passing force=true lets the claim detach a kernel driver. On success the new
				// printer fills the slot at mUsbPrinterCount: with two printers stored, it goes
				// into index 2 and the count becomes 3.
				if (connection != null && connection.claimInterface(intf, true)) {
					Log.i(TAG, "打开成功");
					mConnection[mUsbPrinterCount] = connection;
					mDevice[mUsbPrinterCount] =device;
					mEndpointOut[mUsbPrinterCount] = ep;
					mUsbPrinterCount++;
				} else {
					// The count is not advanced here, so the slot stays free for the next device.
					Log.i(TAG, "打开失败");
					if (connection != null)
						connection.close();
					mConnection[mUsbPrinterCount] = null;
					mDevice[mUsbPrinterCount] =null;
					mEndpointOut[mUsbPrinterCount] = null;
				}
			}
			
			
		}
	}

	@SuppressLint("NewApi")
	public void Openusb() {
		// Requests permission for every attached device, printers or not. The replies arrive later
		// on mUsbReceiver, so no slot is filled yet when this method returns.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
				
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			
			/**
			 * 申请设备权限 如果用户同意 就会执行 mPermissonIntent
			 */
			mUsbManager.requestPermission(device, mPermissionIntent);
		}
	}

	// USB 紧急关闭函数
	@SuppressLint("NewApi")
	public synchronized void Closeusb() {
		// Closes every open connection and empties all five slots. The next job then finds no
		// connection and reconnects through conTest.
		for (int i = 0; i < 5; i++) {
			if (mConnection[i] != null) {
				mConnection[i].close(); // 关闭这条通道
				mConnection[i] = null;
			}

			mDevice[i] = null;
			mEndpointOut[i] = null;
		}
		mUsbPrinterCount = 0;	
	}

	// USB 状态
	public String GetUsbStatus(boolean Language) {
		// Reports on slot 0 only. When Language is true the text is in Chinese.
		String result;
		if (mDevice[0] == null) {
			result = Language ? "没有USB设备" : "No Usb Device!";
		} else if (mConnection[0] == null) {
			result = Language ? "Usb设备不是打印机" : "Usb device is not a printer!";
		} else {
			result = Language ? "Usb打印机打开成功" : "Usb Printer Open success！";
		}
		return result;
	}

	/**
	 * Returns true as soon as any slot holds a connection.
	 */
	public boolean GetUsbStatus() {
		boolean isHasConnection = false;
		
		for(int i = 0; i < 5; i++)
		{
			if(mConnection[i] != null)
			{
				isHasConnection = true;
				break;
			}
		}
		
		return isHasConnection;
	}

	// USB 发送
	@SuppressLint("NewApi")
	public boolean sendCommand(byte[] Content,String strprinter) {
		boolean Result = false;
		boolean failed = false;
		// The name "all", in any letter case, walks all five slots; any other name uses slot 0
		// only. Slots without a connection are skipped.
		int epall = 1;
		if(strprinter.equalsIgnoreCase("all"))
		{
			epall = 5;
		}
		synchronized (this) 
		{
			for(int epCount = 0; epCount < epall; epCount++)
			{
				if (mConnection[epCount] != null) {
					if (mEndpointOut[epCount] == null) {
						// A connected slot with no endpoint stops the loop and returns the outcome
						// so far.
						return Result;
					}
					// This waits up to 10000 ms. A negative length means the transfer failed, and one
					// failed printer fails the whole send.
					int len = mConnection[epCount].bulkTransfer(mEndpointOut[epCount],Content, Content.length, 10000); 
					if (len < 0) {
						Result = false;
						failed = true;
						Log.i(TAG, "发送失败 " + epCount);
					} else {
						Result = !failed;
						Log.i(TAG, epCount + "发送" + len + "字节数");
					}
				}
			}
			
		}
		// When no slot in range is connected, nothing is sent and false is returned.
		return Result;
	}

	/**
	 * 连接测试函数
	 * 
	 * @return boolean USB是否已连接
	 */
	public boolean conTest() {
		// Permission replies come asynchronously, so the first check can find no connection. It
		// then waits 500 ms for the receiver to store one, asks again and checks once more. An
		// interrupted sleep returns false.
		Openusb();
		if (!GetUsbStatus()) {
			try
			{
				Thread.sleep(500);
			}
			catch(Exception e)
			{
				return false;
			}
			Openusb();
			if (!GetUsbStatus()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 指令发送函数
	 * 
	 * @param data 字节数组
	 * @return 是否发送成功
	 */
	public boolean PrintfData(byte[] data) {

		// An empty printer name sends to slot 0 only.
		return sendCommand(data,"");
	}
	
	
//	命令发送	
	private class PrintThread extends Thread {
		JSONObject jsonObject = new JSONObject();
		String companyid;
		String jobid;
		String result;
		String content;
		byte[] data;
		String isreprint;
		String callback;
		String allprinter;
		public PrintThread(String strCompanyid, String strJobid, String strResult, String strContent, byte[] bData, String bisreprint, String bcallback,String strprinter)
		{
			companyid = strCompanyid;
			jobid = strJobid;
			result = strResult;
			content = strContent;
			data = bData;
			isreprint = bisreprint;
			callback = bcallback;
			allprinter=strprinter;
		}
		
		public void run() {
			// Only a job whose connection check passed is sent, and the send's outcome replaces
			// its result.
			if(result.equals("success")){
				if(!sendCommand(data,allprinter))
				{
					result = "fail";
					content = "print jobs fail";
				}else
				{
					result = "success";
					content = "print jobs success";
				}
			}
					
			// A job that failed at the check or at the send closes all slots, so the next
			// ThreadPrintfData reconnects.
			if(result.equals("fail"))
			{
				Closeusb();
			}
			
			try
			{
				// An exception from put is only printed, so the callback still goes out.
				jsonObject.put("companyid",companyid );
				jsonObject.put("jobid", jobid);
				jsonObject.put("result", result);
				jsonObject.put("content", content);
				jsonObject.put("isreprint", isreprint);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			euex.functionCallBackPlugin(callback, false, jsonObject.toString());
		}	
	}
	
	/**
	 * 
	 * 线程打印
	 * 
	 * 指令线程发送函数
	 * 
	 * @param companyid
	 *            公司ID
	 * @param jobid
	 *            任务ID
	 * @param data
	 *            打印内容
	 * @param isreprint
	 *            是否为重打任务
	 * @param callback
	 *            回调函数
	 * @param strprinter
	 *            "all" 时发送到所有打印机
	 *        
	 */
	public void ThreadPrintfData(String companyid, String jobid, byte[] data, String isreprint, String callback,String strprinter) {
		
		String strResult = "success";
		String strContent = "";
		
		try
		{
			// Runs on the caller's thread and can block about 500 ms inside conTest.
			if(!GetUsbStatus())
			{
				if(!conTest())
				{
					strResult = "fail";
					strContent = "usb connect fail!";
				}
			}
		
		}catch(Exception e)
		{
			strResult = "fail";
			e.printStackTrace();
			strContent = e.toString();
		}
		// The job is queued even after a failed connection, so every call ends in exactly one
		// callback.
		printerThreadExecutor.execute( new PrintThread(companyid,jobid, strResult,strContent,data, isreprint,callback,strprinter));
	}
	/*
	 * USB测试命令
	 */
	public String testPrinter(){
		// The test print goes to slot 0 only and is attempted even when the connection test fails.
		String strRes = "result:";
		if(conTest()){
			strRes += "USB connect success! ";
		}else{
			strRes += "USB connect fail! ";
		}
		try {
			if(PrintfData("WyMenu Data Test111!\r\nWyMenu Data Test2222!\r\n".getBytes())){
				strRes += "USB print success! ";
			}else{
				strRes += "USB print fail! ";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			strRes += "USB print send data fail! ";
		}	
		
		return strRes;
	}
}
