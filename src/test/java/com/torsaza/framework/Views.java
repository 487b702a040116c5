package com.torsaza.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;

import java.util.ArrayList;
import java.util.List;

/** Looking up views in the tests: a view by class, the launcher's shelf cells, the reader's page. */
public final class Views {
    private Views() {
    }

    /** The first view of the class under root (root itself first, then its children depth first), or null. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = find(((ViewGroup) root).getChildAt(i), cls);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The titles of the launcher's shelf cells, laid out on a 480 x 800 screen; adverts: those of the advert row. */
    public static List<String> shelf(Home2Activity home, boolean adverts) {
        GridView grid = home.findViewById(R.id.grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ((((ListItem) grid.getItemAtPosition(i)).type == 98) == adverts) {
                titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    /** The titles of the launcher's shelf cells but the advert row. */
    public static List<String> shelf(Home2Activity home) {
        return shelf(home, false);
    }

    /** The lines of the reader's text page, each trimmed and ended by '|'. */
    public static String page(TorsaZaApp app) {
        StringBuilder sb = new StringBuilder();
        for (TextLine line : ((TextDocument) app.getFrame().viewer.doc).getPage().lines) {
            sb.append(new String(line.text, 0, line.size).trim()).append('|');
        }
        return sb.toString();
    }
}
