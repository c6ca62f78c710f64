/*
 * Queues print jobs for one USB printer opened through UsbCommPrinter and reports each outcome to
 * EUExEpsPrinterMgr as a JSON callback. The connection is reopened on the caller's thread, then a
 * PrintThread is queued on a single-thread executor, so this printer's writes never overlap and
 * keep their submission order. When a job fails, the connection is closed, and the next job's
 * openusb reopens it.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UsbLabelPrinter extends UsbCommPrinter {
	private static final String TAG = "UsbLabelPrinter";
	private EUExEpsPrinterMgr euex = null;
	/**
	 * This executor belongs to the instance, so ordering holds per printer only.
	 */
	private ExecutorService printerThreadExecutor = Executors.newSingleThreadExecutor();
	public UsbLabelPrinter(Context context, UsbDevice device,EUExEpsPrinterMgr euex) throws IOException {
		super(context, device);
		this.euex = euex;
	}
	
	/**
	 * 线程打印函数
	 * 
	 * @param companyid
	 *            公司ID
	 * @param jobid
	 *            任务ID
	 * @param data
	 *            打印内容
	 * @param strresult
	 *            打印结果
	 * @param strcontent
	 *            错误内容
	 * @param isreprint
	 *            是否重打
	 * @param callback
	 *            回调函数
	 */
	public void ThreadPrintfData(String companyid, String jobid, byte[] data,
			String strresult, String strcontent, String isreprint,
			String callback) {

		// The caller's result and content are used as given unless openusb throws, in which case
		// the job reports a connection failure.
		String strResult = strresult;
		String strContent = strcontent;

		try {
				this.openusb();
		} catch (Exception e) {
			e.printStackTrace();
			strResult = "fail";
			strContent = "usb connect fail!";
		}
		printerThreadExecutor.execute(new PrintThread(companyid, jobid,
				strResult, strContent, data, isreprint, callback));
	}
	
	//	命令发送	
		class PrintThread extends Thread {
			JSONObject jsonObject = new JSONObject();
			String companyid;
			String jobid;
			String result;
			String content;
			byte[] data;
			String isreprint;
			String callback;
			public PrintThread(String strCompanyid, String strJobid, String strResult, String strContent, byte[] bData, String bisreprint, String bcallback)
			{
				companyid = strCompanyid;
				jobid = strJobid;
				data = bData;
				isreprint = bisreprint;
				callback = bcallback;
				result = strResult;
				content = strContent;
			}
			
			public void run() {
				
				// Only "success" leads to a write. Any other value skips it, and a value other
				// than "fail" also skips the close, so the callback carries the caller's values.
				if(result.equals("success")){
					try
					{
						// Reopens the device if an earlier job closed it after its caller checked.
						openusb();
						write(data);
						content = "print jobs success";
					}catch(Exception e)
					{
						e.printStackTrace();
						result = "fail";
						content = "print jobs fail";
					}
				}
							
				if(result.equals("fail"))
				{
					// close sets the connection to null, so the next openusb opens the device
					// again.
					close();
				}
				
				try
				{
					jsonObject.put("companyid",companyid );
					jsonObject.put("jobid", jobid);
					jsonObject.put("result", result);
					jsonObject.put("content", content);
					jsonObject.put("isreprint", isreprint);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				// The callback runs on the executor thread, after the write or the close.
				euex.functionCallBackPlugin(callback, false, jsonObject.toString());
			}
			
		}
}
