// Stand-in for the hybrid-app engine's EUExUtil: resource ids looked up by name in the app's
// package, as plug-ins have no R of their own.
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

	/** The app's context, set by EUExBase when the engine creates a plug-in. */
	static Context sContext;

	public static int getResRawID(String name) {
		return getResID(name, "raw");
	}

	public static int getResLayoutID(String name) {
		return getResID(name, "layout");
	}

	public static int getResIdID(String name) {
		return getResID(name, "id");
	}

	private static int getResID(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}
}
