/*
 * Opens a document for a KJViewer on a background thread and reports the outcome back through the
 * viewer once the work finishes. The static openFile factory checks the arguments, builds the task
 * and starts it. The constructor reads the path's extension to decide whether onPreExecute posts a
 * delayed runnable, and onPostExecute always removes that runnable before passing the path, result
 * and command id to viewer.onPostOpenFile. In between, doInBackground opens a KOT book at its
 * start or end, or opens at the bookmark.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.KJViewer;

public class AndroidAsyncTaskOpenFile extends AsyncTask<Void, Void, Boolean> {

  private KJViewer viewer;
  private Bookmark bookmark;
  private String filePath;
  private int fromCmdId;
  private Activity activity;
  /**
   * True only for TXT and UMD paths; when true, onPreExecute posts nothing, so the removal in
   * onPostExecute finds nothing to cancel.
   */
  private boolean skipMsgDlg;

  private Handler handler = new Handler();
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
    }
  };

  public AndroidAsyncTaskOpenFile(Activity activity, KJViewer viewer, String filePath, Bookmark bookmark, int fromCmdId) {
    super();
    this.viewer = viewer;
    this.filePath = filePath;
    this.bookmark = bookmark;
    this.activity = activity;
    this.skipMsgDlg = false;
    this.fromCmdId = fromCmdId;
    // If the path cannot be parsed, the flag stays false and the delayed post still happens.
    KJFileUrl url = KJFileUrl.parse(this.filePath);
    if (url != null) {
      String fileExeName = FileInfo.getFileExeName(url.filePath);
      if (fileExeName != null) {
        // TXT and UMD files open without the delayed message
        if (fileExeName.equalsIgnoreCase("TXT") || fileExeName.equalsIgnoreCase("UMD")) {
          this.skipMsgDlg = true;
        }
      }
    }
  }

  public static AndroidAsyncTaskOpenFile openFile(Activity activity, KJViewer viewer, String filePath, Bookmark bookmark, int fromCmdId) {
    // Returns null without starting a task; bookmark alone may be null and is handed to
    // openFileImpl as is.
    if (activity == null || viewer == null || filePath == null) {
      return null;
    }
    AndroidAsyncTaskOpenFile task = new AndroidAsyncTaskOpenFile(activity, viewer, filePath, bookmark, fromCmdId);
    // AndroidAsyncTask instances run only once, so each open needs a new task from this method.
    task.execute();
    return task;
  }

  @Override
  protected void onPreExecute() {
    if (this.skipMsgDlg == false) {
      // If the open finishes within 1000 ms, onPostExecute removes the runnable before it runs.
      handler.postDelayed(runnable, 1000);
    }
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      // Checked again because the public constructor accepts nulls when used directly.
      if (viewer == null || filePath == null) {
        return false;
      }
      // For KOT books, command 105 (previous) opens at the end and commands 106/175 open at the start
      if (fromCmdId == 105 && viewer.isFormat("KOT")) {
        boolean ret = viewer.openFileStartOrEnd(filePath, true);
        return ret;
      }
      else if ((fromCmdId == 106 || fromCmdId == 175) && viewer.isFormat("KOT")) {
        boolean ret = viewer.openFileStartOrEnd(filePath, false);
        return ret;
      }
      // Every other case lands here, e.g. command 106 on a non-KOT file opens at the bookmark.
      boolean ret = viewer.openFileImpl(filePath, bookmark);
      return ret;
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (this.runnable != null) {
      handler.removeCallbacks(this.runnable);
    }
    viewer.onPostOpenFile(this.filePath, result, this.fromCmdId);
  }
}
