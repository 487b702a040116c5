/*
 * Stand-in for org.chm.ChmFile of the CHM library the app was built with (not served). It hands
 * the reading of the CHM container (directory, LZX sections) on to Apache Tika's ChmExtractor and
 * adds what the app calls on top: lookup of an object by path, enumeration, the home page from
 * #SYSTEM and the table of contents parsed from the .hhc sitemap.
 */
package org.chm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.microsoft.chm.ChmCommons;
import org.apache.tika.parser.microsoft.chm.ChmExtractor;
import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;
import org.htmlparser.util.Translate;

public class ChmFile {
    public static final int CHM_ENUMERATE_NORMAL = 1;
    public static final int CHM_ENUMERATE_META = 2;
    public static final int CHM_ENUMERATE_SPECIAL = 4;
    public static final int CHM_ENUMERATE_FILES = 8;
    public static final int CHM_ENUMERATE_DIRS = 16;
    public static final int CHM_ENUMERATE_ALL = 31;

    /** The default topic ("/index.htm"), or null if the CHM names none. */
    public String home_file;

    private final String fileName;
    private final ChmExtractor extractor;
    private final Map<String, DirectoryListingEntry> entries = new LinkedHashMap<String, DirectoryListingEntry>();
    private String topicsFile;
    private int lcid;
    private ChmTopicsTree topics;
    private boolean topicsRead;

