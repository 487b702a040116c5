/*
 * Checks the file browser round trip. Home2Activity starts OpenFileActivity for request 109 with a
 * root folder and the format filter for 1. The browser lists that folder, a tap on a folder
 * descends into it, and a tap on a book finishes the browser with the book's path. That result is
 * handed back to the launcher, which must start the reader with ACTION_VIEW and the path as an
 * extra.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file browser (request 109 of the launcher): pick a book, the launcher opens it in the reader. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {
    @org.junit.Rule
    public final com.torsaza.framework.hd.StoreStandIn store = new com.torsaza.framework.hd.StoreStandIn();

    private static File write(File f, String text) throws IOException {
        // Creates parent folders, then writes text as UTF-8, replacing any old file.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    private static List<String> rows(ListView lv) {
        // Lays the list out at 480x800 so it creates its child rows. Only the rows that fit are
        // read, which covers the few files used here.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            titles.add(((TextView) lv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static int indexOf(List<String> rows, String title) {
        int i = rows.indexOf(title);
        // Fails with the missing title and the whole row list in the message.
        assertTrue(title + " in " + rows, i >= 0);
        return i;
    }

    @Test
    public void pickBookInFolderAndLauncherOpensIt() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lib");
        // Three files: a TXT under novels, a .doc beside it, and a UMD at the root. The filter for
        // 1 is expected to keep the TXT and the UMD and to drop the .doc.
        File book = write(new File(root, "novels/tale.txt"), "第一章\n从前有座山。\n");
        write(new File(root, "novels/notes.doc"), "not a book");
        write(new File(root, "b.umd"), "x");

        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        Intent browse = new Intent(home, OpenFileActivity.class)
                .putExtras(OpenFileActivity.createInputParam(root.getAbsolutePath(), OpenFileActivity.getFileFormatFilter(1)));
        // The launcher starts the browser itself so the result comes back under request code 109.
        home.startActivityForResult(browse, 109);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(109, started.requestCode);

        OpenFileActivity browser = Robolectric.buildActivity(OpenFileActivity.class, started.intent).setup().get();
        FileList files = browser.findViewById(R.id.file_list);
        ListView lv = files.getBookList().getListView().getRefreshableView();
        List<String> top = rows(lv);
        // parent row, the folder, the UMD book; folders first
        assertEquals(3, top.size());
        int novels = indexOf(top, "novels");
        // Rows show titles without extensions, so b.umd is listed as b.
        indexOf(top, "b");
        assertEquals(root.getAbsolutePath(), ((TextView) browser.findViewById(R.id.path)).getText().toString());

        // Tapping the folder row refills the same ListView with the folder's contents.
        lv.performItemClick(lv.getChildAt(novels), novels, novels);
        List<String> inside = rows(lv);
        // the parent row and the TXT; the .doc is not a book
        assertEquals(2, inside.size());
        int tale = indexOf(inside, "tale");
        lv.performItemClick(lv.getChildAt(tale), tale, tale);

        assertTrue(browser.isFinishing());
        ShadowActivity sb = shadowOf(browser);
        assertEquals(Activity.RESULT_OK, sb.getResultCode());
        Intent result = sb.getResultIntent();
        // The chosen path comes back under the OP_OPEN_FILE_PATH extra.
        assertEquals(book.getAbsolutePath(), result.getStringExtra("OP_OPEN_FILE_PATH"));

        shadowOf(home).receiveResult(started.intent, sb.getResultCode(), result);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(Home2Activity.READER_CLASS, open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(book.getAbsolutePath(), open.getStringExtra(Intent.ACTION_VIEW));
    }
}
