/*
 * Queues print jobs for one USB printer opened through UsbCommPrinter and reports each outcome as
 * a JSON callback through EUExEpsPrinterMgr. ThreadPrintfData tries openusb on the caller's thread
 * and then hands a PrintThread to a single-thread executor, so this printer's writes run one at a
 * time in order. A failed job closes the connection, and the next job's openusb reopens it.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UsbCodePrinter extends UsbCommPrinter {
	private static final String TAG = "UsbCodePrinter";
	private EUExEpsPrinterMgr euex = null;
	/**
	 * Each instance has its own executor, so jobs are ordered within one printer but not across
	 * printers.
	 */
	private ExecutorService printerThreadExecutor = Executors.newSingleThreadExecutor();
	public UsbCodePrinter(Context context, UsbDevice device,EUExEpsPrinterMgr euex) throws IOException {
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

		// The caller's result and content pass through unchanged unless openusb throws, which
		// turns the job into a connection failure.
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
				
				// Any result other than "success" skips the write. A result that is neither
				// "success" nor "fail" also skips the close, and the callback carries the caller's
				// values.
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
					// close releases the interface and sets the connection to null, so the next
					// openusb opens the device again.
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
				// The callback runs on the executor thread.
				euex.functionCallBackPlugin(callback, false, jsonObject.toString());
			}
			
		}
}
