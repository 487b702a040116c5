/*
 * Reads an EPUB book through the zip support inherited from ZipTxtFileInfo and turns it into an
 * ordered list of body pages plus a chapter tree. open opens the zip and reads
 * META-INF/container.xml to find the OPF package path. It parses the OPF with SAX to collect
 * manifest entries, spine order, cover hints and the NCX id, then adds the spine pages in order
 * and works out the cover path. Last, it parses the NCX into levelled chapters passed to
 * setChapters. Each XML step uses a fresh non-validating, namespace-aware parser from
 * newSAXParser.
 */
package com.torsaza.framework.model.file.format.txt;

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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * EPUB格式
 * 1. epub文件为电子书格式文件，其本质为一个zip文件
 * 2. 从 META-INF/container.xml 中 rootfile 元素的 full-path 属性取得 opf 文件路径
 * 3. opf 文件：manifest 中 item 给出章节的 id 和路径(href)，spine 中 itemref 给出正文顺序，
 *    spine 的 toc 属性给出目录（ncx文件）的 id，meta(name="cover") 或 guide 中 reference(type="cover") 给出封面
 * 4. ncx 文件：navPoint 为章节节点（可嵌套），navLabel/text 为章节的题目，content 的 src 为章节的路径
 */
public final class EpubFileInfo extends ZipTxtFileInfo {
  /**
   * Set while parsing the OPF. It can hold a page path, an image path taken from the cover page,
   * or null.
   */
  public String coverPath;

  /**
   * 打开epub
   */
  @Override
  public boolean open(String fileName) {
    boolean result = false;
    this.close();
    do {
      try {
        // Entry names in the zip are decoded with the default ANSI charset.
        file = new ZipFile(fileName, TextEncoding.DefaultAnsiCharsetName);
      } catch (IOException e) {
        break;
      }//end try
      if (file == null) break;

      // 提取 META-INF/container.xml 文件
      String opfFile = findOPFFile("META-INF/container.xml");
      // Once the zip itself opens, open reports success even when no OPF is found or it fails to
      // parse. composeFilePath is set only when parsing succeeds.
      if (opfFile != null && parseOPFFile(opfFile)) super.composeFilePath = fileName;
      result = true;
    } while (false);

    return result;
  }

  /**
   * Namespace awareness is needed because every handler matches on localName. External general and
   * parameter entities and external DTD loading are turned off, so parsing reads only the bytes
   * taken from the zip. An unsupported feature throws, and every caller catches that.
   */
  private static SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(false);
    factory.setNamespaceAware(true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newSAXParser();
  }

  /**
   * Returns the full-path of the first rootfile element, or null. OPFFinder stops the parse by
   * throwing, and the empty catch below absorbs that throw along with any real failure.
   */
  private String findOPFFile(String containerFile) {
    String opfFilePath = null;
    OPFFinder handler = new OPFFinder();
    ByteArrayInputStream dataStream = null;

    try {
      do {
        //提取文件数据
        byte[] content = unzip(containerFile);
        if (content == null || content.length <= 0) break;
        //解析文件
        SAXParser parser = newSAXParser();
        dataStream = new ByteArrayInputStream(content);
        parser.parse(dataStream, handler);
      } while (false);
    } catch (Exception e) {

    } finally {
      if (dataStream != null) {
        try {
          dataStream.close();
        } catch (IOException e) {
        }
      }
    } // end try

    // The handler's flag is read instead of the parse outcome, because a successful find always
    // ends the parse with an exception.
    if (handler.found) {
      opfFilePath = handler.opfPath;
    }
    return opfFilePath;
  }

