/*
 * Serves JavaScript calls from a web view for a point-of-sale device. The calls cover spoken and
 * tone alerts, a second-screen dialog for orders and ads, setting the system clock, launching
 * apps, and printing over network, serial, Bluetooth and USB. Each public eps method takes a
 * string array: element 0 is JSON that DataHelper.gson turns into a value object, and element 1,
 * where used, is a callback id. epsAlarmCall, epsOrderDisplay and epsAdvAddress post to mHandler
 * through sendMessageWithMsg, and onHandleMessage runs the real work; the other methods are called
 * directly. epsInit has to run first, because it starts the TTS check, the socket server and the
 * repeating order poll. Port and printer objects are kept in fields and reused across calls.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

@SuppressLint("NewApi")
public class EUExEpsPrinterMgr extends EUExBase implements TextToSpeech.OnInitListener {

	static final String func_hasneworder_callback = "uexEpsPrinterMgr.cbHasNewOrder";
	/**
	 * Global JavaScript function that sockCallBackPluginJs calls by name; callBackPluginJs only
	 * calls it when the page defines it.
	 */
	static final String func_socketjob_callback = "uexEpsPrinterMgr.cbSockJobs";
	/**
	 * A new player replaces this on each callAlarm, and its completion listener releases it.
	 */
	private MediaPlayer mpcall;
	/**
	 * Stays null until onActivityResult reports that voice data is present; callAlarm checks for
	 * null before speaking.
	 */
	private TextToSpeech tts;
	/**
	 * Request code that links the startActivityForResult call in euexInit to the branch in
	 * onActivityResult.
	 */
	private int MY_DATA_CHECK_CODE = 901;
	private String httpData = "";
	/* 以下为定时检查查询 */
	private String domain = "";
	/**
	 * hasNewOrder joins domain and checkurl into the poll address; a null or empty checkurl turns
	 * the poll into a no-op.
	 */
	private String company_id = "";
	private String checkurl = "";
	/**
	 * Stage reached by euexInit: 1 = TTS check started, 2 = socket server made, 3 = poll
	 * scheduled, 4 = done.
	 */
	private int isInit = 0;
	String mysql_datetime = "2015-01-01 01:01:01";
	/**
	 * Made on first use by epsPrintUSBInit or epsPrintUSBJob, then reused.
	 */
	private USBPrinter usbPrinter = null;
	/**
	 * Set only by epsPrintBTInit; epsGetBTList and epsPrintBTJob use it directly, so
	 * epsPrintBTInit must have returned "success" before either is called.
	 */
	private BTPrinter btPrinter = null;
	/**
	 * Made once by doubleScreen and kept after closeScreen dismisses it, so a later
	 * epsDoubleScreen only shows it again; orderDisplay and advAddress answer "no double screen"
	 * while this is null.
	 */
	private doubleScreen mDoubleScreen = null;
	private Display[] displays;
	private sockServer mSockServer;
	private ScheduledExecutorService scheduledOrderThreadPool = null;
	/**
	 * Ten slots, one per last digit of a port name; see epsLEDSerial.
	 */
	private LEDSerialPort mLedSerial[] = { null, null, null, null, null, null, null, null, null, null };
	/**
	 * One serial printer at a time; epsPrinterSerial closes and replaces it when the port name
	 * changes.
	 */
	private printerSerialPort mPrinterSerial = null;
	private S485SerialPort mS485Serial = null;
	private MultiS485SerialPort mMultiS485Serial = null;
	/**
	 * Created on first use by the USB label, USB code and device-list methods.
	 */
	private UsbPrinterUtil mUsbPrinterUtil = null;
	/**
	 * Keyed by the printer string "vendor+product". It holds both label and code printer objects,
	 * and each method casts what it gets to its own type, so a key must only ever be used for one
	 * kind.
	 */
	private Hashtable<String, UsbCommPrinter> mUsbHashtable = new Hashtable<String, UsbCommPrinter>();

	/**
	 * Only hands the context and view to EUExBase; every other field stays empty until an eps
	 * method fills it.
	 */
	public EUExEpsPrinterMgr(Context arg0, EBrowserView arg1) {
		super(arg0, arg1);
	}

	/**
	 * Ignores status, so tts counts as ready as soon as onActivityResult has built it.
	 */
	@Override
	public void onInit(int status) {
	}

	/**
	 * Releases nothing here; the order poll and socket server are stopped in destroy.
	 */
	@Override
	protected boolean clean() {
		return false;
	}

	@Override
	public void onHandleMessage(Message msg) {
		// The codes are the ones posted by epsAlarmCall, epsOrderDisplay and epsAdvAddress.
		// These handlers run on mHandler's thread, not on the caller's.
		if (msg.what == EpsPrinterUtil.SEND_ALARM_CONTENT) {
			/* tts方式自定义呼叫功能 */
			callAlarm(msg);
		}
		else if (msg.what == EpsPrinterUtil.SEND_ORDER_DISPLAY) {
			/* 前屏订单展示功能 */
			orderDisplay(msg);
		}
		else if (msg.what == EpsPrinterUtil.SEND_ADV_ADDRESS) {
			/* 广告推送设置功能 */
			advAddress(msg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Answers the voice-data check started by euexInit.
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				tts = new TextToSpeech(mContext, this);
			} else {
				// Without voice data the installer is opened and tts stays null, so callAlarm then
				// plays only the tone.
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// The order poll stops first, so that it reopens no server; mSockServer exists only once
		// epsInit has passed the socket stage.
		if (scheduledOrderThreadPool != null)
			scheduledOrderThreadPool.shutdown();
		if (mSockServer != null)
			mSockServer.closeServer();
	}

	// 初始化 TTS、SOCKET SERVER 和定时查询

	private String euexInit(String[] params) {

		// Each stage runs only while isInit is below its number and raises isInit when it
		// finishes, so an exception leaves isInit at the last finished stage and the next call
		// resumes from there. For example, if params[0] fails to parse, isInit stays 2 and the
		// next epsInit retries only the poll setup.
		JSONObject jsonObject = new JSONObject();
		// Collects one message per stage run in this call; it is replaced by "success" once isInit
		// reaches 4, so the stage messages reach the caller only after a failure.
		String content = "";
		// The same callback id goes to the socket server and to every poll reply; epsInit has
		// already checked that params has two elements.
		String callback = params[1];

		try {
			// The check result arrives later in onActivityResult; isInit moves to 1 without
			// waiting for it.
			if (isInit < 1) {
				// tts
				Intent checkIntent = new Intent();
				checkIntent
						.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
				isInit = 1;
				jsonObject.put("result", "1");
				content += "TTS load success!";
			}
			// The server listens on port 5613. resetServer and epsCBClient use mSockServer, so
			// they depend on this stage having run.
			if (isInit < 2) {
				// socket server
				mSockServer = new sockServer(5613, this, callback);
				isInit = 2;
				jsonObject.put("result", "2");
				content += "socket server start!";
			}
			if (isInit < 3) {

				// params[0] carries the domain, company id and check url used by the poll.
				InitDataVO dataVO = DataHelper.gson.fromJson(params[0],
						InitDataVO.class);

				domain = dataVO.getDomain();
				company_id = dataVO.getCompanyid();
				checkurl = dataVO.getCheckurl();
				
				// The isInit guard keeps this to one pool per instance. After a 15 s delay, the
				// task polls for new orders and resets the socket server every 15 s, until destroy.
				scheduledOrderThreadPool = Executors
						.newScheduledThreadPool(3);
				// hasNewOrder returns once it has started its own thread, so a tick does not wait
				// for the HTTP reply. If a tick throws, for example because resetServer fails, the
				// executor runs no later ticks.
				scheduledOrderThreadPool.scheduleAtFixedRate(new Runnable() {

					@Override
					public void run() {
						hasNewOrder(callback);
						mSockServer.resetServer();
					}
					// 第二个参数为首次执行的延时时间，第三个参数为定时执行的间隔时间
				}, 15, 15, TimeUnit.SECONDS);
				isInit = 3;
				jsonObject.put("result", "3");
				content += "time interval start and order check enabled!";
			}
			if (isInit < 4) {
					isInit = 4;
					jsonObject.put("result", "4");
			}
			
			if (isInit == 4) {

				isInit = 4;
				jsonObject.put("result", "4");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "success" is returned only after all four stages have finished, whether in this call or
		// an earlier one.
		if (isInit == 4)
			content = "success";
		return content;

	}

	// tts、pop呼叫接口
	private void callAlarm(Message msg) {
		// The array is the one sendMessageWithMsg put in the Bundle; with fewer than two elements
		// the method returns and no callback is sent.
		String[] params = msg.getData().getStringArray(EpsPrinterUtil.FUNCTION_PARAMS);
		if (params.length < 2) {
			return;
		}
		// params[0] holds callno, the text to speak, and mp3file, which picks the tone.
		CallDataVO dataVO = DataHelper.gson.fromJson(params[0],
				CallDataVO.class);
		JSONObject jsonObject = new JSONObject();
		String callno; 				// 呼叫内容
		String mp3file; 		// 铃声
		callno = dataVO.getCallno();
		mp3file = dataVO.getMp3file();
		// The completion listener speaks this call's number, once its own tone ends.
		try {
			// The result starts at "0" and becomes "1" only once start() returns; finally sends
			// the callback either way, with hasNext false.
			jsonObject.put("result", "0");
			mpcall = new MediaPlayer();
			mpcall.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					// QUEUE_ADD puts the number after any speech already queued; without voice data
					// tts is null and nothing is spoken. The player is released once its tone ends,
					// so each call builds a new one.
					if (callno.length() > 0 && tts != null)
						tts.speak(callno, TextToSpeech.QUEUE_ADD, null);
					arg0.release();
				}
			});
			// Any mp3file value not matched below keeps "callbefore"; matching ignores case, so
			// "ORDER" picks orderbefore.
			int Rfile = EUExUtil.getResRawID("callbefore");
			if (mp3file.equalsIgnoreCase("order")) {
				Rfile = EUExUtil.getResRawID("orderbefore");
			} else if (mp3file.equalsIgnoreCase("pay")) {
				Rfile = EUExUtil.getResRawID("paybefore");
			} else if (mp3file.equalsIgnoreCase("wxorder")) {
				Rfile = EUExUtil.getResRawID("wxorder");
			} else if (mp3file.equalsIgnoreCase("meituan")) {
				Rfile = EUExUtil.getResRawID("meituan");
			} else if (mp3file.equalsIgnoreCase("elm")) {
				Rfile = EUExUtil.getResRawID("elm");
			}
			// The raw resource lives inside the package file, so the player is given its offset
			// and length within that file; the descriptor can be closed once setDataSource
			// returns.
			AssetFileDescriptor fileDescriptor = mContext.getResources()
					.openRawResourceFd(Rfile);
			mpcall.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			fileDescriptor.close();
			// prepare() is synchronous, so it blocks mHandler's thread until the tone is loaded.
			mpcall.prepare();
			mpcall.start();
			jsonObject.put("result", "1");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			functionCallBackPlugin(params[1], false, jsonObject.toString());
		}
	}

	// 打开双屏
	private String doubleScreen(String[] params) {
		// Returns "success", "fail" or "params error"; basedir goes to the dialog constructor.
		String res = "success";
		
		if (params.length < 1)
			return "params error";
		
		DScreenDataVO dataVO = DataHelper.gson.fromJson(params[0],
				DScreenDataVO.class);
		
		String basedir = dataVO.getBasedir();
		
		// Only the first successful call builds the dialog; later calls show the same one, so a
		// new basedir is ignored.
		if( mDoubleScreen == null ){
			
			try {
			
				DisplayManager mDisplayManager;
					
				mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
		            
				displays = mDisplayManager.getDisplays();
		              
				// Index 1 needs a second display. With only one, the access throws and the method
				// returns "fail". Below API 30, TYPE_SYSTEM_ALERT lets this dialog show from an
				// application context; from API 30 on, a Presentation has a window context of its
				// own type, and setting another makes show() throw.
				mDoubleScreen = new doubleScreen(mContext.getApplicationContext(), displays[1], basedir);
				if (android.os.Build.VERSION.SDK_INT < 30)
					mDoubleScreen.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				mDoubleScreen.show();	        	
				
			}

			catch (Exception e) {
				e.printStackTrace();
				res = "fail";
			}
		}
		else
		{
			mDoubleScreen.show();
		}

		return res;
	}

	// 关闭双屏
	private String closeScreen(String[] params) {

		// "null" means no screen was ever opened; dismiss keeps the object so epsDoubleScreen can
		// show it again.
		String content;
		content = "null";
		
		if( mDoubleScreen != null ){
			mDoubleScreen.dismiss();
			content = "success";
		}

		return content;
	}

	// 订单菜品展示
	private void orderDisplay(Message msg) {
		// Same message layout as callAlarm; with fewer than two elements no callback is sent.
		String[] params = msg.getData().getStringArray(EpsPrinterUtil.FUNCTION_PARAMS);
		if (params.length < 2) {
			return;
		}
		OrderDisplayDataVO dataVO = DataHelper.gson.fromJson(params[0],
				OrderDisplayDataVO.class);
		String res = "success";
		JSONObject jsonObject = new JSONObject();
		String content = "";
		
		// Any pop other than "add" (case ignored) deletes by pid. A missing pop makes
		// equalsIgnoreCase throw, and the catch turns that into "fail" with the exception text.
		String pop; 				// 操作类型，add or del
		String pid; 				// 菜品id
		String pname; 			// 菜品名称
		String pprice;			// 菜品价格
		String picurl;			// 图片地址
		pop = dataVO.getPop();
		pid = dataVO.getPid();
		pname = dataVO.getPname();
		pprice = dataVO.getPprice();
		picurl = dataVO.getPicurl();

		try {

			if( mDoubleScreen == null ){
				res = "fail";
				content = "no double screen";
				
			}
			else if( pop.equalsIgnoreCase("add") )
				mDoubleScreen.wvtojs_orderAdd(pid, pname, picurl, pprice);
			else
				mDoubleScreen.wvtojs_orderDel(pid);

		}

		catch (Exception e) {
			e.printStackTrace();
			res = "fail";
			content = e.toString();
		}

		// The reply is built after the work, so a failure still reports pid and pop together with
		// the reason in content, which stays empty on success.
		try {

			jsonObject.put("rusult", res);
			jsonObject.put("pid", pid);
			jsonObject.put("pop", pop);
			jsonObject.put("content", content);

		} catch (Exception ej) {
			ej.printStackTrace();
		}

		functionCallBackPlugin(params[1], false, jsonObject.toString());

	}

	// 广告推送
	private void advAddress(Message msg) {
		String[] params = msg.getData().getStringArray(EpsPrinterUtil.FUNCTION_PARAMS);
		if (params.length < 2) {
			return;
		}
		AdvAddressDataVO dataVO = DataHelper.gson.fromJson(params[0],
				AdvAddressDataVO.class);
		String res = "success";
		JSONObject jsonObject = new JSONObject();
		String content = "";
		
		// "0" shows the single image from baseurl; any other value rolls the pairs in rollurl.
		String isroll; 					// 广告类型：0=单张广告，其他=滚动广告
		String[] baseurl;
		String[][] rollurl;
		
		isroll = dataVO.getIsroll();
		baseurl = dataVO.getBaseurl();
		rollurl = dataVO.getRollurl();
		
		try {

			if( mDoubleScreen == null ){
				res = "fail";
				content = "no double screen";
				
			}
			else if( isroll.equalsIgnoreCase("0"))
				mDoubleScreen.advOne(baseurl);
			else
				mDoubleScreen.advRoll(rollurl);

		}

		catch (Exception e) {
			e.printStackTrace();
			res = "fail";
			content = e.toString();
		}

		try {
			jsonObject.put("rusult", res);
			jsonObject.put("content", content);

		} catch (Exception ej) {
			ej.printStackTrace();
		}

		// The reply is sent with hasNext false whether the screen call worked or not.
		functionCallBackPlugin(params[1], false, jsonObject.toString());

	}

	// 校准时间
	private String setTime(String[] params) {
		String result = "success";
		String content = "";

		if (params.length < 1)
			return "params error";
		// params[0] carries the date-time string that is passed to date -s.
		SetTimeDataVO dataVO = DataHelper.gson.fromJson(params[0],
				SetTimeDataVO.class);
		String datetime;
		datetime = dataVO.getDateTime();
		try {
			// The commands run in a root shell: the time zone is set to GMT first, date -s sets
			// the clock, and clock -w writes it to the hardware clock. Nothing waits for the
			// process, so "success" means only that the commands were written.
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(
					process.getOutputStream());
			os.writeBytes("setprop persist.sys.timezone GMT\n");
			// 参数用单引号包裹，避免被 shell 解释
			os.writeBytes("/system/bin/date -s '"
					+ String.valueOf(datetime).replace("'", "'\\''") + "'\n");
			os.writeBytes("clock -w\n");
			os.writeBytes("exit\n");
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			result = "fail";
			content = e.toString();
		}
		if (result != "success") {
			result = content;
		}
		return result;
	}

	// 打开其他应用
	private String openOtherApp(String[] params) {
		String result = "success";
		String content = "";

		if (params.length < 1)
			return "params error";
		// params[0] carries the package name of the app to launch.
		OpenOtherAppDataVO dataVO = DataHelper.gson.fromJson(params[0],
				OpenOtherAppDataVO.class);
		String packagename;
		packagename = dataVO.getPackageName();

		try {

			PackageManager packageManager = mContext.getPackageManager();
			// getPackageInfo throws when the package isn't installed, and the exception text
			// becomes the return value.
			PackageInfo pi = packageManager.getPackageInfo(packagename, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);

			List<ResolveInfo> apps = packageManager.queryIntentActivities(
					resolveIntent, 0);

			// If the package has no launcher activity the list is empty, next() throws, and the
			// exception text is returned instead of "success".
			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String className = ri.activityInfo.name;

				Intent intent2 = new Intent(Intent.ACTION_MAIN);
				intent2.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packagename, className);
				intent2.setComponent(cn);
				mContext.startActivity(intent2);
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			result = "fail";
			content = e.toString();
		}

		if (result != "success") {
			result = content;
		}

		return result;
	}

	// 关闭手机键盘
	private String closeInput(String[] params) {

		String result;
		// Needs one element even though it reads none of them; errors come back as the exception
		// text.
		if (params.length < 1)
			return "param error";
		result = "success";
		String content = "";

		try {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mBrwView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
			result = "fail";
			content = e.toString();
		}

		if (!result.equalsIgnoreCase("success")) {
			result = content;
		}
		return result;
	}

	// 抓取定时查询的订单信息
	
	public void hasNewOrder(String Callback) {
		
		// Called by each poll tick. The address is domain followed directly by checkurl with no
		// separator added, so one of them must supply the slash between host and path.
		httpData = "";
		if (checkurl != null && checkurl.length() > 0) {
			
			String strurl = domain + checkurl;
			
			new httpThread(strurl, Callback);
			
		}
	}

	// 是否初始化成功
	
	public String epsInit(String[] params) {

		// With fewer than two elements it returns at once and isInit is left as it was.
		if (params.length < 2) {
			return "params error";
		}

		return euexInit(params);
	}

	// Tts功能
	
	public void epsAlarmCall(String[] params) {

		// Returns at once; the result comes later through the callback id in params[1], sent by
		// callAlarm on mHandler's thread.
		sendMessageWithMsg(EpsPrinterUtil.SEND_ALARM_CONTENT, params);
	}

	// 前屏功能
	
	public String epsDoubleScreen(String[] params) {

		return doubleScreen(params);
		
	}

	// 前屏关闭
	
	public String epsCloseScreen(String[] params) {

		return closeScreen(params);
	}

	// 前屏订单展示
	
	public void epsOrderDisplay(String[] params) {

		sendMessageWithMsg(EpsPrinterUtil.SEND_ORDER_DISPLAY, params);
	}

	// 广告推送设置
	
	public void epsAdvAddress(String[] params) {

		sendMessageWithMsg(EpsPrinterUtil.SEND_ADV_ADDRESS, params);
	}

	// 系统时间校准
	
	public String epsSetTime(String[] params) {

		return setTime(params);
	}

	// 打开其他应用
	
	public String epsOpenOtherApp(String[] params) {

		return openOtherApp(params);
	}

	// 关闭手机输入法
	
	public String epsCloseInput(String[] params) {

		return closeInput(params);
	}

	/* 网络打印功能接口 */
	// 获取所在网络IP地址

	public static String getHostIP() {

		// Returns null when no address qualifies or when the interfaces can't be listed.
		String hostIp = null;

		try {

			Enumeration<NetworkInterface> nis = NetworkInterface
					.getNetworkInterfaces();

			InetAddress ia = null;

			while (nis.hasMoreElements()) {

				NetworkInterface ni = nis.nextElement();

				Enumeration<InetAddress> ias = ni.getInetAddresses();

				while (ias.hasMoreElements()) {

					ia = ias.nextElement();

					if (ia instanceof Inet6Address) {

						continue;// skip ipv6

					}
					String ip = ia.getHostAddress();

					// 过滤掉127.0.0.1

					if (!"127.0.0.1".equals(ip)) {

						hostIp = ip;

						// break leaves only the inner loop, so later interfaces can overwrite
						// hostIp: the result is the first non-loopback IPv4 address of the last
						// interface that has one.
						break;

					}

				}

			}

		} catch (SocketException e) {

			e.printStackTrace();

		}

		return hostIp;
	}

	// 网络打印接口
	
	public void epsPrintNetJob(String[] params) {

		if (params.length < 2) {
			return;
		}

		// A new NetPrinter is built on every call from the printer string; failures are only
		// printed, and this method sends no callback of its own.
		PrintDataVO dataVO = DataHelper.gson.fromJson(params[0],
				PrintDataVO.class);

		String companyid = dataVO.getCompanyid();
		String jobid = dataVO.getJobid();
		String isreprint = dataVO.getIsreprint();
		String callback = params[1];

		byte[] printdata = dataVO.getprintbyte();
		String printer = dataVO.getPrinter();

		try {

			NetPrinter netPrinter = new NetPrinter(printer, this);
			netPrinter.PrintfData(printdata, jobid, companyid, isreprint,
					callback);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void epsPrintCode(String[] params) {

		if (params.length < 2) {
			return;
		}

		PrintCodeVO dataVO = DataHelper.gson.fromJson(params[0],
				PrintCodeVO.class);

		String callback = params[1];

		try {

			// CodePrinter gets the whole value object and the callback id; exceptions here are
			// only printed.
			CodePrinter codePrinter = new CodePrinter(dataVO, this, callback);
			codePrinter.PrintfData();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// LED
	public String epsLEDSerial(String[] params) {
		// Returns the string "true" only when the port opened and the data was written.
		String result = "false";
		int portItem = 0;
		if (params.length < 2) {
			return result;
		}
		SerialDataVO dataVO = DataHelper.gson.fromJson(params[0],
            			SerialDataVO.class);
		String sComport = dataVO.getComport();
		try
		{
			// The slot is the last character of the port name, so "/dev/ttyS3" uses slot 3. A
			// non-digit last character leaves slot 0. mLedSerial holds slots 0 to 9.
			portItem = Integer.parseInt(sComport.substring(sComport.length() - 1));
		}catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		String callback = "";
		if(params.length >1)
		    callback = params[1];
		int sbaudrate = dataVO.getBaudrate();
		// There is one port object per slot, closed and replaced when another port name comes to
		// its slot. Once it exists, baud rates from later calls for that port are ignored.
		if(mLedSerial[portItem] != null && !sComport.equals(mLedSerial[portItem].getComport()))
		{
			mLedSerial[portItem].closeSerialPort();
			mLedSerial[portItem] = null;
		}
		if(mLedSerial[portItem] == null)
		{
			mLedSerial[portItem] = new LEDSerialPort(sComport,sbaudrate,this);
		}
		byte[] leddata = dataVO.getLedData();
		try {
		    // If the port fails to open nothing is written and "false" is returned.
		    if(mLedSerial[portItem].openSerialPort(callback)){
		        mLedSerial[portItem].writeSerialData(leddata);
		        result = "true";
		    }
		} catch (Exception e){
			result = "false";
		    e.printStackTrace();
		}
		return result;
	}

	public void epsCom485(String[] params){
	    if (params.length < 2) {
            return;
        }
	    String callback = params[1];
	    S485DataVO dataVO = DataHelper.gson.fromJson(params[0],
                S485DataVO.class);
        String sComport = dataVO.getComport();
        int sbaudrate = dataVO.getBaudrate();
        // A single object serves every port; unlike the LED slots, port and baud rate are passed
        // again on each open.
        if(mS485Serial == null)
        {
            mS485Serial = new S485SerialPort(this);
        }
        byte[] comData = dataVO.getComData();
        try {
            if(mS485Serial.openSerialPort(sComport,sbaudrate,callback)){
                mS485Serial.writeSerialData(comData);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
	}
	
	public void epsMulti485(String[] params){
	    if (params.length < 2) {
            return;
        }
	    String callback = params[1];
	    // params[0] is parsed as a multi-port request and passed whole to both open and write.
	    MultiS485DataVO dataVO = DataHelper.gson.fromJson(params[0], MultiS485DataVO.class);
	    try {
            if(mMultiS485Serial == null) {
                mMultiS485Serial = new MultiS485SerialPort(this);
            }
            if(mMultiS485Serial.openSerialPort(dataVO,callback)){
                mMultiS485Serial.writeSerialData(dataVO, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other serial methods, an exception here is reported to JavaScript, with
            // hasNext true and the text "Exception".
            functionCallBackPlugin(callback, true, "Exception");
        }
	}
	
	// 串口打印
	public void epsPrinterSerial(String[] params) {
		
		if (params.length < 2) {
			return;
		}

		PrintDataVO dataVO = DataHelper.gson.fromJson(params[0],
				PrintDataVO.class);

		String companyid = dataVO.getCompanyid();
		String jobid = dataVO.getJobid();
		String isreprint = dataVO.getIsreprint();
		String callback = params[1];

		byte[] printdata = dataVO.getprintbyte();
		String printer = dataVO.getPrinter();
		// 打印机地址格式：串口:波特率
		String[] printerAddress = printer.split(":");

		if(mPrinterSerial != null && !printerAddress[0].equals(mPrinterSerial.getComport()))
		{
			mPrinterSerial.closeSerialPort();
			mPrinterSerial = null;
		}
		if(mPrinterSerial == null)
		{
			// printer has the form port:baud, so "/dev/ttyS1:9600" opens /dev/ttyS1 at 9600. The
			// object is made again only for another port, so a later baud rate alone is ignored.
			mPrinterSerial = new printerSerialPort(printerAddress[0],Integer.parseInt(printerAddress[1]),this);
		}

		try {

			if(mPrinterSerial.openSerialPort(callback)){
				mPrinterSerial.writeSerialData(printdata);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 以下为蓝牙打印接口
	
	public String epsPrintBTInit(String[] params) {

		String result;
		result = "success";
		
		// The result is "BT init fail" only when getInstance returns null.
		btPrinter = BTPrinter.getInstance(this);
		if(btPrinter == null){
			result = "BT init fail"; 
		}
		return result;
	}

	@SuppressLint("NewApi")
	
	public String epsGetBTList(String[] params) {

		// The device list's own toString form is returned as is.
		return btPrinter.getBTList().toString();
	}
	
	@SuppressLint("NewApi")
	
	public void epsPrintBTJob(String[] params) {
		
        if (params.length < 2) {
            return;
        }

        PrintDataVO dataVO = DataHelper.gson.fromJson(params[0],
                PrintDataVO.class);

        String companyid = dataVO.getCompanyid();
        String jobid = dataVO.getJobid();
        String isreprint = dataVO.getIsreprint();
        byte[] printdata = dataVO.getprintbyte();
        String callback = params[1];
        String printer = dataVO.getPrinter();// BT ADDRESS

        // The printer field holds the Bluetooth address; this method returns nothing and sends no
        // callback itself.
        btPrinter.ThreadPrintfData(companyid, jobid, printer, printdata, isreprint, callback);
	}

	// 以下为USB打印接口
	
	public String epsPrintUSBInit(String[] params) {

		String result, str;
		String content = "";

		result = "success";
		str = "success";
		
		// getInstance is called only once, but Openusb runs on every call; the method returns
		// "success" in every case.
		if (usbPrinter == null) {
			usbPrinter = USBPrinter.getInstance(this, mContext);
			content = "usb printer init success!";
		}
		
		usbPrinter.Openusb();

		if (str != "success") {
			result = str;
		}

		return result;
	}

	
	public void epsPrintUSBJob(String[] params) {
		
        if (params.length < 2) {
            return;
        }

        PrintDataVO dataVO = DataHelper.gson.fromJson(params[0],
                PrintDataVO.class);

        String companyid = dataVO.getCompanyid();
        String jobid = dataVO.getJobid();
        String isreprint = dataVO.getIsreprint();
        byte[] printdata = dataVO.getprintbyte();
        String callback = params[1];
        String strprinter = dataVO.getPrinter();

        // Created here too, so a job can run without epsPrintUSBInit, though Openusb is then not
        // called by this path.
        if (usbPrinter == null)
		{
			usbPrinter = USBPrinter.getInstance(this, mContext);
        }
        usbPrinter.ThreadPrintfData(companyid, jobid, printdata, isreprint, callback, strprinter);

	}
	
	public void epsPrintUSBLabel(String[] params) {
		if (params.length < 2) {
			return;
		}

		PrintDataVO dataVO = DataHelper.gson.fromJson(params[0],
				PrintDataVO.class);

		String companyid = dataVO.getCompanyid();
		String jobid = dataVO.getJobid();
		String isreprint = dataVO.getIsreprint();
		byte[] printdata = dataVO.getprintbyte();
		String callback = params[1];
		// For example "1234+5678" is split on the plus sign and parsed as decimal vendor 1234 and
		// product 5678.
		String printer = dataVO.getPrinter();// VendorID + ProductID

		String strResult="success";
		String strContent="";

		UsbLabelPrinter usblabel = (UsbLabelPrinter)mUsbHashtable.get(printer);
		if (usblabel == null) {
			try {
				if(mUsbPrinterUtil == null)
					mUsbPrinterUtil = new UsbPrinterUtil(mContext);

				String[] vpid = printer.split("\\+");
				// With no plus sign it returns with no callback.
				if(vpid.length < 2)
					return;
				UsbDevice labelDevice = mUsbPrinterUtil.findUsbPrinter(Integer.parseInt(vpid[0]), Integer.parseInt(vpid[1]));
				usblabel = new UsbLabelPrinter(mContext, labelDevice, this);
				mUsbHashtable.put(printer, usblabel);
			} catch (Exception e) {
				e.printStackTrace();
				strResult = "fail";
				strContent = "init usb device failed!";
			}
		}
		if(usblabel != null){
			usblabel.ThreadPrintfData(companyid, jobid, printdata,
					strResult, strContent, isreprint, callback);
		}
	}

	public void epsPrintUSBCode(String[] params) {
		if (params.length < 2) {
			return;
		}

		PrintCodeVO dataVO = DataHelper.gson.fromJson(params[0],
				PrintCodeVO.class);

		String companyid = dataVO.getCompanyid();
		String jobid = dataVO.getJobid();
		String isreprint = dataVO.getIsreprint();
		// The same flow as epsPrintUSBLabel, but the bytes come from getByteContent and the
		// printer is cached as a code printer.
		byte[] printdata = dataVO.getByteContent();
		String callback = params[1];
		String printer = dataVO.getPrinter();// VendorID + ProductID

		String strResult="success";
		String strContent="";

		UsbCodePrinter usbcode = (UsbCodePrinter)mUsbHashtable.get(printer);
		if (usbcode == null) {
			try {
				if(mUsbPrinterUtil == null)
					mUsbPrinterUtil = new UsbPrinterUtil(mContext);

				String[] vpid = printer.split("\\+");
				if(vpid.length < 2)
					return;
				UsbDevice codeDevice = mUsbPrinterUtil.findUsbPrinter(Integer.parseInt(vpid[0]), Integer.parseInt(vpid[1]));
				usbcode = new UsbCodePrinter(mContext, codeDevice, this);
				mUsbHashtable.put(printer, usbcode);
			} catch (Exception e) {
				e.printStackTrace();
				strResult = "fail";
				strContent = "init usb device failed!";
			}
		}
		if(usbcode != null){
			usbcode.ThreadPrintfData(companyid, jobid, printdata,
					strResult, strContent, isreprint, callback);
		}
	}
	
	public void epsPrintVPlist(String[] params)
	{
		if (params.length < 2) {
			return;
		}

		// The reply carries the outcome, an error note and the list of attached devices' vendor
		// and product ids, which stays null when listing fails.
		JSONObject jsonObject = new JSONObject();
		String res,content;
		res = "success";
		content = "";
		
		String callback = params[1];
		List<String> vplist = null;

		try{
			if(mUsbPrinterUtil == null)
				mUsbPrinterUtil = new UsbPrinterUtil(mContext);
			vplist = mUsbPrinterUtil.getUsbVPidList();
				
		} catch (Exception e){
			e.printStackTrace();
			res = "fail";
			content = "error";
		}

		try {
			jsonObject.put("rusult", res);
			jsonObject.put("content", content);
			jsonObject.put("vplist", vplist);
		} catch (Exception ej) {
			ej.printStackTrace();
		}
		functionCallBackPlugin(callback, false, jsonObject.toString());
	}
	
	/**
	 * Sends msg for jobid to the socket client named by sockid; mSockServer exists only once
	 * epsInit has passed its socket stage.
	 */
	public void epsCBClient(String[] params)
	{
		if (params.length < 1) {
			return;
		}
		
		ClientDataVO dataVO = DataHelper.gson.fromJson(params[0],
				ClientDataVO.class);
		
		String sockid = dataVO.getSockid();
		String jobid = dataVO.getJobid();
		String msg = dataVO.getMsg();
		mSockServer.sendToClient(sockid, jobid, msg);
	}

	// ////////////////////////消息处理//////////////////////////////////////

	public void sendMessageWithMsg(int funcode, String[] params) {
		// Without a handler the request is dropped and no callback is ever sent.
		if (mHandler == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = funcode;
		msg.obj = this;
		Bundle bundle = new Bundle();
		bundle.putStringArray(EpsPrinterUtil.FUNCTION_PARAMS, params);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		return;
	}

	// //////////////////////////按方法名回调JS///////////////////////////

	public void callBackPluginJs(String methodName, String jsonData) {
		// For method f and data {"a":1} this builds javascript:if(f){f("{\"a\":1}");}, so the page
		// receives the JSON as a string and must parse it itself.
		String js = "javascript:" + "if(" + methodName + "){" + methodName
				+ "(" + toJsString(jsonData) + ");}";
		onCallback(js);
	}

	private static String toJsString(String value) {
		// quote() escapes quotes, backslashes and control characters. U+2028 and U+2029 are legal
		// inside JSON strings, but older JavaScript engines treat them as line ends inside a
		// string literal, so they are escaped as well.
		return JSONObject.quote(value)
				.replace(String.valueOf((char) 0x2028), "\\u2028")
				.replace(String.valueOf((char) 0x2029), "\\u2029");
	}

	// ////////////////////普通回调////////////////////////////////////
	// can set hasNext true 是否有后续回调
	public void functionCallBackPlugin(String functionName, boolean hasNext,
			String jsonData) {
		String printerFuncId = null;
		if (functionName != null && functionName.length() >= 0) {
			printerFuncId = functionName;
		}
		if (printerFuncId != null) {
			callbackToJs(Integer.parseInt(printerFuncId), hasNext, jsonData);
		}
	}

	/**
	 * Same id rule as functionCallBackPlugin, with a type label added; httpThread uses
	 * "timeinterval".
	 */
	public void functionCallBackPluginWithType(String functionName, boolean hasNext,
			String type, String jsonData) {
		String printerFuncId = null;
		if (functionName != null && functionName.length() >= 0) {
			printerFuncId = functionName;
		}
		if (printerFuncId != null) {
			callbackToJs(Integer.parseInt(printerFuncId), hasNext, type,
					jsonData);
		}
	}

	/**
	 * Calls a fixed global function by name rather than through a callback id.
	 */
	public void sockCallBackPluginJs(String jsonData) {
		callBackPluginJs(func_socketjob_callback, jsonData);
	}

	// ////////////////////直接查询回调////////////////////////////////////

	public class httpThread extends Thread {

		private String uri = "";
		private String callback = "";

		/**
		 * The thread starts itself in its constructor, so every hasNewOrder call sends one request
		 * on a new thread.
		 */
		public httpThread(String turi, String tcallback) {

			uri = turi;
			callback = tcallback;
			start();

		}

		@Override
		public void run() {

			HttpURLConnection connection = null;
			String result = "false";
			try {

				URL url = new URL(uri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				// Connecting and reading each time out after 8 s, and the error path then reports
				// "false".
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(8000);
				InputStream in = connection.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder response = new StringBuilder();
				String strLine;
				while ((strLine = reader.readLine()) != null) {
					// Lines are joined with no separator, so line breaks in the response body are
					// lost.
					response.append(strLine);
				}
				result = response.toString();

			} catch (MalformedURLException e) {

				e.printStackTrace();
				result = "false";
			} catch (Exception e) {

				e.printStackTrace();
				result = "false";
			} finally {

				if (connection != null) {
					connection.disconnect();
				}

				// finally always reports, including "false" after any error, and uses hasNext true
				// because the poll keeps reusing the same callback id.
				functionCallBackPluginWithType(callback, true, "timeinterval",
						result);
			}
		}
	}
	//////////////////////////////////////////////////////

}
