package com.torsaza.framework.model.viewer;

import java.io.Serializable;

/**
 * A reading position: txtPos is the character position in the text, percent the read fraction
 * (0..1) at that position, mTime when the mark was made (ms), urlId the id of the book it belongs
 * to in the store, mChapterName/mChapterIndex the inner file (chapter) it lies in.
 */
public class Bookmark implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public long txtPos;
    public float percent;
    public long mTime;
    public long urlId;
    public String mChapterName;
    public int mChapterIndex = -1;

    public Bookmark() {
    }

    public Bookmark(long txtPos) {
        this.txtPos = txtPos;
    }

    public Bookmark(Bookmark src) {
        if (src != null) {
            init(src);
        }
    }

    public void init(Bookmark src) {
        txtPos = src.txtPos;
        percent = src.percent;
        mTime = src.mTime;
        urlId = src.urlId;
        mChapterName = src.mChapterName;
        mChapterIndex = src.mChapterIndex;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return new Bookmark(this);
        }
    }

    @Override
    public String toString() {
        return "Bookmark[" + txtPos + ", " + percent + "]";
    }
}
