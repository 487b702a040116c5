package com.torsaza.framework.os.android.net.download;

/** An observer that ignores every event; subclasses override the ones they need. */
public class DownloadTaskObserverBase implements IDownloadTaskObserver {
	@Override
	public void onAdd(DownloadTask task) {
	}

	@Override
	public void onDownload(DownloadTask task) {
	}

	@Override
	public void onCancel(DownloadTask task) {
	}

	@Override
	public void onPause(DownloadTask task) {
	}

	@Override
	public void onResume(DownloadTask task) {
	}

	@Override
	public void onFinish(DownloadTask task) {
	}

	@Override
	public void onError(DownloadTask task) {
	}
}
