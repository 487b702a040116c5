/*
 * Shows a page of cache checkboxes and a clean button; a tap turns every checked box into a File
 * and hands them all to a background AsyncTask that deletes or compacts the matching data. Real
 * cache folders come from StorageService, while the three options that are not folders travel as
 * Files built from tag strings and are recognised again by path. toggleClearTask flips the
 * button's selected state and the spinning progress view together, both when the task starts and
 * after it finishes. A page that is detached cancels the running task.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.widget.CircleAnimationImageView;

import java.io.File;

public class CleanerPage extends ScrollView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag strings double as File paths; none has a separator, so getPath on such a File returns
     * the same string and equals can match it in the background task.
     */
    public static final String OTHER_CACHE_TAG = "OTHER_CACHE";
    public final String WEBVIEW_CACHE_TAG = "WEBVIEW_CACHE";
    public final String COMPRESS_DB_TAG = "COMPRESS_DB_TAG";
    /**
     * Set from getContext() in initUI and read on the background thread to find the app cache
     * directory.
     */
    private Context ctx;
    private ToggleButton btnMX, btnVoice;
    private CircleAnimationImageView pd;

    // 下载文件缓存
    private CheckBox mChkDownloadCache;

    // 封面缓存
    private CheckBox mChkCoverCache;

    // 未压缩文件缓存
    private CheckBox mChkUncompressionCache;

    // 在线缓存
    private CheckBox mChkOnlineCache;

    // 其他缓存
    private CheckBox mChkOtherCache;

    // WebView缓存
    private CheckBox mChkWebviewCache;

    // 压缩数据库
    private CheckBox mChkCompressDB;

    private Button mButton;

    public CleanerPage(Context context) {
        super(context);
        initUI(context);
    }

    protected void initUI(Context context) {
        ctx = getContext();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_cleaner, this, true);
        // Stopped right after inflation so the page opens idle; only toggleClearTask starts it.
        pd = (CircleAnimationImageView) findViewById(R.id.progress_bar);
        pd.stopAnimation();

        mButton = (Button) findViewById(R.id.clean_btn);
        mButton.setOnClickListener(this);

        // 实例化所需checkboxes
        mChkDownloadCache = (CheckBox) findViewById(R.id.check_item_clear_download_cache);
        mChkCoverCache = (CheckBox) findViewById(R.id.check_item_clear_cover_cache);
        mChkUncompressionCache = (CheckBox) findViewById(R.id.check_item_clear_uncompression_cache);
        mChkOnlineCache = (CheckBox) findViewById(R.id.check_item_clear_online_cache);
        mChkOtherCache = (CheckBox) findViewById(R.id.check_item_clear_other_cache);
        mChkWebviewCache = (CheckBox) findViewById(R.id.check_item_clear_webview_cache);
        mChkCompressDB = (CheckBox) findViewById(R.id.check_item_clear_compress_database);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clean_btn) {
            toggleClearTask();
        }
    }

    /**
     * Works as a two-way switch keyed on the button's selected flag. Unselected means idle, so it
     * marks the button, starts the animation and launches a clean. Selected means a clean was
     * started, so it only resets the UI. Resetting does not cancel the running task, and that
     * task's onPostExecute then sees the button unselected and leaves it alone.
     */
    private void toggleClearTask() {
        if (!mButton.isSelected()) {
            mButton.setPressed(true);
            mButton.setSelected(true);
            pd.startAnimation();
            clearCaches();
        } else {
            mButton.setPressed(false);
            mButton.setSelected(false);
            pd.stopAnimation();
        }
    }

    private void clearCaches() {
        // A fresh task is made each run because an AsyncTask executes only once; the field keeps
        // the latest so onDetachedFromWindow can cancel it. Unchecked boxes give null entries,
        // which doInBackground skips.
        mClearTask = new ClearCacheTask();
        mClearTask.execute(getFileDir(mChkDownloadCache), getFileDir(mChkCoverCache),
                getFileDir(mChkUncompressionCache), getFileDir(mChkOnlineCache), getFileDir(mChkOtherCache),
                getFileDir(mChkWebviewCache), getFileDir(mChkCompressDB));
    }

    private ClearCacheTask mClearTask;

    class ClearCacheTask extends AsyncTask<File, String, File[]> {
        /**
         * Handles each non-null entry by path: the three tags run StorageService work or empty the
         * app cache directory, a path containing ".Online" goes to FileSystem.deleteFile with
         * ".kot", and anything else is removed as a directory. Tags are tested first so they never
         * reach deleteDir as relative paths. Returning the input array means success; any
         * Exception or Error turns it into null.
         */
        @Override
        protected File[] doInBackground(File... file) {
            File[] delFiles = file;
            try {
                for (int i = 0, size = delFiles.length; i < size; i++) {
                    File f = delFiles[i];
                    if (f != null) {
                        if (f.getPath().equals(OTHER_CACHE_TAG)) {
                            if (StorageService.instance() != null) {
                                StorageService.instance().deleteAllCloudMsg("");
                                StorageService.instance().deleteUnuseBookInfosInDb();
                                // 压缩数据库
                                StorageService.instance().compressDB();
                            }
                        } else if (f.getPath().equals(WEBVIEW_CACHE_TAG)){
                        	FileSystem.deleteDir(ctx.getCacheDir().getAbsolutePath());
                        } else if (f.getPath().equals(COMPRESS_DB_TAG)) {
                            if (StorageService.instance() != null) {
                                StorageService.instance().compressDB();
                            }
                        } else if (f.getPath().indexOf(".Online") > -1) {
                            publishProgress(f.getAbsolutePath());
                            FileSystem.deleteFile(f, ".kot");
                        } else {
                            FileSystem.deleteDir(f.getAbsolutePath());
                        }
                    }
                }
                // Holds the spinner for 1200 ms (100 * 12), even when nothing was checked. If the
                // task is cancelled with interruption, the sleep throws InterruptedException,
                // which is caught without clearing the result.
                Thread.sleep(100 * 12);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                file = null;
            } catch (Error e) {
                file = null;
            }
            return file;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        /**
         * Runs on the UI thread, where a WebView may be created, so the WebView cache is cleared
         * here: a new WebView exists only to call clearCache(true). Any Exception or Error from
         * that is swallowed, so the success toast still shows.
         */
        @Override
        protected void onPostExecute(File[] result) {
            // Flips the button back and stops the animation, unless a tap has already reset it.
            if (mButton.isSelected()) {
                toggleClearTask();
            }
            if (result != null) {
                for (File f : result) {
                    if (f != null) {
                        if (f.getPath().equals(WEBVIEW_CACHE_TAG)){
                        	try {
                        		WebView wv = new WebView(getContext());
                            	if (wv != null){
                            		wv.clearCache(true);
                            	}
                        	}catch(Exception e){
                        		
                        	}catch(Error e){
                        		
                        	}
                        }
                    }
                }
                // Success only means doInBackground ended without an Exception or Error; no
                // per-item result is reported.
                ToastHelper.show(getContext(), R.string.operation_succ);
            } else {
                ToastHelper.show(getContext(), R.string.operation_fail);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mClearTask != null) {
            // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
            // onPostExecute, so the button and spinner are not reset.
            mClearTask.cancel(true);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Maps a checked box to the File to clean by its view id: the four cache boxes give
     * directories from StorageService, and the other three give tag Files. An unchecked box, an
     * unlisted id, or a null directory from StorageService yields null.
     */
    private File getFileDir(CheckBox box) {
        File file = null;
        if (box.isChecked()) {
            String dir = null;
            int id = box.getId();
            if (id == R.id.check_item_clear_download_cache) {
                dir = StorageService.getAppDownloadDir();
            } else if (id == R.id.check_item_clear_cover_cache) {
                dir = StorageService.getCoverfDir();
            } else if (id == R.id.check_item_clear_uncompression_cache) {
                dir = StorageService.getCacheDir();
            } else if (id == R.id.check_item_clear_online_cache) {
                dir = StorageService.getOnlineCacheDir();
            } else if (id == R.id.check_item_clear_other_cache) {
                dir = OTHER_CACHE_TAG;
            } else if (id == R.id.check_item_clear_webview_cache) {
            	dir = WEBVIEW_CACHE_TAG;
            } else if (id == R.id.check_item_clear_compress_database) {
                dir = COMPRESS_DB_TAG;
            }
            if (dir != null) {
                file = new File(dir);
            }
        }
        return file;
    }
}
