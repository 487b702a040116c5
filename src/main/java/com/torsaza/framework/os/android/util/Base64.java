/*
 * Base64 encoding turns every three bytes into four characters and pads a short last group with
 * '='. Decoding packs 6-bit values from VALUES into a 24-bit accumulator and writes out whole
 * bytes. The static block builds VALUES once as the reverse of ALPHABET, with -1 for any other
 * ASCII character.
 */
package com.torsaza.framework.os.android.util;

import java.io.ByteArrayOutputStream;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding), as the data formats use it: cache-file names,
 * names sent by the WIFI transfer page, the KOT descriptor.
 */
public final class Base64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int[] VALUES = new int[128];

    static {
        java.util.Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) VALUES[ALPHABET[i]] = i;
    }

    private Base64() {
    }

    public static char[] encode(byte[] data) {
        // The output length rounds up to whole groups of four: 4 bytes give (4+2)/3*4 = 8
        // characters.
        char[] out = new char[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            out[o++] = ALPHABET[b0 >> 2];
            out[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
            // A missing second or third byte becomes '=', so one trailing byte yields two
            // characters plus "==".
            out[o++] = i + 1 < data.length ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >> 6)] : '=';
            out[o++] = i + 2 < data.length ? ALPHABET[b2 & 0x3F] : '=';
        }
        return out;
    }

    /** Decodes the text; characters outside the alphabet (line breaks, padding) are skipped. */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Padding ends the data, so anything after the first '=' is ignored.
            if (c == '=') break;
            int v = c < 128 ? VALUES[c] : -1;
            if (v < 0) continue;
            bits = (bits << 6) | v;
            if (++count == 4) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so shifting alone is
                // enough to pick each byte out of the accumulator.
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
                count = 0;
            }
        }
        // Only 18 bits are left after three sextets, and they hold two bytes (shifts 10 and 2).
        // Two sextets hold 12 bits, which is one byte (shift 4). A single leftover sextet is
        // dropped.
        if (count == 3) {
            out.write(bits >> 10);
            out.write(bits >> 2);
        } else if (count == 2) {
            out.write(bits >> 4);
        }
        return out.toByteArray();
    }
}
