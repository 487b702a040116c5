/*
 * Hosts the settings page and, on first open, writes the current settings to storage when no
 * stored copy exists yet. When the screen opened with request code 107 returns, it reloads the
 * stored settings and applies their brightness and screen-timeout values to this window. setResult
 * returns a string resource id as the result code when the page asked for a bookshelf refresh, so
 * the caller can tell that case apart from the usual OK or canceled.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.MoreOptionSettingPage;

public class MoreOptionSettingActivity extends BaseActivity {

    private MoreOptionSettingPage optionPage;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        this.optionPage = new MoreOptionSettingPage(this);
        setContentView(this.optionPage);
        setTitle(R.string.more_option_page_title);
        if ((StorageService.instance() != null) && !StorageService.instance().settingExist()) {
            ApplicationInfo.saveSetting();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 107: {
                // Both the storage service and the in-memory setting must exist, since the reload
                // writes into ApplicationInfo.setting and the next two lines read from it.
                if ((StorageService.instance() != null) && (ApplicationInfo.setting != null)) {
                    StorageService.instance().loadSetting(ApplicationInfo.setting);
                    AndroidHardware.setActivityBrightness(this, ApplicationInfo.setting.globSetting.screenLight);
                    AndroidHardware.setScreenOffTimeOut(this, ApplicationInfo.setting.globSetting.screenCanSuspend);
                }
            }
                break;
        }
    }

    @Override
    protected int setResult(Bundle result) {
        int resultCode = RESULT_CANCELED;
        if (optionPage.needBookshelfRefresh) {
            // A resource id serves as the result code here, so the caller must compare against
            // R.string.sys_set_common_setting_restore.
            resultCode = R.string.sys_set_common_setting_restore;
        } else {
            resultCode = super.setResult(result);
        }
        return resultCode;
    }
}
