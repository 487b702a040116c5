/*
 * Checks the texts the screens show on a 480 px wide hdpi phone with native graphics. It covers
 * the shelf's import choices, the selection panel's buttons, the download manager's status line
 * and menu, and a scan of every values XML under src/main/res for texts that only spell out their
 * own resource name. The screens are driven through Robolectric activities, pop-ups and dialogs.
 * texts and findText walk the view trees depth first, in child order, to collect or locate
 * TextViews. @Config installs ShadowSurfaceHost for every test in the class.
 */
package com.torsaza.framework.hd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.tool.ToolConstant;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.ui.activity.DownloadActivity;
import com.torsaza.framework.os.android.ui.activity.MoreOptionSettingActivity;
import com.torsaza.framework.os.android.ui.activity.WifiActivity;
import com.torsaza.framework.os.android.ui.main.ShadowSurfaceHost;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToolboxGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.torsaza.framework.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The texts the screens show: words in place of resource names, values in place, on a 480 px wide phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi", shadows = ShadowSurfaceHost.class) // 320 dp at hdpi: 480 px wide
public class ResourceTextsTest {
    @org.junit.Rule
    public final StoreStandIn store = new StoreStandIn();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the text views under root show, in order. */
    private static List<String> texts(View root, List<String> out) {
        // A TextView with text is recorded as one entry; empty text views add nothing. Groups are
        // walked in child order, so the list follows the layout's order.
        if (root instanceof TextView && ((TextView) root).length() > 0) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts(((ViewGroup) root).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The text view under root that shows text. */
    private static View findText(View root, String text) {
        // contentEquals compares any CharSequence, so styled text matches too. The first match
        // found depth first is returned, or null when there is none.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = findText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void shelfImportChoicesNameTheScanAndTheWifiTransfer() {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        home.findViewById(R.id.shelf_more).performClick();
        // The more button opens a pop-up window; its import action then opens the dialog with the
        // choices.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.more_action_import).performClick();
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView choices = find(dlg.getWindow().getDecorView(), ListView.class);
        List<String> items = new ArrayList<String>();
        // Rows are built straight from the adapter, so every item counts, including rows the list
        // has not laid out.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            items.addAll(texts(choices.getAdapter().getView(i, null, choices), new ArrayList<String>()));
        }
        assertEquals(Arrays.asList("扫描本地图书", "WIFI传书"), items);
        // Position 1 is the second choice, so the Wi-Fi transfer screen must be the next activity
        // started.
        choices.performItemClick(null, 1, 1);
        assertEquals(WifiActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectionPanelButtonsReadWordsAndFitA480PixelScreen() throws Exception {
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "panel.txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            // One hundred lines ending in CRLF, so the reader has a full first page to select
            // from.
            for (int i = 1; i <= 100; i++) {
                out.write(("Line " + i + " of a book to select from.\r\n").getBytes("UTF-8"));
            }
        }
        TorsaZaApp app = Robolectric.buildActivity(TorsaZaApp.class, new Intent(Intent.ACTION_VIEW)
                .setClass(RuntimeEnvironment.getApplication(), TorsaZaApp.class)
                .putExtra(Intent.ACTION_VIEW, book.getPath())).setup().get();
        idle();
        // a long press on the first word selects it and shows the panel
        AndroidKJViewer viewer = app.getFrame().viewer;
        TextDocument doc = (TextDocument) viewer.doc;
        Point pt = new Point();
        // calcFirstLinePos puts the first line's top-left corner in pt. Adding half the first
        // character's width and half the font size moves the point to that character's middle.
        doc.getPage().calcFirstLinePos(pt, doc.getPage().lines.size(), viewer.setting);
        pt.x += doc.getPage().lines.get(0).charWidth[0] / 2;
        pt.y += viewer.setting.txtTheme.font.size / 2;
        View page = app.getFrame().getActiveView();
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y, 0));
        // Advances the clock 100 ms past the long-press timeout while the finger is down, so the
        // long press fires before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ToolConstant.LONG_PRESS_TIMEOUT + 100));
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pt.x, pt.y, 0));
        idle();

        int screen = app.getResources().getDisplayMetrics().widthPixels;
        // 320 dp at hdpi scale 1.5 gives 480 px; the bounds checks below rely on this width.
        assertEquals(480, screen);
        int[] ids = {R.string.anno_menu_add, R.string.anno_menu_share, R.string.anno_menu_copy, R.string.anno_menu_baike};
        List<String> words = new ArrayList<String>();
        for (int id : ids) {
            TextView button = app.getFrame().getFloatingPanel().findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            // Each button must lie fully on screen: left edge at or above 0 and right edge at or
            // below 480. The message gives its position and width.
            assertTrue(button.getText() + " at " + at[0] + "+" + button.getWidth(), at[0] >= 0 && at[0] + button.getWidth() <= screen);
            // One line means the word fits its button without wrapping.
            assertEquals(1, button.getLineCount());
            words.add(button.getText().toString());
        }
        assertEquals(Arrays.asList("批注", "分享", "复制", "百科"), words);
    }

    @Test
    public void downloadManagerShowsStatusAndCommandsInWordsWithTheValues() {
        DownloadTask task = new DownloadTask("http://127.0.0.1:9/texts.txt",
                new File(StorageService.getAppDownloadDir(), "texts.txt").getPath(), "texts.txt");
        // The task is added before the screens open, so the manager's first row is this task,
        // still waiting with 0K downloaded.
        DownloadService.startService(RuntimeEnvironment.getApplication()).addTask(task);
        try {
            showsTheWaitingTask();
        } finally {
            DownloadService.instance().cancelTask(task); // the service outlives the test
        }
    }

    private static void showsTheWaitingTask() {
        Activity more = Robolectric.buildActivity(MoreOptionSettingActivity.class).setup().get();
        // The menu entry is found by the text of its string resource and clicked; the started
        // intent then opens the download manager.
        findText(more.getWindow().getDecorView(), more.getString(R.string.download_manager)).performClick();
        Intent intent = shadowOf(more).getNextStartedActivity();
        DownloadActivity manager = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        ListView list = find(manager.getWindow().getDecorView(), ListView.class);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("等待下载，已下载0K", ((TextView) row.findViewById(R.id.tv_detail)).getText().toString());

        // A click on row 0 opens a dialog whose ToolboxGrid lists the commands for that task.
        list.performItemClick(null, 0, 0);
        ToolboxGrid menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ToolboxGrid.class);
        List<String> commands = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            commands.addAll(texts(menu.getAdapter().getView(i, null, menu), new ArrayList<String>()));
        }
        assertEquals(Arrays.asList("开始下载", "取消下载", "重新下载"), commands);
    }

    /** No string or array item in any values folder is its own name spelled out ("common_back" as "Common back"). */
    @Test
    public void noTextIsItsOwnName() throws Exception {
        List<String> named = new ArrayList<String>();
        // The relative path resolves against the working directory, so the test expects to run
        // from the module folder; otherwise listFiles returns null and the loop throws.
        for (File dir : new File("src/main/res").listFiles((d, n) -> n.startsWith("values"))) {
            for (File f : dir.listFiles((d, n) -> n.endsWith(".xml"))) {
                Element res = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
                NodeList all = res.getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    Element e = (Element) all.item(i);
                    // An item takes its name from its parent, such as a string array; an item
                    // directly under resources has the root as owner and is excluded below.
                    Element owner = e.getTagName().equals("item") ? (Element) e.getParentNode() : e;
                    // Dropping everything but letters and digits, then lowercasing, makes
                    // "common_back" and "Common back" both read "commonback".
                    String name = owner.getAttribute("name").replaceAll("[^A-Za-z0-9]", "").toLowerCase();
                    String text = e.getTextContent().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
                    // && binds tighter than ||, so a string always counts, and an item counts only
                    // when its owner is not the root.
                    boolean isText = e.getTagName().equals("string") || e.getTagName().equals("item") && owner != res;
                    // A text may add trailing digits to the name: name "tab" with text "Tab 2"
                    // gives "tab2" and is reported. Empty names are skipped, since they would
                    // match texts that hold only digits.
                    if (isText && !name.isEmpty() && text.matches(name + "[0-9]*")) {
                        named.add(f.getName() + ": " + owner.getAttribute("name") + " = " + e.getTextContent());
                    }
                }
            }
        }
        // Comparing with an empty list makes a failure print every offending file, name and text.
        assertEquals(new ArrayList<String>(), named);
    }
}
