package com.torsaza.framework.os.android.listener;

import java.io.File;

/**
 * Told how the download of an advert's APK (DownLoadAPKService) goes: progress in percent, the
 * finished file, or the failure (responseCode 0 without an answer, 416 when the file is already
 * complete, else the HTTP status).
 */
public interface DownloadListener {
    void downloadSuccess(File file);

    void downloadProgress(int progress);

    void downloadFailed(int responseCode, String errMsg);
}
