/*
 * Presents one inner file of a container as the current text file. The container is opened through
 * CompositeFileInfo; the chosen inner file is opened by it and installed as the proxied file
 * through init. Navigation and listing queries go to fileInfo, while text access goes through the
 * proxy base. open must run first, and close shuts both the inner file and the container.
 */
package com.torsaza.framework.model.file.format.txt;

import android.util.Log;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;

import java.util.List;

public abstract class KJCompositeTextFile extends KJTextFileProxy {
    protected KJFileUrl fileUrl;
    protected CompositeFileInfo fileInfo;

    protected KJCompositeTextFile(CompositeFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    @Override
    public boolean open(String filePath) {
        boolean bOk = false;
        do {
            // Reopening starts clean: the current inner file and the container are both closed
            // first.
            if (isOpen() || fileInfo.isOpen()) {
                close();
            }
            // The path may name a container alone or a container plus an inner file; only the real
            // path is handed to fileInfo.
            KJFileUrl fileUrl = KJFileUrl.parse(filePath);
            Log.i("yanlog", "KJCompositeTextFile-open():" + filePath);
            if (fileUrl == null || !fileUrl.isValid()) {
                Log.e("yanlog", "KJCompositeTextFile-open() return false:filepath 为空");
                break;
            }

            if (!fileInfo.open(fileUrl.getRealFilePath())) {
                Log.e("yanlog", "KJCompositeTextFile-open() fileInfo return false");
                break;
            }
            // With an inner path, the named entry is opened; otherwise the first entry, index 0,
            // is loaded.
            if (fileUrl.isCompositeFile()) {
                bOk = openInnerFile(fileUrl.innerFilePath);
            } else {
                if (fileInfo.isOpen()) {
                    bOk = loadInnerFile(0);
                } else {
                    // The container did not stay open after its open call, so close resets state
                    // and open returns false.
                    close();
                }
            }
        } while (false);
        return bOk;
    }

    @Override
    public boolean close() {
        boolean bOk = false;
        // super.close runs only when an inner file is open. The container is closed either way,
        // but the return value reports only the inner file.
        if (isOpen()) {
            bOk = super.close();
        }
        if (fileInfo.isOpen()) {
            fileInfo.close();
        }
        return bOk;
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
    public boolean isCompositeFile() {
        return true;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        // Returns null instead of a list while the container is closed.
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
    public boolean openInnerFile(String name) {
        boolean bOk = false;
        do {
            if (name == null || !fileInfo.isOpen()) {
                Log.e("yanlog", "innerFiles 为空或zise为0");
                break;
            }

            // The index from find is passed on unchanged. A not-found result, which
            // isExistInnerFile treats as a negative index, is left for fileInfo.openInnerFile to
            // handle.
            int index = fileInfo.find(name);
            bOk = loadInnerFile(index);
        } while (false);

        return bOk;
    }

    @Override
    public boolean isExistInnerFile(String name) {
        boolean result = false;
        do {
            // Requires an inner file to be open, not only the container.
            if (!isOpen() || name == null) {
                break;
            }

            result = fileInfo.find(name) >= 0;
        } while (false);
        return result;
    }

    @Override
    public boolean isFirstInnerFile() {
        if (!isCompositeFile()) {
            return false;
        }
        List<InnerFileInfo> files = getInnerFiles();
        if (files == null || files.size() < 1) {
            return false;
        }
        InnerFileInfo info1 = getCurOpenInnerFile();
        InnerFileInfo info2 = files.get(0);
        // Reference comparison: the current entry must be the same object as the first list
        // element.
        return info1 == info2;
    }

    @Override
    public boolean isLastInnerFile() {
        if (!isCompositeFile()) {
            return false;
        }
        List<InnerFileInfo> files = getInnerFiles();
        if (files == null || files.size() < 1) {
            return false;
        }
        InnerFileInfo info1 = getCurOpenInnerFile();
        InnerFileInfo info2 = files.get(files.size() - 1);
        return info1 == info2;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return fileInfo != null ? fileInfo.getChapters() : null;
    }

    /**
     * Asks the container to open the entry at openIndex and closes the previously installed file
     * only once the new one exists. It then installs the new one with init. Success means the
     * proxy reports open afterwards; when the container returns nothing, the previous file stays
     * in place.
     */
    protected boolean loadInnerFile(int openIndex) {
        boolean bOk = false;
        do {
            IKJTextFile proxyFile = (IKJTextFile) fileInfo.openInnerFile(openIndex);
            if (proxyFile == null) {
                break;
            }
            super.close();

            this.init(proxyFile, true);
            bOk = isOpen();
        } while (false);
        return bOk;
    }
}
