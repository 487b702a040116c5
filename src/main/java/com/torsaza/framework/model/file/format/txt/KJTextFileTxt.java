/*
 * Reads a plain text file through the wrapped random-access file, choosing the text encoding from
 * the first bytes and then working in text positions that start after the encoding's byte-order
 * flag. open sets the encoder and skips the flag. getTextLength, read and setTextPos then all
 * offset by encoder.getFlagSize(), with txtCurPos holding the text position.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;

public class KJTextFileTxt extends KJTextFile {
    public KJTextFileTxt(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public CharSequence getFormatName() {
        return "TXT";
    }

    @Override
    public boolean open(String file_path) {
        if (isOpen())
            close();

        if (null == file || !file.open(file_path))
            return false;
        byte[] buf = new byte[1024];
        int nread = file.read(buf);
        if (nread > 0) {
            // Encoding is detected from at most the first 1024 bytes, so an empty file fails and
            // is closed.
            byte encoding_type = TextEncoding.parseEncodingType(buf, 0, nread);
            encoder = TextEncoding.create(encoding_type);
            if (encoder != null) {
                file.seek(encoder.getFlagSize()); // 跳过BOM标志
                return true;
            }
        }
        close();
        return false;
    }

    @Override
    public long getTextLength() {
        return file != null && file.isOpen() ? (file.getLength() - encoder.getFlagSize()) : 0;
    }

    @Override
    public int read(byte buffer[]) {
        long nread = file != null ? file.read(buffer) : 0;
        if (nread > 0)
            txtCurPos += nread;
        return (int) nread;
    }

    @Override
    public void setTextPos(long pos) {
        // The seek happens only when the target is inside the file; e.g. flag size 3, file length
        // 103: pos 99 seeks to 102, but pos 100 is ignored and txtCurPos keeps its value.
        if (file != null && encoder.getFlagSize() + pos < file.getLength()) {
            file.seek(encoder.getFlagSize() + pos);
            txtCurPos = pos;
        }
    }
}
