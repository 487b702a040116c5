/*
 * Stand-in for org.chm.ChmUnitInfo of the CHM library the app was built with (not served).
 * One object (file or folder) of a CHM; ChmFile fills it from Apache Tika's CHM directory.
 */
package org.chm;

import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;

public class ChmUnitInfo {
    public String path;     // "/index.htm", "/#SYSTEM", "::DataSpace/..."
    public int    flags;    // ChmFile.CHM_ENUMERATE_* bits
    public long   length;   // uncompressed size

    final DirectoryListingEntry entry;

    ChmUnitInfo(DirectoryListingEntry entry) {
        this.entry = entry;
        this.path = entry.getName();
        this.length = entry.getLength();
        int kind;
        if (path.startsWith("/")) {
            kind = path.length() > 1 && (path.charAt(1) == '#' || path.charAt(1) == '$')
                    ? ChmFile.CHM_ENUMERATE_SPECIAL : ChmFile.CHM_ENUMERATE_NORMAL;
        } else {
            kind = ChmFile.CHM_ENUMERATE_META;
        }
        this.flags = kind | (path.endsWith("/") ? ChmFile.CHM_ENUMERATE_DIRS : ChmFile.CHM_ENUMERATE_FILES);
    }
}
