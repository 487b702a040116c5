package com.torsaza.framework.os.android.net.download;

/** Hears what happens to the tasks of DownloadService (called on the service's UI thread). */
public interface IDownloadTaskObserver {
	void onAdd(DownloadTask task);

	void onDownload(DownloadTask task);

	void onCancel(DownloadTask task);

	void onPause(DownloadTask task);

	void onResume(DownloadTask task);

	void onFinish(DownloadTask task);

	void onError(DownloadTask task);
}
