package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * What the app holds about the books of the third-party sources (cprs 3): which source the book
 * being read comes from (reader flag: 1 the "wo" source, 2 the "he" source), the chapter lists
 * fetched from each source (by the source's book id), and the cookies of the "he" session (its
 * verify-code pictures are fetched with them, WebImageView). The sources are reached through the
 * book store's "third" interface (NBSConstant.URL_WEBSITE + "third/"), which hands the requests on.
 */
public final class ThridPartyStaticManger {
    public static final int READER_WO = 1;
    public static final int READER_HE = 2;

    /** The book-store interface that passes requests on to the third-party sources. */
    static final String INTERFACE = "third";

    /**
     * Set when the user leaves a third-party page on purpose (back): the chapter screen then does
     * not close everything when that page returns (ChapterAcitvity.onActivityResult clears it).
     */
    public static boolean isGoback = false;

    private static int readerFlag = READER_HE;
    private static final HashMap<String, ThridPartyBookVolumeSet> woBookVolums = new HashMap<String, ThridPartyBookVolumeSet>();
    private static final HashMap<String, ThridPartyBookVolumeSet> heBookVolums = new HashMap<String, ThridPartyBookVolumeSet>();
    private static final CookieStore cookieStore = new BasicCookieStore();

    private ThridPartyStaticManger() {
    }

    /** The source of the third-party book being read: READER_WO (1) or READER_HE (2). */
    public static synchronized int getReaderFlag() {
        return readerFlag;
    }

    public static synchronized void setReaderFlag(int flag) {
        readerFlag = flag;
    }

    /** The chapter list of a "wo" book fetched in this run, or null. */
    public static ThridPartyBookVolumeSet GetWoBookVolums(String woid) {
        synchronized (woBookVolums) {
            return woid == null ? null : woBookVolums.get(woid);
        }
    }

    public static void SetWoBookVolums(ThridPartyBookVolumeSet set) {
        if (set == null || set.getId() == null) {
            return;
        }
        synchronized (woBookVolums) {
            woBookVolums.put(set.getId(), set);
        }
    }

    /** The chapter list of a "he" book fetched in this run, or null. */
    public static ThridPartyBookVolumeSet getHeBookVolumLists(String heid) {
        synchronized (heBookVolums) {
            return heid == null ? null : heBookVolums.get(heid);
        }
    }

    public static void SetHeBookVolums(ThridPartyBookVolumeSet set) {
        if (set == null || set.getId() == null) {
            return;
        }
        synchronized (heBookVolums) {
            heBookVolums.put(set.getId(), set);
        }
    }

    /** The cookies of the "he" source's session. */
    public static CookieStore getCookieStore() {
        return cookieStore;
    }

    // ------------------------------------------------------------------ requests to the sources

    /** The parameters every request to a source carries, as the book store's own requests do. */
    static HashMap<String, String> createParams(String op) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("vw", "nml");
        params.put("vsn", ApplicationInfo.version);
        if (ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.getToken() != null) {
            params.put("tk", ApplicationInfo.nbsApi.getToken());
        }
        params.put("ak", "tkr_android");
        params.put("op", op);
        return params;
    }

    static HashMap<String, String> createHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "com.torsaza.framework");
        headers.put("Cache-Control", "max-age=60");
        return headers;
    }

    /**
     * Sends a request to the sources: on the calling thread (isSync), or on a worker thread with
     * the answer delivered on the calling thread's looper, or the main one when it has none (ui
     * shows while it runs).
     */
    static void execute(HashMap<String, String> params, boolean isSync, NBSApiCallback callback, IFeedbackUI ui) {
        if (isSync) {
            new NBSApiExecuter(ApplicationInfo.appContext, true).executeSync(INTERFACE, params, createHeaders(), callback);
        } else {
            new NBSApiExecuter(ApplicationInfo.appContext).execute(INTERFACE, params, createHeaders(), callback, ui);
        }
    }

    /**
     * The chapters of a chapter-list answer (dt: [{"num": chapters at the source, "vols": [volume
     * items]}]); num[0] gets the count (0 when the answer has none).
     */
    static NBSBookVolumeSet parseVolumes(Object dt, int[] num) {
        num[0] = 0;
        if (!(dt instanceof JSONArray) || ((JSONArray) dt).length() == 0) {
            return new NBSBookVolumeSet();
        }
        JSONObject obj = ((JSONArray) dt).optJSONObject(0);
        if (obj == null) {
            return new NBSBookVolumeSet();
        }
        num[0] = obj.optInt("num", 0);
        return NBSBookVolumeSet.fromJSONArray(obj.optJSONArray("vols"));
    }

    /**
     * The text of a chapter from a source (on the calling thread): the answer's dt[0].ctx as UTF-8
     * bytes. On failure returns null and error[0] gets the reason.
     */
    static byte[] loadContent(HashMap<String, String> params, NBSError[] error) {
        NBSApiExecuter.Result result = new NBSApiExecuter(ApplicationInfo.appContext, true).executeSync(INTERFACE,
                params, createHeaders());
        if (result == null || !result.isOK() || !(result.getResult() instanceof String)) {
            error[0] = result != null && result.error != null ? result.error : new NBSError(-105, "网络异常，请重试");
            return null;
        }
        try {
            JSONObject obj = new JSONObject((String) result.getResult());
            if (obj.optInt("rs") != 1) {
                error[0] = new NBSError(obj.optInt("rs"), obj.optString("em", "章节加载失败"));
                return null;
            }
            JSONArray dt = obj.optJSONArray("dt");
            JSONObject item = dt != null ? dt.optJSONObject(0) : null;
            String text = item != null ? item.optString("ctx", null) : null;
            if (text == null) {
                error[0] = new NBSError(-1, "章节加载失败");
                return null;
            }
            return text.getBytes(Charset.forName("UTF-8"));
        } catch (Exception e) {
            error[0] = new NBSError(-1, "章节加载失败");
            return null;
        }
    }
}
