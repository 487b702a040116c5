/*
 * Shows up to six recommended books on the bookshelf and can add all of them to the user's cloud
 * shelf. loadingBooks picks a path by network state. Online, it requests a page of
 * recommendations, fills the slots, caches the raw JSON array to a file and saves the page index
 * and day in SharedPreferences. Offline, it rebuilds the slots from that cached file, and both
 * paths go through parse and initalBooks. addbookshelf reuses the loaded books field and walks it
 * from last to first, chaining one book-info request per callback through the shared recmdbkCount
 * counter, so it has work to do only after a successful load.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.FenTuiBookUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架推荐
 */
public class RecommandBookPage extends FrameLayout {

    private Context ctx;
    /**
     * Slot views in display order; book i of a loaded set goes into ids[i], so no more than six
     * books are ever shown.
     */
    private int[] ids = {R.id.book_item1, R.id.book_item2, R.id.book_item3, R.id.book_item4,
            R.id.book_item5, R.id.book_item6};
    private NBSAdInfoSet books;
    private String userId;
    /**
     * Opens a tapped book by its id; init sets it up with a ChargeCenter tool and null channels.
     */
    private FenTuiBookUtil reader = null;
    /**
     * Index of the next book addbookshelf will request; -1 means the chain has passed the first
     * book.
     */
    private int recmdbkCount = 0;

    public RecommandBookPage(Context context) {
        super(context);
        init(context);
    }

    public RecommandBookPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecommandBookPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.ctx = context;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Screens narrower than 640 pixels get the regular layout and wider ones the xlarge
        // layout; both must contain all six slot ids, or the loop below hits a null view.
        int layoutId = (dm.widthPixels < 640) ? R.layout.page_bookshelf_recommend_book : R.layout.page_bookshelf_recommend_book_xlarge;
        inflate(this.ctx, layoutId, this);
        // All slots start hidden and become visible only when a book is bound to them.
        for (int i = 0; i < ids.length; i++) {
            View v = findViewById(ids[i]);
            v.setVisibility(View.GONE);
        }
        reader = new FenTuiBookUtil(ctx);
        ChargeCenter tool = new ChargeCenter(ctx);
        reader.setTool(tool);
        reader.setChannl(null, null, null);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isSameUser(String userName) {
        // The comparison ignores case; a null argument, or no user id set yet, gives false.
        return userName != null && userName.equalsIgnoreCase(userId);
    }

    public NBSAdInfoSet getBooks() {
        return books;
    }

    public void loadingBooks() {
        boolean isNetworkAvailabled = AndroidHardware.networkIsAvailable(ctx);
        if (isNetworkAvailabled) {
            loadingBooksInNetwork();
        } else {
            loadingBooksNoNetwork();
        }
    }

