/*
 * A note over a text range that hands ordering, validity, point tests and intersection to its
 * TextRange.
 */
package com.torsaza.framework.model.viewer;

//-------------------------
// Annotation
//-------------------------
/**
 * A note on a range of text. Like HyperLink, annotations order and compare by range only.
 */
public final class Annotation implements Comparable<Annotation> {
    public TextRange range;
    public String desc = "";

    /**
     * Defaults to the range 0..0 with an empty description.
     */
    public Annotation() {
        this(0, 0);
    }

    /**
     * Builds a new TextRange from other rather than holding other itself.
     */
    public Annotation(TextRange other) {
        range = new TextRange(other);
    }

    public Annotation(long begin, long end) {
        range = new TextRange(begin, end);
    }

    /**
     * desc plays no part, so two notes over the same range compare as 0.
     */
    @Override
    public int compareTo(Annotation another) {
        return range.compareTo(another.range);
    }

    public boolean isValid() {
        return range.isValid();
    }

    public boolean in(long pt) {
        return range.in(pt);
    }

    /**
     * Only result's range is written; neither note's desc is touched.
     */
    public boolean intersect(Annotation annotation, Annotation result) {
        return range.intersect(annotation.range, result.range);
    }
}
