package com.torsaza.framework.hd;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.DownloadBookDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The whole-net search page of a cloud book (SearchWapActivity, from the book's menu "download"
 * on the launcher's shelf) with the book-store stand-in: its download action offers the book's
 * chapters (DownloadBookDialog) and downloads them to the book's .koc; its other engines
 * (WholeNetSearchDiaolog) open the book's search there.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
    @Rule
    public final StoreStandIn store = new StoreStandIn();

    @After
    public void signOut() {
        ApplicationInfo.nbsApi = null;
    }

    /** The search page of the cloud book 旧书店的秘密 (1003: three chapters, the first free), from its shelf menu. */
    private static SearchWapActivity searchPage() throws Exception {
        Home2Activity home = ShelfMenusTest.startHome();
        ShelfMenusTest.cloudBookOnShelf(home);
        ShelfMenusTest.bookCommand(home, R.string.menu_book_download);
        return Robolectric.buildActivity(SearchWapActivity.class, ShelfMenusTest.next(home)).setup().get();
    }

    @Test
    public void downloadActionOffersTheChaptersLeftAndDownloadsTheFreeOnesToTheKocFile() throws Exception {
        SearchWapActivity page = searchPage();
        page.findViewById(R.id.search_download).performClick();
        DownloadBookDialog dlg = (DownloadBookDialog) ShadowDialog.getLatestDialog();
        assertEquals("旧书店的秘密", ((TextView) dlg.findViewById(R.id.title)).getText().toString());
        GridView cells = (GridView) dlg.findViewById(R.id.gv_list);
        String[] expected = {"一键下载3章|第1-3章", "一键下载200章|不支持该章节下载数", "一键下载500章|不支持该章节下载数", "全本下载|"};
        for (int i = 0; i < expected.length; i++) {
            View cell = cells.getAdapter().getView(i, null, cells);
            assertEquals(expected[i], ((TextView) cell.findViewById(R.id.tv_main_title)).getText() + "|"
                    + ((TextView) cell.findViewById(R.id.tv_sub_title)).getText());
            assertEquals(i == 0 || i == 3, cell.findViewById(R.id.layout).isEnabled());
        }

        cells.performItemClick(cells.getAdapter().getView(3, null, cells), 3, 3);
        String user = ApplicationInfo.nbsApi.getUserName();
        File koc = new File(StorageService.getFullChapterKocFilePath(user, "旧书店的秘密"));
        assertTrue("timed out", Await.until(15000, () -> !ChapterDownloadUtil.bookIsDownloading("1003") && koc.isFile()));
        // the free chapter is kept, the paid ones stay locked (nothing is paid); the page closes back to the shelf
        assertTrue(KOCFileUtil.canOfflineRead(page, user, "旧书店的秘密", "1003", 0));
        assertFalse(KOCFileUtil.canOfflineRead(page, user, "旧书店的秘密", "1003", 1));
        assertTrue(page.isFinishing());
    }

    @Test
    public void otherEnginesOpenTheBooksSearchThere() throws Exception {
        SearchWapActivity page = searchPage();
        NBSBookInfo book = SearchWapActivity.getBookInfo();
        page.findViewById(R.id.search_engines).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sogou).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchWapActivity.class.getName(), search.getComponent().getClassName());
        // the name goes into the query percent-encoded (UTF-8), as a WebView sends it
        assertEquals("http://wap.sogou.com/web/searchList.jsp?keyword="
                        + "%E6%97%A7%E4%B9%A6%E5%BA%97%E7%9A%84%E7%A7%98%E5%AF%86&bid=1003",
                search.getStringExtra(OnlineBookStoreActivity.INPUT_PARAM_WAP_URL));
        assertSame(book, SearchWapActivity.getBookInfo());
    }
}
