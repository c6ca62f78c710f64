/*
 * Shows a WebView on a second display and drives its page from Java. After onCreate loads basedir,
 * callers push content and order rows into the page by loading javascript: URLs, with every
 * argument escaped by jsString. Rolling adverts run on background threads, and each thread posts
 * every item back to the WebView's thread. advRoll and advOne both increment the shared curthread
 * counter, and any rotation thread whose own id no longer matches stops, so only the latest call
 * drives the screen. wv exists only after onCreate, so the wvtojs_ and adv methods need the
 * presentation to have been shown first.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * @brief
 *  支持双屏输出的类。
 *
 */
@SuppressLint("NewApi") 
public class doubleScreen extends Presentation {

	/**
	 * Generation counter for advert rotation. Each advRoll or advOne call increments it, which
	 * invalidates every earlier rotation thread.
	 */
	public int curthread=0; //当前线程ID 初始化为0
	public WebView wv; //承载webview
	String basedir; //初始HTML目录
	Context mOuterContext; //上下文
	/**
	 * @param outerContext 上下文
	 * @param display Display
	 * @param basedir HTML目录
	 */
	public doubleScreen(Context outerContext, Display display,String basedir) {
		super(outerContext, display);
		this.basedir=basedir;
		mOuterContext=outerContext;
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_uex_demo_test_view"));
		wv=findViewById(EUExUtil.getResIdID("doubleScreenWV"));
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setTextSize(WebSettings.TextSize.LARGER);
        // Page scripts reach WebAppInterface through the global name Androidwymenuprinter.
        wv.addJavascriptInterface(new WebAppInterface(mOuterContext), "Androidwymenuprinter");
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setWebViewClient(new WebViewClient() {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                }
        });
        wv.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		if (newProgress == 100) {  
        		super.onProgressChanged(view, newProgress);} 
        		super.onProgressChanged(view, newProgress);  
        		}  
        });
        wv.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        		return super.onJsAlert(view, url, message, result);
        	}
        });
        wv.loadUrl(this.basedir);
	}

	/**
	 * 将参数转为已转义的JS字符串字面量
	 * @param value 参数文本
	 * @return JS字符串字面量
	 */
	private static String jsString(String value)
	{
		// String.valueOf turns null into the text null. quote wraps the value in double quotes and
		// escapes quotes and backslashes, so a"b becomes "a\"b" and stays one string literal
		// inside the generated script call.
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * 兼容接口：调用js端实现双屏联动
	 * @param strContent 内容/url
	 * @param strType 类型，如 img
	 */
	public void wvtojs_setContent(String strContent,String strType)
	{
		// For example, ("x.png","img") loads javascript:wvtojs_setContent("x.png","img").
		wv.loadUrl("javascript:wvtojs_setContent("+jsString(strContent)+","+jsString(strType)+")");
	}
	/**
	 * 兼容接口 调用js端 删除订单项
	 * @param pid prodID 产品ID ，订单内唯一
	 */
	public void wvtojs_orderDel(String pid)
	{
		wv.loadUrl("javascript:wvtojs_orderDel("+jsString(pid)+")");
	}
	/**
	 * 兼容接口 调用js端 添加订单项
	 * @param pid prodID 产品ID ，订单内唯一
	 * @param pname prodName 产品名称
	 * @param ppic prodPic 产品图片
	 * @param pprice prodPrice 产品价格
	 */
	public void wvtojs_orderAdd(String pid,String pname,String ppic,String pprice)
	{
		wv.loadUrl("javascript:wvtojs_orderAdd("+jsString(pid)+","+jsString(pname)+","+jsString(ppic)+","+jsString(pprice)+")");
	}
	/**
	 * 兼容接口 对接滚动广告条与荧幕默认广告
	 * @param rollurl 广告条信息数组 [url,ftype,midsec] url
	 */	
	public void advRoll(String[][] rollurl){
		// Incrementing before the new thread starts makes any running rotation see a different id,
		// so it stops at its next check.
		this.curthread++;
		advThread advt=new advThread(this.curthread,rollurl);
		new Thread(advt).start();
	}
    
	 /**
	 * 兼容接口 对接过程广告条与荧幕过场广告
	 * @param baseurl 广告信息数组 [url,ftype] url
	 */	
	public void advOne(String[] baseurl){
		// Stops any running rotation in the same way as advRoll, then shows this single item,
		// which stays until the next call.
		this.curthread++;
		wvtojs_setContent(baseurl[0],baseurl[1]);
	}
	   
	/**
	 * Each advroll row is read as [url, type, delay in ms], and the rows are shown in order and
	 * repeated until curthread changes. For example,
	 * {{"a.png","img","3000"},{"b.png","img","5000"}} shows a.png for 3 s, then b.png for 5 s,
	 * then a.png again. A non-numeric delay or a row with fewer than three entries throws, lands
	 * in the catch, and the rotation ends.
	 */
	private class advThread implements Runnable { //循环轮播广告 当前线程ID变化后线程结束
		private  int nowthread;
		String[][] advroll;
		
		String resurl="";
		String restype="img";
		
		public advThread(int tnowthread,String[][] tadvroll){
			this.nowthread=tnowthread;
			this.advroll=tadvroll;
		}	
		public void run() {
			int ri=0;
			try{for(;;){
				if (curthread!=this.nowthread) break;
			    for(ri=0;ri<this.advroll.length&&curthread==this.nowthread;ri++){
				 this.resurl=this.advroll[ri][0];
				 this.restype=this.advroll[ri][1];	
				 wv.post(new Runnable() {
							@Override
						    public void run() {                               
						     	// The id is checked again on the UI thread because curthread may
						     	// have changed while this runnable waited in the queue.
						     	if (curthread==nowthread) wvtojs_setContent(resurl,restype);
						  }
						});
				 Thread.sleep(Integer.parseInt(this.advroll[ri][2]));}}}
			catch(Exception er) {
				er.printStackTrace();
			}
		}
    }
	
	/**
	 * Instantiate the interface and set the context
	 */
	public class WebAppInterface {
		Context mContext;
		/** Instantiate the interface and set the context 
		 * @param c Context 上下文
		 * */
		WebAppInterface(Context c) {
			mContext = c;
		}
		/**
		 * 测试接口
		 * @return padinfotest
		 */
		@JavascriptInterface
		public String getPadInfo()
		{
			// Returns the same fixed text on every call, whatever the context.
			return "padinfotest";
		}
	}

}
