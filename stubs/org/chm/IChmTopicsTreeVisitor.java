/*
 * Stand-in for org.chm.IChmTopicsTreeVisitor of the CHM library the app was built with (not
 * served): called by ChmTopicsTree.traverse for every node, parent before children.
 */
package org.chm;

public interface IChmTopicsTreeVisitor {
    void visit(ChmTopicsTree node);
}
