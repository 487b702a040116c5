/*
 * Stand-in for org.chm.ChmTopicsTree of the CHM library the app was built with (not served):
 * the table of contents of a CHM (its .hhc sitemap) as a tree. The root has no title and no path.
 */
package org.chm;

import java.util.ArrayList;
import java.util.List;

public class ChmTopicsTree {
    public String title = "";
    public String path = "";
    public int depth;
    public ChmTopicsTree parent;
    public List<ChmTopicsTree> children = new ArrayList<ChmTopicsTree>();

    ChmTopicsTree add(String title, String path) {
        ChmTopicsTree child = new ChmTopicsTree();
        child.title = title;
        child.path = path;
        child.parent = this;
        child.depth = depth + 1;
        children.add(child);
        return child;
    }

    /** Sets this node's depth and each descendant's to one more than its parent's. */
    public void setDepath(int depth) {
        this.depth = depth;
        for (ChmTopicsTree child : children) {
            child.setDepath(depth + 1);
        }
    }

    public void traverse(IChmTopicsTreeVisitor visitor) {
        visitor.visit(this);
        for (ChmTopicsTree child : children) {
            child.traverse(visitor);
        }
    }
}
