package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.page.DownloadPage;

/**
 * The download manager (from More options): hosts DownloadPage, the list of the download service's
 * tasks; tapping a task offers pause or download, cancel and download again.
 */
public class DownloadActivity extends BaseActivity {

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle(R.string.download_manager);
        setContentView(new DownloadPage(this));
    }
}
