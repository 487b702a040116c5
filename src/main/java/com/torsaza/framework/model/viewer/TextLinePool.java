package com.torsaza.framework.model.viewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses TextLine objects, which each hold three 120-entry buffers. Pages take their lines with
 * alloc and give them back with free; recycle drops the pool when the viewer is done.
 */
public final class TextLinePool {
    private static final int MAX_POOL_SIZE = 256;
    private static final List<TextLine> pool = new ArrayList<TextLine>();

    private TextLinePool() {
    }

    /**
     * An empty line, as if new.
     */
    public static synchronized TextLine alloc() {
        if (pool.isEmpty()) {
            return new TextLine();
        }
        TextLine line = pool.remove(pool.size() - 1);
        line.init();
        line.isParagFirstLine = false;
        line.isTitleLine = false;
        line.whichTitleLine = -1;
        line.index = 0;
        return line;
    }

    /**
     * The caller must not use the line afterwards. A line already in the pool is not added twice.
     */
    public static synchronized void free(TextLine line) {
        if (line == null || pool.size() >= MAX_POOL_SIZE) {
            return;
        }
        for (int i = 0; i < pool.size(); i++) {
            if (pool.get(i) == line) {
                return;
            }
        }
        pool.add(line);
    }

    public static synchronized void recycle() {
        pool.clear();
    }
}
