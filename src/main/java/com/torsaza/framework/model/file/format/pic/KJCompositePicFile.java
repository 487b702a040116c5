/*
 * Presents a container of pictures, held in a CompositeFileInfo, as one picture file. The
 * container is opened from a path, then one inner picture at a time is opened through it and
 * installed as the proxy's implementation. Picture queries go to the current inner picture, while
 * navigation and listing queries go to the container. The container must be open before any inner
 * picture can load.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;

import java.util.List;

/**
 * 复合PIC格式文件，文件中包含多个PIC子文件
 */
public abstract class KJCompositePicFile extends KJPicFileProxy {
    // 文件URL(可能是带内部文件名称的URL标准格式)
    protected KJFileUrl fileUrl;
    // 文件信息
    protected CompositeFileInfo fileInfo;

    protected KJCompositePicFile(CompositeFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    @Override
    public boolean open(String filePath) {
        // Releases both the previous picture and the container, so a second open starts clean.
        if (isOpen() || fileInfo.isOpen()) {
            close();
        }

        KJFileUrl url = KJFileUrl.parse(filePath);
        if (url == null || !url.isValid() || !fileInfo.open(url.getRealFilePath())) {
            return false;
        }

        // A URL that names an inner file opens that entry. An unknown path gives a negative index,
        // which loadInnerFile rejects, and the container stays open.
        if (url.isCompositeFile()) {
            return openInnerFile(url.innerFilePath);
        }
        if (fileInfo.isOpen()) {
            // With no inner path, the first entry, index 0, is shown.
            return loadInnerFile(0);
        }
        close();
        return false;
    }

    /**
     * Releases the container even when no inner picture is loaded. The current picture is closed
     * before the container.
     */
    @Override
    public boolean close() {
        // Gives true only when an inner picture was open and its close succeeded. Closing just the
        // container returns false.
        boolean ret = false;
        if (isOpen()) {
            ret = super.close();
            fileInfo.close();
        } else if (fileInfo.isOpen()) {
            fileInfo.close();
        }
        return ret;
    }

    @Override
    public CharSequence getFilePath() {
        return fileInfo.getFullPath();
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return fileInfo.composeFilePath;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return null;
    }

    @Override
    public boolean isCompositeFile() {
        return true;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return fileInfo.isOpen() ? fileInfo.getInnerFiles() : null;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return fileInfo.getCurOpenInnerFile();
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return fileInfo.getCurOpenIndex();
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        return fileInfo.getPrevInnerFile();
    }

    @Override
    public InnerFileInfo getNextInnerFile() {
        return fileInfo.getNextInnerFile();
    }

    @Override
    public boolean openInnerFile(String innerFilePath) {
        return !fileInfo.isOpen() || innerFilePath == null ? false : loadInnerFile(fileInfo.find(innerFilePath));
    }

    @Override
    public boolean isExistInnerFile(String innerFilePath) {
        // Needs an inner picture to be loaded, not just an open container. Found means find gave a
        // non-negative index.
        return !isOpen() || innerFilePath == null ? false : fileInfo.find(innerFilePath) >= 0;
    }

    @Override
    public boolean isFirstInnerFile() {
        if (!isCompositeFile()) {
            return false;
        }
        List<InnerFileInfo> files = getInnerFiles();
        // Compares by object identity, so the current inner file must be the same instance held in
        // the container's list.
        return files != null && files.size() >= 1 && files.get(0) == getCurOpenInnerFile();
    }

    @Override
    public boolean isLastInnerFile() {
        if (!isCompositeFile()) {
            return false;
        }
        List<InnerFileInfo> files = getInnerFiles();
        return files != null && files.size() >= 1 && files.get(files.size() - 1) == getCurOpenInnerFile();
    }

    /**
     * The container opens the new entry before the current picture is released, so a failed open
     * keeps the old picture showing. The new picture is installed with autoDelete set to true, so
     * the proxy closes it when it is replaced or closed.
     */
    protected boolean loadInnerFile(int index) {
        List<InnerFileInfo> innerFiles = getInnerFiles();
        if (innerFiles == null || index < 0 || index >= innerFiles.size()) {
            return false;
        }

        IKJPicFile curPicFile = (IKJPicFile) fileInfo.openInnerFile(index);
        if (curPicFile == null) {
            return false;
        }

        super.close();
        super.init(curPicFile, true);
        return isOpen();
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * 获取图片文件中图片的数量
     */
    @Override
    public int getPicCount() {
        // Counts the container's entries, and gives 0 when there is no container or no entry list.
        return fileInfo == null || fileInfo.getInnerFiles() == null ? 0 : fileInfo.getInnerFiles().size();
    }

    /**
     * 获取当前图片文件中的图片索引位置
     */
    @Override
    public int getPicPos() {
        // Reports the container's current index, not the inner picture's own position.
        return fileInfo.getCurOpenIndex();
    }

    /**
     * 根据编号获取图片数据
     */
    @Override
    public IKJPicData getPicData() {
        return isOpen() ? picFileImpl.getPicData() : null;
    }
    //////////////////////////////////////////////////////////////////////////

}
