package com.torsaza.framework.os.android.ui.uicontrols;

import android.graphics.drawable.Drawable;

/**
 * One row of a list or grid control. cover (or coverUrl, loaded from the network) is the
 * picture, title/detail/demo the texts (the span* variants, when set, are shown instead), showBm
 * marks the row (check mark, bookmark or star), percent fills the row's progress bar (0..100).
 * type: for shelf rows the BookGrid.SHELF_TYPE_* flags, 99 the book being read, 98 an advert.
 * tag is the object the row stands for (a BookUrl on the shelf).
 */
public class ListItem {
    public Drawable cover;
    public String coverUrl;
    public String title;
    public String detail;
    public String demo;
    public CharSequence spanTitle;
    public CharSequence spanDetail;
    public CharSequence spanDemo;
    public boolean showBm;
    public int type;
    public int percent;
    public int bubbleStyle;
    public boolean isCloud;
    public Object tag;

    public ListItem() {
    }

    public ListItem(Drawable cover, String title, boolean showBm) {
        this.cover = cover;
        this.title = title;
        this.showBm = showBm;
    }

    public ListItem(Drawable cover, String title, String detail, String demo, boolean showBm, int type, Object tag) {
        this.cover = cover;
        this.title = title;
        this.detail = detail;
        this.demo = demo;
        this.showBm = showBm;
        this.type = type;
        this.tag = tag;
    }

    public ListItem(String coverUrl, String title, String detail, String demo, boolean showBm, int type, Object tag) {
        this((Drawable) null, title, detail, demo, showBm, type, tag);
        this.coverUrl = coverUrl;
    }

    public ListItem(Drawable cover, String title, String detail, String demo, boolean showBm, int type, int percent, Object tag) {
        this(cover, title, detail, demo, showBm, type, tag);
        this.percent = percent;
    }

    @Override
    public String toString() {
        return title != null ? title : (spanTitle != null ? spanTitle.toString() : "");
    }
}
