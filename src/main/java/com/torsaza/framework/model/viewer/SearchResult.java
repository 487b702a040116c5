package com.torsaza.framework.model.viewer;

/**
 * A text search hit: the match runs from matchBeginPos up to, not including, matchEndPos, in the
 * text positions of the stream. NoFound is the shared miss.
 */
public final class SearchResult {
    public static final SearchResult NoFound = new SearchResult(false, 0, 0);

    public final boolean isFind;
    public final long matchBeginPos;
    public final long matchEndPos;

    public SearchResult(boolean isFind, long matchBeginPos, long matchEndPos) {
        this.isFind = isFind;
        this.matchBeginPos = matchBeginPos;
        this.matchEndPos = matchEndPos;
    }
}
