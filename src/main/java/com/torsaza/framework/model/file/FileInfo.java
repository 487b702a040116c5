/*
 * Wraps a java.io.File with its name, kind, length and modification time, all read at
 * construction, and orders such entries with directories first and names by locale-aware
 * collation. parseFileSortInfo splits a file name into stem, trailing digits and extension. The
 * static helpers work on path strings with '/' as the separator: name, parent and extension
 * lookup, resolving "./" and "../" against a base directory, stripping a '#' bookmark, and
 * percent-decoding as UTF-8. test() checks convertPath against expected results.
 */
package com.torsaza.framework.model.file;

import com.torsaza.framework.model.viewer.TextRange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.Collator;

import junit.framework.Assert;

/**
 * 文件扩展信息类，主要用来在文件页面中有序显示文件和目录
 */
public final class FileInfo implements Comparable<FileInfo> {
    private static final String[] FileLenUnits = {" B", " KB", " MB", " GB"};
    protected String fileName = null;     // 文件名
    protected String postfixNum = null;   // 文件名后缀
    protected String extName = null;    // 扩展名
    public String fileOrDir = null;      // 文件名或文件夹名
    public boolean isFile = true;         // 是否是文件
    public long fileLength = 0;           // 文件长度
    public long updateDate = 0;           // 文件修改日期
    public File file = null;
    public boolean isChecked = false;

    /**
     * Values are read once here; directories keep fileLength 0, and later changes on disk are not
     * seen.
     */
    public FileInfo(File file) {
        isFile = file.isFile();
        fileOrDir = file.getName();
        updateDate = file.lastModified();
        this.file = file;
        if (isFile){
            fileLength = file.length();
        }
    }

    /**
     * Picks the largest unit below the value and truncates to one decimal. For 1536, Bound grows
     * to 1048576 at i=1 and is divided back to 1024; 15360/1024 = 15, which gives "1.5 KB". For
     * 500 the result is "500.0 B".
     */
    public static String formatFileLength(long fileLength) {
        long Bound = 1024;
        int i = 0;
        for (; i < FileLenUnits.length; i++) {
            if (fileLength < Bound) {
                Bound /= 1024;
                break;
            }
            Bound *= 1024;
        }
        return Float.toString(((fileLength * 10 / Bound) / 10f)) + FileLenUnits[i];
    }

    public String formatFileLength() {
        return isFile ? formatFileLength(fileLength) : null;
    }

    @Override
    public int compareTo(FileInfo another) {
        // Directories sort before files; entries of the same kind compare by name with the
        // default-locale Collator.
        return isFile == another.isFile ?
                Collator.getInstance().compare(fileOrDir, another.fileOrDir) :
                isFile ? 1 : -1;
    }

    /**
     * For "book12.txt", extName is "txt" and end is 6, at the dot. The backward scan stops after
     * 'k' with begin 4, so the digit range is 4 to 6, giving postfixNum "12" when TextRange
     * accepts it as valid, and fileName is "book".
     */
    protected void parseFileSortInfo() {
        if (!isFile || fileOrDir == null) {
            extName = null;
            postfixNum = null;
            fileName = null;
            return;
        }
        // 从0开始为文件主名，其次为文件的数字后缀，再次为文件扩展名
        TextRange ranges = new TextRange();
        extName = FileInfo.getFileExeName(fileOrDir); // 获得扩展名
        if (extName != null) {
            // end is the index of the dot, which is the exclusive end of the stem and digits.
            ranges.end = fileOrDir.length() - extName.length() - 1;
        } else {
            extName = "";
            ranges.end = fileOrDir.length();
        }
        ranges.begin = ranges.end - 1;
        // Walks left over digits; at the first non-digit, begin steps forward one so it points at
        // the first digit.
        while (ranges.begin > 0) {
            char ch = fileOrDir.charAt((int) ranges.begin);
            if (ch < '0' || ch > '9') {
                ++ranges.begin;
                break;
            }
            --ranges.begin;
        }

        // Reaching index 0 means every character after it was a digit, so index 0 itself decides
        // whether the digits start at 0 or 1. For "a.txt", begin ends at 1 and the digit range is
        // empty.
        if (ranges.begin == 0) {
            char ch = fileOrDir.charAt(0);
            ranges.begin = ((ch >= '0' && ch <= '9') ? 0 : 1);
        }
        if (ranges.isValid()) {
            postfixNum = fileOrDir.substring((int) ranges.begin, (int) ranges.end);
        } else {
            postfixNum = "";
        }

        // fileName is the stem before the digits, and it is empty when the name starts with its
        // digits, as in "123.txt".
        if (ranges.begin > 0) {
            fileName = fileOrDir.substring(0, (int) ranges.begin);
        } else {
            fileName = "";
        }
    }

