package com.torsaza.framework.os.android.model.data;

import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;

/**
 * The chapter list of a book that a third-party source ("wo" or "he", cprs 3) serves: the
 * source's id of the book, how many chapters the source has (num) and the chapters fetched so far,
 * from the first on without a gap (chapter i at position i, its index i). It is kept in memory by
 * ThridPartyStaticManger and in the store as JSON (StorageService.GetBooklistJson).
 */
public class ThridPartyBookVolumeSet {
    private final String id;
    private final int num;
    private final NBSBookVolumeSet bookVolumList;

    public ThridPartyBookVolumeSet(String id, int num, NBSBookVolumeSet volumes) {
        this.id = id;
        this.bookVolumList = volumes != null ? volumes : new NBSBookVolumeSet();
        // the source never has fewer chapters than were fetched from it
        this.num = Math.max(num, this.bookVolumList.size());
    }

    /** The source's id of the book (woid or heid). */
    public String getId() {
        return id;
    }

    /** The number of chapters of the book at its source. */
    public int getNum() {
        return num;
    }

    public NBSBookVolumeSet getBookVolumList() {
        return bookVolumList;
    }

    /**
     * This list with a page of chapters put in: a chapter already held is replaced, one right
     * after the last is appended; one past a gap is left out. total is what the source now reports
     * (0 or less: unknown, this set's num stays).
     */
    public ThridPartyBookVolumeSet merge(NBSBookVolumeSet page, int total) {
        NBSBookVolumeSet list = new NBSBookVolumeSet();
        list.addAll(bookVolumList);
        NBSBookVolumeSet sorted = new NBSBookVolumeSet();
        if (page != null) {
            sorted.addAll(page);
        }
        Collections.sort(sorted, new Comparator<NBSBookVolume>() {
            @Override
            public int compare(NBSBookVolume a, NBSBookVolume b) {
                return a.index < b.index ? -1 : (a.index == b.index ? 0 : 1);
            }
        });
        for (NBSBookVolume v : sorted) {
            if (v.index >= 0 && v.index < list.size()) {
                list.set(v.index, v);
            } else if (v.index == list.size()) {
                list.add(v);
            }
        }
        return new ThridPartyBookVolumeSet(id, total > 0 ? total : num, list);
    }

    /** The chapters as the JSON array the store keeps (the volume-list items: vid, vn, oid, isc). */
    public String toJSON() {
        JSONArray array = new JSONArray();
        try {
            for (NBSBookVolume v : bookVolumList) {
                JSONObject o = new JSONObject();
                o.put("vid", v.id);
                o.put("vn", v.name);
                o.put("oid", v.index + 1);
                o.put("isc", v.purchaseType - 1);
                array.put(o);
            }
        } catch (JSONException e) {
            // the values are plain strings and numbers
        }
        return array.toString();
    }

    /** The set kept as toJSON wrote it; null when the text is not such a list. */
    public static ThridPartyBookVolumeSet fromJSON(String id, int num, String json) {
        if (json == null) {
            return null;
        }
        try {
            return new ThridPartyBookVolumeSet(id, num, NBSBookVolumeSet.fromJSONArray(new JSONArray(json)));
        } catch (JSONException e) {
            return null;
        }
    }
}
