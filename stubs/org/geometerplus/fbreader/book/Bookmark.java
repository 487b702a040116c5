/*
 * Stand-in for FBReader's Bookmark (org.geometerplus.fbreader; not served by any registry): a place
 * in the book (paragraph, element, character) with the text found there. Part of the plain FBReader
 * stand-in.
 */
package org.geometerplus.fbreader.book;

import org.geometerplus.zlibrary.text.view.ZLTextPosition;

public class Bookmark extends ZLTextPosition {
    private final String myText;
    private final int myParagraphIndex;
    private final int myElementIndex;
    private final int myCharIndex;
    private final boolean myVisible;

    public Bookmark(String text, ZLTextPosition position, boolean visible) {
        myText = text;
        myParagraphIndex = position.getParagraphIndex();
        myElementIndex = position.getElementIndex();
        myCharIndex = position.getCharIndex();
        myVisible = visible;
    }

    public String getText() {
        return myText;
    }

    public boolean isVisible() {
        return myVisible;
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
