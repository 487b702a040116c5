/*
 * Static helpers over java.io.File: existence checks, directory creation, recursive or
 * extension-filtered deletion, renaming, copying from a path or an open stream, and whole-file
 * reads. It also keeps a list of temp files that clearAllTempFile deletes together. Several
 * methods catch exceptions and report failure through a false or null result instead of throwing.
 * Paths are plain strings joined by concatenation, with '/' as the separator the helpers add.
 */
package com.torsaza.framework.model.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class FileSystem {
    /**
     * Holds files from createTempFile; clearAllTempFile deletes them and empties the list.
     */
    private static List<File> tmpFiles = new ArrayList<File>();

    /**
     * getCacheFile prefixes this to names by plain concatenation, so it needs a trailing
     * separator.
     */
    public static String CACHE_PATH = "/sdcard/";

    public static String getFullPath(String strFullPathName) {
        return null;
    }

    public static String getFullPath(String basePath, String strFullPathName) {
        // Only a leading '.' is expanded, replaced by basePath: ("/books", "./a.txt") gives
        // "/books/a.txt". Other paths are copied unchanged, and a dot path with a null basePath
        // gives null.
        String ret = null;
        if (strFullPathName == null) return ret;
        switch (strFullPathName.charAt(0)) {
            default:
                ret = new String(strFullPathName);
                break;
            case '.': /* . */
                if (basePath != null) {
                    ret = basePath + strFullPathName.substring(1);
                }
                break;
        }
        return ret;
    }

    public static String getSysPath() {
        return null;
    }

    public static String getAppDir(String dirName) {
        return null;
    }

    public static boolean fileIsExist(String strFileName) {
        boolean ret = false;
        if (strFileName != null) {
            File file = new File(strFileName);
            // True only for a regular file; a directory gives false.
            ret = file.isFile() && file.exists();
        }
        return ret;
    }

    public static boolean renameFile(String oriFile, String newFile) {
        boolean ret = false;
        try {
            // The locals are named the other way round: ori is the target newFile and desNew is
            // the source oriFile. The rename happens only when the source exists and the target
            // does not.
            File ori = new File(newFile);
            File desNew = new File(oriFile);
            if (desNew.exists() && !ori.exists()) {
                ret = desNew.renameTo(ori);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean dirIsExist(String strDirPathName) {
        boolean ret = false;
        if (strDirPathName != null) {
            File f = new File(strDirPathName);
            ret = f.isDirectory() && f.exists();
        }
        return ret;
    }

    public static boolean createDir(String strDirPathName) {
        File f = new File(strDirPathName);
        // mkdirs also creates missing parents, and it returns false if the directory already
        // existed.
        return f.mkdirs();
    }

    public static boolean isEmptyDir(String strDir) {
        boolean ret = false;
        try {
            File dir = new File(strDir);
            // A missing path or a plain file gives false; an unreadable directory, where listFiles
            // returns null, counts as empty.
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                int length = files != null ? files.length : 0;
                ret = length == 0;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean deleteDir(String strDir) {
        boolean ret = false;
        try {
            File dir = new File(strDir);
            // Returns true whenever nothing throws, even if some File.delete calls returned false.
            deleteFile(dir);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean deleteAllFile(File dir) {
        boolean ret = false;
        try {
            if (dir != null) {
                // Removes only plain files directly inside dir; subdirectories and their contents
                // stay. A failed listing throws, and the catch returns false.
                if (dir.isDirectory()) {
                    File[] tmp = dir.listFiles();
                    for (File file : tmp) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** 按照扩展名删除文件，如果扩展名为*、空、null，都是删除所有 */
    public static void deleteFile(File file, String exeName) {
        if ((file.exists())) {
            if ((file.isFile())) {
                if (exeName == null || exeName.length() == 0 || exeName.equals("*")) {
                    file.delete();
                } else {
                    // Matches when the lower-cased absolute path ends with exeName, so "txt" also
                    // matches "notetxt", and ".txt" matches "/a/B.TXT".
                    int len = file.getAbsolutePath().toLowerCase().lastIndexOf(exeName.toLowerCase());
                    if (len > -1 && len == file.getAbsolutePath().length() - exeName.length()) {
                        file.delete();
                    }

                }
            } else if ((file.isDirectory())) {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    deleteFile(files[i], exeName);
                }
            }
        }
    }

    private static void deleteFile(File file) {
        if ((file.exists())) {
            if ((file.isFile())) {
                file.delete();
            } else if ((file.isDirectory())) {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    deleteFile(files[i]);
                }
                // Children are removed first because File.delete fails on a non-empty directory.
                file.delete();
            }
        }
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        // A non-empty directory is not removed, and the result of delete is ignored.
        file.delete();
    }

    /**
     * 在后台线程中删除目录下文件名包含指定字符串的文件
     */
    public static void batchDeleteKOCFiles(final String path,final String deleteName) {

        // Runs on a new thread and returns at once. Only direct children whose names contain
        // deleteName are deleted, and a matching subdirectory goes only if it is empty.
        new Thread(){
            @Override
            public void run() {
                File file = new File(path);
                if (file.exists() && file.isDirectory())
                {
                    File[] files = file.listFiles();
                    for (int i = 0; files != null && i < files.length ; i++)
                    {
                        File f = files[i];
                        if (f.getName().contains(deleteName))
                        {
                            f.delete();
                        }
                    }
                }
            }
        }.start();

    }

    public static boolean copyFile(String oriFile, String desNew, boolean ignore) {
        boolean ret = false;
        // With ignore true, an existing destination is left alone and false is returned. The
        // destination's parent directories must already exist, or createNewFile fails and false is
        // returned.
        if (fileIsExist(oriFile)){
            if(!ignore || !fileIsExist(desNew)){
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(oriFile);
                    File createFile = new File(desNew);
                    if (!createFile.exists()) {
                        createFile.createNewFile();
                    }
                    fos = new FileOutputStream(desNew);
                    byte[] buff = new byte[32768];
                    int len = 0;
                    int count = 0;
                    while ((len = fis.read(buff)) != -1) {
                        count += len;
                        fos.write(buff, 0, len);
                    }
                    fis.close();
                    fos.close();
                    // The copy gets the current time, not the source's modification time.
                    createFile.setLastModified(Calendar.getInstance().getTimeInMillis());
                    ret = true;
                } catch (Exception e) {
                } finally {
                    closeQuietly(fis);
                    closeQuietly(fos);
                }
            }
        }
        return ret;
    }

    public static boolean copyFile(InputStream is, String desNew, boolean ignore) {
        boolean ret = false;
        // The stream is closed after copying, but when the copy is skipped because the destination
        // exists, the caller still owns it.
        if(is!=null){
            if(!ignore || !fileIsExist(desNew)){
                FileOutputStream fos = null;
                try {
                    File createFile = new File(desNew);
                    if (!createFile.exists()) {
                        createFile.createNewFile();
                    }
                    fos = new FileOutputStream(desNew);
                    byte[] buff = new byte[32768];
                    int len = 0;
                    int count = 0;
                    while ((len = is.read(buff)) != -1) {
                        count += len;
                        fos.write(buff, 0, len);
                    }
                    is.close();
                    fos.close();
                    createFile.setLastModified(Calendar.getInstance().getTimeInMillis());
                    ret = true;
                } catch (Exception e) {
                } finally {
                    closeQuietly(fos);
                    closeQuietly(is);
                }
            }
        }
        return ret;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    public static byte[] readFile(File file) {
        byte[] buffer = null;
        RandomAccessFile fis = null;
        try {
            // The array is sized from file.length() up front; any Exception or Error, such as
            // running out of memory for a large file, gives null.
            buffer = new byte[(int) (file.length())];
            int offset = 0;
            fis = new RandomAccessFile(file, "r");
            // A read may return fewer bytes than asked, so this loops until the buffer is full.
            while (offset < buffer.length) {
                offset += fis.read(buffer, offset, buffer.length - offset);
            }
            fis.close();
        } catch (Exception e) {
            buffer = null;
        }catch (Error e) {
            buffer = null;
        } finally {
            closeQuietly(fis);
        }
        return buffer;
    }

    public static void clearAllTempFile() {
        for (File file : tmpFiles) {
            file.delete();
        }
        tmpFiles.clear();
    }

    /** 创建临时文件，并自动添加到FileSystem 管理 */
    public static File createTempFile(String preFix, String sufFix) throws IOException {
        // Created in the system temp directory; registering it lets clearAllTempFile remove it.
        File tmp = File.createTempFile(preFix, sufFix);
        tmpFiles.add(tmp);
        return tmp;
    }

    public static File getCacheFile(String fileName) {
        return new File(CACHE_PATH + fileName);
    }

    /** 从文件路径中获取去掉后缀后的文件名 */
    public static String getBooknameFromPath(String path) {
        String bookname = "";
        // Keeps the last '/' segment up to its first dot: "/sd/My.Book.txt" gives "My", and ".txt"
        // gives an empty string.
        String pathes[] = path.split("\\/");
        bookname = pathes[pathes.length - 1];
        if (bookname != null && bookname.length() > 0) {
            String name[] = bookname.split("\\.");
            if (name.length > 0) {
                bookname = name[0];
            }
        }
        return bookname;
    }

    /** 重命名文件 */
    public static void renameFile(String path, String oldname, String newname) {
        // A missing source returns silently. An existing target or equal names only print a
        // message, and the result of renameTo is ignored.
        if (!oldname.equals(newname)) {
            File oldfile = new File(path + "/" + oldname);
            File newfile = new File(path + "/" + newname);
            if (!oldfile.exists()) {
                return;
            }
            if (newfile.exists()) {
                System.out.println(newname + "已经存在！");
            } else {
                oldfile.renameTo(newfile);
            }
            return;
        } else {
            System.out.println("新文件名和旧文件名相同...");
        }
    }

}