    private void loadingBooksInNetwork() {
        // getDay returns month*100+day and the stored day defaults to 0, so the very first run
        // always counts as a new day.
        boolean daychange = readPageIndex(ctx, "day", 0) != getDay();
        // The stored index modulo the slot count, plus 1 on a new day. Example: stored 5 on a new
        // day gives 6; the next day gives 6 % 6 + 1 = 1; a repeat request on the same day as a
        // stored 6 gives 0. On first run, the default 1 plus the new day gives 2.
        final int pi = readPageIndex(ctx, "pi", 1) % ids.length + (daychange ? 1 : 0);
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                // parse swallows errors, so a malformed or non-array reply yields an empty set:
                // books is replaced, but the slots, cache and saved indices stay untouched.
                books = parse(data);
                if (books != null && books.size() > 0) {
                    // The cast cannot fail here, because parse already read data as a JSONArray to
                    // produce a non-empty set.
                    cachData(((JSONArray) data).toString());//缓存最近的记录
                    // The index and day are saved only after a non-empty result, so a failed
                    // request computes the same page again next time.
                    writePageIndex(ctx, "pi", pi);
                    int day = getDay();
                    writePageIndex(ctx, "day", day);
                    int len = books.size();
                    // Fills the first min(len, 6) slots, then hides any slots left over from a
                    // larger earlier set; for example, 4 books show slots 1 to 4 and hide 5 and 6.
                    for (int i = 0; i < ids.length && i < len; i++) {
                        initalBooks(ids[i], books.get(i));
                    }
                    for (int i = len; i < ids.length; i++) {
                        findViewById(ids[i]).setVisibility(View.GONE);
                    }
                }
            }
        };
        WaitDialog dlg = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.recommendBook(ctx, pi, callback, dlg);
    }

    private void loadingBooksNoNetwork() {//没有网络环境的话，读取最近的缓存记录
        // readCachData returns null when no cache file exists, and a partial or empty string if
        // reading fails.
        String jsbooks = readCachData();
        if (!StringUtil.isEmpty(jsbooks)) {
            try {
                books = parse(new JSONArray(jsbooks));
                if (books != null && books.size() > 0) {
                    int len = books.size();
                    for (int i = 0; i < ids.length && i < len; i++) {
                        initalBooks(ids[i], books.get(i));
                    }
                    for (int i = len; i < ids.length; i++) {
                        findViewById(ids[i]).setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows one slot and binds it to an entry. Tapping opens the book by its bid, the cover loads
     * only for a non-empty URL, and the label shows the bn value.
     */
    private void initalBooks(int id, final NBSAdInfo info) {
        View v = findViewById(id);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Entries without a bid stay visible but do nothing when tapped.
                if (info.extra != null) {
                    reader.openFentuiBook(info.extra);
                }
            }
        });
        WebImageView cover = (WebImageView) v.findViewById(R.id.img);
        if (!StringUtil.isEmpty(info.coverUrl)) {
            cover.setImageUrl(info.coverUrl, 320);
        }
        TextView txt = (TextView) v.findViewById(R.id.text);
        txt.setText(info.categoryName);
    }

    /**
     * Reads an int from the private recommand_bookshelf_book preferences; used for both the page
     * index and the day.
     */
    private int readPageIndex(Context context, String key, int defValue) {
        SharedPreferences pref = context.getSharedPreferences("recommand_bookshelf_book", Context.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    private boolean writePageIndex(Context context, String key, int pi) {
        SharedPreferences pref = context.getSharedPreferences("recommand_bookshelf_book", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, pi);
        // commit writes synchronously and returns whether the write succeeded; the callers ignore
        // the result.
        return editor.commit();
    }

    //解析json数据
    private NBSAdInfoSet parse(Object jsobject) {
        // Maps bid to extra, fm to the cover URL (trimmed) and bn to the category name; a missing
        // key leaves its field null. Any exception stops parsing and returns the entries added so
        // far, which is an empty set when the input is not a JSONArray.
        NBSAdInfoSet adArr = new NBSAdInfoSet();
        try {
            JSONArray array = (JSONArray) jsobject;
            if (array.length() > 0) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject js = array.getJSONObject(i);
                    NBSAdInfo ad = new NBSAdInfo();
                    if (js.has("bid")) ad.extra = js.getString("bid");
                    if (js.has("fm")) ad.coverUrl = js.getString("fm");
                    if (!StringUtil.isEmpty(ad.coverUrl)) ad.coverUrl = ad.coverUrl.trim();
                    if (js.has("bn")) ad.categoryName = js.getString("bn");
                    adArr.add(ad);
                }
            }
        } catch (Exception e) {
        }
        return adArr;
    }

    private void cachData(String data) {//缓存最近的推荐图书记录
        String filename = StorageService.getCacheDir()
                + "/recommand_bookshelf_book.ms";
        File cachFile = new File(filename);
        FileOutputStream fos = null;
        // Any failure is ignored, which can leave the old cache or a partly written file; the
        // stream is closed in finally either way.
        try {
            if (!cachFile.exists()) {
                cachFile.createNewFile();
            }
            // Opened without append, so each call replaces the whole file that readCachData reads
            // back.
            fos = new FileOutputStream(cachFile, false);
            byte[] bs = data.getBytes("UTF-8");
            fos.write(bs);
            fos.flush();
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private String readCachData() {
        String filename = StorageService.getCacheDir()
                + "/recommand_bookshelf_book.ms";
        File file = new File(filename);
        StringBuffer value = new StringBuffer();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            if (!file.exists()) return null;
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            char[] buf = new char[1024];
            int len = 0;
            // Reads 1024 chars at a time until read returns -1.
            while ((len = isr.read(buf)) > -1) {
                value.append(buf, 0, len);
            }
        } catch (Exception e) {

        } finally {
            try {
                // Closing the reader also closes the stream beneath it, so the stream is closed
                // directly only when the reader was never created.
                if (isr != null) isr.close();
                else if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }
        return value.toString();
    }

    /*
     * 加入到用户的书架
     */
    public void addbookshelf(INBSApiCallback l) {
        // Empty or unloaded books report "0" straight away; otherwise the chain starts at the last
        // book.
        if (books != null && books.size() > 0) {
            // Example with 3 books: the counter starts at 2, and getBookInfo drops it to 1 before
            // requesting book 2. The callbacks then request book 1 and book 0, leaving the counter
            // at -1, and the last callback calls next with null.
            recmdbkCount = books.size() - 1;
            getBookInfo(books.get(recmdbkCount).extra, l);
        } else if (l != null) l.onFinished("0");
    }

    private void getBookInfo(String extra, final INBSApiCallback next) {
        // Decremented before the request, so the callback already sees the index of the next book
        // to fetch.
        recmdbkCount--;//指向下一本要处理的推荐图书
        NBSApiCallback nbsl = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                // Only an NBSBookInfo reply is added. Any other reply, or onFailed, just moves on,
                // so one failed book does not stop the chain.
                if (data != null && (data instanceof NBSBookInfo)) {
                    actionAdd((NBSBookInfo) data);
                    if (recmdbkCount > -1) {
                        // Each callback starts the next request, so requests run one at a time,
                        // last book first.
                        getBookInfo(books.get(recmdbkCount).extra, next);
                    } else if (next != null) next.onFinished(null);
                } else {
                    if (recmdbkCount > -1) {
                        getBookInfo(books.get(recmdbkCount).extra, next);
                    } else if (next != null) next.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError e) {
                if (recmdbkCount > -1) {
                    getBookInfo(books.get(recmdbkCount).extra, next);
                } else if (next != null) next.onFinished(null);
            }
        };
        ApplicationInfo.nbsApi.OpenFenTuiBook(ctx, extra, nbsl, null);
    }

    private void actionAdd(NBSBookInfo info) {
        // Nothing is added when external storage is unavailable or no user name is set.
        String path = AndroidHardware.getExternalStoragePath();
        if (path == null)
            return;
        OnlineResource rb = OnlineResourceFactory.getOnlineResource(info);
        String name = ApplicationInfo.nbsApi.getUserName();
        if (!StringUtil.isEmpty(name)) {
            String cacheDir = StorageService.getOnlineCacheDir();
            // The local target is <online cache>/<user>/<book name>.kot, and both the user and
            // book name come from outside data.
            String ftbok = cacheDir + "/" + name + "/" + info.name + ".kot";
            // Rejects a target whose canonical path leaves the cache dir, such as a book name
            // containing ../ segments.
            if (!isInsideDir(cacheDir, ftbok))
                return;
            ftbok = KJFileUrl.makePath(ftbok, "0");
            BookUrl bu = new BookUrl(ftbok);
            bu.lastReadBmc = new BookmarkWithContent();
            bu.initTime();
            SyncUtil.addCloudBook("cll", bu, rb, ctx, false, null, info.cv, info.coid, info.rwy);
        }
    }

    private static boolean isInsideDir(String base, String path) {
        // String.valueOf turns a null base into the relative path "null"; an empty base is treated
        // as the filesystem root.
        String dir = String.valueOf(base);
        File baseDir = dir.length() == 0 ? new File(File.separator) : new File(dir);
        try {
            String b = baseDir.getCanonicalPath();
            String p = new File(path).getCanonicalPath();
            // Adding the separator keeps a sibling such as /data/cache2/x from matching the base
            // /data/cache.
            if (!b.endsWith(File.separator)) b = b + File.separator;
            return p.startsWith(b);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the base.
            return false;
        }
    }

    private int getDay() {
        Long tm = System.currentTimeMillis();
        String str = new SimpleDateFormat("yyyyMMdd").format(tm);
        long value = Long.parseLong(str);
        // yyyyMMdd modulo 10000 keeps MMdd, so month 3 day 15 gives 315; the year is dropped, so
        // the same date a year later compares equal.
        int day = (int) (value % 10000);
        return day;
    }
}