  private boolean parseOPFFile(String opfFilePath) {
    boolean result = false;
    ByteArrayInputStream dataStream = null;

    try {
      do {
        byte[] content = unzip(opfFilePath);
        if (content == null || content.length <= 0) break;
        SAXParser parser = newSAXParser();

        String rootPath = "";
        // A path with no separator leaves rootPath empty; otherwise hrefs are resolved against the
        // OPF's directory from FileInfo.getFilePath.
        if (opfFilePath.indexOf('/') >= 0 || opfFilePath.indexOf('\\') >= 0) {
          rootPath = FileInfo.getFilePath(opfFilePath);
        }
        OPFFileHandler handler = new OPFFileHandler(rootPath);
        dataStream = new ByteArrayInputStream(content);
        parser.parse(dataStream, handler);

        // 填充数据
        for (String obj : handler.orderFilesId) {
          String path = handler.getEpubFilePath(obj);
          if(path != null) this.addInnerFile(obj, path, (short) 1);//数据填正文目录
        }

        // Worked out only after the whole OPF is read, because meta, guide and spine entries may
        // appear in any order.
        this.coverPath = handler.getCoverPath();	// 封面页面路径
        String ncxEpubPath = handler.getNcxPath();
        // The NCX result is ignored, so a book without a readable table of contents still counts
        // as parsed.
        parseNCXFile(ncxEpubPath);	// 解析 ncx 文件
        result = true;
      } while (false);
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {
      e.printStackTrace();
    } finally {
      if (dataStream != null) {
        try {
          dataStream.close();
        } catch (IOException e) {
        }
        dataStream = null;
      }
    } // end try
    return result;
  }

  /**
   * Collects what the OPF says as elements start. It keeps no element stack, so matching tags are
   * picked up wherever they sit. Each length check is a cheap filter before the case-insensitive
   * name compare.
   */
  class OPFFileHandler extends DefaultHandler {
    public HashMap<String, String> innerFiles = new HashMap<String, String>();	// 包括正文和封面，key：章节的ID，value：章节的实际路径
    public List<String> orderFilesId = new LinkedList<String>();		// 章节在目录中的顺序
    public String coverId1;		// 封面的ID，来自 meta 标签
    public String coverId2;		// 封面的路径，来自 reference 标签
    public String ncxId;	// 目录（ncx文件）的ID，来自 spine 标签中 toc 属性
    public String rootPath = null;	// opf所在目录

    public OPFFileHandler(String opfPath) {
      this.rootPath = opfPath;	// opf所在目录
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if (localName.length() == 7 && localName.equalsIgnoreCase("itemref")) {	// 正文统一标签 itemref
        if (attributes != null) {
          String idref = attributes.getValue("idref");
          if (idref != null && idref.length() > 0) {
            orderFilesId.add(idref);
          }
        }
      } else if (localName.length() == 4 && localName.equalsIgnoreCase("item")) {	// 正文统一标签 item
        if (attributes != null) {
          String id = attributes.getValue("id");
          String href = attributes.getValue("href");	// 章节的路径
          if (id != null && href != null && href.length() > 0) {
            // A repeated id replaces the earlier href.
            innerFiles.put(id, href);
          }
        }
      } else if (localName.length() == 4 && localName.equalsIgnoreCase("meta")) {	// 封面统一标签 meta
        if (attributes != null) {
          String name = attributes.getValue("name");
          String content = attributes.getValue("content");
          if (name != null && content != null && content.length() > 0) {
            if (name.equalsIgnoreCase("cover")) {//封面的ID，来自 meta 标签
              coverId1 = content;
            }
          }
        }
      } else if (localName.length() == 9 && localName.equalsIgnoreCase("reference")) {	// 封面非统一标签 reference
        // Reference covers are taken only until a meta cover is seen; getCoverPath prefers
        // coverId1 in any case.
        if (coverId1 == null && attributes != null) {
          String type = attributes.getValue("type");
          if (type != null && type.equalsIgnoreCase("cover")) {
            coverId2 = attributes.getValue("href");
          }
        }
      } else if (localName.length() == 5 && localName.equalsIgnoreCase("spine")) {	// 目录（ncx文件）的ID，来自 spine 标签中 toc 属性
        if (attributes != null) {
          // If several spine elements occur, the last one's toc wins, including a null.
          ncxId = attributes.getValue("toc");
        }
      }
    }

    /**
     * 查询封面页面，或封面图片
     *
     * @return String 封面文件路径
     */
    public final String getCoverPath() {
      // With no cover hint, the first spine item's href is used, so a book whose first page is a
      // cover page still yields its image. This overwrites coverId2, so later calls skip the
      // fallback.
      if (coverId1 == null && coverId2 == null) {
        if (orderFilesId.isEmpty()) return null;
        // 使用第一个文件作为封面页面
        coverId2 = orderFilesId.get(0);
        if (!innerFiles.containsKey(coverId2)) return null;
        coverId2 = innerFiles.get(coverId2);
      }

      String result = null;
      do {
        try {
          // A meta cover id is resolved through the manifest and returned without any extension
          // check, so it may name an image or a page.
          if (coverId1 != null) {
            // 封面页面路径
            result = this.getEpubFilePath(coverId1);
            break;
          }
          String epubPath = getZipPath(rootPath, coverId2);	// 提取封面路径

          if (epubPath == null) break;
          String lowerPath = epubPath.toLowerCase();
          // A page-like cover is read as text, and the src of its first img tag becomes the
          // result, resolved against the page's own directory. For example, a page containing <img
          // src="../Images/c.jpg"/> gives group 2 "../Images/c.jpg".
          if (lowerPath.endsWith(".html") || lowerPath.endsWith(".htm") || lowerPath.endsWith(".xhtml") || lowerPath.endsWith(".xml")) {
            // 提取封面图片路径
            String content = unzipText(epubPath);
            if (content == null) break;

            // 提取 img.src
            Pattern imgPattern = Pattern.compile("<img.*?src=(['\"])([^'^\"]+)(['\"])[^>]*?>", Pattern.CASE_INSENSITIVE);
            Matcher matcher = imgPattern.matcher(content);
            if (matcher.find()) {
              String imgSrc = matcher.group(2);
              if (imgSrc != null) {
                // 图片路径相对于封面页面所在目录
                String pagePath = "";
                if (epubPath.indexOf('/') >= 0 || epubPath.indexOf('\\') >= 0) {
                  pagePath = FileInfo.getFilePath(epubPath);
                }
                result = getZipPath(pagePath, imgSrc);
              }
            }
          } else if (lowerPath.endsWith(".bmp") || lowerPath.endsWith(".gif") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".jpg")) {
            result = epubPath;
          } else if (lowerPath.endsWith(".png")) {
            result = epubPath;
          }
        } // end try
        catch (Exception e) {
        } catch (Error e) {
        } // end try
      } while (false);
      return result;
    }

    public final String getNcxPath() {
      // Null when the spine had no toc or the manifest has no item with that id.
      return this.getEpubFilePath(ncxId);
    }

    public final String getEpubFilePath(String id) {
      // Maps a manifest id to its href, resolved against the OPF directory, or returns null for an
      // unknown or null id.
      return id != null && innerFiles.containsKey(id) ? getZipPath(rootPath, innerFiles.get(id)) : null;
    }
  }//end cclass

