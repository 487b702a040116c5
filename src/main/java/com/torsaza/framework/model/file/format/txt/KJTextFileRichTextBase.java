/*
 * Serves text from an in-memory RichTextModel that subclasses fill in open. The model's content
 * bytes are the text, its encoder and links are handed out, and the file counts as open exactly
 * while a model is set.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.viewer.HyperLinks;

public abstract class KJTextFileRichTextBase extends KJTextFile {
    protected RichTextModel model = null;

    public KJTextFileRichTextBase(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public boolean isOpen() {
        return (model != null);
    }

    /**
     * Closes the base state, then the underlying file, then drops the model so isOpen turns false.
     */
    @Override
    public boolean close() {
        boolean ret = super.close();
        if (file != null) file.close();
        model = null;
        return ret;
    }

    @Override
    public long getTextLength() {
        // The model's content holds no flag bytes, and the length is 0 without a model or encoder.
        return (model != null && encoder != null) ? model.content.length : 0;
    }

    @Override
    public int read(byte[] buf) {
        int ret = 0;
        // Example: with 100 bytes of content, txtCurPos 90 and a 32-byte buffer, rawSize becomes
        // 10. Those bytes go to the start of buf, and txtCurPos reaches 100.
        long rawSize = buf.length;
        if ((txtCurPos + rawSize) >= getTextLength()) {
            rawSize = getTextLength() - txtCurPos;
        }
        if (rawSize > 0) {
            System.arraycopy(model.content, (int)txtCurPos, buf, 0, (int)rawSize);
            txtCurPos += rawSize;
            ret = (int)rawSize;
        }
        return ret;
    }

    @Override
    public ITextEncoding getEncoder() {
        return model != null ? model.encoder : null;
    }

    @Override
    public HyperLinks getHypterLinks() {
        return (model != null) ? model.links : null;
    }
}
