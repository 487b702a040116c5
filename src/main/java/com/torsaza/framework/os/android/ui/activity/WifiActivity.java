package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.WIFIPage;

import java.util.ArrayList;
import java.util.List;

/**
 * The WIFI transfer screen: hosts WIFIPage, whose server takes books from a browser. Each change
 * the server makes comes back here as the link kr://bookshelf:1977/add?id=PATH or del?id=PATH
 * (the screen is singleTop, so the link reaches it through onNewIntent) and is applied to the
 * shelf, i.e. the reading history. The result is RESULT_OK when the shelf changed; the shelf
 * (Home2Activity) reloads on request R.string.TBI_OpenWifi.
 */
public class WifiActivity extends BaseActivity {

    private WIFIPage wifiPage;
    private boolean shelfChanged = false;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        if (isShelfLink(getIntent())) {
            // started for a link alone (the screen was gone): apply it and leave
            applyShelfLink(getIntent().getData());
            finish();
            return;
        }
        super.initContentView(savedInstanceState);
        wifiPage = new WIFIPage(this);
        setContentView(wifiPage);
        setTitle(R.string.TBI_OpenWifi);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isShelfLink(intent)) {
            applyShelfLink(intent.getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wifiPage != null) {
            wifiPage.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (wifiPage != null) {
            wifiPage.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (wifiPage != null) {
            wifiPage.finish();
        }
        super.onDestroy();
    }

    @Override
    protected int setResult(Bundle result) {
        return shelfChanged ? RESULT_OK : RESULT_CANCELED;
    }

    private static boolean isShelfLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null && "kr".equals(data.getScheme()) && "bookshelf".equals(data.getHost());
    }

    /** add?id=PATH puts a book file on the shelf (as the most recent); del?id=PATH takes it off. */
    private void applyShelfLink(Uri link) {
        String path = link.getQueryParameter("id");
        if (path == null || path.length() == 0) {
            return;
        }
        StorageService store = StorageService.startService(this);
        ReadHistory history = store.loadReadHistory();
        if ("/add".equals(link.getPath())) {
            if (KJFileFactory.getDocumentType(FileInfo.getFileExeName(path)) == 0) {
                return; // not a book the reader opens
            }
            BookUrl book = new BookUrl(path);
            book.initTime();
            List<BookUrl> replaced = history.add(book, true);
            store.deleteReadHistory(replaced);
            shelfChanged |= store.saveReadHistory(history);
        } else if ("/del".equals(link.getPath())) {
            BookUrl probe = new BookUrl(path);
            List<BookUrl> gone = new ArrayList<BookUrl>();
            BookUrl found;
            while ((found = history.find(probe)) != null) {
                history.records.remove(found);
                gone.add(found);
            }
            shelfChanged |= store.deleteReadHistory(gone);
        }
        ApplicationInfo.loadHistory(this);
    }
}
