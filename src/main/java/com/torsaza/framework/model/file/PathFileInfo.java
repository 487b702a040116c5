/*
 * Lists the entries of one directory through a FileFilter and wraps each in a FileInfo. The list
 * can then be re-sorted in place by name, length or update date, ascending or descending. Absolute
 * paths of entries are built from the directory's own path. The constructor fills both fields
 * once, and every later method reads only them.
 */
package com.torsaza.framework.model.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PathFileInfo {
    public  List<FileInfo> files          = null;
    public  File           curPath;

    public PathFileInfo(File filePath, FileFilter filter) {
        // A null or non-directory argument leaves both curPath and files null. The sort methods
        // check for this, and getAbsolutePath returns null in that case.
        if (filePath == null || !filePath.isDirectory()) {
            this.curPath = null;
            this.files = null;
        } else {
            curPath = filePath;
            files = null;
            // listFiles returns null on an I/O failure. That case becomes an empty list, so a real
            // directory always gets a non-null files list.
            File[] tempFiles = filePath.listFiles(filter);
            if (tempFiles != null) {
                files = new ArrayList<FileInfo>(tempFiles.length);
                for (int i = 0; i < tempFiles.length; i++) {
                    files.add(new FileInfo(tempFiles[i]));
                }
            } else {
                files = new ArrayList<FileInfo>();
            }
        }
    }

    public void sortByName() {
        sortByName(false);
    }

    public void sortByName(boolean desc) {
        // The sort is stable, so entries that compare equal keep their listing order.
        if (files != null) {
            Collections.sort(files, (desc ? FileNameComparatorDescOrder : FileNameComparator));
        }
    }

    public void sortByLength() {
        sortByLength(false);
    }

    public void sortByLength(boolean desc) {
        if (files != null) {
            Collections.sort(files, (desc ? FileLengthComparatorDescOrder : FileLengthComparator));
        }
    }

    public void sortByDate() {
        sortByDate(false);
    }

    public void sortByDate(boolean desc) {
        if (files != null) {
            Collections.sort(files, (desc ? FileUpdateDateComparatorDescOrder : FileUpdateDateComparator));
        }
    }

    public boolean hasParent() {
        return curPath != null && curPath.getParentFile() != null;
    }

    public String getAbsolutePath(int index) {
        // The index must be valid for files. When curPath has no parent, such as a root like "/"
        // whose absolute path already ends in the separator, no "/" is inserted. "/" and "a.txt"
        // give "/a.txt", while "/sdcard" and "a.txt" give "/sdcard/a.txt".
        return curPath == null ? null : (hasParent() ? (curPath.getAbsolutePath() + "/" + files.get(index).fileOrDir) : (curPath.getAbsolutePath() + files.get(index).fileOrDir));
    }

    public String getAbsolutePath(String subFileName) {
        // Uses the same separator rule as the index overload but takes a name directly, so the
        // name need not be in files.
        return curPath == null ? null : (hasParent() ? (curPath.getAbsolutePath() + "/" + subFileName) : (curPath.getAbsolutePath() + subFileName));
    }

    /**
     * Ascending order is whatever FileInfo.compareTo defines.
     */
    private static final Comparator<FileInfo> FileNameComparator          = new Comparator<FileInfo>() {
                                                                             @Override
                                                                             public int compare(FileInfo left, FileInfo right) {
                                                                                 return left.compareTo(right);
                                                                             }
                                                                         };

    /**
     * Negating compareTo reverses the order. This holds as long as compareTo never returns
     * Integer.MIN_VALUE.
     */
    private static final Comparator<FileInfo> FileNameComparatorDescOrder = new Comparator<FileInfo>() {
                                                                             @Override
                                                                             public int compare(FileInfo left, FileInfo right) {
                                                                                 return left.compareTo(right) * -1;
                                                                             }
                                                                         };

    /**
     * Directories come before files. Directories are ordered among themselves by name, using
     * case-sensitive String order. Files are ordered by length, smallest first.
     */
    private static final Comparator<FileInfo> FileLengthComparator       = new Comparator<FileInfo>() {
                                                                             @Override
                                                                             public int compare(FileInfo left, FileInfo right) {
                                                                                 int result = -1;
                                                                                 if (left.isFile == right.isFile) {
                                                                                     if (left.isFile) {
                                                                                         // result starts at -1, so a smaller left file keeps
                                                                                         // -1. For lengths 10 and 20, left 10 gives -1 and
                                                                                         // left 20 gives 1.
                                                                                         if (left.fileLength >= right.fileLength) result = (left.fileLength == right.fileLength ? 0 : 1);
                                                                                     } else {
                                                                                         result = left.fileOrDir.compareTo(right.fileOrDir);
                                                                                     }
                                                                                 } else {
                                                                                     // Reached only when exactly one side is a file. A
                                                                                     // file on the left returns 1, which puts it after
                                                                                     // the directory.
                                                                                     result = (left.isFile ? 1 : -1);
                                                                                 }
                                                                                 return result;
                                                                             }
                                                                         };

    /**
     * Directories still come before files, but directories sort by reverse name and files by
     * length, largest first.
     */
    private static final Comparator<FileInfo> FileLengthComparatorDescOrder = new Comparator<FileInfo>() {
                                                                                @Override
                                                                                public int compare(FileInfo left, FileInfo right) {
                                                                                    int result = -1;
                                                                                    if (left.isFile == right.isFile) {
                                                                                        if (left.isFile) {
                                                                                            // The comparison is inverted. For left 20 and right
                                                                                            // 10, the test fails and -1 stays, so the larger
                                                                                            // file sorts first.
                                                                                            if (left.fileLength <= right.fileLength) result = (left.fileLength == right.fileLength ? 0 : 1);
                                                                                        } else {
                                                                                            result = right.fileOrDir.compareTo(left.fileOrDir);
                                                                                        }
                                                                                    } else {
                                                                                        result = (left.isFile ? 1 : -1);
                                                                                    }
                                                                                    return result;
                                                                                }
                                                                            };

    /**
     * Directories come before files. Within each kind, entries are ordered by updateDate, oldest
     * first, and names are not consulted.
     */
    private static final Comparator<FileInfo> FileUpdateDateComparator = new Comparator<FileInfo>() {
                                                                             @Override
                                                                             public int compare(FileInfo left, FileInfo right) {
                                                                                 int result = -1;
                                                                                 if (left.isFile == right.isFile) {
                                                                                     // Equal dates give 0, a later left date gives 1, and
                                                                                     // an earlier one keeps the initial -1.
                                                                                     if (left.updateDate >= right.updateDate) result = (left.updateDate == right.updateDate ? 0 : 1);
                                                                                 } else {
                                                                                     result = (left.isFile ? 1 : -1);
                                                                                 }
                                                                                 return result;
                                                                             }
                                                                         };

    /**
     * Directories still lead, and within each kind the newest updateDate comes first.
     */
    private static final Comparator<FileInfo> FileUpdateDateComparatorDescOrder = new Comparator<FileInfo>() {
                                                                                @Override
                                                                                public int compare(FileInfo left, FileInfo right) {
                                                                                    int result = -1;
                                                                                    if (left.isFile == right.isFile) {
                                                                                        if (left.updateDate <= right.updateDate) result = (left.updateDate == right.updateDate ? 0 : 1);
                                                                                    } else {
                                                                                        result = (left.isFile ? 1 : -1);
                                                                                    }
                                                                                    return result;
                                                                                }
                                                                            };
}
