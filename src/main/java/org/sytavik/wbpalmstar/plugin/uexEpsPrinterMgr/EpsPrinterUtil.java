/*
 * Constants only: the key string "params" and ten int codes, 0 through 9, each named for a kind of
 * send request, with no two codes sharing a value.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

public class EpsPrinterUtil {

	public static final String FUNCTION_PARAMS = "params";
	
	public static final int SEND_INIT_CONTENT = 0;
	public static final int SEND_PRINT_CONTENT = 1;
	public static final int SEND_ALARM_CONTENT = 2;
	public static final int SEND_DOUBLE_SCREEN = 3;
	public static final int SEND_CLOSE_SCREEN = 4;
	public static final int SEND_ORDER_DISPLAY = 5;
	public static final int SEND_ADV_ADDRESS = 6;
	public static final int SEND_SET_TIME = 7;
	public static final int SEND_OPEN_OTHERAPP = 8;
	public static final int SEND_MULTI_485 = 9;

}
