/*
 * Stand-in for FBReader's ZLTextPosition (org.geometerplus.zlibrary; not served by any registry): a
 * place in the text as paragraph, element (word) and character indexes, ordered in reading order.
 * Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.text.view;

public abstract class ZLTextPosition implements Comparable<ZLTextPosition> {
    public abstract int getParagraphIndex();

    public abstract int getElementIndex();

    public abstract int getCharIndex();

    @Override
    public int compareTo(ZLTextPosition o) {
        if (getParagraphIndex() != o.getParagraphIndex()) {
            return getParagraphIndex() < o.getParagraphIndex() ? -1 : 1;
        }
        if (getElementIndex() != o.getElementIndex()) {
            return getElementIndex() < o.getElementIndex() ? -1 : 1;
        }
        return Integer.compare(getCharIndex(), o.getCharIndex());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZLTextPosition && compareTo((ZLTextPosition) o) == 0;
    }

    @Override
    public int hashCode() {
        return (getParagraphIndex() * 31 + getElementIndex()) * 31 + getCharIndex();
    }
}