    /**
     * 转化为绝对路径
     */
    public static String convertPath(String baseDir, String innerPath) {
        // For base "/test" and path "../test2/1.txt", the loop consumes "../", subFolderCount
        // becomes 1 and p stops at 3. The base is then cut after its last separator to "/", which
        // gives "/test2/1.txt".
        int p = 0;
        int subFolderCount = 0;
        for (; innerPath.charAt(p) == '.' && p + 1 < innerPath.length(); p++) {
            int start = p;
            ++p;
            boolean next = false;
            switch (innerPath.charAt(p)) {
                case '.':
                    ++p;
                    if (innerPath.charAt(p) == '\\' || innerPath.charAt(p) == '/') {
                        ++subFolderCount;
                        next = true;
                    }
                    break;
                case '/':
                case '\\':
                    next = true;
                    break; // 当前路径
                default:
                    break;
            }
            // A dot not followed by a separator, as in ".hidden", restores p to the segment start
            // so the dot stays part of the name.
            if (!next) {
                p = start;
                break;
            }
        }
        // A path with no dot prefix that does not start with a separator is joined to baseDir,
        // with no extra '/' when baseDir is just "/" or "\". A path starting with a separator is
        // returned unchanged.
        if (p == 0 && innerPath.charAt(0) != '/' && innerPath.charAt(0) != '\\') {
            if (baseDir.length() == 1 && (baseDir.charAt(0) == '/' || baseDir.charAt(0) == '\\')) {
                innerPath = baseDir + innerPath;
            } else {
                innerPath = baseDir + "/" + innerPath;
            }
        } else if (p > 0 && baseDir.length() > 0) {
            int pos;
            // Scans baseDir from the end for the separator matching the number of "../" steps.
            // With only "./" prefixes it stops at the last index and keeps the whole base.
            for (pos = baseDir.length() - 1; pos >= 0; pos--) {
                if (subFolderCount > 0) {
                    char ch = baseDir.charAt(pos);
                    if (ch == '\\' || ch == '/') {
                        if (--subFolderCount == 0) break;
                    }
                } else {
                    break;
                }
            }
            // When baseDir has fewer separators than there are "../" steps, the path is returned
            // unchanged, prefix included.
            if (pos >= 0 && subFolderCount == 0) {
                String tmpPath = baseDir.substring(0, pos + 1);
                if (!tmpPath.endsWith("/") && !tmpPath.endsWith("\\")) {
                    innerPath = tmpPath + "/" + innerPath.substring(p);
                } else {
                    innerPath = tmpPath + innerPath.substring(p);
                }

            }
        }
        return innerPath;
    }

    /**
     * 得到不带书签的文件名
     */
    public static String getFilePathWithoutBookmark(String filePathName) {
        // Cuts at the last '#': "a.txt#12" gives "a.txt", and "#12" gives an empty string.
        String ret = filePathName;
        if (ret != null) {
            int pos = ret.lastIndexOf('#');// 去掉后面的书签
            if (pos != -1) {
                ret = pos > 0 ? ret.substring(0, pos) : "";
            }
        }
        return ret;
    }

    public static String getFileName(String strFullPathName) {
        String ret = null;
        // Only '/' splits, so a backslash path comes back whole, and a trailing '/' gives an empty
        // name.
        if (strFullPathName != null && strFullPathName.length() > 0) {
            int pos = strFullPathName.lastIndexOf('/');
            ret = pos != -1 ? strFullPathName.substring(pos + 1) : strFullPathName;
        }
        return ret;
    }

    /** 得到父目录 */
    public static String getParentDir(String fullPath) {
        String parentDir = "";
        if (fullPath != null && fullPath.length() > 0) {
            // No separator, or only one at index 0, gives "/": "/a" and "a" both give "/", while
            // "/a/b" gives "/a".
            int pos = fullPath.lastIndexOf('/');
            parentDir = pos < 1 ? "/" : fullPath.substring(0, pos);
        }
        return parentDir;
    }

    public static String getFileExeName(String strFileName) {
        String ret = null;
        if (strFileName != null && strFileName.length() > 0) {
            // The dot must not be the first character, so ".bashrc" gives null, while "a.tar.gz"
            // gives "gz". The search covers the whole string, so a dot in a directory name also
            // counts.
            int pos = strFileName.lastIndexOf('.');
            ret = pos > 0 ? strFileName.substring(pos + 1) : null;
        }
        return ret;
    }

    /** 返回null 或扩展名 **/
    public static String getFileExeName2(String fullPath) {
        String exeName = null;
        // Returns null unless the path names an existing regular file.
        if (fullPath == null || fullPath.length() <= 0 || !FileSystem.fileIsExist(fullPath)) {
            return exeName;
        } else {
            return getFileExeName(fullPath);
        }
    }

    public static String getFileNameWithoutExeName(String fullPath) {
        String fileName = null;
        if (fullPath != null && fullPath.length() > 0) {
            // Keeps the directory part: "/a/b.txt" gives "/a/b". No dot, or a dot at index 0,
            // gives null.
            int pos = fullPath.lastIndexOf('.');
            fileName = pos > 0 ? fullPath.substring(0, pos) : null;
        }
        return fileName;
    }

    public static String getFilePath(String fullPath) {
        String filePath = null;
        if (fullPath != null && fullPath.length() > 0) {
            int pos = fullPath.lastIndexOf('/');
            // Same rule as getParentDir, but null input or empty input gives null instead of an
            // empty string.
            filePath = pos < 1 ? "/" : fullPath.substring(0, pos);
        }
        return filePath;
    }

