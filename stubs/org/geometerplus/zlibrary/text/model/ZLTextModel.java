/*
 * Stand-in for FBReader's text model (org.geometerplus.zlibrary; not served by any registry): a
 * book's text as a list of paragraphs, each plain text (with its links as character ranges) or one
 * picture, plus the anchors (file and file#id) that links and the table of contents point at. A
 * paragraph may start a new page. A paragraph's elements are its words, each CJK character and mark
 * counting as one. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.text.model;

import org.geometerplus.zlibrary.core.image.ZLFileImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ZLTextModel {

    public static final class Paragraph {
        private final String myText;
        private final ZLFileImage myImage;
        private final int[] myLinkStart;
        private final int[] myLinkEnd;
        private final String[] myLinkTarget;
        private int[] myElementStart;
        private int[] myElementEnd;
        private boolean[] mySpaceBefore;

        Paragraph(String text, ZLFileImage image, int[] linkStart, int[] linkEnd, String[] linkTarget) {
            myText = text;
            myImage = image;
            myLinkStart = linkStart;
            myLinkEnd = linkEnd;
            myLinkTarget = linkTarget;
        }

        /** The text, or null for a picture paragraph. */
        public String getText() {
            return myText;
        }

        public ZLFileImage getImage() {
            return myImage;
        }

        public synchronized int getElementCount() {
            split();
            return myElementStart.length;
        }

        /** Offset in the text of the element's first character. */
        public synchronized int getElementStart(int element) {
            split();
            return myElementStart[element];
        }

        public synchronized int getElementEnd(int element) {
            split();
            return myElementEnd[element];
        }

        /** Whether white space stood between this element and the one before it. */
        public synchronized boolean hasSpaceBefore(int element) {
            split();
            return mySpaceBefore[element];
        }

        /** The link target of the character at this offset, or null. */
        public String getLinkAt(int offset) {
            for (int i = 0; myLinkStart != null && i < myLinkStart.length; i++) {
                if (offset >= myLinkStart[i] && offset < myLinkEnd[i]) {
                    return myLinkTarget[i];
                }
            }
            return null;
        }

        private void split() {
            if (myElementStart != null) {
                return;
            }
            List<int[]> elements = new ArrayList<int[]>();
            List<Boolean> spaces = new ArrayList<Boolean>();
            String t = myText == null ? "" : myText;
            boolean space = false;
            int i = 0;
            while (i < t.length()) {
                char c = t.charAt(i);
                if (Character.isWhitespace(c) || c == '\u00a0') {
                    space = true;
                    i++;
                    continue;
                }
                int start = i;
                if (isSingle(c)) {
                    i++;
                } else {
                    while (i < t.length() && !Character.isWhitespace(t.charAt(i)) && t.charAt(i) != '\u00a0'
                            && !isSingle(t.charAt(i))) {
                        i++;
                    }
                }
                elements.add(new int[] {start, i});
                spaces.add(space);
                space = false;
            }
            myElementStart = new int[elements.size()];
            myElementEnd = new int[elements.size()];
            mySpaceBefore = new boolean[elements.size()];
            for (int k = 0; k < elements.size(); k++) {
                myElementStart[k] = elements.get(k)[0];
                myElementEnd[k] = elements.get(k)[1];
                mySpaceBefore[k] = k > 0 && spaces.get(k);
            }
        }

        /** CJK characters and marks stand alone, so lines may break between any two of them. */
        private static boolean isSingle(char c) {
            Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
            return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || b == Character.UnicodeBlock.GENERAL_PUNCTUATION
                    || b == Character.UnicodeBlock.HIRAGANA
                    || b == Character.UnicodeBlock.KATAKANA
                    || b == Character.UnicodeBlock.HANGUL_SYLLABLES;
        }
    }

    private final List<Paragraph> myParagraphs = new ArrayList<Paragraph>();
    private final Map<String, Integer> myAnchors = new HashMap<String, Integer>();
    private final Set<Integer> myPageBreaks = new HashSet<Integer>();

    public int getParagraphsNumber() {
        return myParagraphs.size();
    }

    public Paragraph getParagraph(int index) {
        return myParagraphs.get(index);
    }

    public List<Paragraph> paragraphs() {
        return Collections.unmodifiableList(myParagraphs);
    }

    /** Adds a text paragraph; link i covers characters linkStart[i]..linkEnd[i]-1. */
    public void addText(String text, int[] linkStart, int[] linkEnd, String[] linkTarget) {
        myParagraphs.add(new Paragraph(text, null, linkStart, linkEnd, linkTarget));
    }

    public void addImage(ZLFileImage image) {
        myParagraphs.add(new Paragraph(null, image, null, null, null));
    }

    /** Makes the paragraph start a new page (e.g. the first of a chapter file). */
    public void addPageBreak(int paragraphIndex) {
        myPageBreaks.add(paragraphIndex);
    }

    public boolean isPageBreak(int paragraphIndex) {
        return myPageBreaks.contains(paragraphIndex);
    }

    /** Files an anchor at a paragraph; the first one filed under a name stays. */
    public void addAnchor(String name, int paragraphIndex) {
        if (!myAnchors.containsKey(name)) {
            myAnchors.put(name, paragraphIndex);
        }
    }

    /** The paragraph an anchor names, or null. */
    public Integer getAnchor(String name) {
        return myAnchors.get(name);
    }
}
