/*
 * Describes one stored block: the text range it covers, starting at txtPosBegin for txtLength
 * units, and where its zipLength bytes start in the file.
 */
package com.torsaza.framework.model.file.format.txt;

class FileBlockInfo {
    String filePath;
    long txtPosBegin = 0;
    long txtLength = 0;
    long filePos = 0;
    long zipLength = 0;


    public FileBlockInfo() {

    }

    /**
     * Half-open range test: a block starting at 32768 with length 32768 contains 65535 but not
     * 65536.
     */
    public boolean in(long offset) {
        return txtPosBegin <= offset && offset < (txtPosBegin + txtLength);
    }

    public void dump(String prefix) {
    }
}
