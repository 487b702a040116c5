/*
 * Stand-in for FBReader's ZLStringMap (org.geometerplus.zlibrary; not served by any registry): the
 * attributes of one XML element, by their name as written (e.g. "src", "xlink:href"). Part of the
 * plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ZLStringMap {
    private final Map<String, String> myMap = new LinkedHashMap<String, String>();

    public void put(String name, String value) {
        myMap.put(name, value);
    }

    public String getValue(String name) {
        return myMap.get(name);
    }

    public int getSize() {
        return myMap.size();
    }
}
