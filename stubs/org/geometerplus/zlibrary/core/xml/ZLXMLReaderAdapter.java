/*
 * Stand-in for FBReader's ZLXMLReaderAdapter (org.geometerplus.zlibrary; not served by any
 * registry): reads an XML/XHTML file with a pull parser (relaxed, common HTML entities known) and
 * calls the handlers for each element and text run. A handler that returns true stops the reading.
 * With processNamespaces() true, tag names come without their prefix and getAttributeValue finds an
 * attribute by namespace URI. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.xml;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public abstract class ZLXMLReaderAdapter {
    private static final String[][] HTML_ENTITIES = {
            {"nbsp", "\u00a0"}, {"copy", "\u00a9"}, {"reg", "\u00ae"}, {"mdash", "\u2014"}, {"ndash", "\u2013"},
            {"hellip", "\u2026"}, {"lsquo", "\u2018"}, {"rsquo", "\u2019"}, {"ldquo", "\u201c"},
            {"rdquo", "\u201d"}, {"middot", "\u00b7"}, {"laquo", "\u00ab"}, {"raquo", "\u00bb"},
            {"times", "\u00d7"}, {"deg", "\u00b0"}, {"bull", "\u2022"}, {"emsp", "\u2003"}, {"ensp", "\u2002"},
            {"thinsp", "\u2009"}};

    /** Namespace prefix to URI maps of the open elements, innermost first. */
    private final Deque<Map<String, String>> myNamespaces = new ArrayDeque<Map<String, String>>();

    public boolean processNamespaces() {
        return false;
    }

    /** Returns true to stop reading. */
    public boolean startElementHandler(String tag, ZLStringMap attributes) {
        return false;
    }

    /** Returns true to stop reading. */
    public boolean endElementHandler(String tag) {
        return false;
    }

    public void characterDataHandler(char[] ch, int start, int length) {
    }

    /** The attribute with this local name whose prefix is bound to the namespace URI, or null. */
    public String getAttributeValue(ZLStringMap attributes, String namespace, String name) {
        for (Map<String, String> scope : myNamespaces) {
            for (Map.Entry<String, String> e : scope.entrySet()) {
                if (e.getValue().equals(namespace) && e.getKey().length() > 0) {
                    String v = attributes.getValue(e.getKey() + ":" + name);
                    if (v != null) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    /** Reads the file; false when it could not be read or parsed to the end. */
    public boolean readQuietly(ZLFile file) {
        try {
            read(file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void read(ZLFile file) throws Exception {
        myNamespaces.clear();
        try (InputStream in = file.getInputStream()) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            try {
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            } catch (Exception e) {
                // a strict parser still reads well-formed files
            }
            parser.setInput(in, null);
            for (String[] entity : HTML_ENTITIES) {
                try {
                    parser.defineEntityReplacementText(entity[0], entity[1]);
                } catch (Exception e) {
                    break;
                }
            }
            parse(parser);
        } finally {
            myNamespaces.clear();
        }
    }

    private void parse(XmlPullParser parser) throws Exception {
        boolean ns = processNamespaces();
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                ZLStringMap attributes = new ZLStringMap();
                Map<String, String> scope = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String attr = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    attributes.put(attr, value);
                    if (attr.startsWith("xmlns:")) {
                        scope.put(attr.substring(6), value);
                    } else if (attr.equals("xmlns")) {
                        scope.put("", value);
                    }
                }
                myNamespaces.push(scope);
                if (startElementHandler(ns ? localName(parser.getName()) : parser.getName(), attributes)) {
                    return;
                }
            } else if (ev == XmlPullParser.END_TAG) {
                if (!myNamespaces.isEmpty()) {
                    myNamespaces.pop();
                }
                if (endElementHandler(ns ? localName(parser.getName()) : parser.getName())) {
                    return;
                }
            } else if (ev == XmlPullParser.TEXT) {
                char[] ch = parser.getText().toCharArray();
                characterDataHandler(ch, 0, ch.length);
            }
        }
    }

    private static String localName(String name) {
        int i = name.indexOf(':');
        return i < 0 ? name : name.substring(i + 1);
    }
}
