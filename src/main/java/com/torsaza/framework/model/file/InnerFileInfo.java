/*
 * Holds one entry of a composite book: its title, inner path, tree level and leaf flag, plus a
 * tree-expansion flag. Lists of entries become bytes through Java serialization and come back
 * through read. write and read return null on any failure instead of throwing, so callers must
 * check for null.
 */
package com.torsaza.framework.model.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a composite book: an inner file or a table-of-contents node. Lists of them sort by
 * inner path and travel between activities as bytes (write/read).
 */
public class InnerFileInfo implements Serializable, Comparable<InnerFileInfo> {
    private static final long serialVersionUID = 1L;

    public String  title;           // 显示的标题
    public String  innerFilePath;   // 复合文件内部的路径
    public short   nodeLevel;       // 目录层级
    public boolean isLeafNode;      // 是否为叶子节点
    public transient Object tag;    // 打开内部文件时用的附加信息（如压缩包的文件头），不序列化

    public InnerFileInfo() {
        this(null, null, (short) 1, true);
    }

    public InnerFileInfo(String title, String innerFilePath, short nodeLevel, boolean isLeafNode) {
        this.title = title;
        this.innerFilePath = innerFilePath;
        this.nodeLevel = nodeLevel;
        this.isLeafNode = isLeafNode;
    }

    @Override
    public int compareTo(InnerFileInfo another) {
        // A null path sorts before any non-null one, and two null paths compare equal. For
        // example, null against "a" gives -1, and "a" against null gives 1.
        if (innerFilePath == null || another.innerFilePath == null) {
            return innerFilePath == null ? (another.innerFilePath == null ? 0 : -1) : 1;
        }
        // Collator.getInstance() uses the default locale, so the order follows the device language
        // rules, not raw char codes.
        return Collator.getInstance().compare(innerFilePath, another.innerFilePath);
    }

    public static byte[] write(List<InnerFileInfo> files) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The list is copied into an ArrayList so the object written is one that read can cast
            // back. A null list is written as null, and read then returns null.
            out.writeObject(files == null ? null : new ArrayList<InnerFileInfo>(files));
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<InnerFileInfo> read(byte[] data) {
        if (data == null) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            // The cast is unchecked. Corrupt bytes or a stream holding another type fail here or
            // at readObject, and the catch turns that into null.
            ArrayList<InnerFileInfo> files = (ArrayList<InnerFileInfo>) in.readObject();
            in.close();
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike tag, this field is not transient, so the expanded state is written and read back with
     * the list.
     */
    public boolean isExpand;        // 目录树中该节点是否已展开
}
