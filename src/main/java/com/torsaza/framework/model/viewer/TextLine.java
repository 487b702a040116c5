/*
 * Holds one laid-out line of text in three parallel fixed-size arrays: the characters, their
 * positions in the whole text, and their widths. put fills the line one character at a time until
 * the next character would pass the available width. Helpers then judge whether the break ends a
 * sentence or splits an English word, and doWordBreak can hand a split word on to the next line.
 * init resets the counters so the object can be reused.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.TextEncoding;

// 文本行
public final class TextLine {
    /**
     * Capacity of all three arrays; put and putTitleLine refuse characters once size reaches it,
     * whatever width is left.
     */
    private static final int MAX_BUF_SIZE = 120;
    public char[] text; // 该行的文本内容
    public long[] textPos; // 该行每个字符的位置(字符在整个txt中的位置)
    public byte[] charWidth; // 每个字符的宽度,包括字间隙
    public int size; // 该行的字符数
    public boolean isParagFirstLine; // 是否为段落的第一行
    public Bookmark bookmark; // 改行的书签
    public float wordGap; // 单词间距(半角间距)
    /**
     * Sum of the charWidth values stored by put; putTitleLine does not add to it and insertSpace
     * overwrites it.
     */
    private int txtWidth; // 该行文本的宽度(不包括char_gap)
    public boolean isTitleLine;
    public int index;

    // 标题的第一行，第二行, -1 表示非标题
    public int whichTitleLine;

    public TextLine() {
        text = new char[MAX_BUF_SIZE];
        textPos = new long[MAX_BUF_SIZE];
        charWidth = new byte[MAX_BUF_SIZE];
        size = 0;
        isParagFirstLine = false;
        bookmark = new Bookmark();
        wordGap = 0;
        txtWidth = 0;
        isTitleLine = false;
        whichTitleLine = -1;
    }

    /**
     * Records cur_pos for the stored character, and for the first character also as the line's
     * bookmark. When the character does not fit, it returns true if that character is an ASCII or
     * Chinese space and false otherwise.
     */
    public boolean put(IDocument doc, char chr, int left_width, long cur_pos) {
        boolean res = true;
        // Control characters below ' ', except newlines, are stored as spaces.
        if (chr < ' ' && !TextEncoding.isNewLine(chr)) // 所有特殊的英文字符都转化为空格
            chr = ' ';
        if (put(doc, chr, left_width)) { // can put
            textPos[size - 1] = cur_pos;
            if (size == 1) // save the first bookmark
                bookmark.txtPos = cur_pos;
        } else {
            // have no space
            if (TextEncoding.isSpace(chr)
                    || TextEncoding.isChineseSpace(chr))
                res = true;
            else
                res = false;
        }
        return res;
    }

    public boolean put(IDocument doc, char chr, int left_width) {
        boolean res = false;
        if (size < MAX_BUF_SIZE) {
            if (chr >= '\ue000' && chr <= '\uf8ff')
                chr = ' '; // 所有不可见字符的字符都转化为空格

            if (null != doc) {
                charWidth[size] = doc.getWidth(chr);
                // On overflow the character is not stored, and the leftover width is spread over
                // the size-1 gaps. Example: left_width 100, txtWidth 94 and size 4 give wordGap
                // 2.0.
                if (txtWidth + charWidth[size] > left_width) { // 空间不足
                    if (left_width > txtWidth)
                        wordGap = (float) (left_width - txtWidth) / (size - 1);
                    else
                        wordGap = 0;
                } else {
                    txtWidth += charWidth[size]; // 计算当前行文本的宽度
                    text[size++] = chr;
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * 标题目录解析
     */
    public boolean putTitleLine(IDocument doc, char chr, int left_width) {
        boolean res = false;
        // Title lines skip the width check and txtWidth, so only the buffer capacity limits them.
        if (size < MAX_BUF_SIZE) {
            if (chr >= '\ue000' && chr <= '\uf8ff')
                chr = ' '; // 所有不可见字符的字符都转化为空格

            if (null != doc) {
                charWidth[size] = doc.getWidth(chr); // 标题一行一行获取
                text[size++] = chr;
                res = true;
            }
        }
        return res;
    }

    public void reverse() {
        if (isEmpty())
            return;

        // Swaps pairs from both ends. The pre-decrement of j stops at the middle for even and odd
        // sizes: size 4 swaps 0↔3 and 1↔2, size 3 swaps only 0↔2. The same loop repeats for each
        // parallel array.
        for (int i = 0, j = size; i != j && i != --j; ++i) {
            char tmp = text[i];
            text[i] = text[j];
            text[j] = tmp;
        }
        for (int i = 0, j = size; i != j && i != --j; ++i) {
            long tmp = textPos[i];
            textPos[i] = textPos[j];
            textPos[j] = tmp;
        }
        for (int i = 0, j = size; i != j && i != --j; ++i) {
            byte tmp = charWidth[i];
            charWidth[i] = charWidth[j];
            charWidth[j] = tmp;
        }
    }

    /**
     * Only counters, bookmark position and the first character are reset; isParagFirstLine,
     * isTitleLine and whichTitleLine keep their values.
     */
    public void init() {
        size = 0;
        bookmark.txtPos = 0;
        txtWidth = 0;
        wordGap = 0;
        text[0] = 0;
    }

    // 是否为空行 （必须所有的字符都为空格才算空行）
    public boolean isBlank() {
        // A line with no characters also counts as blank.
        boolean res = true;
        for (int i = 0; i < size; ++i) {
            if (!TextEncoding.isChineseSpace(text[i])
                    && !TextEncoding.isSpace(text[i])) {
                res = false;
                break;
            }

        }
        return res;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    // 判断一句话是否结束 chr 表示换行断句后的一个字符
    public boolean isEndOfSentence(char chr) {
        // Judges from the last stored character and chr, the character after the break. An empty
        // line is never a sentence end.
        boolean res = true;
        if (!isEmpty()) {
            char p = text[this.size - 1];
            switch (p) {
                case '!':
                case '?':
                case '\uff01': // 全角感叹号
                case '\uff1f': // 全角问号
                    res = !(chr == '"' || chr == '\u201c' || chr == '\''); // 后面紧跟引号时不算结束
                    break;
                case '.':
                case '\u3002': // 全角句号
                    res = true;
                    break;
                default: {
                    if (TextEncoding.isNewLine(chr)
                            || TextEncoding.isUnicodeNewLine(chr)
                            || TextEncoding.isSpace(chr)
                            || TextEncoding.isChineseSpace(chr))
                        res = true;
                    else
                        res = false;
                    break;
                }
            }
        } else {
            res = false;
        }
        return res;
    }

    public boolean isWordBreak(char chr) {
        return size > 0 ? isWordBreak(text[size - 1], chr) : false;
    }

    /**
     * True when a break between the two characters would fall inside an English word: two letters,
     * or a letter beside a link letter.
     */
    public boolean isWordBreak(char last_chr, char chr) {
        return (TextEncoding.isEnglishLetter(last_chr) && TextEncoding
                .isEnglishLetter(chr))
                || (TextEncoding.isEnglishLetter(last_chr) && TextEncoding
                .isEnglishLinkLetter(chr))
                || (TextEncoding.isEnglishLinkLetter(last_chr) && TextEncoding
                .isEnglishLetter(chr));
    }

    // 将断开的单词复原
    public int doWordBreak(int left_width, Bookmark bmk) {
        // Scans backward from the second-to-last character over letters and link letters, then
        // cuts the line just after the first space or Chinese character. Example: "ab cde" (size
        // 6) stops at index 2, size becomes 3, bmk gets the position of 'c', and 3 is returned.
        // Any other character, or reaching index 0, returns -1 and leaves the line unchanged;
        // txtWidth is not reduced.
        int oldSize = size;
        int i = size - 1;
        while (i > 0) {
            if (TextEncoding.isEnglishLetter(text[i])
                    || TextEncoding.isEnglishLinkLetter(text[i])
                    || i >= size - 1) {
                i--;
                continue;
            }
            if (TextEncoding.isChineseSpace(text[i])
                    || TextEncoding.isSpace(text[i])
                    || TextEncoding.isChinese(text[i])) {
                size = i + 1;
                bmk.txtPos = textPos[size]; // 记录下一行开始的位置
                return oldSize - size;
            }
            break;
        }
        return -1;
    }

    /**
     * 获取某行的尾出bookmark
     */
    public Bookmark getLineTailBookmark() {
        // An empty line returns its own bookmark object rather than a new one.
        return isEmpty() ? bookmark : new Bookmark(textPos[size - 1]);
    }

    /**
     * 获取某行带内容的bookmark
     */
    public BookmarkWithContent getBookmarkWithContent() {
        BookmarkWithContent bm = new BookmarkWithContent(bookmark.txtPos);
        bm.setContent(text, size);
        return bm;
    }

    public void insertSpace(IDocument doc, int width, long cur_pos, byte gap) {
        insertSpace(doc, width, cur_pos, gap, (byte) 2);
    }

    // 缩进xx好字符，并设置字符的起始位置，字符宽度）
    public void insertSpace(IDocument doc, int width, long cur_pos, byte gap,
                            byte n) {
        for (byte i = 0; i < n; ++i)
            put(doc, ' ', width, cur_pos);

        // Every character now in the line gets width gap, not only the inserted spaces, and
        // txtWidth becomes size*gap. All inserted spaces share cur_pos.
        txtWidth = size * gap;
        for (int i = 0; i < size; ++i)
            charWidth[i] = gap;
    }
}
