/*
 * Decides which directory entries pass a listing, keyed by a document-type code. accept() tests
 * each entry's extension against one KJFileFactory category: 1 is text, 3 is picture, 100 is KJ
 * file, and any other code accepts everything.
 */
package com.torsaza.framework.model.file;

import java.io.File;
import java.io.FileFilter;

class KJFileFilterOem implements FileFilter {
    
    private int     docType = 100;
    private boolean skipDir = true;

    public KJFileFilterOem(int docType, boolean skipDir) {
        this.docType = docType;
        this.skipDir = skipDir;
    }

    @Override
    public boolean accept(File file) {
        boolean result = true;
        // When skipDir is false, directories bypass the extension test and are always accepted.
        // When it is true, they are judged by their names' extensions like ordinary files.
        if (!file.isDirectory() || skipDir) {
            String exeName = FileInfo.getFileExeName(file.getName());
            switch (docType) {
                case 1:      result = KJFileFactory.isTextFile(exeName);         break;
                case 3:      result = KJFileFactory.isAllPicFile(exeName);       break;
                case 100:    result = KJFileFactory.isKJFile(exeName);           break;
                default:                                                         break;
            }
        }
        return result;
    }
}
