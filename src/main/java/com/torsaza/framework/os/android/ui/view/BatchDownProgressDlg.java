package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * The progress of a batch chapter download. Made, it becomes ApplicationInfo.batchChapterHandler:
 * message what 0 (arg1/arg2: first and last chapter, 1-based) shows it, what 1 (obj: chapters
 * done) moves it on; it closes itself when every chapter is done.
 */
public class BatchDownProgressDlg extends Handler {
	private final Context context;
	private ProgressDialog dialog;
	private int max;

	public BatchDownProgressDlg(Context context) {
		super(Looper.getMainLooper());
		this.context = context;
		ApplicationInfo.batchChapterHandler = this;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			max = Math.max(1, msg.arg2 - msg.arg1 + 1);
			show(context.getString(R.string.batch_down_progress_title, msg.arg1, msg.arg2));
		} else if (msg.what == 1 && msg.obj instanceof Integer) {
			int done = (Integer) msg.obj;
			if (dialog != null) {
				dialog.setProgress(done);
			}
			if (done >= max) {
				dismiss();
			}
		}
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	private void show(String title) {
		dismiss();
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(title);
		dialog.setMax(max);
		dialog.setCancelable(true);
		dialog.show();
	}

	private void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
