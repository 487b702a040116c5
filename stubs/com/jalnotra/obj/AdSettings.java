/*
 * Stand-in for the ad SDK's AdSettings (com.jalnotra.obj; the SDK is not served by any registry):
 * the state of one ad (reported, ready, whether a click asks for confirmation first) and the ad
 * agent's address setting, which points at this machine (127.0.0.1) unless the system property
 * "jalnotra.ad.address" names another host:port.
 */
package com.jalnotra.obj;

public class AdSettings {
    /** System property holding the ad agent's host:port. */
    public static final String ADDRESS_PROPERTY = "jalnotra.ad.address";
    public static final String DEFAULT_ADDRESS = "127.0.0.1:8089";

    private int reportState;
    private int readyState;
    private int confirmMode;

    /** The ad agent's host:port that KyAdInstlView is to be given. */
    public static String getAdAddress() {
        return System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
    }

    public int getReportState() {
        return reportState;
    }

    public void setReportState(int reportState) {
        this.reportState = reportState;
    }

    public int getReadyState() {
        return readyState;
    }

    public void setReadyState(int readyState) {
        this.readyState = readyState;
    }

    /** 1: a click first asks the user to confirm; 0: a click opens the ad at once. */
    public int getConfirmMode() {
        return confirmMode;
    }

    public void setConfirmMode(int confirmMode) {
        this.confirmMode = confirmMode;
    }
}
