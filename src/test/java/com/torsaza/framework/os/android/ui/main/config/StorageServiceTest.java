/*
 * Exercises StorageService, the store behind reading history, bookmarks, notes, settings, user
 * themes and cloud marks. Each test builds its data, saves it and loads it back. Some load through
 * a second service started after close, and some go through the callers that use the store:
 * UIFactory, ApplicationInfo and SyncUtil. Robolectric gives every test a fresh application, so
 * each test starts from an empty store, as the settingExist check confirms.
 */
package com.torsaza.framework.os.android.ui.main.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.TextNormalSetting;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The store the shelf and the reader rest on: reading history, positions, settings, themes. */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {
    private Context app;
    private StorageService store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // startService is handed the application context; the test that reopens the store calls
        // close first and then starts it again.
        store = StorageService.startService(app);
    }

    /**
     * Builds a history entry for url, last read at txt position pos and the given fraction of the
     * way through.
     */
    private static BookUrl read(String url, long pos, float percent) {
        BookUrl bu = new BookUrl(url);
        bu.lastReadBmc = new Bookmark(pos);
        bu.lastReadBmc.percent = percent;
        bu.initTime();
        return bu;
    }

    @Test
    public void readingABookAgainMovesItToTheEndWithItsNewPosition() {
        ReadHistory rh = new ReadHistory();
        rh.add(read("/sdcard/a.txt", 10, 0.1f));
        rh.add(read("/sdcard/b.txt", 20, 0.2f));
        store.saveReadHistory(rh);

        // what the viewer does when it saves the position of a book
        ReadHistory viewer = store.loadReadHistory();
        // add with true drops the older entry for the same url and returns it; those dropped
        // entries are deleted from the store before the save, and the two entries loaded below
        // show a.txt is not held twice.
        List<BookUrl> removed = viewer.add(read("/sdcard/a.txt", 500, 0.9f), true);
        store.deleteReadHistory(removed);
        store.saveReadHistory(viewer);

        ReadHistory loaded = store.loadReadHistory();
        assertEquals(2, loaded.size());
        assertEquals("/sdcard/b.txt", loaded.get(0).url);
        assertEquals("/sdcard/a.txt", loaded.get(1).url);
        // a.txt has moved to the end with the new position 500 and fraction 0.9, and it is also
        // the file loadLastReadFile reports.
        assertEquals(500, loaded.get(1).lastReadBmc.txtPos);
        assertEquals(0.9f, loaded.get(1).lastReadBmc.percent, 0f);
        // A bookId above 0 is given to the entry by the store when it is saved.
        assertTrue(loaded.get(1).bookId > 0);
        assertEquals("/sdcard/a.txt", store.loadLastReadFile());
    }

    @Test
    public void bookmarksNotesAndTheLastPositionOfAFileSurviveARestart() {
        ReadHistory rh = new ReadHistory();
        rh.add(read("/sdcard/a.txt", 77, 0.5f));
        store.saveReadHistory(rh);
        List<BookmarkWithContent> marks = new java.util.ArrayList<BookmarkWithContent>();
        marks.add(new BookmarkWithContent(5, "first"));
        marks.add(new BookmarkWithContent(9, "second"));
        // The boolean picks one of two bookmark lists for the same file: false holds both marks,
        // true only the first.
        store.saveFileBookmarks("/sdcard/a.txt", false, marks);
        store.saveFileBookmarks("/sdcard/a.txt", true, marks.subList(0, 1));
        Annotations notes = new Annotations();
        Annotation note = new Annotation(3, 8);
        note.desc = "why";
        notes.add(note);
        store.saveAnnotations("/sdcard/a.txt", notes);

        // Closing the service and starting a new one shows the data was written to the store, not
        // only held in this object.
        store.close();
        StorageService again = StorageService.startService(app);
        assertEquals(77, again.loadFileLastBookmark("/sdcard/a.txt").txtPos);
        List<BookmarkWithContent> loaded = again.loadFileBookmarks("/sdcard/a.txt", false);
        assertEquals(2, loaded.size());
        assertEquals("second", loaded.get(1).content.toString());
        assertEquals(1, again.loadFileBookmarks("/sdcard/a.txt", true).size());
        assertEquals("why", again.loadAnnotations("/sdcard/a.txt").first().desc);
        // Saving null for a list empties that list.
        again.saveFileBookmarks("/sdcard/a.txt", false, null);
        assertTrue(again.loadFileBookmarks("/sdcard/a.txt", false).isEmpty());
    }

    @Test
    public void addingABookToTheShelfKeepsAStoredPosition() {
        ReadHistory rh = new ReadHistory();
        rh.add(read("/sdcard/a.txt", 42, 0.3f));
        store.saveReadHistory(rh);
        // An empty in-memory history, older than what is stored; addToShelf must go by the store
        // and keep a.txt's position of 42.
        ApplicationInfo.history = new ReadHistory(); // stale copy

        UIFactory.addToShelf(app, "/sdcard/a.txt");
        UIFactory.addToShelf(app, "/sdcard/new.txt");

        ReadHistory loaded = store.loadReadHistory();
        assertEquals(2, loaded.size());
        assertEquals(42, loaded.get(0).lastReadBmc.txtPos);
        // The new book becomes the most recent entry, and ApplicationInfo.history is brought up to
        // the two stored entries.
        assertEquals("/sdcard/new.txt", loaded.getRecent().url);
        assertEquals(loaded.size(), ApplicationInfo.history.size());
    }

    @Test
    public void anArchiveReopensAtTheInnerFileReadLast() {
        ReadHistory rh = new ReadHistory();
        // An archive's inner file is stored as the archive path, then "|", then the inner name.
        rh.add(read("/sdcard/Books.ZIP|ch2.txt", 5, 0.5f));
        store.saveReadHistory(rh);

        // The archive path matches the stored entry regardless of letter case and gives back the
        // inner file read last. An archive with no entry, or a path that already names an inner
        // file, comes back unchanged.
        assertEquals("/sdcard/Books.ZIP|ch2.txt", store.getFileLastPath("/sdcard/books.zip"));
        assertEquals("/sdcard/other.zip", store.getFileLastPath("/sdcard/other.zip"));
        assertEquals("/sdcard/Books.ZIP|ch1.txt", store.getFileLastPath("/sdcard/Books.ZIP|ch1.txt"));
    }

    @Test
    public void deletingABookRemovesItFromTheHistory() {
        ReadHistory rh = new ReadHistory();
        rh.add(read("/sdcard/a.txt", 1, 0f));
        rh.add(read("/sdcard/b.txt", 2, 0f));
        store.saveReadHistory(rh);

        // saveReadHistory has given the entries in rh their bookIds, which is why rh.get(0) can be
        // deleted by id.
        assertTrue(store.deleteBookById(rh.get(0).bookId));

        ReadHistory loaded = store.loadReadHistory();
        assertEquals(1, loaded.size());
        assertEquals("/sdcard/b.txt", loaded.get(0).url);
    }

    @Test
    public void renamingABookOnlyInLetterCaseKeepsItAndItsPosition() {
        ReadHistory rh = new ReadHistory();
        rh.add(read("/sdcard/novel.txt", 33, 0.4f));
        store.saveReadHistory(rh);

        // what the shelf's rename does after renaming the file
        assertTrue(store.renameBook("/sdcard/novel.txt", "/sdcard/Novel.txt"));

        // The entry keeps position 33 under the new spelling, and no second entry is added.
        ReadHistory loaded = store.loadReadHistory();
        assertEquals(1, loaded.size());
        assertEquals("/sdcard/Novel.txt", loaded.get(0).url);
        assertEquals(33, loaded.get(0).lastReadBmc.txtPos);
    }

    @Test
    public void settingsComeBackAsSavedWithTheAppSettingScreenKeysOnTop() {
        ViewerSetting vs = new ViewerSetting();
        // The scroll mode is set and scrolling started before the save. After loading, the mode
        // comes back as SM_LINE, but the reader is in normal mode, not scrolling.
        vs.setDefault(2f);
        vs.txtTheme.font.size = 33;
        vs.txtSetting.settingScrollMode.scrollMode = TextNormalSetting.SM_LINE;
        vs.txtSetting.startScroll();
        vs.globSetting.screenCanSuspend = 3;
        vs.toolbar.txtCmds = new int[]{116, 117};
        assertFalse(store.settingExist());
        store.saveSetting(vs);
        // the app settings screen edits the text colour in the shared preferences
        SharedPreferences prefs = app.getSharedPreferences(StorageService.PREFS_NAME, Context.MODE_PRIVATE);
        // This key is written after saveSetting, and the loaded font color takes its value rather
        // than the saved one, so the shared preferences take precedence.
        prefs.edit().putInt("txt_set_theme_font_color_v2", 0xFF112233).commit();

        ViewerSetting loaded = new ViewerSetting();
        loaded.setDefault(2f);
        assertTrue(store.loadSetting(loaded));

        assertEquals(33, loaded.txtTheme.font.size);
        assertEquals(0xFF112233, loaded.txtTheme.font.color);
        assertEquals(3, loaded.globSetting.screenCanSuspend);
        assertEquals(TextNormalSetting.SM_LINE, loaded.txtSetting.settingScrollMode.scrollMode);
        assertTrue(loaded.txtSetting.isNormalMode());
        // Both toolbar command ids come back.
        assertEquals(2, loaded.toolbar.txtCmds.length);
    }

    @Test
    public void userThemesAreKeptUntilCleared() {
        // Saving gives each template theme an id above 0, and clearUserTheme removes a theme by
        // that id.
        Theme green = Theme.getThemeTemplate(5);
        Theme night = Theme.getThemeTemplate(3);
        store.saveUserTheme(green);
        store.saveUserTheme(night);
        assertTrue(green.id > 0);

        store.clearUserTheme(green.id);

        List<Theme> themes = store.loadAllUserThemes();
        assertEquals(1, themes.size());
        assertEquals(night.id, themes.get(0).id);
        // The remaining theme is the night one, with its background color intact.
        assertEquals(night.bkg.bkColor, themes.get(0).bkg.bkColor);
    }

    @Test
    public void leavingNightModeRestoresTheDayThemeAndKeepsTheFont() {
        ApplicationInfo.loadConfig(app);
        ViewerSetting vs = ApplicationInfo.setting;
        assertNotNull(vs);
        // Applying a clone of the night theme puts the viewer in night mode, which
        // getDayOrNeightMode reports as true; the font size is changed after that.
        vs.applyTheme((Theme) vs.txtNeightTheme.clone(), true);
        vs.txtTheme.font.size = 27;
        assertTrue(ApplicationInfo.getDayOrNeightMode());

        // setBrightness switches night mode back to day: the background returns to the day
        // theme's, while the font size of 27 set in night mode stays.
        ApplicationInfo.setBrightness();

        assertFalse(ApplicationInfo.getDayOrNeightMode());
        assertEquals(vs.txtDayTimeTheme.bkg.bkColor, vs.txtTheme.bkg.bkColor);
        assertEquals(27, vs.txtTheme.font.size);
    }

    @Test
    public void cloudShelfKeepsTheMostRecentlyReadBookLast() {
        // Two marks for the user "reader", with ids 1 and 2, each with its own file and last read
        // time; id 2's time is the later one.
        for (long id = 1; id <= 2; id++) {
            BookNetMark mark = new BookNetMark();
            mark.book_identity = id;
            mark.Url = new BookUrl("/sdcard/" + id + ".kot");
            mark.Url.lastReadDate = "2026-01-0" + id + " 10:00:00";
            store.saveBookNetMark("reader", mark);
        }
        // loadCloudHistory rebuilds ApplicationInfo.cloudHistory from the stored marks, and
        // getRecent is then the mark read most recently.
        SyncUtil.loadCloudHistory("reader");
        assertEquals("/sdcard/2.kot", ApplicationInfo.cloudHistory.getRecent().url);
    }
}
