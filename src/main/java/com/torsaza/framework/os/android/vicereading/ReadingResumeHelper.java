/*
 * Restores a reading position by searching the open text document for a saved snippet and jumping
 * the viewer to the first match. The search runs on a new thread while a cancelable progress
 * dialog is shown. The result, or null on any exception, is posted to a Handler, which closes the
 * dialog and calls the JumpToPageListener with success or failure. Cancelling the dialog asks the
 * search callback to stop and waits up to one second for the thread.
 */
package com.torsaza.framework.os.android.vicereading;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.SearchCallback;
import com.torsaza.framework.model.viewer.SearchResult;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class ReadingResumeHelper {

	private Context mContext;
	private KJViewer viewer;
	private ProgressDialog msgDlg;

	/**
	 * Rebuilt on each successful search, so it holds only the latest match.
	 */
	private List<Bookmark> bookmarks;

	private JumpToPageListener mJumpToPageListener;

	public void setJumpToPageListener(JumpToPageListener listener) {
		mJumpToPageListener = listener;
	}

	public ReadingResumeHelper(Context context, KJViewer viewer) {
		this.viewer = viewer;
		mContext = context;
	}

	/**
	 * A null snippet fails at once, without starting a search or showing the dialog.
	 */
	public void resumeToJump(String text) {
		if (text == null) {
			if (mJumpToPageListener != null)
				mJumpToPageListener.onJumpFaild();
		} else
			onSearch(text);
	}

	private void onSearch(final String text) {
		final SearchCallback callback = new SearchCallback();
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if (viewer == null || viewer.doc == null
							|| viewer.setting == null
							|| viewer.setting.txtSetting == null)
						return;
					// Assumes the viewer's document implements ITextDocument; a failing cast is
					// caught below and reported as a failed jump.
					ITextDocument txtDoc = (ITextDocument) viewer.doc;
					// Starts at offset 0 when the text settings ask for search from the beginning;
					// otherwise passes null as the start bookmark.
					SearchResult result = txtDoc
							.search(viewer.setting.txtSetting.isSearchFromBegin ? new Bookmark(
									0L) : null, text, callback);
					handler.sendMessage(Message.obtain(handler,
							R.id.search_go_btn, result));
				} catch (Exception e) {
					// Any exception becomes a null result, which onSearchResult treats as not
					// found.
					handler.sendMessage(Message.obtain(handler,
							R.id.search_go_btn, null));
				}
			}
		};
		thread.start();
		// Shown after the thread starts; the cancel listener gets the same callback the search
		// uses, so cancelling can stop it.
		msgDlg = ProgressDialog.show(mContext, null,
				mContext.getString(R.string.tips_wait_for_load), true, true,
				new MsgDlgCancelListener(thread, callback));
		msgDlg.setCanceledOnTouchOutside(true);
	}

	/**
	 * Created with the no-argument constructor, so messages are handled on the looper of the
	 * thread that built this helper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msgDlg != null) {
				msgDlg.dismiss();
				msgDlg = null;
			}
			SearchResult result = (SearchResult) msg.obj;
			onSearchResult(result);
		}
	};

	private void onSearchResult(SearchResult result) {
		// Both a null result (exception) and an unmatched search go to onJumpFaild.
		if (result == null || !result.isFind) {
			if (mJumpToPageListener != null)
				mJumpToPageListener.onJumpFaild();
		} else {
			bookmarks = new ArrayList<Bookmark>();
			// The jump target is the start offset of the match.
			Bookmark bm = new Bookmark(result.matchBeginPos);
			bookmarks.add(bm);
			viewer.jumpToBm(bm);
			if (mJumpToPageListener != null)
				mJumpToPageListener.onJumpSuccess();
		}
	}

	private class MsgDlgCancelListener implements DialogInterface.OnCancelListener {

		SearchCallback callback;
		Thread thread;

		public MsgDlgCancelListener(Thread thread, SearchCallback callback) {
			this.callback = callback;
			this.thread = thread;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				callback.setCancel();
				// Waits at most one second for the search thread; an interrupt while waiting is
				// ignored.
				thread.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	public interface JumpToPageListener {
		void onJumpFaild();

		void onJumpSuccess();
	}
}
