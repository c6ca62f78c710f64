/*
 * Activity that finishes as soon as it is created, so it never shows a screen of its own.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.app.Activity;
import android.os.Bundle;

public class USBAttachActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
