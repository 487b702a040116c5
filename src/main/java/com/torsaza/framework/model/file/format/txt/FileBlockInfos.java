/*
 * Holds a file's blocks in the order the parser appended them and finds the block that covers a
 * given text offset.
 */
package com.torsaza.framework.model.file.format.txt;

import java.util.ArrayList;
import java.util.List;

class FileBlockInfos {
    public List<FileBlockInfo> blocks = new ArrayList<FileBlockInfo>();

    public FileBlockInfos() {

    }

    /**
     * Linear scan that returns the first block whose range holds the offset, or null when none
     * does, including offsets past the last block.
     */
    public final FileBlockInfo in(long offset) {
        if (blocks != null) {
            for (FileBlockInfo segment : blocks) {
                if (segment.in(offset)) {
                    return segment;
                }
            }
        }
        return null;
    }
}
