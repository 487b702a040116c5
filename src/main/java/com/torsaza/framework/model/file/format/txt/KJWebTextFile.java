/*
 * Opens a web text container. The path is parsed as a KJFileUrl and must be a valid web text URL.
 * The real container is opened through fileInfo, then the named inner file, or else entry 0, is
 * loaded.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;

public abstract class KJWebTextFile extends KJCompositeTextFile {
    protected KJWebTextFile(CompositeFileInfo fileInfo) {
        super(fileInfo);
    }

    @Override
    public boolean open(String file_path) {
        if (isOpen())
            close();

        KJFileUrl url = KJFileUrl.parse(file_path);
        if (null == url || !url.isValid() || !url.isWebTextFile())
            return false;
        if (!fileInfo.open(url.getRealFilePath()))
            return false;
        if (url.isCompositeFile())
            return openInnerFile(url.innerFilePath);

        if (fileInfo.isOpen())
            return loadInnerFile(0);
        close();
        return false;
    }
}