  /**
   * The first rootfile carrying a full-path attribute is kept. Throwing then ends the parse at
   * once; a rootfile without full-path is passed over.
   */
  class OPFFinder extends DefaultHandler {
    public boolean found = false;
    public String opfPath = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if (!found && localName.equalsIgnoreCase("rootfile") && attributes != null) {
        opfPath = attributes.getValue("full-path");//opf
        if (opfPath != null) {
          found = true;
          // 找到 OPF 文件，可结束解析
          throw new SAXParseException("", null);
        }
      }
    }
  }//end class

  /**
   * Flattens the navMap into a list in document order, with nodeLevel as nesting depth: level
   * rises at each navPoint start and falls at its end. An entry becomes a branch when the next
   * entry added is deeper. For A containing B, then sibling C: A=1, B=2 so A is a branch, C=1 so B
   * stays a leaf.
   */
  class NCXFileHandler extends DefaultHandler {
    public List<InnerFileInfo> chapters = new ArrayList<InnerFileInfo>();
    private short level = 0;
    private String rootPath = null;
    private InnerFileInfo curInfo = null;
    private boolean foundTextElement = false;
    private StringBuffer buffer = new StringBuffer();

    public NCXFileHandler(String ncxPath) {
      this.rootPath = ncxPath;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Any start tag stops title collection, so only text directly inside a text element becomes
      // the title.
      foundTextElement = false;
      switch (localName.length()) {
        case 8:
          if (localName.equalsIgnoreCase("navPoint")) {	// 收集章节信息
            InnerFileInfo preInfo = chapters.size() > 0 ? chapters.get(chapters.size() - 1) : null;	// 前一个节点的信息
            curInfo = new InnerFileInfo("", "", ++level, true);
            chapters.add(curInfo);
            if (preInfo != null && curInfo.nodeLevel > preInfo.nodeLevel)
              preInfo.isLeafNode = false;	//表示 preInfo 有子节点
          }
          break;

        case 7:
          if (localName.equalsIgnoreCase("content") && attributes != null) {	// 章节的路径
            if (curInfo != null) {
              curInfo.innerFilePath = attributes.getValue("src");
              // A src from an NCX at the zip root is kept as written; otherwise it is converted
              // against the NCX's directory.
              if (curInfo.innerFilePath != null && rootPath.length() > 0) {
                curInfo.innerFilePath = FileInfo.convertPath(rootPath, curInfo.innerFilePath);
              }
            }
          }
          break;

        case 4:
          if (localName.equalsIgnoreCase("text")) {	// 章节的标题
            // Text elements outside a navPoint, such as a docTitle before the first one, are
            // ignored because curInfo is null there.
            foundTextElement = curInfo != null;
            // Cleared at each text start so titles from successive chapters do not run together;
            // characters may arrive in several pieces.
            buffer.delete(0, buffer.length());
          }
          break;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (foundTextElement) {
        buffer.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      switch (localName.length()) {
        case 4:
          if (foundTextElement && curInfo != null && localName.equalsIgnoreCase("text")) {	// 标题
            curInfo.title = buffer.toString().trim();
          }
          break;

        case 8:
          if (localName.equalsIgnoreCase("navPoint")) {	// 收集章节信息
            // Clearing curInfo stops a content or text element that follows a closed child from
            // overwriting that child's entry.
            curInfo = null;
            --level;
          }
          break;
      }
    }
  }

  private boolean parseNCXFile(String ncxFilePath) {
    boolean result = false;
    ByteArrayInputStream dataStream = null;

    try {
      do {
        byte[] content = unzip(ncxFilePath);
        if (content == null || content.length <= 0) break;
        SAXParser parser = newSAXParser();
        String rootPath = "";
        if (ncxFilePath.indexOf('/') >= 0 || ncxFilePath.indexOf('\\') >= 0) {
          rootPath = FileInfo.getFilePath(ncxFilePath);
        }
        NCXFileHandler handler = new NCXFileHandler(rootPath);
        dataStream = new ByteArrayInputStream(content);
        parser.parse(dataStream, handler);
        // The whole parsed list is passed to setChapters in one step, and only after the parse
        // ends without an exception.
        this.setChapters(handler.chapters);	// 填充章节信息
        result = true;
      } while (false);
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {

    } finally {
      if (dataStream != null) {
        try {
          dataStream.close();
        } catch (IOException e) {
        }
        dataStream = null;
      }
    }
    return result;
  }

  /**
   * Adds a body page at the given level, using the manifest id as its title, and reports whether
   * it was kept. Null paths and paths ending in '/' are rejected. Only the extensions HTML, HTM,
   * XHTML and XML pass, in any case: "Text/c1.xhtml" is added, while "Images/c.jpg" returns false.
   * The list is created on first use.
   */
  protected boolean addInnerFile(String fileName, String path, short level) {
    boolean result = true;

    do {
      if (path == null || path.charAt(path.length() - 1) == '/') {
        result = false;
        break;
      }

      String exe = FileInfo.getFileExeName(path);
      if (exe == null || !(exe.equalsIgnoreCase("HTML")
              || exe.equalsIgnoreCase("HTM")
              || exe.equalsIgnoreCase("XHTML")
              || exe.equalsIgnoreCase("XML"))) {
        result = false;
        break;
      }

      if (innerFiles == null) {
        innerFiles = new ArrayList<InnerFileInfo>();
      }

      innerFiles.add(new InnerFileInfo(fileName, path, level, true));
    } while (false);
    return result;
  }

}
