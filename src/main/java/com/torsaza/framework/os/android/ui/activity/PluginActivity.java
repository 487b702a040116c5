package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.page.PluginPage;

/**
 * The plugin center (from More options): hosts PluginPage, where each plugin is switched on or
 * off and a missing one is downloaded through the download manager. The plugin settings it
 * changes are saved when the screen closes.
 */
public class PluginActivity extends BaseActivity {

    private PluginPage pluginPage;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        pluginPage = new PluginPage(this);
        setContentView(pluginPage);
        setTitle(R.string.plugin_center);
    }

    @Override
    public void onResume() {
        super.onResume();
        // a plugin may have been installed meanwhile
        pluginPage.refreshInstalledStatus(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ApplicationInfo.saveSetting();
    }
}
