/*
 * Reads text from an ITextStream for a paged viewer: it lays out lines and pages forward and
 * backward, scans for numbered chapter headings and search matches, and opens entries inside
 * composite files. All reads move one shared stream position. Three fields carry state between
 * calls: lastReadPos, nextLineIsNewLine and blankLineCount. The position should be changed through
 * setBookmark, which looks at the text before the new position to decide whether the next line
 * starts a paragraph. readNextLine treats any other move of the stream as the middle of a
 * paragraph, and readPrevPage puts the stream back where it started once the page is built.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public final class TextStreamReader {

    /**
     * Assigned only by open and close; null after close, when the getters return empty defaults.
     */
    protected ITextStream stream;
    /**
     * Where the last readNextLine stopped, or where setBookmark placed the stream. readNextLine
     * compares it with the current position to tell whether the stream was moved in between.
     */
    protected Bookmark lastReadPos = new Bookmark();
    /**
     * True when the next line to be read begins a paragraph. It decides the first-line indent,
     * skipping of leading spaces and TextLine.isParagFirstLine.
     */
    protected boolean nextLineIsNewLine = false;
    /**
     * Number of blank lines already inserted at the current paragraph break when zipBlankCount is
     * 1. readNextLine resets it to 0 at each line break, so each break yields one blank line.
     */
    protected int blankLineCount = 0;
    /**
     * One-char buffer reused by the methods that step one char at a time, so each of them
     * overwrites what another left here.
     */
    private char[] charBuf = new char[1];
    /**
     * Holds the char after a newline in the two find methods, so charBuf still holds the newline
     * itself.
     */
    private char[] secondCharBuf = new char[1];

    // 打开文件
    public boolean open(ITextStream stream, long pos) {
        // A null or unopened stream is rejected before close runs, so a failed open keeps the
        // current stream.
        if (stream == null || !stream.isOpen())
            return false;

        close();

        this.stream = stream;
        // An invalid position falls back to 0. setBookmark also decides from the preceding text
        // whether the first line read is a paragraph start.
        return setBookmark(new Bookmark(this.stream.isValidBookmark(pos) ? pos : 0));
    }

    // 打开压缩文件
    public boolean openInnerFile(String name, long textPos) {
        // isExistInnerFile is tested last because it dereferences the stream and its text file,
        // which the earlier tests check for null.
        if (stream == null || stream.getTextFile() == null || name == null ||
                !isExistInnerFile(name))
            return false;

        if (!stream.getTextFile().openInnerFile(name))
            return false;

        // lastReadPos becomes 0 while the stream moves to textPos. With textPos 0 the paragraph
        // flag survives the first readNextLine and the first line is indented; with textPos 500
        // the positions differ and readNextLine clears it.
        nextLineIsNewLine = true;
        lastReadPos.txtPos = 0;
        blankLineCount = 0;
        // Drops chars buffered from the previous text before repositioning. stream.setBookmark is
        // used directly, so no backward paragraph scan happens here.
        stream.clearBuf();
        stream.setBookmark(textPos);
        return true;
    }

    /**
     * 打开压缩文件
     *
     * @param name   压缩文件路径
     * @param isLast 是否跳转到压缩文件末尾
     */
    public boolean openInnerFile(String name, boolean isLast) {
        if (stream == null || stream.getTextFile() == null || name == null
                || !isExistInnerFile(name))
            return false;
        IKJTextFile textFile = stream.getTextFile();

        if (!textFile.openInnerFile(name))
            return false;

        nextLineIsNewLine = true;
        lastReadPos.txtPos = 0;
        blankLineCount = 0;

        // isLast places the stream at getTextLength, the end of the inner text, so the caller can
        // read backward from there with readPrevPage.
        long textPos = 0;
        if (isLast) {
            textPos = textFile.getTextLength();
        }

        stream.clearBuf();
        stream.setBookmark(textPos);
        return true;
    }

    public IKJTextFile getTextFile() {
        return stream != null ? stream.getTextFile() : null;
    }

    public boolean isOpen() {
        return stream != null ? stream.isOpen() : false;
    }

    /**
     * Dereferences the stream and its text file without a check; both openInnerFile overloads test
     * them first.
     */
    public boolean isExistInnerFile(String name) {
        return stream.getTextFile().isExistInnerFile(name);
    }

    /**
     * Always returns true, whether or not a stream was open.
     */
    public boolean close() {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        return true;
    }

    public String getFullPath() {
        return stream != null ? stream.getTextFile().getFilePath().toString()
                : "";
    }

    /**
     * The composite path is preferred when the text file has one; otherwise the plain file path is
     * used.
     */
    public CharSequence getRealPath() {
        return stream != null ? (stream.getTextFile().getCompositeFilePath() != null ? stream
                .getTextFile().getCompositeFilePath() : stream.getTextFile()
                .getFilePath()) : "";
    }

    public long getTextLength() {
        return stream != null ? stream.getTextFile().getTextLength() : 0;
    }

    /**
     * Finds headings made of b1, optional spaces, one or more digits, optional spaces, b2 and the
     * rest of that line. With b1 '[' and b2 ']' the text "[ 12 ] Intro" gives the content "[12]
     * Intro", because the spaces around the digits are not stored. Returns null when no stream is
     * open or when stepping back fails.
     */
    List<BookmarkWithContent> findAllChapter(char b1, char b2) {
        if (!isOpen())
            return null;

        // The scan runs from a fresh Bookmark and leaves the stream wherever it ends, which is
        // normally the end of the text.
        setBookmark(new Bookmark());
        char[] buf = new char[2];
        // 0: read on, 1: step back one char first, -1: end of stream
        int state = 0;
        List<BookmarkWithContent> list = new ArrayList<BookmarkWithContent>();
        BookmarkWithContent title = null;
        // state 1 steps back one char before the next attempt, so the char that broke the pattern
        // is read again as a possible b1; state 0 just reads on.
        while (state == 0 || stream.prev(buf)) {
            // One object is reused while attempts fail; after a match it is set to null so the
            // stored heading is not cleared.
            if (title == null) {
                title = new BookmarkWithContent();
            } else {
                title.clear();
            }

            title.txtPos = stream.getBookmark();
            // Share of the text before the heading, e.g. position 2500 in a text of length 10000
            // gives 0.25.
            title.percent = (float) title.txtPos / getTextLength();

            if (!stream.next(buf)) {
                state = -1;
                break;
            }

            if (b1 == buf[0]) {
                title.add(buf[0]);
            } else {
                state = 0;
                continue;
            }

            // Seeding a space makes the loop below read at least one char after b1. Both plain and
            // full-width spaces are skipped here.
            buf[0] = TextEncoding.space();
            while (true) {
                if (TextEncoding.isSpace(buf[0]) || TextEncoding.isChineseSpace(buf[0])) {
                    if (!stream.next(buf)) {
                        state = -1;
                        break;
                    }
                } else
                    break;
            }

            if (state == -1)
                break;

            // count is the number of digits stored. With none the attempt fails with state 1, so
            // in "[[3]" the second '[' starts a new attempt.
            int count = 0;
            while (true) {
                if (!TextEncoding.isDigital(buf[0])) {
                    break;
                }
                count++;

                title.add(buf[0]);
                if (!stream.next(buf)) {
                    state = -1;
                    break;
                }
            }

            if (state == -1)
                break;
            else if (0 == count) {
                state = 1;
                continue;
            }

            // Only isSpace is skipped between the digits and b2; isChineseSpace is not tested
            // here.
            while (true) {
                if (!TextEncoding.isSpace(buf[0])) {
                    break;
                }

                if (!stream.next(buf)) {
                    state = -1;
                    break;
                }
            }

            if (state == -1)
                break;

            if (buf[0] == b2) {
                title.add(buf[0]);
                long txtPos = stream.getBookmark();
                // The rest of the line is appended until a newline or end of text, with the
                // content capped at 99 chars.
                while (title.getContentLength() < 99) {
                    if (stream.next(buf)) {
                        if (TextEncoding.isNewLine(buf[0])) {
                            break;
                        } else
                            title.add(buf[0]);
                    } else
                        break;
                }

                list.add(title);
                title = null;
                // Scanning resumes right after b2, so the heading's own text is searched again for
                // further headings.
                stream.setBookmark(txtPos);
                state = 0;
            } else {
                // A non-matching char equal to b1 is read again as the start of a new attempt.
                state = buf[0] == b1 ? 1 : 0;
            }
        }
        // the loop only ends without reaching the end of the stream when stepping back fails
        if (state != -1)
            return null;
        // Runs only when the scan reached the end of the text.
        removeDupChapters(list);
        return list;
    }

    // 相邻两章标题（忽略空格）相同时，删除前一章
    private void removeDupChapters(List<BookmarkWithContent> chapters) {
        // tempStr holds the space-stripped title of the last chapter kept, compared
        // case-insensitively. On a match the earlier entry is removed and j moves back one, so
        // titles "A 1", "A1", "B" leave "A1", "B". At j 0 nothing is removed, so a first title
        // that is empty once spaces are stripped stays.
        String tempStr = "";
        if (chapters != null && chapters.size() > 0) {
            for (int j = 0; j < chapters.size(); j++) {
                BookmarkWithContent bookmarkWithContent = chapters.get(j);
                String title = bookmarkWithContent.content.toString().replaceAll(" ", "");
                if (title.equalsIgnoreCase(tempStr)) {
                    if (j > 0) {
                        chapters.remove(j - 1);
                        j--;
                    }
                } else
                    tempStr = title;
            }
        }
    }

    public SearchResult search(int countOfChar, String text, SearchCallback cancel) {
        // Returns NoFound without a stream, at end of text, or for null or empty text.
        if (!isOpen() || isEof() || text == null || text.length() < 1)
            return SearchResult.NoFound;

        // 先跳过countOfChar个字符
        char[] buf = new char[2];
        int i;
        // Skips countOfChar chars first; running out of text while skipping also gives NoFound.
        for (i = 0; i < countOfChar; i++) {
            if (!stream.next(buf))
                return SearchResult.NoFound;
        }

        while (true) {
            // Cancellation is polled once per candidate start char.
            if (cancel != null && cancel.isCancel())
                return SearchResult.NoFound;

            // prePos is the start of the candidate and becomes the start of a match.
            long prePos = stream.getBookmark();
            if (stream.next(buf)) {
                if (text.charAt(0) != buf[0])
                    continue;
            } else
                return SearchResult.NoFound;

            boolean isMatch = true;
            // On a mismatch the stream goes back to just after the candidate's first char, so
            // overlapping candidates are found. Searching "aab" in "aaab" fails at 0, rewinds to
            // after the first 'a' and matches from 1.
            long txtPos = stream.getBookmark();
            for (i = 1; i < text.length(); i++) {
                // Reaching end of text inside a candidate ends the whole search with NoFound.
                if (stream.next(buf)) {
                    if (text.charAt(i) != buf[0]) {
                        isMatch = false;
                        break;
                    }
                } else
                    return SearchResult.NoFound;
            }

            // The end position is the stream position after the last matched char.
            if (isMatch)
                return new SearchResult(true, prePos, stream.getBookmark());
            else
                stream.setBookmark(txtPos);
        }
    }

    public List<BookmarkWithContent> getAllChapters() {
        return stream != null ? stream.getTextFile().getAllChapters() : null;
    }

    public List<InnerFileInfo> getCompositeFileChapters() {
        return stream != null ? stream.getTextFile()
                .getCompositeFileChapters() : null;
    }

    // ~ Get Text Content

    // 读取一行，如果到达文件尾部，则返回false，否则返回true，如果该行为空，则line.isEmpty()==true
    public boolean readNextLine(IDocument doc, int maxBytes, TextLine line,
                                ViewerSetting config) {
        // ret becomes false only when the stream runs out of text; the line may still hold chars
        // read before that.
        boolean ret = true;
        line.bookmark.txtPos = stream.getBookmark();
        // When the stream moved since the last read, for example through openInnerFile or a direct
        // stream.setBookmark, the line is treated as continuing a paragraph.
        if (line.bookmark.txtPos != lastReadPos.txtPos) {
            nextLineIsNewLine = false;
        }
        if (nextLineIsNewLine) {
            if (config.txtTypeset.isFirstLineIndent)
                line.insertSpace(doc, maxBytes, line.bookmark.txtPos,
                        (byte) config.txtTheme.font.size);
        }
        line.isParagFirstLine = nextLineIsNewLine;
        // Set after a line break when isSmartEnter is on. The next char then decides: if
        // line.isEndOfSentence accepts it, the stream rewinds so that char starts the next line;
        // otherwise the break is dropped and the char joins this line.
        boolean isSmartNewLine = false;
        long pos, prePos;
        while (true) {
            prePos = stream.getBookmark();
            if (!stream.next(charBuf)) {
                ret = false;
                break;
            }

            if (isSmartNewLine) {
                if (line.isEndOfSentence(charBuf[0])) {
                    stream.setBookmark(prePos);
                    break;
                }
                isSmartNewLine = false;
            }

            // With indenting on, spaces at a paragraph start are skipped, since the indent was
            // already inserted above.
            if (config.txtTypeset.isFirstLineIndent)
                if ((TextEncoding.isSpace(charBuf[0]) || TextEncoding.isChineseSpace(charBuf[0])) && nextLineIsNewLine) {
                    continue;
                }

            // A newline char is followed by a one-char peek. A second newline char is consumed
            // with it, so CR LF counts as one break; any other char is put back.
            if (TextEncoding.isNewLine(charBuf[0])) {
                pos = stream.getBookmark();
                if (!stream.next(charBuf))
                    ret = false;
                else {
                    if (!TextEncoding.isNewLine(charBuf[0])) {
                        stream.setBookmark(pos);
                    }
                    // A break also resets blankLineCount, which lets zipBlankCount 1 add one blank
                    // line before the next paragraph.
                    nextLineIsNewLine = true;
                    blankLineCount = 0;
                    if (config.txtTypeset.isSmartEnter) {
                        isSmartNewLine = true;
                        continue;
                    }
                }

                break;
            } else if (TextEncoding.isUnicodeNewLine(charBuf[0])) {
                nextLineIsNewLine = true;
                blankLineCount = 0;
                if (config.txtTypeset.isSmartEnter) {
                    isSmartNewLine = true;
                    continue;
                } else
                    break;
            }
            else {
                nextLineIsNewLine = false;
                // put returns true while the char fits the line; false means the line is full and
                // the char was not placed.
                if (line.put(doc, charBuf[0], maxBytes, prePos)) continue;

                // doWordBreak finds where the line should end. A non-negative result resumes
                // reading at returnPos; otherwise the char that did not fit is read again for the
                // next line.
                if (config.txtTypeset.isWordBreak && line.isWordBreak(charBuf[0])) {
                    Bookmark returnPos = new Bookmark();
                    int ir = line.doWordBreak(maxBytes, returnPos);
                    if (ir >= 0) {
                        stream.setBookmark(returnPos.txtPos);
                    } else {
                        stream.setBookmark(prePos);
                    }
                } else {
                    stream.setBookmark(prePos);
                }
                break;
            }
        }// end while.
        // Recording the end lets the next call see that the stream was not moved, so
        // nextLineIsNewLine carries over.
        lastReadPos.txtPos = stream.getBookmark();
        return ret;
    }

    public boolean readTitleLine(IDocument doc, int maxWidth, TextLine line,
                                 ViewerSetting config, String lineContent) {
        // The local array hides the field charBuf. Chars are placed until putTitleLine refuses
        // one; the rest of the title is dropped, and the result is always true.
        char[] charBuf = lineContent.toCharArray();
        int charCount = charBuf.length;
        for (int i = 0; i < charCount; i++) {
            if (!line.putTitleLine(doc, charBuf[i], maxWidth)) {
                break;
            }
        }
        return true;
    }

    // 读取一行，跳过空行
    public boolean readNextNonBlankLine(IDocument doc, int maxBytes,
                                        TextLine line, ViewerSetting config) {
        boolean ret = true;
        // The start position is kept so the returned line's bookmark covers any blank lines
        // skipped before it.
        long pos = stream.getBookmark();

        while (ret) {
            if (!readNextLine(doc, maxBytes, line, config))
                ret = false;
            else {
                // With zipBlankCount 0 or more, empty or blank lines are reset and the next line
                // is read; a negative value keeps them.
                if (config.txtTypeset.zipBlankCount >= 0
                        && (line.isEmpty() || line.isBlank()))
                    line.init();
                else
                    break;
            }
        }
        line.bookmark.txtPos = pos;
        return ret;
    }

    public boolean readScrollNextLine(IDocument doc, TextPage page,
                                      boolean isDeleteFirstLine, ViewerSetting config) {
        // initFontEnv is paired with restoreFontEnv at the end, as in readNextPage and
        // readPrevPage.
        page.initFontEnv(doc, config);
        boolean ret = isEof() ? false : true;
        if (ret) {
            page.addEmptyLine(true);
            // In zipBlankCount 1 mode, at a paragraph break with no blank line inserted yet, the
            // new line is left blank at the current position without reading text. The count
            // becomes 1 so the following call reads text.
            if (config.txtTypeset.zipBlankCount == 1 && nextLineIsNewLine
                    && blankLineCount == 0) {
                blankLineCount++;
                TextLine curLine = page.lines.get(page.lines.size() - 1);
                curLine.isParagFirstLine = true;
                curLine.bookmark.txtPos = stream.getBookmark();
            } else {
                if (!readNextNonBlankLine(doc, page.maxLineWidth,
                        page.lines.get(page.lines.size() - 1), config))
                    ret = false;
            }
        }
        // Dropping the top line while a line is added at the bottom keeps the page height for
        // scrolling.
        if (isDeleteFirstLine)
            page.removeFirstLine();

        page.restoreFontEnv(doc, config);
        return ret;
    }

    public String getChapterTitle(IDocument doc) {
        String title = "";
        // Returns "" unless the open inner file has a non-empty title, which is trimmed.
        if (doc.getCurOpenInnerFile() != null
                && !StringUtil.isEmpty(doc.getCurOpenInnerFile().title))
            title = doc.getCurOpenInnerFile().title.trim().toString();
        return title;
    }

    // 读取到屏幕底部
    public boolean readNextPage(IDocument doc, TextPage page,
                                ViewerSetting config) {
        page.initFontEnv(doc, config);
        boolean result = false;
        String chapterTitle = getChapterTitle(doc);
        String formatName = (String) doc.getFormatName();
        // The title is placed on the page only when a chapter title exists and the format name
        // equals "KOT", ignoring case.
        if (!StringUtil.isEmpty(chapterTitle)
                && !StringUtil.isEmpty(formatName)
                && formatName.equalsIgnoreCase("KOT")) {
            result = readOnlineBookNextPage(doc, page, config, chapterTitle,
                    true);
        } else {
            result = readLocalBookNextPage(doc, page, config, true);
        }
        page.restoreFontEnv(doc, config);
        return result;
    }

    private boolean readLocalBookNextPage(IDocument doc, TextPage page,
                                          ViewerSetting config, boolean result) {
        // Fills the page from its current line count up to maxLineCount, appending an empty line
        // and then filling it. At end of text the last line stays on the page, possibly partly
        // filled, and false is returned.
        for (int i = page.lines.size(); i < page.maxLineCount; i++) {
            page.addEmptyLine(true);
            if (config.txtTypeset.zipBlankCount == 1 && nextLineIsNewLine
                    && blankLineCount == 0) {
                blankLineCount++;
                TextLine curLine = page.lines.get(page.lines.size() - 1);
                curLine.isParagFirstLine = true;
                curLine.bookmark.txtPos = stream.getBookmark();
            } else {
                if (!readNextNonBlankLine(doc, page.maxLineWidth,
                        page.lines.get(page.lines.size() - 1), config)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 读取在线书籍下一页,加入章节名
     */
    private boolean readOnlineBookNextPage(IDocument doc, TextPage page,
                                           ViewerSetting config, String chapterTitle,
                                           boolean result) {
        // A page counts as the first of the chapter only when the stream is at position 0; the
        // title lines appear only then.
        boolean isFirstPage = stream.getBookmark() == 0 ? true : false;

        Rect area = config.getTextArea(false);
        int charHeight = config.txtTheme.font.getHeight();
        int charWidth = config.txtTheme.font.getWidth();
        ArrayList<String> titleLineArrayNew = getTitleLineArrayNew(
                chapterTitle, area, charWidth, config, doc);
        int titleLineCount = isFirstPage ? titleLineArrayNew.size() : 0;
        // titleLineEnd is the line index after the title lines, which follow the emptyLineEnd
        // leading empty lines.
        page.titleLineEnd = page.emptyLineEnd + titleLineCount;

        int maxlineCount = page.maxLineCount;// 一个页面最大行数
        // Lines of body text left on the first page. Title lines take 1.5 char heights each in
        // integer maths. With top 0, bottom 800, charHeight 20, two title lines and one leading
        // empty line: (800 - 60 - 0 - 20) / 20 = 36, so maxlineCount becomes 36 + 2 - 1 = 37.
        int maxlineCountForFirst = (area.bottom - (3 * charHeight) / 2 * titleLineCount
                - area.top - page.emptyLineEnd * charHeight)
                / (charHeight);
        if (isFirstPage) {
            maxlineCount = maxlineCountForFirst + titleLineCount - 1;
        }

        for (int i = page.lines.size(); i < maxlineCount; i++) {
            // The leading empty lines are added once, before the first title line.
            if (i == 0 && isFirstPage) {
                for (int j = 0; j < page.emptyLineEnd; j++) {
                    page.addEmptyLine(true);
                }
            }
            page.addEmptyLine(true);

            if (config.txtTypeset.zipBlankCount == 1 && nextLineIsNewLine
                    && blankLineCount == 0) {
                blankLineCount++;
                TextLine curLine = page.lines.get(page.lines.size() - 1);
                curLine.isParagFirstLine = true;
                curLine.bookmark.txtPos = stream.getBookmark();

                // When this slot is the one blank line at a paragraph break, a title line is still
                // written into it on the first page.
                if (isFirstPage && i < (titleLineCount)) {
                    readTitleLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), config, titleLineArrayNew.get(i));
                    page.lines.get(page.lines.size() - 1).isTitleLine = true;
                }
            } else {
                // Title lines take no text from the stream, so the loop moves on without reading.
                if (isFirstPage && i < (titleLineCount)) {
                    readTitleLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), config, titleLineArrayNew.get(i));
                    page.lines.get(page.lines.size() - 1).isTitleLine = true;
                    continue;
                }
                if (!readNextNonBlankLine(doc, page.maxLineWidth, page.lines.get(page.lines.size() - 1), config)) {
                    // The last line added at end of text is marked as body text.
                    page.lines.get(page.lines.size() - 1).isTitleLine = false;
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 根据区域参数返回应该显示的标题行数据
     */
    public String[] getTitleLineArray(String chapterTitle, Rect area,
                                      int charWidth, int charHeight, int titleLineCount,
                                      ViewerSetting config) {
        // Treats each char as 1.5 × charWidth wide and cuts the title into titleLineCount slices
        // of that many chars. Width 300 and charWidth 20 give 10 per line, so a 25-char title over
        // 3 lines becomes [0,10), [10,20), [20,25). When the whole title fits on one line, every
        // entry is the whole title.
        int charTitleCount = chapterTitle.length();
        // 每行显示的个数
        int charCountPerline = (area.right - area.left) / ((3 * charWidth) / 2);
        String[] titleLineArray = new String[titleLineCount];
        int index = 0;
        for (int i = 0; i < titleLineCount; i++) {
            if (charCountPerline > charTitleCount) {
                titleLineArray[i] = chapterTitle;
            } else if (charCountPerline < charTitleCount
                    && (index + charCountPerline) < charTitleCount) {
                titleLineArray[i] = chapterTitle.substring(index, index
                        + charCountPerline);
            } else {
                titleLineArray[i] = chapterTitle.substring(index,
                        charTitleCount);
            }

            index += charCountPerline;
        }
        return titleLineArray;
    }

    /**
     * 根据区域参数返回应该显示的标题行数据
     */
    public ArrayList<String> getTitleLineArrayNew(String chapterTitle,
                                                  Rect area, int charWidth, ViewerSetting config,
                                                  IDocument doc) {
        // 每行可用宽度
        int availableWidth = area.right - area.left;
        // doc must be a TextDocument, which supplies the width of each char; any other type fails
        // with ClassCastException.
        TextDocument textDoc = (TextDocument) doc;
        char[] charBuf = chapterTitle.toCharArray();
        int chapterTitleLength = charBuf.length;
        int lineLength = 0;
        char[] arrayTemp = new char[128];
        ArrayList<String> titleLineArray = new ArrayList<String>();
        int offset = 0;
        for (int i = 0; i < chapterTitleLength; i++) {
            // Each char adds 1.5 times its measured width. A line is closed once one more char of
            // nominal width charWidth would reach availableWidth. With width 300, charWidth 20 and
            // every char 20 wide, each adds 30, and after 9 chars 270 + 30 reaches 300, so lines
            // hold 9 chars.
            lineLength += (3 * textDoc.getWidth(charBuf[i])) / 2;
            arrayTemp[offset++] = charBuf[i];
            if ((lineLength + (3 * charWidth) / 2) >= availableWidth
                    && lineLength <= availableWidth) {
                lineLength = 0;
                titleLineArray.add(new String(arrayTemp, 0, offset));
                offset = 0;
                arrayTemp = new char[128];
                continue;

            } else if (i == chapterTitleLength - 1) {
                titleLineArray.add(new String(arrayTemp, 0, offset));
            }
        }
        return titleLineArray;
    }

    public boolean readPrevParagraph(TextParagraph paragraph) {
        boolean ret = false;
        // Encoder type 10 is handled by readPrevParagraphAnsi, which re-reads the text forward
        // instead of reversing it.
        if (stream.getTextFile().getEncoder().getType() == 10) // ANSI编码手动跳转到上一个句末
        {
            ret = readPrevParagraphAnsi(paragraph);
            return ret;
        }
        int newLineNum = 0;
        // Chars are collected from end to start and reversed below. A newline char met before any
        // text (the break ending this paragraph) is passed over unstored; the second one, a
        // newline after text (LF alone ends a line as in reading forward), or a Unicode line
        // break ends the scan.
        while (stream.prev(charBuf)) {
            if (TextEncoding.isNewLine(charBuf[0])) // 回车换行符
            {
                newLineNum++;
                if (newLineNum < 2 && paragraph.isEmpty())
                    continue;

                ret = true;
                break;
            } else if (TextEncoding.isUnicodeNewLine(charBuf[0])) {
                ret = true;
                break;
            }

            // A false put means the paragraph is full. The stream steps forward over the char not
            // stored, leaving it at the first stored char, and the rest is read by the next call.
            if (!paragraph.put(charBuf[0], stream.getBookmark())) {
                stream.next(charBuf);
                ret = true;
                break;
            }
        }

        // Returns true when a line break or the size limit stopped the scan, false when the start
        // of the text was reached. After a break the stream sits before that char, so the next
        // call skips it as a break met before any text.
        paragraph.reverse();
        return ret;
    }

    // ANSI编码手动跳转到上一个句末
    public boolean readPrevParagraphAnsi(TextParagraph paragraph) {
        boolean ret = false;
        // Example with one byte per char: for "ab\ncd\n" with the cursor at 6, endPos moves to 5,
        // 'd' and 'c' are counted, and the newline at 2 stops the scan. The stream steps over it
        // to 3, stores "cd", and is left at 2.
        long startPos = stream.getBookmark();
        // End of the text: before the newline chars that end this paragraph
        long endPos = startPos;
        // Stays 0 when the scan hits the start of the text, so the stream ends at position 0.
        long finalPrevPos = 0;
        int newLineNum = 0, lineSize = 0;

        while (true) {
            // Two adjacent newline chars end the scan, and so does a newline after text (LF alone
            // ends a line as in reading forward). maxCount caps the chars scanned.
            if (newLineNum >= 2 || lineSize >= paragraph.maxCount) {
                ret = true;
                break;
            }
            if (stream.prev(charBuf)) {
                if (TextEncoding.isNewLine(charBuf[0])) // 回车换行符
                {
                    newLineNum++;
                    // While only newlines have been seen, endPos moves back before each one,
                    // keeping the breaks that end the paragraph out of it.
                    if (lineSize > 0) {
                        ret = true;
                        break;
                    }
                    endPos = stream.getBookmark();
                    continue;
                } else if (TextEncoding.isUnicodeNewLine(charBuf[0])) {
                    ret = true;
                    // Setting the count to 1 makes the forward pass below step over the Unicode
                    // break char.
                    newLineNum = 1;
                    break;
                }
            } else
                break;
            // lineSize counts text chars against maxCount, and the newline count restarts after
            // any text char.
            lineSize++;
            newLineNum = 0;
        }
        long prevPos;
        if (ret)
            finalPrevPos = stream.getBookmark(); // 前一个句末
        // The stream steps over the newline chars and re-reads forward to endPos, so chars are
        // stored in reading order and need no reversal.
        for (int k = 0; k < newLineNum; k++)
            stream.next(charBuf); // 跳过前面\n 和\r
        prevPos = stream.getBookmark();
        // Each char is stored with the position where it starts, up to endPos.
        while (prevPos < endPos) {
            stream.next(charBuf);
            paragraph.put(charBuf[0], prevPos);
            prevPos = stream.getBookmark();
        }
        stream.setBookmark(finalPrevPos);
        return ret;
    }

    // 上翻一页
    public boolean readPrevPage(IDocument doc, TextPage page,
                                ViewerSetting config) {
        // A lineCount of 0 puts no limit on the number of lines.
        return readPrevPage(doc, page, 0, config);
    }

    public boolean readPrevPage(IDocument doc, TextPage page, int lineCount,
                                ViewerSetting config) {
        // The starting position is restored after the page is built, so building it does not move
        // the reader.
        long prePos = stream.getBookmark();
        boolean ret = true;
        TextParagraph paragraph = new TextParagraph();
        TextParagraph nextParagraph = new TextParagraph();

        page.initFontEnv(doc, config);
        while (!page.isFull() && ret) {
            ret = readPrevParagraph(paragraph);
            // The loop stops at the start of the text once nothing was read; a non-blank paragraph
            // read just before the start is still inserted.
            if (!ret && paragraph.isBlank())
                break;

            // 0 drops blank paragraphs. 1 drops them too, then inserts nextParagraph, which is
            // never filled, as one empty paragraph with each text paragraph. A negative value
            // inserts every paragraph, blank or not.
            switch (config.txtTypeset.zipBlankCount) {
                case 0:
                    if (!paragraph.isBlank())
                        page.insertHeader(doc, paragraph, stream.getBookmark(),
                                config);
                    break;
                case 1:
                    if (!paragraph.isBlank()) {
                        page.insertHeader(doc, paragraph, stream.getBookmark(),
                                config);

                        page.insertHeader(doc, nextParagraph,
                                stream.getBookmark(), config);
                    }
                    break;
                default:
                    if (config.txtTypeset.zipBlankCount < 0)
                        page.insertHeader(doc, paragraph, stream.getBookmark(),
                                config);
                    break;
            }
            // With a line limit, stops once the page holds that many lines even if it is not full.
            if (lineCount > 0 && page.lines.size() >= lineCount)
                break;
            // The paragraph object is reused for the next one.
            paragraph.setEmpty();
        }// end while.

        stream.setBookmark(prePos);

        page.restoreFontEnv(doc, config);
        // Returns false when reading stopped at the start of the text.
        return ret;
    }

    // ~ Other Public Method
    public boolean isEof() {
        return stream.isEof();
    }

    public boolean isBof() {
        return stream.isBof();
    }

    /**
     * Moves pos forward to a paragraph boundary. It returns true before a Unicode line break, or
     * at a newline whose next char is another line break or a full-width space, or at any newline
     * after more than 1024 chars. In the newline cases pos lies before the newline while the
     * stream is two chars further on. Returns false at end of text.
     */
    public boolean findFirstNonChinese(Bookmark pos) {
        // setBookmark also resets the paragraph flag for pos.
        if (!setBookmark(pos))
            return false;

        for (int i = 0; true; i++) {
            pos.txtPos = stream.getBookmark();
            if (!stream.next(charBuf))
                break;

            if (TextEncoding.isUnicodeNewLine(charBuf[0])) {
                stream.setBookmark(pos.txtPos);
                return true;
            } else if (TextEncoding.isNewLine(charBuf[0])) {
                if (!stream.next(secondCharBuf))
                    break;

                // The char after the newline is consumed whether or not it matches, so the scan
                // goes on after it.
                if (TextEncoding.isUnicodeNewLine(secondCharBuf[0]) ||
                        TextEncoding.isNewLine(secondCharBuf[0]) ||
                        TextEncoding.isChineseSpace(secondCharBuf[0]) ||
                        i > 1024)
                    return true;
            }
        }

        return false;
    }

    /**
     * Backward form of findFirstNonChinese with no char limit. When found, pos and the stream both
     * lie before the char just read by the last step back; false means the start of the text was
     * reached.
     */
    public boolean findPrevFirstNonChinese(Bookmark pos) {
        if (!setBookmark(pos))
            return false;

        while (true) {
            if (!stream.prev(charBuf))
                break;

            if (TextEncoding.isUnicodeNewLine(charBuf[0])) {
                pos.txtPos = stream.getBookmark();
                return true;
            } else if (TextEncoding.isNewLine(charBuf[0])) {
                if (!stream.prev(secondCharBuf))
                    break;

                if (TextEncoding.isUnicodeNewLine(secondCharBuf[0]) ||
                        TextEncoding.isNewLine(secondCharBuf[0]) ||
                        TextEncoding.isChineseSpace(secondCharBuf[0])) {
                    pos.txtPos = stream.getBookmark();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves pos onto a boundary where reading can start. An invalid position becomes 0 and counts
     * as adjusted.
     */
    public boolean adjustBookmark(Bookmark pos) {
        boolean adjusted = false;

        if (stream == null)
            return false;

        if (!stream.isValidBookmark(pos.txtPos)) {
            pos.txtPos = 0;
            adjusted = true;
            return true;
        }

        ITextEncoding encoder = stream.getTextFile().getEncoder();
        // With a fixed number of bytes per char the position is rounded down to a multiple of it
        // without moving the stream, e.g. 1001 with 2 bytes per char becomes 1000.
        if (encoder.isFixedBytes()) {
            long newTxtPos = pos.txtPos / encoder.getMaxByteCount();
            pos.txtPos = newTxtPos * encoder.getMaxByteCount();
            adjusted = true;
        } else if (findFirstNonChinese(pos))
            adjusted = true;
        else if (findPrevFirstNonChinese(pos))
            adjusted = true;

        return adjusted;
    }

    public boolean setBookmark(Bookmark pos) {
        // Fails for a null bookmark or one the stream rejects. A stream must be open, as it is
        // used without a check.
        if (pos == null || !stream.setBookmark(pos.txtPos))
            return false;

        // Syncing lastReadPos keeps readNextLine from clearing the flag set below.
        lastReadPos.txtPos = pos.txtPos;

        // An empty previous paragraph means the position follows a line break, so the next line
        // read starts a paragraph.
        TextParagraph paragraph = new TextParagraph();
        readPrevParagraph(paragraph);
        if (paragraph.isEmpty())
            nextLineIsNewLine = true;
        else
            nextLineIsNewLine = false;

        // readPrevParagraph moved the stream backward, so it is put back on the requested
        // position.
        stream.setBookmark(pos.txtPos);
        return true;
    }

    public Bookmark getStreamCurPos() {
        // Returns a new Bookmark, so the caller may change it without affecting the reader.
        return new Bookmark(stream.getBookmark());
    }

}
