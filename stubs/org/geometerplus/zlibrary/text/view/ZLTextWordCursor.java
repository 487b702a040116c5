/*
 * Stand-in for FBReader's ZLTextWordCursor (org.geometerplus.zlibrary; not served by any registry):
 * where a page starts, as ZLTextView.getStartCursor gives it. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.text.view;

public final class ZLTextWordCursor extends ZLTextPosition {
    private final int myParagraphIndex;
    private final int myElementIndex;
    private final int myCharIndex;

    ZLTextWordCursor(ZLTextPosition position) {
        myParagraphIndex = position.getParagraphIndex();
        myElementIndex = position.getElementIndex();
        myCharIndex = position.getCharIndex();
    }

    @Override
    public int getParagraphIndex() {
        return myParagraphIndex;
    }

    @Override
    public int getElementIndex() {
        return myElementIndex;
    }

    @Override
    public int getCharIndex() {
        return myCharIndex;
    }
}
