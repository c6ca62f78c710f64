// Stand-in for the hybrid-app engine's EUExBase, the base class of every plug-in: it holds the
// context, the page's view and a main-thread handler, starts activities from the page's activity
// and hands callbacks to the page as scripts.
package org.sytavik.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

	protected Context mContext;
	protected EBrowserView mBrwView;
	/** Hands the plug-in's messages to onHandleMessage on the main thread. */
	protected Handler mHandler;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
		EUExUtil.sContext = context.getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onHandleMessage(msg);
			}
		};
	}

	protected abstract boolean clean();

	public void onHandleMessage(Message msg) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void destroy() {
		clean();
	}

	public void startActivity(Intent intent) {
		((Activity) mBrwView.getContext()).startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		((Activity) mBrwView.getContext()).startActivityForResult(intent, requestCode);
	}

	/** Gives args, as strings, to the page's callback with this id, and whether more follow. */
	public void callbackToJs(int id, boolean hasNext, Object... args) {
		StringBuilder js = new StringBuilder("javascript:if(window.uexCallback){uexCallback.callback(")
				.append(id).append(',').append(hasNext);
		for (Object arg : args) {
			js.append(',').append(JSONObject.quote(String.valueOf(arg)));
		}
		onCallback(js.append(");}").toString());
	}

	/** Runs the script in the page. */
	public void onCallback(String script) {
		mBrwView.loadUrl(script);
	}
}
