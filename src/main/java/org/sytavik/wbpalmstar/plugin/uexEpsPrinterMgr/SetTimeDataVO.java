/*
 * Serializable holder for a single date-time string, stored and returned unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class SetTimeDataVO implements Serializable {

    private static final long serialVersionUID = -5619381307981596154L;

    /**
     * Kept exactly as given; no format is checked.
     */
    private String datetime;

    public String getDateTime() {
        return datetime;
    }

    public void setDateTime(String datetime) {
        this.datetime = datetime;
    }

}
