/*
 * Tracks an opened composite file: its path, its inner file entries, and the index of the entry
 * currently open, where -1 means none. The navigation getters read the entries at and around that
 * index. close() resets all of this state, and finalize also calls it.
 */
package com.torsaza.framework.model.file;

import java.util.List;

public abstract class CompositeFileInfoBase {
    public String composeFilePath; // 打开的文件名
    protected String curOpenFileFullPath; // 当前打开的文件路径
    protected int curOpenFileIndex = -1; // 当前打开的文件索引
    protected List<InnerFileInfo> innerFiles; // 当前打开文件的内部文件信息

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * An empty entry list counts as not open.
     */
    public boolean isOpen() {
        return innerFiles != null && innerFiles.size() > 0;
    }

    public boolean close() {
        if (innerFiles != null) {
            innerFiles.clear();
            innerFiles = null;
        }
        curOpenFileFullPath = null;
        composeFilePath = null;
        curOpenFileIndex = -1;
        return true;
    }

    public int getCurOpenIndex() {
        return curOpenFileIndex;
    }

    /**
     * curOpenFileIndex must be below innerFiles.size(); only the lower bound is checked here.
     */
    public InnerFileInfo getCurOpenInnerFile(){
        if (curOpenFileIndex >= 0 && innerFiles != null) {
            return innerFiles.get(curOpenFileIndex);
        }
        return null;
    }

    public InnerFileInfo getPrevInnerFile() {
        if (curOpenFileIndex > 0 && innerFiles != null) {
            return innerFiles.get(curOpenFileIndex - 1);
        }
        return null;
    }


    /**
     * With no entry open (index -1), this returns the first entry.
     */
    public InnerFileInfo getNextInnerFile() {
        if (innerFiles != null && curOpenFileIndex + 1 < innerFiles.size()) {
            return innerFiles.get(curOpenFileIndex + 1);
        }
        return null;
    }

    /**
     * Returns the zero-based position of the first entry whose path matches ignoring case, or -1
     * when nothing matches or the file is not open.
     */
    public int find(String findInnerFilePath){
        if(isOpen()) {
            List<InnerFileInfo> innerFiles = getInnerFiles();
            int ret= 0;
            if (innerFiles != null) {
                for (InnerFileInfo file : innerFiles) {
                    if(file.innerFilePath.equalsIgnoreCase(findInnerFilePath)){
                        return ret;
                    }
                    ret++;
                }
            }
        }
        return -1;
    }

    public CharSequence getFullPath() {
        if (curOpenFileIndex >= 0) {
            return curOpenFileFullPath;
        }
        return null;
    }

    public List<InnerFileInfo> getInnerFiles() {
        return innerFiles;
    }
}
