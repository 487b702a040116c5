/*
 * Stand-in for FBReader's TOCTree (org.geometerplus.fbreader; not served by any registry): a book's
 * table of contents, each entry with its title and the paragraph it starts at. The root has no text.
 * Part of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TOCTree {
    public static final class Reference {
        public final int ParagraphIndex;

        Reference(int paragraphIndex) {
            ParagraphIndex = paragraphIndex;
        }
    }

    public final TOCTree Parent;
    public final int Level;
    private final List<TOCTree> mySubtrees = new ArrayList<TOCTree>();
    private String myText;
    private Reference myReference;

    /** The root. */
    public TOCTree() {
        Parent = null;
        Level = 0;
    }

    /** A new last child of parent. */
    public TOCTree(TOCTree parent) {
        Parent = parent;
        Level = parent.Level + 1;
        parent.mySubtrees.add(this);
    }

    public String getText() {
        return myText;
    }

    public void setText(String text) {
        myText = text;
    }

    public Reference getReference() {
        return myReference;
    }

    public void setReference(int paragraphIndex) {
        myReference = new Reference(paragraphIndex);
    }

    public boolean hasChildren() {
        return !mySubtrees.isEmpty();
    }

    public List<TOCTree> subtrees() {
        return Collections.unmodifiableList(mySubtrees);
    }
}
