package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.page.CleanerPage;

/**
 * 缓存清理：显示 CleanerPage（选择要清理的缓存，点按钮清理）。由“更多选项”的 cache_cleaner 打开。
 */
public class CleanerActivity extends BaseActivity {

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle(R.string.cache_cleaner);
        setContentView(new CleanerPage(this));
    }
}
