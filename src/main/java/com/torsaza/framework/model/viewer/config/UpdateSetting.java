package com.torsaza.framework.model.viewer.config;

/**
 * Times (ms since the epoch) of the last reading-history upload and the last cloud-message check.
 */
public final class UpdateSetting {
    public long lastUploadBookTime;
    public long lastCheckNotificationTime;

    public UpdateSetting() {
        setDefault();
    }

    public void setDefault() {
        lastUploadBookTime = 0;
        lastCheckNotificationTime = 0;
    }
}
