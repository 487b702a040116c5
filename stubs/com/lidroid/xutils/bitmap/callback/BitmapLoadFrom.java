/*
 * Stand-in for xUtils' BitmapLoadFrom (com.lidroid.xutils, not served by any registry): where the
 * small image loader in stubs/ (BitmapUtils) got a bitmap from.
 */
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
    /** Already decoded and kept in the loader's memory cache. */
    MEMORY_CACHE,
    /** Read from a local file. */
    DISK_CACHE,
    /** Downloaded from an http(s) address. */
    URI
}
