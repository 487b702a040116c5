package com.torsaza.framework.model.viewer;

/**
 * Outcome of one scroll step of a TextPage: how many lines leave the page and how many must be
 * read in to fill it again.
 */
public final class ScrollResult {
    public int removeLinesCount;
    public int addLinesCount;
}
