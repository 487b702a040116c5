package com.torsaza.framework;

import android.view.View;
import android.view.ViewGroup;

/** Looking up views in the tests. */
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
}
