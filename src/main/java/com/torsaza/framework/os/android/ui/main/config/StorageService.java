package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.ViewerSettingDaoBase;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;

import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The app's store: its folders, the viewer settings and user themes, and the database of books
 * (with their covers) and the reading history.
 * <p>
 * Folders live under "TorsaZa" on the external storage when it is mounted, else under the app's
 * files folder. Settings are kept in the shared preferences "kingSDK": the whole ViewerSetting as
 * JSON, plus the text-theme keys that the app settings screen edits (these win on load). Books
 * and history are kept with SQLite: table book (one row per book file, with its cover) and table
 * read_history (one row per history record, in the history's order).
 */
public class StorageService extends ViewerSettingDaoBase {
    public static final String PREFS_NAME = "kingSDK";
    public static final String DB_NAME = "torsaza.db";
    private static final int DB_VERSION = 1;
    private static final String APP_DIR = "TorsaZa";
    private static final String KEY_VIEWER_SETTING = "viewer_setting";

    // The keys the app settings screen (AppSettingActivity) edits.
    private static final String KEY_BKG_USE_IMG = "txt_set_theme_bkg_use_img_v2";
    private static final String KEY_BKG_IMG = "txt_set_theme_bkg_img_v2";
    private static final String KEY_BKG_COLOR = "txt_set_theme_bkg_color_v2";
    private static final String KEY_BKC_FILL_MODE = "txt_set_theme_bkg_color_fill_mode_v2";
    private static final String KEY_FONT_COLOR = "txt_set_theme_font_color_v2";
    private static final String KEY_FONT_NAME = "txt_set_theme_font_name";
    private static final String KEY_SEL_BKC = "txt_set_theme_sel_bkc";
    private static final String KEY_SEL_TC = "txt_set_theme_sel_tc";
    private static final String KEY_ANNO_BKC = "txt_set_theme_anno_bkc";

    private static StorageService instance;
    private static String rootDir;

    private final Context context;
    private final DbHelper dbHelper;
    private final SharedPreferences prefs;

    private StorageService(Context appContext) {
        context = appContext;
        dbHelper = new DbHelper(appContext);
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Opens the store for the app of ctx (once; again when the app context changed) and returns
     * it.
     */
    public static synchronized StorageService startService(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            rootDir = findRootDir(app);
            instance = new StorageService(app);
        }
        return instance;
    }

    /** The open store, or null before startService. */
    public static StorageService instance() {
        return instance;
    }

    // ------------------------------------------------------------------ folders

    private static String findRootDir(Context app) {
        String ext = AndroidHardware.getExternalStoragePath();
        File root = ext != null ? new File(ext, APP_DIR) : new File(app.getFilesDir(), APP_DIR);
        if (!root.isDirectory() && !root.mkdirs() && ext != null) {
            root = new File(app.getFilesDir(), APP_DIR);
            root.mkdirs();
        }
        return root.getAbsolutePath();
    }

    private static String getDir(String name) {
        String root = rootDir;
        if (root == null) {
            String ext = AndroidHardware.getExternalStoragePath();
            if (ext == null) {
                return null;
            }
            root = ext + "/" + APP_DIR;
        }
        File dir = new File(root, name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The app's own folder for books. */
    public static String getBookShelfDir() {
        return getDir("books");
    }

    /** Unpacked files (archives, CHM, EPUB). */
    public static String getCacheDir() {
        return getDir("cache");
    }

    /** Book covers. */
    public static String getCoverfDir() {
        return getDir("cover");
    }

    /** Online books (per user: user/name.kot and its chapters). */
    public static String getOnlineCacheDir() {
        return getDir(".Online");
    }

    /** The chapter cache file (.koc) of a user's online book: the chapters downloaded for offline reading. */
    public static String getFullChapterKocFilePath(String user, String bookName) {
        File dir = new File(getOnlineCacheDir(), user);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, OnlineResourceFactory.checkBookName(bookName) + ".koc").getAbsolutePath();
    }

    /** Downloads (apps, plugins). */
    public static String getAppDownloadDir() {
        return getDir("download");
    }

    /** Font files the user picks from. */
    public static String getAppFontDir() {
        return getDir("fonts");
    }

    /** Backups of the settings and the shelf (MoreOptionSettingPage: backup, restore). */
    public static String getBackupDir() {
        return getDir("backup");
    }

    /**
     * The folder of the single-chapter files (.koc) of the user's online book bookName, under the
     * user's folder of online books: .Online/user/bookName. Not made here.
     */
    public static String getSingleChapterKocDirectory(String userName, String bookName) {
        String online = getOnlineCacheDir();
        if (online == null || userName == null || bookName == null) {
            return null;
        }
        return new File(new File(online, userName), bookName).getAbsolutePath();
    }

    public static boolean isSdCardExist() {
        return AndroidHardware.getExternalStoragePath() != null;
    }

    /**
     * The folder sub (e.g. "/QQReader/Download/Books") on the external storage, or null when
     * there is no external storage or no such folder.
     */
    public static String getSDCardDir(String sub) {
        String ext = AndroidHardware.getExternalStoragePath();
        if (ext == null) {
            return null;
        }
        File dir = new File(ext + (sub != null ? sub : ""));
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    // ------------------------------------------------------------------ settings

    public boolean settingExist() {
        return prefs.contains(KEY_VIEWER_SETTING);
    }

    @Override
    public boolean loadSetting(ViewerSetting vc) {
        if (vc == null) {
            return false;
        }
        boolean found = false;
        String json = prefs.getString(KEY_VIEWER_SETTING, null);
        if (json != null) {
            try {
                JsonFields.read(new JSONObject(json), vc);
                found = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        readThemeKeys(vc.txtTheme);
        // A setting saved while the text was scrolling must not start the reader scrolling.
        vc.txtSetting.setNormalMode();
        return found;
    }

    @Override
    public boolean reloadSetting(ViewerSetting vc) {
        return loadSetting(vc);
    }

    @Override
    public boolean saveSetting(ViewerSetting vc) {
        if (vc == null) {
            return false;
        }
        try {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(KEY_VIEWER_SETTING, JsonFields.write(vc).toString());
            Theme t = vc.txtTheme;
            ed.putBoolean(KEY_BKG_USE_IMG, t.bkg.useImage);
            ed.putString(KEY_BKG_IMG, t.bkg.getBkImage());
            ed.putInt(KEY_BKG_COLOR, t.bkg.bkColor);
            ed.putString(KEY_BKC_FILL_MODE, Integer.toString(t.bkg.bkcFillMode));
            ed.putInt(KEY_FONT_COLOR, t.font.color);
            ed.putString(KEY_FONT_NAME, t.font.name);
            ed.putInt(KEY_SEL_BKC, t.selTheme.bkgColor);
            ed.putInt(KEY_SEL_TC, t.selTheme.txtColor);
            ed.putInt(KEY_ANNO_BKC, t.selTheme.annoBkgColor);
            return ed.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The app settings screen writes these keys; they override the saved text theme. */
    private void readThemeKeys(Theme t) {
        try {
            if (prefs.contains(KEY_BKG_USE_IMG)) {
                t.bkg.useImage = prefs.getBoolean(KEY_BKG_USE_IMG, t.bkg.useImage);
            }
            String img = prefs.getString(KEY_BKG_IMG, null);
            if (img != null) {
                t.bkg.imgName = img;
            }
            t.bkg.bkColor = prefs.getInt(KEY_BKG_COLOR, t.bkg.bkColor);
            String fill = prefs.getString(KEY_BKC_FILL_MODE, null);
            if (fill != null) {
                t.bkg.bkcFillMode = Integer.parseInt(fill);
            }
            t.font.color = prefs.getInt(KEY_FONT_COLOR, t.font.color);
            String font = prefs.getString(KEY_FONT_NAME, null);
            if (font != null && !font.equalsIgnoreCase("sdcard")) {
                t.font.name = font;
            }
            t.selTheme.bkgColor = prefs.getInt(KEY_SEL_BKC, t.selTheme.bkgColor);
            t.selTheme.txtColor = prefs.getInt(KEY_SEL_TC, t.selTheme.txtColor);
            t.selTheme.annoBkgColor = prefs.getInt(KEY_ANNO_BKC, t.selTheme.annoBkgColor);
        } catch (ClassCastException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ backup and restore

    private static final String BACKUP_DB = DB_NAME;
    private static final String BACKUP_SETTINGS = "settings.json";

    /**
     * Backs up the settings (the shared preferences "kingSDK": viewer settings, app settings; not
     * the book-store login) and the database (books, covers, reading history, user themes) to getBackupDir(),
     * replacing the last backup.
     */
    public static void backup(Context ctx) throws IOException {
        StorageService s = startService(ctx);
        String dir = getBackupDir();
        if (dir == null) {
            throw new IOException("no storage for the backup");
        }
        File db = new File(dir, BACKUP_DB);
        File tmp = new File(dir, BACKUP_DB + ".tmp");
        tmp.delete();
        synchronized (s) {
            // a consistent copy of the open database, whatever its journal mode
            s.dbHelper.getWritableDatabase().execSQL("VACUUM INTO ?", new Object[]{tmp.getAbsolutePath()});
        }
        try {
            java.util.Map<String, Object> all = new java.util.HashMap<String, Object>(s.prefs.getAll());
            all.remove(KEY_NBS_LOGIN);
            writeFile(new File(dir, BACKUP_SETTINGS), prefsToJson(all).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            tmp.delete();
            throw new IOException(e);
        }
        db.delete();
        if (!tmp.renameTo(db)) {
            throw new IOException("cannot write " + db);
        }
    }

    /** True when a backup exists to restore from. */
    private static boolean backupExist() {
        String dir = getBackupDir();
        return dir != null && new File(dir, BACKUP_DB).isFile() && new File(dir, BACKUP_SETTINGS).isFile();
    }

    /**
     * Puts the last backup back: the settings replace the current ones (the current book-store
     * login stays) and the database replaces
     * the current one. The caller reloads what it holds (ApplicationInfo.restore).
     */
    public static void restore(Context ctx) throws IOException {
        StorageService s = startService(ctx);
        if (!backupExist()) {
            throw new IOException("no backup");
        }
        String dir = getBackupDir();
        JSONObject settings;
        try {
            settings = new JSONObject(new String(readFile(new File(dir, BACKUP_SETTINGS)), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        synchronized (s) {
            File live = s.context.getDatabasePath(DB_NAME);
            s.dbHelper.close();
            for (String suffix : new String[]{"-wal", "-shm", "-journal"}) {
                new File(live.getPath() + suffix).delete();
            }
            writeFile(live, readFile(new File(dir, BACKUP_DB)));
            // the next use opens the restored database
            s.onlineTablesReady = false;
        }
        String login = s.prefs.getString(KEY_NBS_LOGIN, null);
        SharedPreferences.Editor ed = s.prefs.edit().clear();
        try {
            jsonToPrefs(settings, ed);
            if (login != null) {
                ed.putString(KEY_NBS_LOGIN, login);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ed.commit();
    }

    /** The preference values with their types: {"key": {"t": "s|i|l|f|b|set", "v": value}}. */
    private static JSONObject prefsToJson(java.util.Map<String, ?> all) throws JSONException {
        JSONObject json = new JSONObject();
        for (java.util.Map.Entry<String, ?> e : all.entrySet()) {
            Object v = e.getValue();
            JSONObject item = new JSONObject();
            if (v instanceof String) {
                item.put("t", "s").put("v", v);
            } else if (v instanceof Integer) {
                item.put("t", "i").put("v", v);
            } else if (v instanceof Long) {
                item.put("t", "l").put("v", v);
            } else if (v instanceof Float) {
                item.put("t", "f").put("v", (double) (Float) v);
            } else if (v instanceof Boolean) {
                item.put("t", "b").put("v", v);
            } else if (v instanceof java.util.Set) {
                JSONArray a = new JSONArray();
                for (Object o : (java.util.Set<?>) v) {
                    a.put(o);
                }
                item.put("t", "set").put("v", a);
            } else {
                continue;
            }
            json.put(e.getKey(), item);
        }
        return json;
    }

    private static void jsonToPrefs(JSONObject json, SharedPreferences.Editor ed) throws JSONException {
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = json.getJSONObject(key);
            String t = item.getString("t");
            if ("s".equals(t)) {
                ed.putString(key, item.getString("v"));
            } else if ("i".equals(t)) {
                ed.putInt(key, item.getInt("v"));
            } else if ("l".equals(t)) {
                ed.putLong(key, item.getLong("v"));
            } else if ("f".equals(t)) {
                ed.putFloat(key, (float) item.getDouble("v"));
            } else if ("b".equals(t)) {
                ed.putBoolean(key, item.getBoolean("v"));
            } else if ("set".equals(t)) {
                JSONArray a = item.getJSONArray("v");
                java.util.Set<String> set = new java.util.HashSet<String>();
                for (int i = 0; i < a.length(); i++) {
                    set.add(a.getString(i));
                }
                ed.putStringSet(key, set);
            }
        }
    }

    private static byte[] readFile(File f) throws IOException {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void writeFile(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // ------------------------------------------------------------------ user themes

    @Override
    public void saveUserTheme(Theme theme) {
        if (theme == null) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("data", JsonFields.write(theme).toString());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (theme.id > 0 && db.update("user_theme", cv, "id=?", args(theme.id)) > 0) {
                return;
            }
            theme.id = db.insert("user_theme", null, cv);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Theme> loadAllUserThemes() {
        List<Theme> list = new ArrayList<Theme>();
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT id, data FROM user_theme ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                Theme t = new Theme();
                try {
                    JsonFields.read(new JSONObject(c.getString(1)), t);
                } catch (JSONException e) {
                    continue;
                }
                t.id = c.getLong(0);
                list.add(t);
            }
        } finally {
            c.close();
        }
        return list;
    }

    @Override
    public boolean clearUserTheme(long id) {
        return dbHelper.getWritableDatabase().delete("user_theme", "id=?", args(id)) > 0;
    }

    @Override
    public void resetUserTheme() {
        dbHelper.getWritableDatabase().delete("user_theme", null, null);
    }

    // ------------------------------------------------------------------ reading history

    /** The history, oldest first (the most recent record is last). */
    @Override
    public ReadHistory loadReadHistory() {
        ReadHistory rh = new ReadHistory();
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT h.id, h.book_id, h.url, h.read_date, h.bookmark, b.net_book_id, b.cprs"
                        + " FROM read_history h LEFT JOIN book b ON b.id = h.book_id ORDER BY h.seq, h.id", null);
        try {
            while (c.moveToNext()) {
                BookUrl bu = new BookUrl(c.getString(2));
                bu.id = c.getLong(0);
                bu.bookId = c.getLong(1);
                bu.lastReadDate = c.getString(3);
                bu.lastReadBmc = readBookmark(c.getBlob(4));
                bu.netBookId = c.isNull(5) ? 0 : c.getLong(5);
                bu.cprs = c.isNull(6) ? 0 : c.getInt(6);
                rh.records.add(bu);
            }
        } finally {
            c.close();
        }
        return rh;
    }

    /**
     * Stores every record of rh in rh's order (a record already stored, by id or by url, is
     * updated). Records that are not in rh stay; callers delete them with deleteReadHistory. A
     * record without a reading position keeps the stored one. Sets each record's id and bookId.
     */
    @Override
    public boolean saveReadHistory(ReadHistory rh) {
        if (rh == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            List<BookUrl> records = rh.records;
            for (int i = 0; i < records.size(); i++) {
                BookUrl bu = records.get(i);
                if (bu == null || bu.url == null) {
                    continue;
                }
                bu.bookId = ensureBook(db, bu);
                ContentValues cv = new ContentValues();
                cv.put("book_id", bu.bookId);
                cv.put("url", bu.url);
                cv.put("seq", i);
                if (bu.lastReadDate != null) {
                    cv.put("read_date", bu.lastReadDate);
                }
                if (bu.lastReadBmc != null) {
                    cv.put("bookmark", writeBookmark(bu.lastReadBmc));
                }
                long id = bu.id > 0 ? bu.id : findId(db, "SELECT id FROM read_history WHERE url=?", bu.url);
                if (id <= 0 || db.update("read_history", cv, "id=?", args(id)) == 0) {
                    long dup = findId(db, "SELECT id FROM read_history WHERE url=?", bu.url);
                    if (dup > 0) {
                        db.update("read_history", cv, "id=?", args(dup));
                        id = dup;
                    } else {
                        id = db.insertOrThrow("read_history", null, cv);
                    }
                }
                bu.id = id;
            }
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the history records (by id, or by url when not stored yet). */
    @Override
    public boolean deleteReadHistory(List<BookUrl> urls) {
        if (urls == null || urls.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int n = 0;
        for (BookUrl bu : urls) {
            if (bu == null) {
                continue;
            }
            if (bu.id > 0) {
                n += db.delete("read_history", "id=?", args(bu.id));
            } else if (bu.url != null) {
                n += db.delete("read_history", "url=?", new String[]{bu.url});
            }
        }
        return n > 0;
    }

    /**
     * For a book file given without an inner file (an archive, a CHM...), the url last read
     * inside it; otherwise url itself.
     */
    @Override
    public String getFileLastPath(String url) {
        if (url == null) {
            return null;
        }
        KJFileUrl k = KJFileUrl.parse(url);
        if (k.innerFilePath != null || k.filePath == null) {
            return url;
        }
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT h.url FROM read_history h JOIN book b ON b.id = h.book_id"
                        + " WHERE b.path = ? COLLATE NOCASE ORDER BY h.seq DESC, h.id DESC LIMIT 1",
                new String[]{k.filePath});
        try {
            return c.moveToFirst() ? c.getString(0) : url;
        } finally {
            c.close();
        }
    }

    /** The url read last, or null. */
    @Override
    public String loadLastReadFile() {
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT url FROM read_history ORDER BY seq DESC, id DESC LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The reading record of the book file of url (the file itself, or the archive it lies in), the
     * one read last; null when the book is not on the shelf.
     */
    public BookUrl findBookByPath(String url) {
        if (url == null) {
            return null;
        }
        KJFileUrl k = KJFileUrl.parse(url);
        String path = k.filePath != null ? k.filePath : url;
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT h.id, h.book_id, h.url, h.read_date, h.bookmark FROM read_history h JOIN book b ON b.id = h.book_id"
                        + " WHERE b.path = ? COLLATE NOCASE ORDER BY h.seq DESC, h.id DESC LIMIT 1",
                new String[]{path});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            BookUrl bu = new BookUrl(c.getString(2));
            bu.id = c.getLong(0);
            bu.bookId = c.getLong(1);
            bu.lastReadDate = c.getString(3);
            bu.lastReadBmc = readBookmark(c.getBlob(4));
            return bu;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ bookmarks and annotations

    /** Where the file was left: the reading position of its history record, or null. */
    @Override
    public BookmarkWithContent loadFileLastBookmark(String bookPath) {
        if (bookPath == null) {
            return null;
        }
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT bookmark FROM read_history WHERE url=?", new String[]{bookPath});
        try {
            Bookmark bm = c.moveToFirst() ? readBookmark(c.getBlob(0)) : null;
            if (bm == null || bm instanceof BookmarkWithContent) {
                return (BookmarkWithContent) bm;
            }
            BookmarkWithContent bmc = new BookmarkWithContent();
            bmc.init(bm);
            return bmc;
        } finally {
            c.close();
        }
    }

    @Override
    public List<BookmarkWithContent> loadFileBookmarks(String url, boolean isLocalBookmark) {
        return loadMarks(isLocalBookmark ? "chapter" : "file", url);
    }

    @Override
    public boolean saveFileBookmarks(String url, boolean isLocalBookmark, List<BookmarkWithContent> bookmark) {
        return saveMarks(isLocalBookmark ? "chapter" : "file", url, bookmark);
    }

    @Override
    public List<BookmarkWithContent> loadOnlineBookMarks(long id) {
        return loadMarks("online", Long.toString(id));
    }

    @Override
    public boolean saveOnlineBookMarks(long id, List<BookmarkWithContent> bookmark) {
        return saveMarks("online", Long.toString(id), bookmark);
    }

    /** The marks of one kind ("file", "chapter", "online") kept for a key, in their saved order. */
    private List<BookmarkWithContent> loadMarks(String kind, String key) {
        List<BookmarkWithContent> marks = new ArrayList<BookmarkWithContent>();
        if (key == null) {
            return marks;
        }
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT data FROM bookmark WHERE kind=? AND book_key=? ORDER BY seq", new String[]{kind, key});
        try {
            while (c.moveToNext()) {
                Bookmark bm = readBookmark(c.getBlob(0));
                if (bm instanceof BookmarkWithContent) {
                    marks.add((BookmarkWithContent) bm);
                }
            }
        } finally {
            c.close();
        }
        return marks;
    }

    /** Replaces the marks of one kind kept for a key; an empty or null list deletes them. */
    private boolean saveMarks(String kind, String key, List<BookmarkWithContent> marks) {
        if (key == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("bookmark", "kind=? AND book_key=?", new String[]{kind, key});
            if (marks != null) {
                for (int i = 0; i < marks.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("kind", kind);
                    cv.put("book_key", key);
                    cv.put("seq", i);
                    cv.put("data", writeBookmark(marks.get(i)));
                    db.insertOrThrow("bookmark", null, cv);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** The notes of a file, in text order (never null). */
    @Override
    public Annotations loadAnnotations(String url) {
        Annotations annotations = new Annotations();
        if (url == null) {
            return annotations;
        }
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT range_begin, range_end, desc FROM annotation WHERE url=?", new String[]{url});
        try {
            while (c.moveToNext()) {
                Annotation a = new Annotation(c.getLong(0), c.getLong(1));
                a.desc = c.getString(2);
                annotations.add(a);
            }
        } finally {
            c.close();
        }
        return annotations;
    }

    @Override
    public boolean saveAnnotations(String url, Annotations annotations) {
        if (url == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("annotation", "url=?", new String[]{url});
            if (annotations != null) {
                for (Annotation a : annotations) {
                    ContentValues cv = new ContentValues();
                    cv.put("url", url);
                    cv.put("range_begin", a.range.begin);
                    cv.put("range_end", a.range.end);
                    cv.put("desc", a.desc);
                    db.insertOrThrow("annotation", null, cv);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    // ------------------------------------------------------------------ books and covers

    /** Deletes a book: its history records and its cover. */
    public boolean deleteBookById(long bookId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("read_history", "book_id=?", args(bookId));
        return db.delete("book", "id=?", args(bookId)) > 0;
    }

    /** Deletes every book and the whole history. */
    public void clearAllBook() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("read_history", null, null);
        db.delete("book", null, null);
    }

    /** Deletes the local books (those without a book-store id) and their history records. */
    public void clearLocalBookShelf() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("read_history", "book_id IN (SELECT id FROM book WHERE net_book_id IS NULL OR net_book_id=0)", null);
            db.delete("book", "net_book_id IS NULL OR net_book_id=0", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The book file curFile was renamed to newFile: its book row and its history records (also
     * those of files inside it, "curFile|inner") follow.
     */
    public boolean renameBook(String curFile, String newFile) {
        if (curFile == null || newFile == null || curFile.equals(newFile)) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            long stale = findId(db, "SELECT id FROM book WHERE path=? COLLATE NOCASE", newFile);
            long own = findId(db, "SELECT id FROM book WHERE path=? COLLATE NOCASE", curFile);
            if (stale > 0 && stale != own) {
                db.delete("read_history", "book_id=?", args(stale));
                db.delete("book", "id=?", args(stale));
            }
            ContentValues cv = new ContentValues();
            cv.put("path", newFile);
            int n = db.update("book", cv, "path=? COLLATE NOCASE", new String[]{curFile});
            Cursor c = db.rawQuery("SELECT id, url FROM read_history", null);
            try {
                while (c.moveToNext()) {
                    String url = c.getString(1);
                    String renamed = null;
                    if (url.equals(curFile)) {
                        renamed = newFile;
                    } else if (url.startsWith(curFile + "|")) {
                        renamed = newFile + url.substring(curFile.length());
                    }
                    if (renamed != null) {
                        ContentValues hv = new ContentValues();
                        hv.put("url", renamed);
                        db.update("read_history", hv, "id=?", args(c.getLong(0)));
                        n++;
                    }
                }
            } finally {
                c.close();
            }
            db.setTransactionSuccessful();
            return n > 0;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the book rows (and their covers) that no history record uses any more. */
    public void deleteUnuseBookInfosInDb() {
        dbHelper.getWritableDatabase().delete("book", "id NOT IN (SELECT book_id FROM read_history)", null);
    }

    /** Gives the space of deleted rows back to the file system. */
    public synchronized void compressDB() {
        dbHelper.getWritableDatabase().execSQL("VACUUM");
    }

    public boolean hasFaceBook(long bookId) {
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM book WHERE id=? AND cover IS NOT NULL", args(bookId));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** Stores the book's cover (as PNG). */
    public boolean saveFaceBook(long bookId, Bitmap cover) {
        if (cover == null) {
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        ContentValues cv = new ContentValues();
        cv.put("cover", out.toByteArray());
        return dbHelper.getWritableDatabase().update("book", cv, "id=?", args(bookId)) > 0;
    }

    /** The book's cover, or null when none is stored. */
    public Bitmap loadFaceBook(long bookId) {
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT cover FROM book WHERE id=?", args(bookId));
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                byte[] data = c.getBlob(0);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            return null;
        } finally {
            c.close();
        }
    }

    @Override
    public void close() {
        dbHelper.close();
    }

    // ------------------------------------------------------------------ book-store login

    private static final String KEY_NBS_LOGIN = "nbs_login_info";

    /** The book-store login saved by the last sign-in, or null. */
    public NBSLoginInfo loadNBSLoginInfo() {
        return NBSLoginInfo.fromJSONString(prefs.getString(KEY_NBS_LOGIN, null));
    }

    /** Saves the book-store login (null forgets it). */
    public void saveNBSLoginInfo(NBSLoginInfo info) {
        SharedPreferences.Editor ed = prefs.edit();
        if (info == null || !info.isLogin()) {
            ed.remove(KEY_NBS_LOGIN);
        } else {
            ed.putString(KEY_NBS_LOGIN, info.toJSONString());
        }
        ed.commit();
    }

    // ------------------------------------------------------------------ cloud messages and uploads

    /** Saves only the network part of the settings (updateSetting: upload and message check times). */
    public boolean saveOnlyNetSetting(ViewerSetting vc) {
        if (vc == null) {
            return false;
        }
        try {
            String json = prefs.getString(KEY_VIEWER_SETTING, null);
            JSONObject all = json != null ? new JSONObject(json) : new JSONObject();
            all.put("updateSetting", JsonFields.write(vc.updateSetting));
            return prefs.edit().putString(KEY_VIEWER_SETTING, all.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The tables of this section are made when first used. */
    private SQLiteDatabase messageDb() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_msg (seq INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " msg_id TEXT NOT NULL, user TEXT NOT NULL, content TEXT NOT NULL, state INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_history (url TEXT PRIMARY KEY, read_date TEXT, percent REAL)");
        return db;
    }

    /** Keeps a cloud message (content: NBSAdInfo.toString()) of a user ("" for none); state 1 = opened. */
    public void insertCloudMsg(String id, String content, int state, String user) {
        ContentValues cv = new ContentValues();
        cv.put("msg_id", id);
        cv.put("user", user != null ? user : "");
        cv.put("content", content);
        cv.put("state", state);
        messageDb().insertOrThrow("cloud_msg", null, cv);
    }

    /** The user's cloud messages in the order they came. */
    public com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet getAllCloudMsg(String user) {
        com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet set =
                new com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet();
        Cursor c = messageDb().rawQuery("SELECT content FROM cloud_msg WHERE user=? ORDER BY seq",
                new String[]{user != null ? user : ""});
        try {
            while (c.moveToNext()) {
                com.torsaza.framework.os.android.model.nbs.NBSAdInfo info =
                        com.torsaza.framework.os.android.model.nbs.NBSAdInfo.fromString(c.getString(0));
                if (info != null) {
                    set.add(info);
                }
            }
        } finally {
            c.close();
        }
        return set;
    }

    /** The user's first kept cloud message, or null. */
    public com.torsaza.framework.os.android.model.nbs.NBSAdInfo getFirstCloudMsg(String user) {
        com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet set = getAllCloudMsg(user);
        return set.size() > 0 ? set.get(0) : null;
    }

    public void deleteAllCloudMsg(String user) {
        messageDb().delete("cloud_msg", "user=?", new String[]{user != null ? user : ""});
    }

    public void updateCloudMsg(String id, int state, String user) {
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        messageDb().update("cloud_msg", cv, "msg_id=? AND user=?", new String[]{id, user != null ? user : ""});
    }

    /** The books of the history already sent to the server (url, last read date, percent). */
    public ReadHistory readUpload() {
        ReadHistory rh = new ReadHistory();
        Cursor c = messageDb().rawQuery("SELECT url, read_date, percent FROM upload_history ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                BookUrl bu = new BookUrl(c.getString(0));
                bu.lastReadDate = c.getString(1);
                bu.lastReadBmc = new Bookmark();
                bu.lastReadBmc.percent = c.getFloat(2);
                rh.records.add(bu);
            }
        } finally {
            c.close();
        }
        return rh;
    }

    /** Records a book as sent (or its newer state, for one sent before). */
    public void addUpload(BookUrl bu) {
        if (bu == null || bu.url == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("url", bu.url);
        cv.put("read_date", bu.lastReadDate);
        cv.put("percent", bu.lastReadBmc != null ? bu.lastReadBmc.percent : 0f);
        messageDb().insertWithOnConflict("upload_history", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUpload(BookUrl bu) {
        addUpload(bu);
    }

    // ------------------------------------------------------------------ helpers

    /** The book row of the record's file, made when missing; its online id follows the record. */
    private static long ensureBook(SQLiteDatabase db, BookUrl bu) {
        KJFileUrl k = KJFileUrl.parse(bu.url);
        String path = k.filePath != null ? k.filePath : bu.url;
        long id = findId(db, "SELECT id FROM book WHERE path=? COLLATE NOCASE", path);
        ContentValues cv = new ContentValues();
        cv.put("net_book_id", bu.netBookId);
        cv.put("cprs", bu.cprs);
        if (id > 0) {
            db.update("book", cv, "id=?", args(id));
            return id;
        }
        cv.put("path", path);
        return db.insertOrThrow("book", null, cv);
    }

    private static long findId(SQLiteDatabase db, String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private static String[] args(long id) {
        return new String[]{Long.toString(id)};
    }

    private static byte[] writeBookmark(Bookmark bm) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(bm);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static Bookmark readBookmark(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new AppObjectInputStream(new ByteArrayInputStream(data));
            try {
                return (Bookmark) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ online books

    private boolean onlineTablesReady;

    /** The database with the tables of online books (cloud shelf, chapter lists, download tasks). */
    private synchronized SQLiteDatabase onlineDb() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!onlineTablesReady) {
            db.execSQL("CREATE TABLE IF NOT EXISTS book_net_mark (user TEXT NOT NULL, bid INTEGER NOT NULL,"
                    + " name TEXT, author TEXT, cover TEXT, vct TEXT, vid TEXT, vn TEXT, oid TEXT, moid INTEGER DEFAULT 0,"
                    + " cprs INTEGER DEFAULT 0, down_count INTEGER DEFAULT 0, cv TEXT, coid TEXT, rwy TEXT,"
                    + " update_time TEXT, url TEXT, read_date TEXT, bookmark BLOB, PRIMARY KEY (user, bid))");
            db.execSQL("CREATE TABLE IF NOT EXISTS book_volume (user TEXT NOT NULL, bid TEXT NOT NULL,"
                    + " oid INTEGER NOT NULL, vid TEXT, vn TEXT, purchase_type INTEGER DEFAULT 1, iscp INTEGER DEFAULT 0,"
                    + " PRIMARY KEY (user, bid, oid))");
            db.execSQL("CREATE TABLE IF NOT EXISTS download_task (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,"
                    + " descr TEXT, save_path TEXT, etag TEXT, res_length INTEGER, download_length INTEGER,"
                    + " status INTEGER, err_code INTEGER, conn_params TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS third_book_list (tid TEXT PRIMARY KEY, bid TEXT, num INTEGER, vols TEXT)");
            onlineTablesReady = true;
        }
        return db;
    }

    /** A user's cloud-shelf record of an online book, or null. */
    public BookNetMark getBookNetMark(String user, long bookId) {
        if (user == null) {
            return null;
        }
        Cursor c = onlineDb().rawQuery("SELECT * FROM book_net_mark WHERE user=? AND bid=?",
                new String[] {user, Long.toString(bookId)});
        try {
            return c.moveToFirst() ? readNetMark(c) : null;
        } finally {
            c.close();
        }
    }

    /** A user's cloud shelf, the most recently read first. */
    public List<BookNetMark> loadBookNetMarks(String user) {
        List<BookNetMark> list = new ArrayList<BookNetMark>();
        if (user == null) {
            return list;
        }
        Cursor c = onlineDb().rawQuery("SELECT * FROM book_net_mark WHERE user=? ORDER BY read_date DESC",
                new String[] {user});
        try {
            while (c.moveToNext()) {
                list.add(readNetMark(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Adds or updates a book on a user's cloud shelf (its shelf entry too, when the mark has one). */
    public boolean saveBookNetMark(String user, BookNetMark mark) {
        if (user == null || mark == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("user", user);
        cv.put("bid", mark.book_identity);
        cv.put("name", mark.book_name);
        cv.put("author", mark.author);
        cv.put("cover", mark.front_image_url);
        cv.put("vct", mark.vct);
        cv.put("vid", mark.vid);
        cv.put("vn", mark.vn);
        cv.put("oid", mark.oid);
        cv.put("moid", mark.moid);
        cv.put("cprs", mark.cprs);
        cv.put("down_count", mark.downCount);
        cv.put("cv", mark.cv);
        cv.put("coid", mark.coid);
        cv.put("rwy", mark.rwy);
        cv.put("update_time", mark.updateTime);
        if (mark.Url != null) {
            cv.put("url", mark.Url.url);
            cv.put("read_date", mark.Url.lastReadDate);
            cv.put("bookmark", toBytes(mark.Url.lastReadBmc));
        }
        return onlineDb().insertWithOnConflict("book_net_mark", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public boolean deleteBookNetMark(String user, long bookId) {
        return user != null && onlineDb().delete("book_net_mark", "user=? AND bid=?",
                new String[] {user, Long.toString(bookId)}) > 0;
    }

    /** Records how many chapters of a book were downloaded. */
    public void insertDownCounts(String bookId, String user, int downCount) {
        ContentValues cv = new ContentValues();
        cv.put("down_count", downCount);
        onlineDb().update("book_net_mark", cv, "user=? AND bid=?", new String[] {user, bookId});
    }

    private BookNetMark readNetMark(Cursor c) {
        BookNetMark m = new BookNetMark();
        m.book_identity = c.getLong(c.getColumnIndexOrThrow("bid"));
        m.book_name = c.getString(c.getColumnIndexOrThrow("name"));
        m.author = c.getString(c.getColumnIndexOrThrow("author"));
        m.front_image_url = c.getString(c.getColumnIndexOrThrow("cover"));
        m.vct = c.getString(c.getColumnIndexOrThrow("vct"));
        m.vid = c.getString(c.getColumnIndexOrThrow("vid"));
        m.vn = c.getString(c.getColumnIndexOrThrow("vn"));
        m.oid = c.getString(c.getColumnIndexOrThrow("oid"));
        m.moid = c.getLong(c.getColumnIndexOrThrow("moid"));
        m.cprs = c.getInt(c.getColumnIndexOrThrow("cprs"));
        m.downCount = c.getInt(c.getColumnIndexOrThrow("down_count"));
        m.cv = c.getString(c.getColumnIndexOrThrow("cv"));
        m.coid = c.getString(c.getColumnIndexOrThrow("coid"));
        m.rwy = c.getString(c.getColumnIndexOrThrow("rwy"));
        m.updateTime = c.getString(c.getColumnIndexOrThrow("update_time"));
        String url = c.getString(c.getColumnIndexOrThrow("url"));
        if (url != null) {
            BookUrl bu = new BookUrl(url);
            bu.netBookId = m.book_identity;
            bu.cprs = m.cprs;
            bu.lastReadDate = c.getString(c.getColumnIndexOrThrow("read_date"));
            Object bm = fromBytes(c.getBlob(c.getColumnIndexOrThrow("bookmark")));
            if (bm instanceof Bookmark) {
                bu.lastReadBmc = (Bookmark) bm;
            }
            m.Url = bu;
        }
        return m;
    }

    /** Keeps a page of a book's chapter list (with what the user bought) for the user. */
    public void insertBoughtChapters(String bookId, String user, NBSBookVolumeSet volumes, boolean replace) {
        if (bookId == null || user == null || volumes == null) {
            return;
        }
        SQLiteDatabase db = onlineDb();
        db.beginTransaction();
        try {
            for (NBSBookVolume v : volumes) {
                ContentValues cv = new ContentValues();
                cv.put("user", user);
                cv.put("bid", bookId);
                cv.put("oid", v.index + 1);
                cv.put("vid", v.id);
                cv.put("vn", v.name);
                cv.put("purchase_type", v.purchaseType);
                cv.put("iscp", v.iscp);
                db.insertWithOnConflict("book_volume", null, cv,
                        replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Marks the user's chapter index of a book as bought in the kept chapter list, or every chapter with wholeBook. */
    public void updateChapterIscp(String bookId, String user, int index, boolean wholeBook) {
        if (bookId == null || user == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("iscp", 1);
        if (wholeBook) {
            onlineDb().update("book_volume", cv, "user=? AND bid=?", new String[] {user, bookId});
        } else {
            onlineDb().update("book_volume", cv, "user=? AND bid=? AND oid=?",
                    new String[] {user, bookId, Integer.toString(index + 1)});
        }
    }

    /** The kept chapters oid index+1 .. index+size of a book for the user (see insertBoughtChapters), in order. */
    public NBSBookVolumeSet loadBoughtChapters(String bookId, String user, int index, int size) {
        NBSBookVolumeSet set = new NBSBookVolumeSet();
        if (bookId == null || user == null) {
            return set;
        }
        Cursor c = onlineDb().rawQuery("SELECT oid, vid, vn, purchase_type, iscp FROM book_volume WHERE user=? AND bid=?"
                        + " AND oid>? AND oid<=? ORDER BY oid",
                new String[] {user, bookId, Integer.toString(index), Integer.toString(index + size)});
        try {
            while (c.moveToNext()) {
                NBSBookVolume v = new NBSBookVolume();
                v.index = c.getInt(0) - 1;
                v.id = c.getString(1);
                v.name = c.getString(2);
                v.purchaseType = c.getInt(3);
                v.iscp = c.getInt(4);
                set.add(v);
            }
        } finally {
            c.close();
        }
        return set;
    }

    /**
     * How many chapters of a book the user can list offline: the last kept chapter of its chapter
     * list, else the chapter count of its cloud-shelf record; 0 when neither is known.
     */
    public int getChapterCounts(int bookId, String user) {
        if (user == null) {
            return 0;
        }
        Cursor c = onlineDb().rawQuery("SELECT MAX(oid) FROM book_volume WHERE user=? AND bid=?",
                new String[] {user, Integer.toString(bookId)});
        try {
            if (c.moveToFirst() && c.getInt(0) > 0) {
                return c.getInt(0);
            }
        } finally {
            c.close();
        }
        BookNetMark mark = getBookNetMark(user, bookId);
        return mark != null ? (int) Math.max(0, parseLong(mark.vct)) : 0;
    }

    /** How many chapters of the online book at this (.kot) path were downloaded (0 for none). */
    public int getDownCountFromURLByPath(String path) {
        if (path == null) {
            return 0;
        }
        Cursor c = onlineDb().rawQuery("SELECT MAX(down_count) FROM book_net_mark WHERE url=?", new String[] {path});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Keeps the chapter list of a third-party book (its source's id in set) for bookId (the book-store id). */
    public void SaveBooklistJson(String bookId, ThridPartyBookVolumeSet set) {
        if (set == null || set.getId() == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("tid", set.getId());
        cv.put("bid", bookId);
        cv.put("num", set.getNum());
        cv.put("vols", set.toJSON());
        onlineDb().insertWithOnConflict("third_book_list", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The kept chapter list of a third-party book by its source's id (woid/heid), or null. */
    public ThridPartyBookVolumeSet GetBooklistJson(String tid) {
        if (tid == null) {
            return null;
        }
        Cursor c = onlineDb().rawQuery("SELECT num, vols FROM third_book_list WHERE tid=?", new String[] {tid});
        try {
            return c.moveToFirst() ? ThridPartyBookVolumeSet.fromJSON(tid, c.getInt(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    /** Fills queue with the kept download tasks; one that was downloading when the app stopped is paused. */
    public void loadAllTask(Vector<DownloadTask> queue) {
        Cursor c = onlineDb().rawQuery("SELECT id, url, descr, save_path, etag, res_length, download_length, status,"
                + " err_code, conn_params FROM download_task ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                int status = c.getInt(7);
                if (status == DownloadTask.RES_STATUS_DOWNLOADING) {
                    status = DownloadTask.RES_STATUS_PAUSE;
                }
                DownloadTask t = new DownloadTask(c.getString(1), c.getString(3), c.getString(2), c.getLong(5),
                        c.getLong(6), status);
                t.id = c.getLong(0);
                t.etag = c.getString(4);
                t.errCode = c.getInt(8);
                if (!c.isNull(9)) {
                    try {
                        t.connParamsFromJSON(new JSONObject(c.getString(9)));
                    } catch (JSONException e) {
                        // kept without its connection parameters
                    }
                }
                queue.add(t);
            }
        } finally {
            c.close();
        }
    }

    /** Keeps every task of the queue (a new one gets its id). */
    public void saveAllTask(Vector<DownloadTask> queue) {
        SQLiteDatabase db = onlineDb();
        for (DownloadTask t : new ArrayList<DownloadTask>(queue)) {
            ContentValues cv = new ContentValues();
            cv.put("url", t.url);
            cv.put("descr", t.desc);
            cv.put("save_path", t.savePath);
            cv.put("etag", t.etag);
            cv.put("res_length", t.resLength);
            cv.put("download_length", t.downloadLength);
            cv.put("status", t.status);
            cv.put("err_code", t.errCode);
            cv.put("conn_params", t.connParamsToJSON());
            if (t.isAddNew() || db.update("download_task", cv, "id=?", args(t.id)) == 0) {
                t.id = db.insert("download_task", null, cv);
            }
        }
    }

    public void removeTask(DownloadTask task) {
        if (task != null && !task.isAddNew()) {
            onlineDb().delete("download_task", "id=?", args(task.id));
        }
    }

    private static byte[] toBytes(Object o) {
        if (o == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static Object fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new AppObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Resolves classes with the app's class loader. */
    private static final class AppObjectInputStream extends ObjectInputStream {
        AppObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, StorageService.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }

    private static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE book (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " path TEXT NOT NULL UNIQUE COLLATE NOCASE, net_book_id INTEGER DEFAULT 0,"
                    + " cprs INTEGER DEFAULT 0, cover BLOB)");
            db.execSQL("CREATE TABLE read_history (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " book_id INTEGER NOT NULL, url TEXT NOT NULL UNIQUE, seq INTEGER DEFAULT 0,"
                    + " read_date TEXT, bookmark BLOB)");
            db.execSQL("CREATE TABLE user_theme (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
            db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL,"
                    + " book_key TEXT NOT NULL, seq INTEGER DEFAULT 0, data BLOB)");
            db.execSQL("CREATE TABLE annotation (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,"
                    + " range_begin INTEGER, range_end INTEGER, desc TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Copies the public instance fields of a settings object to and from JSON: numbers, booleans,
     * strings, int arrays, and nested settings objects (copied into the object already there).
     */
    static final class JsonFields {
        private JsonFields() {
        }

        static JSONObject write(Object o) throws JSONException {
            JSONObject json = new JSONObject();
            for (Field f : o.getClass().getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                Object v;
                try {
                    v = f.get(o);
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (v == null) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t.isPrimitive() || v instanceof String) {
                    json.put(f.getName(), t == float.class ? (double) (Float) v : v);
                } else if (t == int[].class) {
                    JSONArray a = new JSONArray();
                    for (int i : (int[]) v) {
                        a.put(i);
                    }
                    json.put(f.getName(), a);
                } else if (isSettingType(t)) {
                    json.put(f.getName(), write(v));
                }
            }
            return json;
        }

        static void read(JSONObject json, Object o) throws JSONException {
            for (Field f : o.getClass().getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !json.has(f.getName())) {
                    continue;
                }
                String n = f.getName();
                Class<?> t = f.getType();
                try {
                    if (t == int.class) {
                        f.setInt(o, json.getInt(n));
                    } else if (t == long.class) {
                        f.setLong(o, json.getLong(n));
                    } else if (t == float.class) {
                        f.setFloat(o, (float) json.getDouble(n));
                    } else if (t == double.class) {
                        f.setDouble(o, json.getDouble(n));
                    } else if (t == boolean.class) {
                        f.setBoolean(o, json.getBoolean(n));
                    } else if (t == byte.class) {
                        f.setByte(o, (byte) json.getInt(n));
                    } else if (t == String.class) {
                        f.set(o, json.getString(n));
                    } else if (t == int[].class) {
                        JSONArray a = json.getJSONArray(n);
                        int[] v = new int[a.length()];
                        for (int i = 0; i < v.length; i++) {
                            v[i] = a.getInt(i);
                        }
                        f.set(o, v);
                    } else if (isSettingType(t)) {
                        Object v = f.get(o);
                        if (v != null) {
                            read(json.getJSONObject(n), v);
                        }
                    }
                } catch (IllegalAccessException e) {
                    // not settable: keep the current value
                }
            }
        }

        private static boolean isSettingType(Class<?> t) {
            return t.getName().startsWith("com.torsaza.framework.model.viewer.");
        }
    }

    // ------------------------------------------------------------------ online book extras (download dialog, cloud updates)

    /** The path of the shelf book whose file is named bookName (any extension); null when there is none. */
    public String findBookPathByName(String bookName) {
        if (bookName == null || bookName.length() == 0) {
            return null;
        }
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT path FROM book WHERE path LIKE ?",
                new String[]{"%" + bookName + "%"});
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                String name = new File(path).getName();
                int dot = name.lastIndexOf('.');
                if ((dot > 0 ? name.substring(0, dot) : name).equals(bookName)) {
                    return path;
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Of the server's marks of the user's cloud books, those with more chapters (vct) than the
     * kept mark of the same book.
     */
    public List<BookNetMark> checkNeedUpdateChapters(String user, List<BookNetMark> marks) {
        List<BookNetMark> list = new ArrayList<BookNetMark>();
        if (user == null || marks == null) {
            return list;
        }
        for (BookNetMark mark : marks) {
            BookNetMark kept = getBookNetMark(user, mark.book_identity);
            if (kept != null && chapterCount(mark.vct) > chapterCount(kept.vct)) {
                list.add(mark);
            }
        }
        return list;
    }

    private static int chapterCount(String vct) {
        try {
            return vct == null ? 0 : Integer.parseInt(vct.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ shelf

    /**
     * Takes a third-party (Wo reader, cprs 3) book off the user's kept data: its cloud-shelf
     * record, its kept chapter list and its third-party chapter list.
     */
    public void DeleteWoShelf(String cardNo, String id) {
        if (cardNo == null || id == null) {
            return;
        }
        SQLiteDatabase db = onlineDb();
        db.delete("book_net_mark", "user=? AND bid=? AND cprs=3", new String[] {cardNo, id});
        db.delete("book_volume", "user=? AND bid=?", new String[] {cardNo, id});
        db.delete("third_book_list", "bid=?", new String[] {id});
    }

    /** Deletes the user's third-party (Wo reader, cprs 3) records whose book is no longer on the shelf. */
    public void DeleteWoreaderBoook(String userId) {
        if (userId == null) {
            return;
        }
        onlineDb().delete("book_net_mark", "user=? AND cprs=3 AND bid NOT IN"
                + " (SELECT net_book_id FROM book WHERE net_book_id IS NOT NULL)", new String[] {userId});
    }

    /** The users whose cloud shelves are kept here, or null when there is none. */
    public String[] loadUserNames() {
        Cursor c = onlineDb().rawQuery("SELECT DISTINCT user FROM book_net_mark ORDER BY user", null);
        try {
            if (c.getCount() == 0) {
                return null;
            }
            String[] names = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                names[i] = c.getString(0);
            }
            return names;
        } finally {
            c.close();
        }
    }
}
