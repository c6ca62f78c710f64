// Stand-in for the hybrid-app engine's EBrowserView: the web view that shows the page and gets the
// plug-in's scripts.
package org.sytavik.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

	public EBrowserView(Context context) {
		super(context);
	}
}
