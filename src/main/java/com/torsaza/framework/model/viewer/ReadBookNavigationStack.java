/*
 * Keeps a back and forward history of BookUrl entries, like a browser's, in a list where curPos
 * marks the current entry; push drops the forward entries whenever a new entry is added.
 */
package com.torsaza.framework.model.viewer;

import java.util.ArrayList;
import java.util.List;

public final class ReadBookNavigationStack {
    private int curPos = 0;

    public List<BookUrl> stack = new ArrayList<BookUrl>();

    public boolean isEmpty() {
        return stack.size() == 0;
    }

    public boolean canBack() {
        return getBack() != null;
    }

    /**
     * Needs curPos inside the list, so an empty stack gives null.
     */
    public BookUrl getBack() {
        BookUrl bookUrl = null;
        if (curPos > 0 && curPos < stack.size()) {
            bookUrl = stack.get(curPos - 1);
        }
        return bookUrl;
    }

    public boolean canFront() {
        return getFront() != null;
    }

    public BookUrl getFront() {
        BookUrl bookUrl = null;
        if (curPos >= 0 && curPos + 1 < stack.size()) {
            bookUrl = stack.get(curPos + 1);
        }
        return bookUrl;
    }

    public BookUrl top() {
        return stack.get(curPos);
    }

    /**
     * No bounds check is made; canBack and canFront tell whether a step is possible.
     */
    public BookUrl goBack() {
        return stack.get(--curPos);
    }

    public BookUrl goFront() {
        return stack.get(++curPos);
    }

    /**
     * A new entry is added when absert is set, the stack is empty, or the URL differs from the
     * current one, ignoring case; otherwise the current entry is replaced. For example, [A,B,C] at
     * curPos 0 plus D becomes [A,D] with curPos 1.
     */
    public void push(BookUrl bu, boolean absert) {
        if (absert || isEmpty() || !top().url.equalsIgnoreCase(bu.url)) {
            // drop the forward entries after the current position
            while (curPos + 1 < stack.size()) {
                stack.remove(stack.size() - 1);
            }
            stack.add(stack.size(), bu);
            curPos = stack.size() - 1;
        } else {
            stack.set(curPos, bu);
        }
    }
}
