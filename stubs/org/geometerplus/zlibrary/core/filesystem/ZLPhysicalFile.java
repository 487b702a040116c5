/*
 * Stand-in for FBReader's ZLPhysicalFile (org.geometerplus.zlibrary; not served by any registry): a
 * file on disk. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ZLPhysicalFile extends ZLFile {
    private final File myFile;

    public ZLPhysicalFile(File file) {
        myFile = file;
    }

    public File javaFile() {
        return myFile;
    }

    @Override
    public String getPath() {
        return myFile.getPath();
    }

    @Override
    public boolean exists() {
        return myFile.exists();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(myFile);
    }
}
