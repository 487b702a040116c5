/*
 * Robolectric tests that open a generated text book in TorsaZaApp, then drive the reader's menu
 * bar, slide-in panels and tabbed setting dialogs by clicks and simulated seek-bar drags, and
 * check the ViewerSetting fields, page layout and window state that result. Every test starts from
 * the activity openBook launches. restart tears that activity down, clears the static
 * ApplicationInfo.setting and reloads config, so each assert made after it shows a value that was
 * stored, not one still held in memory. Work posted to the main looper runs only when idle() is
 * called, so the tests idle after steps that post. Two tests swap the book for a PNG through
 * openPictureBook to reach picture-only settings.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.ReaderMenu;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.MarginSettingPage;
import com.torsaza.framework.os.android.ui.page.ScreenSettingPage;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.ui.page.ZoomAndBrightnessPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static com.torsaza.framework.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading screen's menu: bottom bar, panels and the reader setting pages. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    /**
     * The text book under the app's files dir; openPictureBook writes its PNG into the same
     * directory.
     */
    private File book;
    /**
     * Replaced by every start(), so restart() always destroys the activity that is currently
     * shown.
     */
    private ActivityController<TorsaZaApp> controller;
    /**
     * viewer and menu are read again from each new activity, because after restart() the old
     * references belong to a destroyed instance.
     */
    private AndroidKJViewer viewer;
    private ReaderMenu menu;

    @Before
    public void openBook() throws Exception {
        book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        StringBuilder sb = new StringBuilder();
        // 400 lines give the book enough text for the progress bar to move by a visible amount and
        // for a larger font to cut the line count of a page.
        for (int i = 0; i < 400; i++) {
            sb.append("第").append(i).append("行 the quick brown fox jumps over the lazy dog.\n");
        }
        try (FileOutputStream out = new FileOutputStream(book)) {
            // Written as UTF-8 because each line mixes CJK characters with ASCII.
            out.write(sb.toString().getBytes("UTF-8"));
        }
        start();
    }

    private void start() {
        // The book's path travels in an extra whose key is the ACTION_VIEW string itself.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(Intent.ACTION_VIEW, book.getAbsolutePath());
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(TorsaZaApp.class, intent).setup();
        idle();
        viewer = controller.get().getFrame().viewer;
        menu = controller.get().getFrame().getReaderMenu();
        // The book opens asynchronously, so the looper is idled up to 100 more times until isOpen;
        // the assert fails the setup if it never opens.
        for (int i = 0; i < 100 && !viewer.isOpen(); i++) {
            idle();
        }
        assertTrue(viewer.isOpen());
    }

    /** Closes the reading screen and starts the app again from its stored settings. */
    private void restart() {
        // finish() and then the full pause, stop and destroy sequence, so the activity ends as it
        // would on the device.
        controller.get().finish();
        controller.pause().stop().destroy();
        // Clearing the static setting forces loadConfig to read from storage, so the next start
        // sees only what was saved.
        ApplicationInfo.setting = null;
        ApplicationInfo.loadConfig(RuntimeEnvironment.getApplication());
        start();
    }

    /** A drag of bar to progress, as its listener l hears it. */
    private static void drag(SeekBar.OnSeekBarChangeListener l, SeekBar bar, int progress) {
        // The listener is called directly with fromUser true, as a touch would report it; the bar
        // gets the same progress first so that anything the listener reads from the bar matches.
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuShowsTheBottomBarWhoseProgressBarJumps() {
        // The same call shows the menu here and hides it again at the end of this test.
        viewer.showOptionsMenu(13);
        KReaderBottomNew bar = menu.getBottomBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        SeekBar sb = (SeekBar) bar.findViewById(R.id.kr_sb_seek_bar);
        float before = viewer.doc.getPercent();
        // Progress appears to be percent times 10000 (see the step below), so 5000 drags to about
        // the middle of the book.
        drag(bar, sb, 5000);
        assertTrue(viewer.doc.getPercent() > before + 0.3f);
        // a book without chapters: "next" steps the bar by 0.25%
        int step = (int) (viewer.doc.getPercent() * 10000) + 25;
        bar.findViewById(R.id.kr_btn_next_page).performClick();
        assertEquals(step, sb.getProgress());
        // the contents
        bar.findViewById(R.id.kr_ll_charge_list).performClick();
        // The contents entry is checked through the intent it starts, not through a running
        // ChapterAcitvity.
        assertEquals(ChapterAcitvity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        viewer.showOptionsMenu(13);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void aThemeChosenInTheThemePanelAppliesAndIsKept() {
        viewer.showOptionsMenu(13);
        // Opening the theme panel also hides the bottom bar, as the next two asserts check.
        menu.getBottomBar().findViewById(R.id.kr_ll_style).performClick();
        KReaderSetTheme panel = menu.getThemePanel();
        assertTrue(panel.getShowStatus());
        assertEquals(View.GONE, menu.getBottomBar().getVisibility());
        ThemePage grid = find(panel, ThemePage.class);
        // the grid: the built-in templates 1..8 (no user themes yet); the fifth is the green one
        grid.performItemClick(null, 4, 4);
        assertEquals(-5, viewer.setting.txtTheme.id);
        assertEquals(0xFFCCE8CF, viewer.setting.txtTheme.bkg.bkColor);

        // After restart the theme id and background colour must come back from storage.
        restart();
        assertEquals(-5, viewer.setting.txtTheme.id);
        assertEquals(0xFFCCE8CF, viewer.setting.txtTheme.bkg.bkColor);
    }

    @Test
    public void userThemesWithAPictureComeFirstInTheGridAndALongPressDeletesOne() throws Exception {
        File png = new File(book.getParentFile(), "paper.png");
        // A small solid-colour PNG so that the pictured themes have a real image to load a
        // thumbnail from.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Two pictured user themes built from template 4, each with its id reset to 0 before it is
        // saved.
        for (int i = 0; i < 2; i++) {
            Theme t = Theme.getThemeTemplate(4);
            t.id = 0;
            t.bkg.setBkImage(png.getAbsolutePath());
            StorageService.instance().saveUserTheme(t);
        }
        // a theme marked as a picture without one (picture number 0) has no thumbnail: left out
        Theme none = Theme.getThemeTemplate(4);
        none.id = 0;
        none.bkg.useImage = true;
        none.bkg.imgName = null;
        StorageService.instance().saveUserTheme(none);
        viewer.showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_style).performClick();
        ThemePage grid = find(menu.getThemePanel(), ThemePage.class);
        // Ten entries: the eight built-in templates plus the two pictured themes, with the third
        // saved theme left out.
        assertEquals(10, grid.getDataModel().size());
        assertEquals(ThemePage.CUSTOM_THEME, grid.getDataModel().get(1).bubbleStyle);
        assertTrue(grid.getDataModel().get(1).cover instanceof android.graphics.drawable.BitmapDrawable);

        // Picking a pictured theme turns on the image background and points it at the saved PNG.
        grid.performItemClick(null, 1, 1);
        assertTrue(viewer.setting.txtTheme.bkg.useImage);
        assertEquals(png.getAbsolutePath(), viewer.setting.txtTheme.bkg.getBkImage());

        // The long press must report the event as handled and drop the entry from the grid at once
        // (10 to 9).
        assertTrue(grid.onItemLongClick(grid, new View(controller.get()), 1, 1));
        assertEquals(9, grid.getDataModel().size());
        // The stored copy goes later, so the looper is advanced by a second before counting: three
        // saved, one deleted, two left.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(2, StorageService.instance().loadAllUserThemes().size());
    }

    @Test
    public void theFontPanelChangesSizeLineGapAndFace() {
        viewer.showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_set_font).performClick();
        KReaderSetFont panel = menu.getFontPanel();
        assertTrue(panel.getShowStatus());
        SeekBar size = (SeekBar) panel.findViewById(R.id.kr_font_seek_bar);
        // The line count of the current page before the font grows, to compare against afterwards.
        int lines = ((com.torsaza.framework.model.viewer.TextDocument) viewer.doc).getPage().lines.size();
        // The size bar's progress is offset by MIN_FONT_SIZE, so progress 30 minus the minimum
        // gives a size of 30.
        drag(panel, size, 30 - ViewerSetting.Constant.MIN_FONT_SIZE);
        assertEquals(30, viewer.setting.txtTheme.font.size);
        assertTrue(((com.torsaza.framework.model.viewer.TextDocument) viewer.doc).getPage().lines.size() < lines);
        int gap = viewer.setting.txtTheme.font.rowGap;
        panel.findViewById(R.id.imgbtn_row_add).performClick();
        assertTrue(viewer.setting.txtTheme.font.rowGap > gap);
        panel.findViewById(R.id.kr_serif_font).performClick();
        assertEquals("Serif", viewer.setting.txtTheme.font.name);

        // a tap on the page hides menu and panel: what was set is kept
        viewer.showOptionsMenu(13);
        assertFalse(panel.getShowStatus());
        // Size and face must be stored; the line gap is checked only in memory.
        restart();
        assertEquals(30, viewer.setting.txtTheme.font.size);
        assertEquals("Serif", viewer.setting.txtTheme.font.name);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theLineGapButtonsReachEveryGapOfADensityTwoScreen() {
        viewer.showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_set_font).performClick();
        // The density-2 qualifier above fixes the gap range this test walks through.
        KReaderSetFont panel = menu.getFontPanel();
        // 20 dp at density 2: the gaps 5, 10, ..., 40
        viewer.setting.txtTheme.font.rowGap = 30;
        panel.findViewById(R.id.imgbtn_row_add).performClick();
        assertEquals(35, viewer.setting.txtTheme.font.rowGap);
        panel.findViewById(R.id.imgbtn_row_add).performClick();
        // The second step reaches 40, the top of the range, so the buttons can reach the largest
        // gap.
        assertEquals(40, viewer.setting.txtTheme.font.rowGap);
    }

    @Test
    public void aSettingPageChangesTheReaderAndTheValueIsSaved() {
        viewer.showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_more_set).performClick();
        // The more-settings button opens a Toolbox dialog whose grid lists ten setting pages.
        Toolbox pages = (Toolbox) ShadowDialog.getLatestDialog();
        AdapterView<?> grid = find(pages.getWindow().getDecorView(), ToolboxGrid.class);
        assertEquals(10, grid.getCount());
        grid.performItemClick(null, 2, 2);   // 排版 (typesetting)
        // The grid item opens the typesetting page as a TabDialog that the menu keeps a reference
        // to.
        TabDialog dlg = menu.getPageDialog();
        assertNotNull(dlg);
        boolean indent = viewer.setting.txtTypeset.isFirstLineIndent;
        ((ToggleButton) dlg.findViewById(R.id.indent)).performClick();
        assertEquals(!indent, viewer.setting.txtTypeset.isFirstLineIndent);
        dlg.dismiss();
        // Idling after dismiss lets work posted by the dialog run before restart reads the stored
        // value.
        idle();

        restart();
        assertEquals(!indent, viewer.setting.txtTypeset.isFirstLineIndent);
    }

    @Test
    public void nightModeSwitchesToTheNightThemeAndBack() {
        viewer.showOptionsMenu(13);
        View night = menu.getBottomBar().findViewById(R.id.kr_img_night_mode);
        // The first tap applies the night theme's id and sets the day/night flag to true.
        night.performClick();
        assertEquals(viewer.setting.txtNeightTheme.id, viewer.setting.txtTheme.id);
        assertTrue(ApplicationInfo.getDayOrNeightMode());
        // The second tap goes back to the day theme's id.
        night.performClick();
        assertEquals(viewer.setting.txtDayTimeTheme.id, viewer.setting.txtTheme.id);
    }

    @Test
    public void theFontPageSetsBoldShadowAndAFaceFromItsList() {
        // openSettingPage opens a tab directly, without going through the menu or the Toolbox
        // grid.
        TabDialog dlg = menu.openSettingPage(0);
        dlg.findViewById(R.id.bold).performClick();
        assertTrue(viewer.setting.txtTheme.font.isBold);
        dlg.findViewById(R.id.shadow).performClick();
        assertTrue(viewer.setting.txtTheme.font.withShadow);
        dlg.findViewById(R.id.font_name).performClick();
        // The face list is a separate dialog, found as the latest one shown.
        ListView faces = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        faces.performItemClick(null, 3, 3);   // 等宽字体
        assertEquals("Monospace", viewer.setting.txtTheme.font.name);
        // The page's description text follows the chosen face.
        assertEquals("Monospace", ((TextView) dlg.findViewById(R.id.font_name_desc)).getText().toString());
    }

    @Test
    public void aFontFileChosenInTheFileBrowserBecomesTheFace() throws Exception {
        viewer.showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_set_font).performClick();
        // The sdcard button starts OpenFileActivity for a result instead of changing the face
        // itself.
        menu.getFontPanel().findViewById(R.id.kr_serif_sdcard).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(142, browse.requestCode);
        assertEquals(OpenFileActivity.class.getName(), browse.intent.getComponent().getClassName());
        // A test font from the test resources is copied into the app's font directory so the
        // returned path names a real file.
        File font = new File(StorageService.getAppFontDir(), "Clock.ttf");
        try (InputStream in = getClass().getResourceAsStream("/fonts/AndroidClock.ttf");
             FileOutputStream out = new FileOutputStream(font)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // what the browser hands back for the chosen file
        shadowOf(controller.get()).receiveResult(browse.intent, Activity.RESULT_OK,
                new Intent().putExtra(OpenFileActivity.OUTPUT_PARAM_OPEN_FILE_PATH, font.getAbsolutePath()));
        assertEquals("file://" + font.getAbsolutePath(), viewer.setting.txtTheme.font.name);

        restart();
        assertEquals("file://" + font.getAbsolutePath(), viewer.setting.txtTheme.font.name);
    }

    /**
     * Writes a blank 600 by 400 PNG and opens it in the same viewer, replacing the text book; the
     * asserts expect doc type 3 afterwards.
     */
    private void openPictureBook() throws Exception {
        File png = new File(book.getParentFile(), "pic.png");
        Bitmap bm = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(viewer.openFile(png.getAbsolutePath()));
        idle();
        assertEquals(3, viewer.getDocType());
    }

    @Test
    public void picturesTakeTheShowModeOfTheirPanelAndTheZoomOfTheirPage() throws Exception {
        openPictureBook();
        PicDocument doc = (PicDocument) viewer.doc;
        viewer.showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_show_set).performClick();
        // The second show-mode button sets picOpenMode to 2 and passes the same mode to the open
        // document's display info.
        menu.getShowMethodPanel().findViewById(R.id.kr_set_show2).performClick();
        assertEquals(2, viewer.setting.picSetting.picOpenMode);
        assertEquals(2, doc.getImgDisplayInfo().zoomMode);

        // the zoom page's bar stands where it sends the current zoom: 100% at progress 8
        doc.setZoomScale(1.0f);
        TabDialog dlg = menu.openSettingPage(4);
        SeekBar2 zoom = (SeekBar2) dlg.findViewById(R.id.zoom_scale);
        assertEquals(8, zoom.getProgress());
        // The ZoomAndBrightnessPage is the bar's listener; dragging the inner SeekBar of SeekBar2
        // to 18 gives 2.0, so between the two points checked 10 steps add 1.0 to the scale.
        drag(find(dlg.getWindow().getDecorView(), ZoomAndBrightnessPage.class), zoom.getSeekBar(), 18);
        assertEquals(2.0f, doc.getZoomScale(), 0.01f);
    }

    @Test
    public void theFontPageOfAPictureBookTakesATapOnItsLineGapRow() throws Exception {
        openPictureBook();
        viewer.showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_more_set).performClick();
        Toolbox pages = (Toolbox) ShadowDialog.getLatestDialog();
        // Item 0 of the Toolbox grid opens the font page, here for a picture book.
        find(pages.getWindow().getDecorView(), ToolboxGrid.class).performItemClick(null, 0, 0);   // 字体
        TabDialog dlg = menu.getPageDialog();
        dlg.findViewById(R.id.adjust_line_gap).performClick();
        // The tap on the line-gap row must leave the dialog open.
        assertTrue(dlg.isShowing());
    }

    @Test
    public void marginAndScreenPagesChangeTheLayoutAndTheWindowAndAreKept() {
        TextDocument doc = (TextDocument) viewer.doc;
        // The line width before the margin change, to show that a wider left margin narrows the
        // text.
        int width = doc.getPage().maxLineWidth;
        TabDialog dlg = menu.openSettingPage(1);
        SeekBar2 left = (SeekBar2) dlg.findViewById(R.id.left);
        // Progress 40 becomes a left margin (pageHGap0) of 40.
        drag(find(dlg.getWindow().getDecorView(), MarginSettingPage.class), left.getSeekBar(), 40);
        assertEquals(40, viewer.setting.workArea.pageHGap0);
        assertTrue(doc.getPage().maxLineWidth < width);
        dlg.dismiss();

        dlg = menu.openSettingPage(3);
        SeekBar2 light = (SeekBar2) dlg.findViewById(R.id.brightness);
        // Progress 48 gives a window brightness of 0.5 here, and a stored screenLight of 50 after
        // restart.
        drag(find(dlg.getWindow().getDecorView(), ScreenSettingPage.class), light.getSeekBar(), 48);
        assertEquals(0.5f, controller.get().getWindow().getAttributes().screenBrightness, 0.001f);
        dlg.findViewById(R.id.screen_mode).performClick();
        ListView modes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Item 2 of the screen-mode list sets landscape orientation on the activity.
        modes.performItemClick(null, 2, 2);   // landscape
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        ToggleButton bar = (ToggleButton) dlg.findViewById(R.id.show_sys_caption_bar);
        // The system bar starts shown, so one tap hides it and sets FLAG_FULLSCREEN on the window.
        assertTrue(bar.isChecked());
        bar.performClick();
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        dlg.dismiss();
        // Idling after dismiss lets posted work finish before the activity is torn down.
        idle();

        restart();
        // After restart the margin and screen values must come back from storage and be applied
        // again to the new window and orientation.
        assertEquals(40, viewer.setting.workArea.pageHGap0);
        assertEquals(50, viewer.setting.globSetting.screenLight);
        assertFalse(viewer.setting.globSetting.showSysCaptionBar);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertEquals(0.5f, controller.get().getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void theOperationPagesSetWhatTheReaderToolsRead() {
        TabDialog dlg = menu.openSettingPage(5);
        // Each toggle below is checked against the value read before its click, so the tests do
        // not depend on the defaults.
        boolean turn = viewer.setting.txtGesture.gtl2rIsTurnPage;
        dlg.findViewById(R.id.gesture_left_2_right).performClick();
        assertEquals(!turn, viewer.setting.txtGesture.gtl2rIsTurnPage);
        dlg.dismiss();

        dlg = menu.openSettingPage(7);
        ToggleButton area = (ToggleButton) dlg.findViewById(R.id.hit_area);
        area.performClick();
        // The stored click mode follows the button's checked state: 1 when checked, 0 when not.
        assertEquals(area.isChecked() ? 1 : 0, viewer.setting.txtGesture.gtclkMode);
        ToggleButton press = (ToggleButton) dlg.findViewById(R.id.press_long_screen);
        press.performClick();
        // The long-press mode is 131 when the button is checked and 128 when it is not.
        assertEquals(press.isChecked() ? 131 : 128, viewer.setting.txtGesture.gtlongClkMode);
        dlg.dismiss();

        dlg = menu.openSettingPage(6);
        boolean sound = viewer.setting.mediaSetting.enableSoundFX;
        dlg.findViewById(R.id.open_sound_type).performClick();
        assertEquals(!sound, viewer.setting.mediaSetting.enableSoundFX);
        dlg.dismiss();

        dlg = menu.openSettingPage(8);
        boolean summary = viewer.setting.txtSetting.showInfoInFullScreen;
        dlg.findViewById(R.id.show_summary).performClick();
        assertEquals(!summary, viewer.setting.txtSetting.showInfoInFullScreen);
        // the selection colour: a preset of the colour panel, confirmed
        dlg.findViewById(R.id.select_backgroud_color).performClick();
        android.app.AlertDialog colours = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerPanel panel = find(colours.getWindow().getDecorView(), ColorPickerPanel.class);
        ((ViewGroup) panel.getChildAt(1)).getChildAt(3).performClick();
        colours.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the confirm handler's posted work has run before the colour is compared.
        idle();
        assertEquals(panel.getColor(), viewer.setting.txtTheme.selTheme.bkgColor);
        dlg.dismiss();

        // auto scroll: the mode is chosen in a list
        dlg = menu.openSettingPage(9);
        dlg.findViewById(R.id.reading_scroll_type).performClick();
        android.app.Dialog modes = ShadowDialog.getLatestDialog();
        ListView list = find(modes.getWindow().getDecorView(), ListView.class);
        // The scroll modes come from a string array of numbers; the last entry is chosen and
        // parsed for the compare.
        String[] values = controller.get().getResources().getStringArray(R.array.txt_set_scroll_mode_value);
        list.performItemClick(null, values.length - 1, values.length - 1);
        assertEquals(Integer.parseInt(values[values.length - 1]), viewer.setting.txtSetting.settingScrollMode.scrollMode);
        dlg.dismiss();
        idle();

        // After restart the gesture, sound, summary and scroll mode values must all come back from
        // storage.
        restart();
        assertEquals(!turn, viewer.setting.txtGesture.gtl2rIsTurnPage);
        assertEquals(!sound, viewer.setting.mediaSetting.enableSoundFX);
        assertEquals(!summary, viewer.setting.txtSetting.showInfoInFullScreen);
        assertEquals(Integer.parseInt(values[values.length - 1]), viewer.setting.txtSetting.settingScrollMode.scrollMode);
    }

}