    /** 获得文件路径或目录 **/
    public static String getFilePath2(String fullPath) {
        String filePath = null;
        if (fullPath == null || fullPath.length() <= 0) {
            return null;
        } else {
            // Consults the disk: an existing directory returns itself, an existing file gives its
            // parent, and a missing path gives null.
            File file = new File(fullPath);
            if (file.exists()) {
                if (file.isDirectory()) {
                    filePath = fullPath;
                } else {
                    filePath = file.getParent();
                }
            }
        }
        return filePath;
    }

    /**
     * 得到解码后的路径：将"%"后面的两位十六进制数解码为一个字节，连续的字节按UTF-8解码为字符，无法解析的"%"被跳过
     */
    public static String decode(String url) {
        int length = url.length();
        StringBuffer sb = new StringBuffer(length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        char cx, cy;
        char c;
        for (int i = 0; i < length; i++) {
            c = url.charAt(i);
            switch (c) {
                case '%':
                    // Needs two characters after the '%'; otherwise control falls through to
                    // default and the '%' is kept as text.
                    if (i + 2 < length) {
                        cx = url.charAt(i + 1);
                        if (cx >= '0' && cx <= '9') {
                            cx -= '0';
                        } else if (cx >= 'a' && cx <= 'f') {
                            cx = (char) (cx - 'a' + 10);
                        } else if (cx >= 'A' && cx <= 'F') {
                            cx = (char) (cx - 'A' + 10);
                        } else {
                            // On a bad hex digit only the '%' is dropped; the following characters
                            // are then read again as ordinary text.
                            continue;
                        }
                        cy = url.charAt(i + 2);
                        if (cy >= '0' && cy <= '9') {
                            cy -= '0';
                        } else if (cy >= 'a' && cy <= 'f') {
                            cy = (char) (cy - 'a' + 10);
                        } else if (cy >= 'A' && cy <= 'F') {
                            cy = (char) (cy - 'A' + 10);
                        } else {
                            continue;
                        }
                        // Bytes are buffered so that a UTF-8 sequence spread over several escapes,
                        // such as three escapes for one character, decodes as a whole.
                        bytes.write(cx * 16 + cy);
                        i += 2;
                        continue;
                    }
                default:
                    // Pending bytes are flushed before each plain character so the output keeps
                    // the input order.
                    sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    bytes.reset();
                    sb.append(c);
                    break;
            }
        }
        sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    public static boolean isDir(String fullPath) {
        return false;
    }

    public static boolean isNotDir(String fullPath) {
        return true;
    }

    public static void test() {
        // Uses junit.framework.Assert, which must be on the classpath when test() runs.
        Assert.assertEquals(true, convertPath("/", "1.txt").equalsIgnoreCase("/1.txt"));
        Assert.assertEquals(true, convertPath("/", "./1.txt").equalsIgnoreCase("/1.txt"));
        Assert.assertEquals(true, convertPath("/", ".\\1.txt").equalsIgnoreCase("/1.txt"));
        Assert.assertEquals(true, convertPath("\\", "./1.txt").equalsIgnoreCase("\\1.txt"));

        Assert.assertEquals(true, convertPath("/test", "1.txt").equalsIgnoreCase("/test/1.txt"));
        Assert.assertEquals(true, convertPath("/test", "./1.txt").equalsIgnoreCase("/test/1.txt"));
        Assert.assertEquals(true, convertPath("/test", ".\\1.txt").equalsIgnoreCase("/test/1.txt"));
        Assert.assertEquals(true, convertPath("\\test", "./1.txt").equalsIgnoreCase("\\test/1.txt"));
        Assert.assertEquals(true, convertPath("/test", "../1.txt").equalsIgnoreCase("/1.txt"));
        Assert.assertEquals(true, convertPath("/test", "../test2/1.txt").equalsIgnoreCase("/test2/1.txt"));


        Assert.assertEquals(true, convertPath("/test/2", "1.txt").equalsIgnoreCase("/test/2/1.txt"));
        Assert.assertEquals(true, convertPath("/test/2", "./1.txt").equalsIgnoreCase("/test/2/1.txt"));
        Assert.assertEquals(true, convertPath("/test/2", ".\\1.txt").equalsIgnoreCase("/test/2/1.txt"));
        Assert.assertEquals(true, convertPath("\\test/2", "./1.txt").equalsIgnoreCase("\\test/2/1.txt"));
        Assert.assertEquals(true, convertPath("/test/2", "../1.txt").equalsIgnoreCase("/test/1.txt"));
        Assert.assertEquals(true, convertPath("/test/2", "../../1.txt").equalsIgnoreCase("/1.txt"));
        Assert.assertEquals(true, convertPath("/test/2", "../../test1/1.txt").equalsIgnoreCase("/test1/1.txt"));
        Assert.assertEquals(true, convertPath("/test/2", "../../test1/1/1.txt").equalsIgnoreCase("/test1/1/1.txt"));
    }
}