    public ChmFile(String fileName) throws IOException {
        this.fileName = fileName;
        InputStream in = new FileInputStream(fileName);
        try {
            extractor = new ChmExtractor(in);
        } catch (TikaException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        for (DirectoryListingEntry e : extractor.getChmDirList().getDirectoryListingEntryList()) {
            entries.put(e.getName().toLowerCase(Locale.ROOT), e);
        }
        readSystem();
        if (topicsFile == null) {
            for (String name : entries.keySet()) {
                if (name.endsWith(".hhc")) {
                    topicsFile = entries.get(name).getName();
                    break;
                }
            }
        }
    }

    /** The object at this path (CHM paths ignore case), or null. */
    public ChmUnitInfo resolveObject(String path) {
        if (path == null) return null;
        DirectoryListingEntry e = entries.get(path.toLowerCase(Locale.ROOT));
        return e != null ? new ChmUnitInfo(e) : null;
    }

    /** The whole content of the object, or null if it cannot be read. */
    public byte[] retrieveObject2(ChmUnitInfo unit) {
        if (unit == null || unit.entry == null) return null;
        if (unit.length == 0) return new byte[0];
        try {
            if (unit.entry.getEntryType() == ChmCommons.EntryType.UNCOMPRESSED) {
                // Section 0 is stored as it is; Tika's extractor skips its special files (#SYSTEM).
                RandomAccessFile f = new RandomAccessFile(fileName, "r");
                try {
                    byte[] data = new byte[(int) unit.length];
                    f.seek(extractor.getChmDirList().getDataOffset() + unit.entry.getOffset());
                    f.readFully(data);
                    return data;
                } finally {
                    f.close();
                }
            }
            byte[] data = extractor.extractChmEntry(unit.entry);
            return data != null && data.length == unit.length ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls the enumerator for every object whose kind (NORMAL, META, SPECIAL) is in what; if what
     * also names FILES or DIRS, only those.
     */
    public boolean enumerate(int what, ChmEnumerator enumerator) {
        int kinds = what & 7;
        int forms = what & (CHM_ENUMERATE_FILES | CHM_ENUMERATE_DIRS);
        for (DirectoryListingEntry e : entries.values()) {
            ChmUnitInfo unit = new ChmUnitInfo(e);
            if ((unit.flags & kinds) == 0) continue;
            if (forms != 0 && (unit.flags & forms) == 0) continue;
            enumerator.enumerate(unit);
        }
        return true;
    }

    /** The table of contents, or null if the CHM has none. */
    public ChmTopicsTree getTopicsTree() {
        if (!topicsRead) {
            topicsRead = true;
            ChmUnitInfo unit = resolveObject(topicsFile);
            byte[] data = unit != null ? retrieveObject2(unit) : null;
            if (data != null) topics = parseSitemap(decode(data));
        }
        return topics;
    }

    /** #SYSTEM: a version, then records (code, length, data): 0 contents file, 2 default topic, 4 LCID. */
    private void readSystem() {
        ChmUnitInfo unit = resolveObject("/#SYSTEM");
        byte[] data = unit != null ? retrieveObject2(unit) : null;
        if (data == null) return;
        ByteBuffer buf = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (buf.remaining() < 4) return;
        buf.getInt();
        while (buf.remaining() >= 4) {
            int code = buf.getShort() & 0xFFFF;
            int len = buf.getShort() & 0xFFFF;
            if (len > buf.remaining()) break;
            byte[] value = new byte[len];
            buf.get(value);
            if (code == 0 || code == 2) {
                String s = cString(value);
                if (s.length() == 0) continue;
                if (!s.startsWith("/")) s = "/" + s;
                if (code == 0) topicsFile = s;
                else home_file = s;
            } else if (code == 4 && len >= 4) {
                lcid = ByteBuffer.wrap(value).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            }
        }
    }

    private static String cString(byte[] value) {
        int n = 0;
        while (n < value.length && value[n] != 0) n++;
        return new String(value, 0, n, StandardCharsets.ISO_8859_1);
    }

    /** UTF-8 if the bytes are valid UTF-8, else the code page of the CHM's language. */
    private String decode(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            String name;
            switch (lcid & 0xFFFF) {
                case 0x0804: case 0x1004: name = "GBK"; break;
                case 0x0404: case 0x0C04: case 0x1404: name = "Big5"; break;
                case 0x0411: name = "Shift_JIS"; break;
                case 0x0412: name = "EUC-KR"; break;
                case 0x0419: name = "windows-1251"; break;
                default: name = "windows-1252"; break;
            }
            return new String(data, Charset.forName(name));
        }
    }

    private static final Pattern TAG = Pattern.compile("<\\s*(/?)\\s*(ul|object|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /**
     * The sitemap: each LI holds an OBJECT of type text/sitemap with params Name and Local; a UL
     * after an entry holds that entry's children.
     */
    private static ChmTopicsTree parseSitemap(String text) {
        ChmTopicsTree root = new ChmTopicsTree();
        Deque<ChmTopicsTree> parents = new ArrayDeque<ChmTopicsTree>();
        ChmTopicsTree parent = root;
        ChmTopicsTree last = null;
        boolean inSitemapObject = false;
        String name = null, local = null;
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            boolean close = m.group(1).length() > 0;
            String tag = m.group(2).toLowerCase(Locale.ROOT);
            Map<String, String> attrs = attributes(m.group(3));
            if (tag.equals("ul")) {
                if (!close) {
                    parents.push(parent);
                    if (last != null) parent = last;
                    last = null;
                } else if (!parents.isEmpty()) {
                    parent = parents.pop();
                    last = null;
                }
            } else if (tag.equals("object")) {
                if (!close) {
                    String type = attrs.get("type");
                    inSitemapObject = type != null && type.equalsIgnoreCase("text/sitemap");
                    name = null;
                    local = null;
                } else if (inSitemapObject) {
                    inSitemapObject = false;
                    String path = local == null ? "" : local.trim();
                    if (path.length() > 0 && !path.startsWith("/") && path.indexOf("::") < 0) path = "/" + path;
                    last = parent.add(name == null ? "" : Translate.decode(name).trim(), path);
                }
            } else if (inSitemapObject) {
                String pname = attrs.get("name");
                if ("Name".equalsIgnoreCase(pname) && name == null) name = attrs.get("value");
                else if ("Local".equalsIgnoreCase(pname) && local == null) local = attrs.get("value");
            }
        }
        return root.children.isEmpty() ? null : root;
    }

    private static Map<String, String> attributes(String s) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attrs.put(m.group(1).toLowerCase(Locale.ROOT), v);
        }
        return attrs;
    }
}
