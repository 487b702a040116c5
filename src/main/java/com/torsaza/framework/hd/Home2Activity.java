package com.torsaza.framework.hd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.service.NotificationUtils;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.PluginUtil;

/**
 * The launcher: sets up the app state (settings, store, reading history, cloud shelf), shows the bookshelf
 * and handles what the screens started from it return. A book opens in the reader, TorsaZaApp,
 * with the action android.intent.action.VIEW and the book's path in the String extra of that
 * same name.
 */
public class Home2Activity extends Activity {
    /** Result extra of the file browser (request 109): the chosen file. */
    public static final String EXTRA_OPEN_FILE_PATH = "OP_OPEN_FILE_PATH";
    public static final String READER_CLASS = "com.torsaza.framework.os.android.ui.main.TorsaZaApp";

    private AllBookShelfRefactor shelf;

    /**
     * Opens the book at path (a file path or url) in the reader; a PDF in the PDF plugin (or the
     * offer to install it).
     */
    public static void openBook(Activity act, String path) {
        if (PluginUtil.isSupported(path)) {
            PluginUtil.startPlugin(act, path, 0);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(act, READER_CLASS);
        intent.putExtra(Intent.ACTION_VIEW, path);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationInfo.initActivityEnv(this, 0);
        ApplicationInfo.loadHistory(this);
        // the signed-in user's cloud shelf as kept here (the shelf's focus syncs it with the server)
        ApplicationInfo.loadCloud(this, ApplicationInfo.nbsApi.getUserName());
        shelf = new AllBookShelfRefactor(this);
        shelf.setOnBookStoreListener(new AllBookShelfRefactor.OnBookStoreListener() {
            @Override
            public void gotoUserCenter() {
                UserOSActivity.open(Home2Activity.this, UserOSActivity.PAGE_USER_CENTER);
            }
        });
        setContentView(shelf);
        shelf.refresh();
        ActivityStack.getInstance().pushActivity(this);
        // the splash advert over the shelf as the app starts
        AdverInfoManager.getInstance().preLoadAdvert(this, AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                shelf.showAdvert(AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN);
            }
        });
        openMessage(getIntent().getStringExtra(NotificationUtils.EXTRA_CONTENT_TAG));
    }

    /** Opens the page of a tapped message notification (the message's text form): a store page in the store. */
    private void openMessage(String tag) {
        String url = tag != null ? ApplicationInfo.nbsApi.getUrl(this, NBSAdInfo.fromString(tag)) : null;
        if (url != null && url.startsWith(NBSConstant.URL_BOOK_STORE)) {
            OnlineBookStoreActivity.open(this, url, null, null, R.string.recent_page_book_store);
        } else if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reader and the other screens change the history; the shelf shows it as stored.
        ApplicationInfo.loadHistory(this);
        shelf.refresh();
        shelf.onFocus();
    }

    @Override
    protected void onDestroy() {
        shelf.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            shelf.showMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public AllBookShelfRefactor getShelf() {
        return shelf;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == R.string.TBI_OpenWifi) {
            // books sent from a browser are on the shelf now
            reloadShelf();
            return;
        }
        switch (requestCode) {
            case AllBookShelfRefactor.REQUEST_OPEN_FILE: // file browser
                String path = data != null ? data.getStringExtra(EXTRA_OPEN_FILE_PATH) : null;
                if (resultCode != RESULT_CANCELED && path != null && path.length() > 0) {
                    openBook(this, path);
                }
                break;
            case AllBookShelfRefactor.REQUEST_IMPORT: // import
                if (resultCode == RESULT_OK) {
                    reloadShelf();
                }
                break;
            case AllBookShelfRefactor.REQUEST_SETTING: // app settings (or their light twin)
                reloadSetting();
                reloadShelf();
                break;
            case AllBookShelfRefactor.REQUEST_MORE_OPTIONS: // more options
                if (resultCode == R.string.sys_set_common_setting_restore) {
                    reloadSetting();
                    reloadShelf();
                }
                break;
            default:
                break;
        }
    }

    private void reloadSetting() {
        if (ApplicationInfo.setting != null) {
            StorageService.startService(this).loadSetting(ApplicationInfo.setting);
        }
    }

    private void reloadShelf() {
        ApplicationInfo.loadHistory(this);
        shelf.refresh();
    }
}
