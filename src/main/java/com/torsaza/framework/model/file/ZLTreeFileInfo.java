/*
 * Wraps one node of a table-of-contents tree and gives its children by position. A null tree acts
 * as an empty node, so callers need no null check.
 */
package com.torsaza.framework.model.file;

import org.geometerplus.fbreader.bookmodel.TOCTree;

import java.util.List;

/**
 * 目录树（EPUB的FBReader目录）中一个节点的子节点，按索引访问
 */
public class ZLTreeFileInfo {
    private final TOCTree tree;

    public ZLTreeFileInfo(TOCTree tree) {
        this.tree = tree;
    }

    /** 子节点数量，没有目录时为0 */
    public int getCount() {
        return tree != null ? tree.subtrees().size() : 0;
    }

    /** 第index个子节点，越界时为null */
    public TOCTree getItem(int index) {
        List<TOCTree> items = tree != null ? tree.subtrees() : null;
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
