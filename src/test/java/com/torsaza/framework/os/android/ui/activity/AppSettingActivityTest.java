/*
 * A Robolectric test that walks the app settings screen from the home shelf menu through a reload
 * of the saved configuration. It picks two theme colours in the colour picker dialog, and it feeds
 * a generated PNG through the Pictures provider as the background picture. It picks a font file in
 * OpenFileActivity and hands the result back across a simulated stop and restart of the settings.
 * Finally it drops the in-memory settings and reloads them to check every value came from storage.
 * The helpers click preferences the way a tap does: click binds the screen to a throwaway
 * ListView, pickColour presses a preset swatch and confirms it, and copyFont places a font file
 * from test resources.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerPanel;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static com.torsaza.framework.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App settings (request 107 of the launcher): theme colours, background image and font file. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {
    @org.junit.Rule
    public final com.torsaza.framework.hd.StoreStandIn store = new com.torsaza.framework.hd.StoreStandIn();

    /** The system picture picker's provider: one row (_id, _data) per picture. */
    public static class Pictures extends ContentProvider {
        /**
         * Read on every query. It is set before the provider is registered and the picture result
         * is delivered.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri, projection, selection and sort are ignored. Every query answers one row
            // with id 1 and the current path, so any picture URI resolves to that file.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
            c.addRow(new Object[]{1, path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Binding to a new ListView fills its adapter with the screen's visible preferences. The
     * preference is then found by identity and clicked at its position, which runs the same
     * handler as a tap. A key that is absent, or not shown in the adapter, ends in the
     * AssertionError.
     */
    private static Preference click(PreferenceScreen screen, String key) {
        Preference p = screen.findPreference(key);
        ListView lv = new ListView(RuntimeEnvironment.getApplication());
        screen.bind(lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == p) {
                lv.performItemClick(null, i, i);
                // lets a dialog the click opens reach its window
                shadowOf(Looper.getMainLooper()).idle();
                return p;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * The panel's second child is taken to hold the preset swatches, and preset indexes into them.
     * The colour is read before OK is pressed, so the returned value is what the panel held when
     * confirmed. Idling afterwards lets the preference's save run.
     */
    private static int pickColour(PreferenceScreen screen, String key, int preset) {
        DialogPreference p = (DialogPreference) click(screen, key);
        AlertDialog dlg = (AlertDialog) p.getDialog();
        ColorPickerPanel panel = find(dlg.getWindow().getDecorView(), ColorPickerPanel.class);
        ViewGroup presets = (ViewGroup) panel.getChildAt(1);
        presets.getChildAt(preset).performClick();
        int colour = panel.getColor();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return colour;
    }

    /**
     * Copies the font from test resources in 8 KB chunks. The loop stops when read returns 0 or
     * -1. The name Clock.ttf is what the browser row "Clock" and the summary assertion later look
     * for.
     */
    private static File copyFont(File dir) throws IOException {
        File f = new File(dir, "Clock.ttf");
        // The font folder may not exist yet, so it is created before the output stream opens.
        dir.mkdirs();
        try (InputStream in = AppSettingActivityTest.class.getResourceAsStream("/fonts/AndroidClock.ttf");
             FileOutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return f;
    }

    @Test
    public void coloursBackgroundPictureAndFontFileAreSavedAndUsedAfterARestart() throws Exception {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        // the shelf menu's "Settings" item starts the app settings for 107
        home.getShelf().showMenu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the shelf menu is the settings entry, and its start must carry request
        // code 107 for the home screen's result handling.
        menu.getListView().performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(107, started.requestCode);
        assertEquals(AppSettingActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<AppSettingActivity> c = Robolectric.buildActivity(AppSettingActivity.class, started.intent).setup();
        AppSettingActivity settings = c.get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The returned colours are what the reload at the end must reproduce: fontColour is
        // replaced later, while selColour must survive as selTheme.bkgColor.
        int fontColour = pickColour(screen, "txt_set_theme_font_color_v2", 9);
        int selColour = pickColour(screen, "txt_set_theme_sel_bkc", 10);

        // the background picture, from the system picker (request 1)
        File png = new File(settings.getFilesDir(), "paper.png");
        // A 12 by 7 bitmap filled with one opaque colour. Its width and any single pixel identify
        // it after the reload.
        Bitmap bm = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Pictures.path = png.getAbsolutePath();
        // The authority test.pictures matches the content URI handed back as the picker's result
        // below.
        Robolectric.buildContentProvider(Pictures.class).create("test.pictures");
        click(screen, "txt_set_theme_bkg_img_v2");
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // Delivers the result for request 1 as if the user picked picture row 1. The settings then
        // resolve it through Pictures to the PNG's path.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.pictures/images/1")));
        // Choosing a picture sets the summary to its file path, turns on use-image and disables
        // the plain background colour.
        assertEquals(png.getAbsolutePath(), screen.findPreference("txt_set_theme_bkg_img_v2").getSummary());
        assertTrue(((android.preference.CheckBoxPreference) screen.findPreference("txt_set_theme_bkg_use_img_v2")).isChecked());
        assertFalse(screen.findPreference("txt_set_theme_bkg_color_v2").isEnabled());

        // the font file: the list's last entry opens the file browser in the app's font folder
        File font = copyFont(new File(StorageService.getAppFontDir()));
        DialogPreference fontName = (DialogPreference) click(screen, "txt_set_theme_font_name");
        AlertDialog list = (AlertDialog) fontName.getDialog();
        // The font list's last entry opens the file browser rather than choosing a font.
        int last = list.getListView().getCount() - 1;
        list.getListView().performItemClick(null, last, last);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult browse = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(OpenFileActivity.class.getName(), browse.intent.getComponent().getClassName());
        // Stopping the settings while the browser is open puts it through the same lifecycle as a
        // covered screen. The restart and resume below complete that cycle.
        c.pause().stop();   // the browser covers the settings
        OpenFileActivity browser = Robolectric.buildActivity(OpenFileActivity.class, browse.intent).setup().get();
        ListView files = ((FileList) browser.findViewById(R.id.file_list)).getBookList().getListView().getRefreshableView();
        // Until it is measured and laid out, the list creates no row views, so getChildCount would
        // be 0 and no row could be found.
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 800);
        int row = -1;
        // Rows are matched by title, and the title shows the file name without its extension, so
        // Clock.ttf appears as "Clock".
        for (int i = 0; i < files.getChildCount(); i++) {
            if ("Clock".equals(((TextView) files.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        files.performItemClick(files.getChildAt(row), row, row);
        // This is the order Android uses on return: restart, then the activity result, then
        // resume. The browser's own result code and intent are passed through unchanged.
        c.restart();
        shadowOf(settings).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        c.resume();
        // Everything up to the last slash is stripped so only the file name is compared, whatever
        // folder and prefix the summary carries.
        assertEquals("Clock.ttf", screen.findPreference("txt_set_theme_font_name").getSummary().toString().replaceAll(".*/", ""));
        // back from the browser the screen still works: a colour can be picked again
        assertTrue(screen.findPreference("txt_set_theme_font_color_v2").isEnabled());
        // A second pick after the return replaces the first font colour, so fontColour2 is the
        // value expected from here on.
        int fontColour2 = pickColour(screen, "txt_set_theme_font_color_v2", 8);

        settings.finish();
        c.pause().stop().destroy();
        // Returning a cancelled result for request 107 lets the home screen react to the settings
        // closing. ApplicationInfo.setting is then expected to hold the new font colour.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Theme t = ApplicationInfo.setting.txtTheme;
        assertEquals(fontColour2, t.font.color);

        // a restart: the settings come from the store again
        ApplicationInfo.setting = null;
        ApplicationInfo.loadConfig(RuntimeEnvironment.getApplication());
        t = ApplicationInfo.setting.txtTheme;
        assertEquals(fontColour2, t.font.color);
        assertEquals(selColour, t.selTheme.bkgColor);
        // The font is stored as a file URI built from the copied font's absolute path.
        assertEquals("file://" + font.getAbsolutePath(), t.font.name);
        assertTrue(t.bkg.useImage);
        // The stored background must rebuild into a bitmap drawable of the same PNG. Pixel (3, 3)
        // lies inside the 12 by 7 image and must carry the fill colour.
        Drawable page = ResourceManager.createBkgDrawable(home, t.bkg);
        assertTrue(page instanceof BitmapDrawable);
        assertEquals(12, ((BitmapDrawable) page).getBitmap().getWidth());
        assertEquals(0xFF336699, ((BitmapDrawable) page).getBitmap().getPixel(3, 3));
    }
}
