/*
 * Opens an EPUB as a zip archive and builds its reading order, cover path and table of contents
 * from the archive's XML descriptors. open reads META-INF/container.xml with OPFFinder to learn
 * the package (OPF) path, then parseOPFFile runs OPFFileHandler over that file. Spine itemref ids
 * are resolved through the manifest map and added as inner files in spine order, a cover path is
 * derived, and the NCX file named by the spine's toc attribute is parsed by NCXFileHandler into a
 * flat, level-tagged chapter list. Paths named inside the OPF and NCX are resolved against the
 * folder of the file that names them, and a failed NCX parse does not fail the open.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.encoding.TextEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class EpubHtmlFileInfo extends ZipHtmlFileInfo {
    /**
     * Zip path of the cover image or cover picture, set by parseOPFFile from
     * OPFFileHandler.getCoverPath; null when no cover could be derived.
     */
    public String coverPath;

    public EpubHtmlFileInfo() {
    }

    @Override
    public boolean open(String filePath) {
        boolean ret = false;
        // close() runs first, so reopening always starts from the closed state.
        close();

        try {
            // Entry names in the archive are decoded with the charset named by
            // TextEncoding.DefaultAnsiCharsetName.
            file = new ZipFile(filePath, TextEncoding.DefaultAnsiCharsetName);
            if (file != null) { //zipfile类型
                String content = findOPFFile("META-INF/container.xml");
                // A container without a usable rootfile gives null here, and open then returns
                // false without setting composeFilePath.
                if (content != null && parseOPFFile(content)) {
                    composeFilePath = filePath;
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } catch (IOException e) {
            // An IOException while opening the zip returns false, because ret is still false at
            // this point.
            return ret;
        }
        return ret;
    }

    /**
     * Namespace awareness is turned on so that SAX fills in localName, which OPFFinder compares
     * against "rootfile".
     */
    private String findOPFFile(String nodePath) {
        byte[] content;
        OPFFinder finder = new OPFFinder();
        ByteArrayInputStream input = null;
        try {
            content = unzip(nodePath);
            if (content != null && content.length > 0) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                input = new ByteArrayInputStream(content);
                parser.parse(input, finder);
            }
        } catch (Exception ex) {
            // the finder aborts parsing with an exception once the OPF path is found
        }
        finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                }
        }

        // OPFFinder stops the parse by throwing, so the result comes from the finder's state
        // rather than from a normal end of parsing; for example, <rootfile
        // full-path="OEBPS/content.opf"/> gives "OEBPS/content.opf".
        return finder.found ? finder.opfPath : null;
    }

    private boolean parseOPFFile(String opfPath) {
        boolean ret = false;
        byte[] content;
        ByteArrayInputStream input = null;
        try {
            content = unzip(opfPath);
            if (content != null && content.length > 0) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                factory.setNamespaceAware(true);
                // External general and parameter entities are switched off, so the parser does not
                // load resources that lie outside the document.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();

                // 计算文件根目录
                String nodePath = "";
                // Only a path that contains a separator gets a folder; for "OEBPS/content.opf" the
                // root is taken from FileInfo.getFilePath, while a bare "content.opf" keeps the
                // empty root.
                if (opfPath.indexOf('/') >= 0 || opfPath.indexOf('\\') >= 0) {
                    nodePath = FileInfo.getFilePath(opfPath);
                }

                // 解析
                OPFFileHandler handler = new OPFFileHandler(nodePath);
                input = new ByteArrayInputStream(content);
                parser.parse(input, handler);
                // Spine order decides the order of the inner files; an idref with no manifest item
                // gives null and is skipped, and addInnerFile keeps only HTML-like paths, all at
                // level 1.
                for (String key : handler.orderFilesId) {
                    String val = handler.getEpubFilePath(key);
                    if (val != null) {
                        addInnerFile(key, val, (short) 1);
                    }
                }

                //封面路径
                coverPath = handler.getCoverPath();

                //解析目录
                parseNCXFile(handler.getNcxPath());

                // Success is reported even when parseNCXFile failed, because its result is
                // ignored.
                ret = true;
            }

        } catch (Exception ex) {
            // Exceptions and Errors alike make the whole open fail after their stack trace is
            // printed.
            ex.printStackTrace();
            return false;
        } catch (Error e) {
            e.printStackTrace();
            return false;
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                }
        }

        return ret;
    }

    /**
     * Follows the same parse pattern as parseOPFFile, but for the table of contents; on success
     * the handler's chapters replace the current chapter list.
     */
    private boolean parseNCXFile(String ncxPath) {
        boolean ret = false;
        byte[] content;
        ByteArrayInputStream input = null;
        try {
            content = unzip(ncxPath);
            if (content != null && content.length > 0) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                factory.setNamespaceAware(true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();

                //解析ncx目录
                String nodePath = "";
                // Chapter src values in the NCX are relative to the NCX's own folder, so that
                // folder becomes the handler's root.
                if (ncxPath.indexOf('/') >= 0 || ncxPath.indexOf('\\') >= 0) {
                    nodePath = FileInfo.getFilePath(ncxPath);
                }

                // 目录点路径从ncx文件所在的目录开始计算
                NCXFileHandler handler = new NCXFileHandler(nodePath);
                input = new ByteArrayInputStream(content);
                parser.parse(input, handler);

                // 找到目录  初始化目录信息
                setChapters(handler.chapters);
                // setChapters is reached only when the NCX entry had content; an empty or missing
                // entry leaves the chapters unchanged and returns false.
                ret = true;
                return ret;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } catch (Error e) {
            // An Error returns false without printing anything, unlike an Exception.
            return false;
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                }
        }
        return ret;
    }

    // epub 添加普通文件
    // 传递的是文件全路径
    protected boolean addInnerFile(String id, String path, short level) {
        // Only paths whose extension is HTML, HTM, XHTML or XML (ignoring case) are accepted; the
        // list is created on the first accepted path, and every entry is flagged true.
        if (path == null) {
            return false;
        }

        // A path ending in '/' names a folder entry of the zip and is rejected.
        if (path.charAt(path.length() - 1) == '/') { //文件夹名字
            return false;
        }

        String extern = FileInfo.getFileExeName(path);
        if (extern != null) {
            if (extern.equalsIgnoreCase("HTML")
                    || extern.equalsIgnoreCase("HTM")
                    || extern.equalsIgnoreCase("XHTML")
                    || extern.equalsIgnoreCase("XML")) {
                if (innerFiles == null) {
                    innerFiles = new ArrayList<InnerFileInfo>();
                }

                innerFiles.add(new InnerFileInfo(id, path, level, true));
                return true;
            }
        }

        return false;
    }

    /**
     * Records the full-path of the first rootfile element that carries one, then throws
     * SAXParseException to end parsing early; findOPFFile swallows that exception.
     */
    class OPFFinder extends DefaultHandler {
        public boolean found = false;
        public String opfPath = null;

        @Override
        public void startElement(String url, String localName, String qName, Attributes attributes) throws SAXException {
            // Once found is set, later start tags are ignored.
            if (found) {
                return;
            }

            // A rootfile element without a full-path attribute is passed over, and the search goes
            // on.
            if (localName.equalsIgnoreCase("rootfile")) {
                if (attributes != null) {
                    opfPath = attributes.getValue("full-path"); // OPF文件的路径
                    if (opfPath != null) {
                        found = true;
                        throw new SAXParseException("", null); //found实例节点之后立即中断解析
                    }
                }
            }
        }
    }

    /**
     * Collects, in one pass over the OPF, the manifest map from id to href, the spine idrefs in
     * order, the toc id, and two cover hints: coverId1 holds a manifest id from <meta
     * name="cover">, and coverId2 holds an href from a guide reference of type cover.
     */
    class OPFFileHandler extends DefaultHandler {
        public HashMap<String, String> innerFiles = new HashMap<String, String>();
        public List<String> orderFilesId = new LinkedList<String>();
        public String ncxId;
        public String coverId1, coverId2;
        public String rootPath = null;

        public OPFFileHandler(String rootPath) {
            this.rootPath = rootPath;
        }

        @Override
        public void startElement(String url, String localName, String qName, Attributes attributes) throws SAXException {
            // The switch on name length narrows the string compares: "item" and "meta" have 4
            // letters, "spine" 5, "itemref" 7 and "reference" 9.
            switch (localName.length()) {
                case 4:
                    if (attributes == null) {
                        return;
                    }
                    if (localName.equalsIgnoreCase("item")) { // <item id="c006" href="OEBPS/9787530216149_CHA.xhtml" media-type="application/xhtml+xml"/>
                        String id = attributes.getValue("id"), //
                                href = attributes.getValue("href");
                        if (id != null && href != null && href.length() > 0) {
                            // A repeated manifest id overwrites the earlier href.
                            innerFiles.put(id, href);
                        }
                    } else if (localName.equalsIgnoreCase("meta")) { //<meta name="cover" content="cover.jpg" />
                        String name = attributes.getValue("name"), //
                                content = attributes.getValue("content");
                        if (name != null && content != null && content.length() > 0 && name.equalsIgnoreCase("cover")) {
                            coverId1 = content;
                        }
                    }
                    break;
                case 5:
                    if (localName.equalsIgnoreCase("spine") && attributes != null) {
                        // The toc attribute holds a manifest id; when it is absent, ncxId stays
                        // null and getNcxPath returns null.
                        ncxId = attributes.getValue("toc");
                    }
                    break;
                case 7:
                    if (localName.equalsIgnoreCase("itemref") && attributes != null) { //<itemref idref="c005" linear="yes" />
                        String idref = attributes.getValue("idref");
                        if (idref != null && idref.length() > 0) {
                            orderFilesId.add(idref);
                        }
                    }
                    break;
                case 9:
                    // A guide reference is recorded only while no cover meta has been seen; a
                    // later matching reference replaces an earlier one.
                    if (coverId1 == null && attributes != null) {
                        if (localName.equalsIgnoreCase("reference")) {
                            String type = attributes.getValue("type");
                            if (type != null && type.equalsIgnoreCase("cover")) {
                                coverId2 = attributes.getValue("href");
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * 获取封面全路径
         */
        public final String getCoverPath() {
            // 封面
            // 两种情况 一种有cover元素
            // 没有找到cover元素，则取第一个元素对应的内容为封面
            //1.<meta name="cover" content="cover.jpg" />
            //2.<spine toc="ncx">   <itemref idref="cover"linear="no"/>

            // 如果第一个元素的内容是图片则封面是图片,是文字则取文字中的图片
            //<guide><reference type="cover" title="Cover" href="Text/cover00.jpg"/></guide>

            if (coverId1 == null && coverId2 == null) {
                // With no cover hint at all, the first spine item becomes the candidate; for
                // example, idref "cover" mapped to "Text/cover.xhtml" makes coverId2
                // "Text/cover.xhtml".
                if (orderFilesId.isEmpty()) {
                    return null;
                }

                coverId2 = orderFilesId.get(0);
                if (!innerFiles.containsKey(coverId2)) {
                    return null;
                }

                // coverId2 now holds the href, so a repeated call skips this block and reuses it.
                coverId2 = innerFiles.get(coverId2);
            }

            try {
                // coverId1 is a manifest id and goes through the manifest map, while coverId2 is
                // already an href and is joined to rootPath directly.
                if (coverId1 != null) {
                    return getEpubFilePath(coverId1);
                } else {
                    String path = getZipPath(rootPath, coverId2);
                    if (path == null) {
                        return null;
                    }

                    String lowerPath = path.toLowerCase();
                    // A cover page in HTML form is read, and its first img tag supplies the
                    // picture.
                    if (lowerPath.endsWith(".html") || lowerPath.endsWith(".htm") //
                            || lowerPath.endsWith(".xhtml") || lowerPath.endsWith(".xml")) {
                        //分析是封面中的第一张图片
                        String text = unzipText(path);
                        if (text == null) {
                            return null;
                        }

                        // Group 2 is the quoted src value, which stops at the first quote or
                        // caret; for example, <img class="c" src="../Images/c.jpg"/> yields
                        // "../Images/c.jpg".
                        Matcher m = Pattern.compile("<img.*?src=(['\"])([^'^\"]+)(['\"])[^>]*?>", Pattern.CASE_INSENSITIVE).matcher(text);
                        if (m.find()) {
                            String source = m.group(2);
                            if (source != null) {
                                // the picture's path is relative to the cover page's folder
                                String pagePath = "";
                                if (path.indexOf('/') >= 0 || path.indexOf('\\') >= 0) {
                                    pagePath = FileInfo.getFilePath(path);
                                }
                                return getZipPath(pagePath, source);
                            }
                        }
                    } else if (lowerPath.endsWith(".bmp") || lowerPath.endsWith(".gif") //
                            || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".jpg")) {
                        // A cover that is already an image file is returned as it is; any other
                        // extension falls through to null.
                        return path;
                    } else if (lowerPath.endsWith(".png")) {
                        return path;
                    }
                }
            } catch (Exception e) {
            } catch (Error e) {
            }

            // Any exception or Error thrown while reading the cover page also ends here with null.
            return null;
        }

        /**
         * 获取ncx目录
         */
        public final String getNcxPath() {
            // <spine toc="ncx">
            return getEpubFilePath(ncxId);
        }

        /**
         * 根据item的id从innerFiles取对应的内容得到全路径
         */
        public final String getEpubFilePath(String innerFileId) {
            // A null id, or one missing from the manifest, gives null.
            String epubPath = null;
            if (innerFileId != null && innerFiles.containsKey(innerFileId)) {
                String innerFilePath = innerFiles.get(innerFileId);
                epubPath = getZipPath(rootPath, innerFilePath);
            }

            return epubPath;
        }
    }

    /**
     * Turns nested navPoint elements into a flat chapter list in document order, keeping the depth
     * in nodeLevel. For example, navPoint A containing B gives A level 1 and B level 2, and A is
     * marked as a non-leaf; a sibling C after A gets level 1 again, because each navPoint end
     * decrements level.
     */
    class NCXFileHandler extends DefaultHandler {
        public List<InnerFileInfo> chapters = new ArrayList<InnerFileInfo>();
        private short level = 0;
        private String rootPath = null;
        private InnerFileInfo curInfo = null;
        private boolean foundTextElement = false;
        private StringBuffer buffer = new StringBuffer();

        public NCXFileHandler(String rootPath) {
            this.rootPath = rootPath;
        }

        @Override
        public void startElement(String url, String localName, String qName, Attributes attributes) throws SAXException {
            // Every start tag clears the flag, so text is collected only between <text> and the
            // first tag nested inside it.
            foundTextElement = false;
            switch (localName.length()) {
                case 4:
                    if (localName.equalsIgnoreCase("text")) { // [navPoint]/[navLabel]/[text]
                        // Text outside any navPoint, such as a docTitle, is ignored because
                        // curInfo is null there.
                        foundTextElement = curInfo != null;
                        buffer.delete(0, buffer.length());
                    }
                    break;
                case 7:
                    if (localName.equalsIgnoreCase("content") && attributes != null && curInfo != null) { // [navPoint]/[content]
                        curInfo.innerFilePath = attributes.getValue("src");
                        // src is joined to the NCX folder through FileInfo.convertPath only when
                        // that folder is not empty; otherwise it is kept as written.
                        if (curInfo.innerFilePath != null && rootPath.length() > 0) {
                            curInfo.innerFilePath = FileInfo.convertPath(rootPath, curInfo.innerFilePath);
                        }
                    }
                    break;
                case 8:
                    if (localName.equalsIgnoreCase("navPoint")) {
                        // The previously added chapter is compared with the new one; if the new
                        // chapter is deeper, the previous one has children.
                        InnerFileInfo p = chapters.size() > 0 ? chapters.get(chapters.size() - 1) : null;
                        curInfo = new InnerFileInfo("", "", ++level, true);
                        chapters.add(curInfo);
                        if (p != null) {
                            if (curInfo.nodeLevel > p.nodeLevel) {
                                p.isLeafNode = false;
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void characters(char[] buffer, int start, int length) throws SAXException {
            if (foundTextElement) {
                // SAX may deliver one text node in several chunks, so each chunk is appended.
                this.buffer.append(buffer, start, length);
            }
        }

        @Override
        public void endElement(String url, String localName, String name) throws SAXException {
            switch (localName.length()) {
                case 4:
                    if (foundTextElement && curInfo != null && localName.equalsIgnoreCase("text")) {
                        // The title is trimmed of the whitespace around it.
                        curInfo.title = buffer.toString().trim();
                    }
                    break;
                case 8:
                    if (localName.equalsIgnoreCase("navPoint")) {
                        // Clearing curInfo means that text or content met after a navPoint closes
                        // is not attached to any chapter until the next navPoint starts.
                        curInfo = null;
                        level--;
                    }
                    break;
            }
        }
    }
}
