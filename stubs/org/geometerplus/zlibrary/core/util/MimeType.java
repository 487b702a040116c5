/*
 * Stand-in for FBReader's MimeType (org.geometerplus.zlibrary; not served by any registry): a MIME
 * type name. IMAGE_AUTO marks a picture whose format the decoder finds out itself. Part of the plain
 * FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.util;

public final class MimeType {
    public static final MimeType IMAGE_AUTO = new MimeType("image/auto");

    public final String Name;

    private MimeType(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        return Name;
    }
}
