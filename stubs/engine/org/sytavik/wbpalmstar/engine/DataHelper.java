// Stand-in for the hybrid-app engine's DataHelper (the engine is a host that no registry serves):
// the one shared Gson that plug-ins use to read their JSON params.
package org.sytavik.wbpalmstar.engine;

import com.google.gson.Gson;

public class DataHelper {

	public static Gson gson = new Gson();
}
