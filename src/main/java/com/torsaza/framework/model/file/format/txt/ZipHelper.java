package com.torsaza.framework.model.file.format.txt;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates one zlib block, as UMD and KEB books store their text (32 KB of text a block).
 */
final class ZipHelper {
    private ZipHelper() {
    }

    /**
     * Returns the inflated bytes, or null if the data is not a whole zlib stream. bufSize is the
     * expected size, used as the first buffer.
     */
    public static byte[] decompress(byte[] zipped, int bufSize) {
        if (zipped == null || zipped.length == 0) return null;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(zipped);
            ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize > 0 ? bufSize : 0x8000);
            byte[] buf = new byte[bufSize > 0 ? bufSize : 0x8000];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null;
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
