/*
 * Reads PDB text files whose text is split into record blocks, which may be compressed. open calls
 * readPdbFileInfo to turn the header and record table into block entries. Each entry holds a file
 * offset, a stored length, a text length and a text start. read uses these entries to find the
 * block for a text position, uncompresses it when the header says so, and copies the requested
 * bytes.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;

// pdb
public class KJTextFilePdb extends KJTextFile {
  private PDBFileInfo fileInfo = new PDBFileInfo();

  public KJTextFilePdb(IRandomAccessFile file) {
    super(file);
  }

  @Override
  public CharSequence getFormatName() {
    return "PDB";
  }

  @Override
  public boolean open(String filepath) {
    boolean r = false;
    if (isOpen()) close();
    if (file != null) {
      if (file.open( filepath )) {
        if (readPdbFileInfo()) {
          encoder = TextEncoding.create( (byte) 10 );
          r = true;
        } else {
          close();
        }
      }
    }
    return r;
  }

  @Override
  public long getTextLength() {
    return fileInfo.getTextLength();
  }

  @Override
  public int read(byte[] buf) {
    int ret = 0;
    long rawSize = buf.length;
    if ((txtCurPos + rawSize) >= fileInfo.txtLength) rawSize = fileInfo.txtLength - txtCurPos;
    long txtPos = txtCurPos;
    int bufPos = 0;
    // 解压缓冲区
    byte[] unzipBuf = new byte[0x8000 + 1];
    while (rawSize > 0) {
      FileBlockInfo seg = fileInfo.blockInfo.in( txtPos );
      if (seg != null) {
        if (!isBlockInFile( seg ))
          break;
        file.seek( seg.filePos );
        byte[] txtBuf = new byte[(int) seg.zipLength];
        int len = file.read( txtBuf );
        // Compressed blocks are uncompressed into one buffer that is reused for the whole call,
        // and len becomes the count that uncompress returns.
        if (fileInfo.info.isCompressed()) {
          len = PDBFileInfo.uncompress( txtBuf, unzipBuf );
          txtBuf = unzipBuf;
        }
        // For uncompressed blocks, len is the number of bytes actually read; the cap keeps copies
        // inside the buffer in use.
        if (len > txtBuf.length)
          len = txtBuf.length;
        long srcPos = txtPos - seg.txtPosBegin;
        if (srcPos < 0 || srcPos >= len)
          break;
        // The block's text ends at its start plus len. A request that goes past that end takes
        // what remains and continues with the next block.
        long segSeg = seg.txtPosBegin + len;
        if (txtPos + rawSize <= segSeg) {
          ret += rawSize;
          System.arraycopy( txtBuf, (int) (txtPos - seg.txtPosBegin), buf, bufPos, (int) rawSize );
          break;
        } else {
          long copySize = segSeg - txtPos;
          System.arraycopy( txtBuf, (int) (txtPos - seg.txtPosBegin), buf, bufPos, (int) copySize );
          ret += copySize;
          bufPos += copySize;
          txtPos += copySize;
          rawSize -= copySize;
        }
      } else {
        break;
      }
    }
    txtCurPos += ret;
    return ret;
  }

  /**
   * Builds the block table. Example for uncompressed text: offsets 100, 4196 and 8292, a file
   * length of 10000 and no later record give stored lengths 4096, 4096 and 1708. The text starts
   * are then 0, 4096 and 8192, and the text length is 9900.
   */
  protected boolean readPdbFileInfo() {
    if (!fileInfo.read( file ))
      return false;
    int blockCount = (int) fileInfo.getBlockCount();
    // Rejects a block count that is not positive, does not fit in an int, or whose table would run
    // past the end of the file. The table starts 8 bytes past the header and uses 8 bytes per
    // entry.
    if (blockCount <= 0 || blockCount != fileInfo.getBlockCount()
        || fileInfo.header.size() + 8 + (long) blockCount * 8 > file.getLength())
      return false;
    int[] offset = new int[2];
    file.seek( fileInfo.header.size() + 8 );
    for (long i = 0; i < fileInfo.getBlockCount(); i++) {
      FileBlockInfo entry = new FileBlockInfo();
      // Only the first int of each entry is used, byte-reversed into the file offset; the second
      // is read just to reach the next entry. Each earlier block's stored length comes from the
      // next block's offset.
      offset[0] = file.readInt();
      offset[1] = file.readInt();
      entry.filePos = Integer.reverseBytes( offset[0] );
      if (i > 0) {
        FileBlockInfo entrya = fileInfo.blockInfo.blocks.get( (int) (i - 1) );
        entrya.zipLength = entry.filePos - entrya.filePos;
      }
      fileInfo.blockInfo.blocks.add( entry );
    }
    // When a record exists after the text blocks, its offset ends the last block; otherwise the
    // end of the file does.
    if (fileInfo.getBlockCount() + 1 < fileInfo.header.numrec) // 最后一个文件块
    {
      offset[0] = file.readInt();
      offset[1] = file.readInt();
      FileBlockInfo entrya = fileInfo.blockInfo.blocks.get( (int) (blockCount - 1) );
      entrya.zipLength = Integer.reverseBytes( offset[0] ) - entrya.filePos;
    } else {
      FileBlockInfo entrya = fileInfo.blockInfo.blocks.get( blockCount - 1 );
      entrya.zipLength = file.getLength() - entrya.filePos;
    }
    for (int i = 0; i < fileInfo.blockInfo.blocks.size(); i++) {
      if (!isBlockInFile( fileInfo.blockInfo.blocks.get( i ) ))
        return false;
    }
    // 计算真实大小
    if (fileInfo.info.isCompressed()) {
      // Compressed blocks are read in full to get their real text size; a short read fails the
      // open.
      int txtPos = 0;
      for (int i = 0; i < fileInfo.blockInfo.blocks.size(); i++) {
        FileBlockInfo entrya = fileInfo.blockInfo.blocks.get( i );
        byte[] buf = new byte[(int) entrya.zipLength];
        file.seek( entrya.filePos );
        if (file.read( buf ) != buf.length)
          return false;
        entrya.txtLength = PDBFileInfo.getZipBlockRealSize( buf );
        entrya.txtPosBegin = txtPos;
        txtPos += entrya.txtLength;
      }
      fileInfo.txtLength = txtPos;
    } else {
      int txtPos = 0;
      for (int i = 0; i < fileInfo.blockInfo.blocks.size(); i++) {
        FileBlockInfo entrya = fileInfo.blockInfo.blocks.get( i );
        entrya.txtLength = entrya.zipLength;
        entrya.txtPosBegin = txtPos;
        txtPos += entrya.txtLength;
      }
      fileInfo.txtLength = txtPos;
    }
    return true;
  }

  private boolean isBlockInFile( FileBlockInfo block ) {
    long length = file.getLength();
    return block.filePos >= 0 && block.zipLength >= 0 && block.filePos <= length
        && block.zipLength <= length - block.filePos;
  }
}
