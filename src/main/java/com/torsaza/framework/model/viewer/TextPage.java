/*
 * Holds the lines laid out for one screen of text and derives page-level facts from them: first
 * and last bookmarks, the middle line's text range, the links and annotations overlapping the
 * page, plain text and reading paragraphs. Lines enter through addLine, addEmptyLine and
 * insertHeader, and are returned to TextLinePool by clear, removeFirstLine and removeLastLine.
 * calcFirstLinePos and calcLastLinePos place the text block vertically from the setting's text
 * area and font, recording startY and endY. The scroll methods shift
 * setting.txtSetting.curRowOffset and report in a ScrollResult how many lines the caller should
 * add or remove.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.vicereading.ReadingParagraph;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************/
/**
 * @file TextPage.java
 * @brief 对象描述一页文本/文档
 */
/******************************************************************************/

public final class TextPage {

	public List<TextLine> lines = new ArrayList<TextLine>(); // 构成文本页面的各行,也就是屏幕上的所有行记录

	public int numsOfPage; // 从指定行开始取得的文本长度

	public int endY, startY; // 屏幕文本页面结束/开始位置

	public int maxLineCount; // 一页包含的最大行数

	public int maxLineWidth; // 最大行宽(像素点数)
	HyperLinks links; // 超链接
	Annotations annotations; // 文档标注
	TextRange selection; // 被标记选择的文本
	/**
	 * Scratch points reused by the scroll and location methods; their coordinates are overwritten
	 * on every call.
	 */
	Point start, end;
	Rect rc; // 计算文本布局位置的临时变量
	Bookmark _bm; // 用于getBookmark返回时减少实例化
	public int titleLineEnd, emptyLineEnd; // 标题行的结束位置, 内容空行的结束位置
	public boolean isAdvertPage; // 是否为广告页

	/**
	 * These 16-line, 50-pixel defaults stay in force until init or calcLayout replaces them.
	 */
	public TextPage() {
		maxLineCount = 16;
		maxLineWidth = 50;

		start = new Point();
		end = new Point();
		rc = new Rect();
		_bm = new Bookmark();
		titleLineEnd = -1;
		emptyLineEnd = 2;
		isAdvertPage = false;
	}

	/** 返回页面上的所有超链接 */
	public HyperLinks getLinks() {
		return links;
	}

	/** 返回页面上的所有标注 */
	public Annotations getAnnotations() {
		return annotations;
	}

	public TextRange getSelection() {
		return selection;
	}

	/**
	 * 获得一页中的首个书签.
	 * 
	 * @return 返回该页的首个书签
	 */
	public Bookmark getBookmark() {
		// The result is the shared _bm, so the next call overwrites it; only txtPos and percent
		// are copied from the first line, and an empty page gives null.
		Bookmark bm = null;
		if (lines.size() > 0) {
			bm = lines.get(0).bookmark;
			_bm.txtPos = bm.txtPos;
			_bm.percent = bm.percent;

			bm = _bm;
		}
		return bm;
	}

	/** 获得一页中的末行首个书签 */
	public Bookmark getLastLineBookmark() {
		Bookmark bm = null;
		if (lines.size() > 0) {
			TextLine ln = lines.get(lines.size() - 1);
			bm = new Bookmark(ln.bookmark);
		}
		return bm;
	}

	/** 获得一页中的末字的书签 */
	public Bookmark getLastWordBookmark() {
		Bookmark bm = null;
		if (lines.size() > 0) {
			TextLine ln;
			// Scanning upward skips trailing null or empty lines; the bookmark is the position of
			// the last character of the last non-empty line, or null if none exists.
			for (int i = lines.size() - 1; i >= 0; --i) {
				if ((ln = lines.get(i)) != null && !ln.isEmpty()) {
					bm = new Bookmark(ln.textPos[ln.size - 1]);
					break;
				}
			}
		}

		return bm;
	}

	/** 获得一页中的首个书签和内容 */
	public BookmarkWithContent getBookmarkWithContent() {
		BookmarkWithContent bmc = null;
		TextLine ln;
		BookmarkWithContent bmcln;
		// The result joins the first two lines with a newline; it is null if the page is empty or
		// the second line is null.
		if (lines.size() > 0 && (ln = lines.get(0)) != null) {
			bmc = ln.getBookmarkWithContent();
			if (lines.size() > 1) {
				bmc.addWithoutTranslate('\n'); /* new line split */
				if ((ln = lines.get(1)) == null) {
					bmc = null;
				} else {
					bmcln = ln.getBookmarkWithContent();
					for (int i = 0; i < bmcln.getContentLength(); ++i)
						bmc.add(bmcln.content.charAt(i));
				}
			}
		}
		return bmc;
	}

	public void copySetting(TextPage ps) {
		// Dimensions are copied only onto an empty page, so a page that already holds lines keeps
		// its own layout.
		if (isEmpty()) {
			maxLineCount = ps.maxLineCount;
			maxLineWidth = ps.maxLineWidth;
		}
	}

	/** 是否是首页 */
	public boolean isFirstPage() {
		if (lines.size() == 0) {
			return false;
		} else {
			// A page counts as first only when its first line starts at text position 0; an empty
			// page never does.
			return lines.get(0).bookmark.txtPos == 0;
		}

	}

	public boolean isFull() {
		return lines.size() == maxLineCount;
	}

	public boolean isScrollFull() {
		// 滚动时页面比最大行数多保留两行
		return lines.size() >= maxLineCount + 2;
	}

	public boolean isEmpty() {
		return lines.size() == 0;
	}

	/**
	 * 初始化该页面的字体等设置
	 * 
	 * @param lineCount
	 *            每页包含最大行数
	 * @param lineWidth
	 *            每页最大行宽
	 */
	public void init(final int lineCount, final int lineWidth) {
		// Lines are dropped here without being handed back to TextLinePool, unlike clear.
		lines.clear();
		clearSelection();

		maxLineCount = lineCount;
		maxLineWidth = lineWidth;
	}

	/** 释放所有有效数据（行） */
	public void clear() {
		try {
			for (TextLine ln : lines) {
				TextLinePool.free(ln);
			}
			lines.clear();
			clearSelection();
		} catch (final Exception e) {
		}
	}

	/** 增加一空行 */
	public void addEmptyLine(final boolean append) {
		final TextLine ln = TextLinePool.alloc();
		if (append) {
			lines.add(lines.size(), ln);
		} else {
			lines.add(0, ln);
		}
	}

	public void addLine(final TextLine ln) {
		if (ln != null) {
			lines.add(lines.size(), ln);
		}
	}

	public void removeFirstLine() {
		if (!isEmpty()) {
			// The removed line goes back to the pool, so callers must not keep references to it.
			TextLinePool.free(lines.remove(0));
		}
	}

	public void removeLastLine() {
		if (!isEmpty()) {
			TextLinePool.free(lines.remove(lines.size() - 1));
		}
	}

	public TextRange getMidLine() {
		TextRange range = null;
		TextLine ln;
		if (!isEmpty()) {
			// The search runs from the middle index up to the top, then below the middle. With 5
			// lines it checks 2, 1, 0, then 3, 4. The range spans the line's first position to its
			// last position plus one, and is null if every line is empty.
			for (int i = lines.size() / 2; i >= 0; --i) {
				ln = lines.get(i);
				if (ln.size > 0) {
					range = new TextRange(ln.textPos[0], ln.textPos[ln.size - 1] + 1);
					break;
				}
			}
			if (range == null) {
				for (int i = lines.size() / 2 + 1; i < lines.size(); ++i) {
					ln = lines.get(i);
					if (ln.size > 0) {
						range = new TextRange(ln.textPos[0], ln.textPos[ln.size - 1] + 1);
						break;
					}
				}
			}
		}

		return range;
	}

	/** 设置字体环境 */
	public void initFontEnv(IDocument doc, final ViewerSetting setting) {
		// The render must implement ITextDocumentRender or this cast throws ClassCastException.
		final ITextDocumentRender rend = (ITextDocumentRender) doc.getDocRender();
		if (rend != null) {
			rend.iniFontEnv(setting);
		}
	}

	/** 恢复字体环境 */
	public void restoreFontEnv(IDocument doc, final ViewerSetting setting) {
		final ITextDocumentRender rend = (ITextDocumentRender) doc.getDocRender();
		if (rend != null) {
			rend.restoreFontEnv(setting);
		}
	}

	/** insert text line at header of this page. */
	public void insertHeader(IDocument doc, final TextParagraph para, final long txtPos, final ViewerSetting setting) {
		// Each new wrapped line is inserted at index 0 of insertlines, so the list holds the
		// paragraph's last line first. Adding them one by one at the top of the page therefore
		// keeps the reading order. When the page fills, the paragraph's earliest lines are the
		// ones left out.
		if (!isFull()) {
			final List<TextLine> insertlines = new ArrayList<TextLine>();
			if (setting.txtTypeset.isFirstLineIndent) {
				// Leading blanks are trimmed so that the indent inserted below is not added on top
				// of existing spaces.
				para.trimSpace();
			}
			if (para.isBlank()) {
				insertlines.add(0, new TextLine());
				// A blank paragraph becomes one line holding a single space at txtPos.
				insertlines.get(0).put(doc, ' ', maxLineWidth, txtPos);
			} else {
				insertlines.add(0, new TextLine());
				if (setting.txtTypeset.isFirstLineIndent) {
					insertlines.get(0).insertSpace(doc, maxLineWidth, para.textPos[0], (byte) setting.txtTheme.font.size);
				}

				for (int i = 0; i < para.curCount;) {
					// put returns false when the character does not fit; i is not advanced, so the
					// character is retried on the next new line.
					if (insertlines.get(0).put(doc, para.text[i], maxLineWidth, para.textPos[i])) {
						++i;
					} else {
						final TextLine ln = insertlines.get(0);
						if (setting.txtTypeset.isWordBreak && i > 0 && ln.isWordBreak(para.text[i - 1], para.text[i])) {
							final Bookmark dummy = new Bookmark();
							// i is moved back by the count doWordBreak returns, so that many
							// characters are put again on the new line.
							final int nbsp = ln.doWordBreak(maxLineWidth, dummy);
							if (nbsp > 0) {
								i -= nbsp;
							}
						}
						insertlines.add(0, new TextLine()); /* new line */
					}
				}
			}
			for (TextLine ln : insertlines) {
				if (isFull()) {
					break;
				} else {
					lines.add(0, ln);
				}
			}
		}
	}

	public void findLink(HyperLinks links) {
		if (links == null || links.isEmpty() || isEmpty()) {
			this.links = null;
		} else {
			// Only links overlapping the span from the first line's bookmark to the last line's
			// tail bookmark are kept; the field becomes null when either side is empty.
			this.links = links.intersect(
					new HyperLink(lines.get(0).bookmark.txtPos, lines.get(lines.size() - 1).getLineTailBookmark().txtPos));
		}
	}

	public void findAnnotation(Annotations annotations) {
		if (annotations == null || annotations.isEmpty() || isEmpty()) {
			this.annotations = null;
		} else {
			this.annotations = annotations.intersect(new Annotation(lines.get(0).bookmark.txtPos,
					lines.get(lines.size() - 1).getLineTailBookmark().txtPos));
		}
	}

	public void clearSelection() {
		selection = null;
	}

	public void setSelection(final TextRange range) {
		selection = range;
	}

	public void calcLayout(final ViewerSetting setting) {
		final int[] wh = { 0, 0 };
		// layout fills wh with the width at index 0 and the line count at index 1, which become
		// maxLineWidth and maxLineCount; init also clears the lines and the selection.
		setting.layout(wh); /* use setting to calculate display region */
		init(wh[1] /* fixed point height */, wh[0] /* fixed point width */);
	}

	/**
	 * 在印刷页面上任意点上计算第一行起点位置在屏幕上的坐标. 并设置该页的起始指示.
	 */
	public void calcFirstLinePos(final Point p, final ViewerSetting setting) {
		final TextFont tf = setting.txtTheme.font;
		final Rect rc2 = setting.getTextArea(false);

		// This centres the line horizontally: an area at left 0 with width 720 and a line width of
		// 680 gives x = 20.
		p.x = rc2.left + (rc2.width() - maxLineWidth) / 2;

		final int hgtneed = tf.getHeight() * maxLineCount;
		final int hgtleft = rc2.height() - hgtneed;
		// Half of the leftover height plus rowGap sets the top margin, and a positive row offset
		// moves text up. For example, height 1000 with font height 40 × 16 lines leaves 360; with
		// rowGap 8 and offset 0, y = top + 184.
		p.y = (hgtleft + tf.rowGap) / 2 - setting.txtSetting.getCurRowOffset();
		p.y += rc2.top;
		startY = p.y;
	}

	/**
	 * 在印刷页面上任意点上计算第一行起点位置在屏幕上的坐标. 并设置该页的起始指示.
	 */
	public void calcFirstLinePos(final Point p, int lineCount, final ViewerSetting setting) {
		final TextFont tf = setting.txtTheme.font;
		final Rect rc2 = setting.getTextArea(false);

		// A page other than the first is always placed as if it held maxLineCount lines, so a
		// short page starts at the same y as a full one.
		if (!isFirstPage() && lineCount < maxLineCount) {
			lineCount = maxLineCount;
		}
		p.x = rc2.left + (rc2.width() - maxLineWidth) / 2;

		// Only a first page measuring exactly its own line count uses calculateActualHeight, which
		// accounts for taller title lines.
		if (isFirstPage() && lineCount == lines.size()) {
			final int hgtneed = calculateActualHeight(lineCount, setting);
			final int hgtleft = rc2.height() - hgtneed;
			p.y = (hgtleft + tf.rowGap) / 2 - setting.txtSetting.getCurRowOffset();
		} else {
			final int hgtneed = tf.getHeight() * lineCount;
			final int hgtleft = rc2.height() - hgtneed;
			p.y = (hgtleft + tf.rowGap) / 2 - setting.txtSetting.getCurRowOffset();
		}
		p.y += rc2.top;
		startY = p.y;
	}

	/** 计算最后一行的位置 */
	public void calcLastLinePos(final Point p, final boolean glbnum, final ViewerSetting setting) {
		// glbnum selects the page's actual line count instead of maxLineCount; endY becomes the
		// first line's y plus the block height.
		final int n = (glbnum) ? (lines.size()) : (maxLineCount);
		calcFirstLinePos(p, n, setting);
		if (isFirstPage() && glbnum) {
			p.y += calculateActualHeight(n, setting);
		} else {
			p.y += n * setting.txtTheme.font.getHeight();
		}

		endY = p.y;
	}

	public int calculateActualHeight(final int num, final ViewerSetting setting) {
		final TextFont tf = setting.txtTheme.font;
		int actualHeight = 0;
		for (int i = 0; i < num; i++) {
			// lines.get is reached only for indices below titleLineEnd, where title lines take 1.5
			// times the height (40 becomes 60) unless the static scrollToNextChapter flag is set.
			if (i < titleLineEnd && lines.get(i).isTitleLine && !TextDocument.scrollToNextChapter)
				actualHeight += tf.getHeight() * 3 / 2;
			else
				actualHeight += tf.getHeight();
		}
		return actualHeight;
	}

	public void scrollPixel(final ScrollResult sr, final ViewerSetting setting) {
		// If the top line has risen at least one font size above the area, one line is reported
		// for removal and the offset is rebased. For example, with an unshifted y of 100, offset
		// 50 and height 40, start.y is 50 and topOrg is 90, so the offset becomes 10.
		setting.txtSetting.curRowOffset += setting.txtSetting.curScrollMode.scrollPixels;
		calcFirstLinePos(start, setting);
		calcLastLinePos(end, false, setting);

		final Rect rc = setting.getTextArea(false);
		if (rc.top - start.y >= setting.txtTheme.font.size) {
			sr.removeLinesCount = 1;
			final int topOrg = start.y + setting.txtTheme.font.getHeight();
			setting.txtSetting.curRowOffset = 0;
			calcFirstLinePos(start, setting);
			setting.txtSetting.curRowOffset = start.y - topOrg;
		} else {
			sr.removeLinesCount = 0;
		}

		// A line is requested once the bottom of the maxLineCount block reaches the area's bottom.
		if (end.y <= rc.bottom) {
			sr.addLinesCount = 1;
		} else {
			sr.addLinesCount = 0;
		}
	}

	public void scrollNormalDrag(final int offset, final ScrollResult sr, final ViewerSetting setting) {
		// Dragging down counts whole line heights pushed above the top (to remove) and free rows
		// below the end (to add); dragging up counts the reverse.
		setting.txtSetting.curRowOffset += offset;
		calcFirstLinePos(start, lines.size(), setting);
		calcLastLinePos(end, true, setting);

		final Rect rc = setting.getTextArea(false);
		if (offset >= 0) {
			sr.removeLinesCount = 0;
			while ((start.y + setting.txtTheme.font.getHeight()) < rc.top) {
				start.y += setting.txtTheme.font.getHeight();
				++(sr.removeLinesCount);
			}

			sr.addLinesCount = 0;
			while (end.y <= rc.bottom) {
				end.y += setting.txtTheme.font.getHeight();
				++(sr.addLinesCount);
			}
		} else {
			sr.addLinesCount = 0;
			while (start.y >= rc.top) {
				start.y -= setting.txtTheme.font.getHeight();
				++(sr.addLinesCount);
			}

			end.y -= setting.txtTheme.font.getHeight();
			sr.removeLinesCount = 0;
			while (end.y > rc.bottom) {
				end.y -= setting.txtTheme.font.getHeight();
				++(sr.removeLinesCount);
			}
		}

		// The net change is capped so that the page never exceeds maxLineCount + 2 lines, the
		// isScrollFull limit.
		int nsr = sr.addLinesCount - sr.removeLinesCount;
		if (lines.size() + nsr > maxLineCount + 2) {
			nsr = maxLineCount + 2 - lines.size();
		}
		// end is reused as scratch: the offset becomes the gap between the zero-offset position
		// for the new line count and the adjusted start.y, so the first line lands there.
		setting.txtSetting.curRowOffset = 0;
		calcFirstLinePos(end, lines.size() + nsr, setting);
		setting.txtSetting.curRowOffset = end.y - start.y;
		calcFirstLinePos(start, lines.size(), setting);
	}

	public void scrollDrop(final ScrollResult sr, final ViewerSetting setting) {
		// The offset is compared as whole rows before and after the step, and it wraps to 0 after
		// a full page height. With height 40 and step 10, going from 30 to 40 crosses from row 0
		// to row 1, so one line is removed and one added. Otherwise a line is added only when the
		// offset equals one step.
		final int offsetOld = setting.txtSetting.curRowOffset / setting.txtTheme.font.getHeight();
		setting.txtSetting.curRowOffset += setting.txtSetting.curScrollMode.scrollPixels;
		if (setting.txtSetting.curRowOffset >= setting.txtTheme.font.getHeight() * maxLineCount) {
			setting.txtSetting.curRowOffset = 0;
		}

		final int offsetNew = setting.txtSetting.curRowOffset / setting.txtTheme.font.getHeight();

		if (offsetOld != offsetNew) {
			sr.removeLinesCount = 1;
			sr.addLinesCount = 1;
		} else {
			sr.removeLinesCount = 0;
			sr.addLinesCount = ((setting.txtSetting.curRowOffset != setting.txtSetting.curScrollMode.scrollPixels) ? (0) : (1));
		}
	}

	public TextLine getLine(final int i) {
		TextLine line = null;
		// An out-of-range index gives null instead of throwing.
		if (i >= 0 && i < lines.size()) {
			line = lines.get(i);
		}

		return line;
	}

	/**
	 * 取得所指定的字符在屏幕上的位置,只限于处理正向书写.
	 * 
	 * @param lineIdx
	 *            行索引
	 * @param colIdx
	 *            字符索引,行内列索引
	 * @return 字符所在区域, 索引无效时为null
	 */
	public Rect getLocation(final int lineIdx, final int colIdx, final ViewerSetting setting) {
		Rect rc = null;
		// x adds up the widths and word gaps of the preceding characters. The returned Rect is the
		// shared field, overwritten by the next call, and its height is the font size rather than
		// the line height.
		if (lineIdx < lines.size() && lineIdx >= 0 && colIdx >= 0) {
			calcFirstLinePos(start, lines.size(), setting);
			final TextFont tf = setting.txtTheme.font;
			float x = start.x;
			int i = 0;
			final TextLine tl = lines.get(lineIdx);
			for (; i < colIdx; ++i) {
				x += tl.charWidth[i] + tl.wordGap;
			}

			this.rc.top = start.y + tf.getHeight() * lineIdx;
			this.rc.left = (int) x;
			this.rc.right = (int) (x + tl.charWidth[i]);
			this.rc.bottom = this.rc.top + tf.size;
			rc = this.rc;
		}

		return rc;
	}

	/** 返回TextPage的直观文本内容 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			final TextLine ln = lines.get(i);
			final String str = new String(ln.text, 0, ln.size);
			sb.append(String.format("Line %02d:", i + 1) + str + "\n");
		}

		return sb.toString();
	}

	/** 以行索引为起始，返回后续文本 */
	public String getTextFromLineIndex(final int lineIdx) {
		String text = null;
		try {
			String str;
			final StringBuilder sb = new StringBuilder();
			for (int i = lineIdx; i < lines.size(); i++) {
				final TextLine ln = lines.get(i);
				// On the first page, title lines longer than 100 characters are skipped. A line
				// starting with a space after earlier text begins on a new output line. numsOfPage
				// records the result's length, and an exception yields null.
				if (!(isFirstPage() && ln.isTitleLine && ln.size > 100)) { // 第一页中长度大于100的标题行不取
					str = new String(ln.text, 0, ln.size);
					if (str.indexOf(" ") == 0 && sb.length() > 0) {
						sb.append("\n" + str);
					} else {
						sb.append(str);
					}
				}
			}
			numsOfPage = sb.length();
			text = sb.toString();
		} catch (Exception e) {
		}
		return text;

	}

	/**
	 * Line ranges are inclusive, and a new paragraph starts at each non-empty line beginning with
	 * a space. For lines [A, " B", "", " C"] with no title this gives (0,0,0), (1,1,1) and
	 * (2,3,3): the empty line before " C" is cut from the second paragraph. A non-empty page
	 * always yields a final paragraph.
	 */
	public List<ReadingParagraph> getParagraphs() {
		List<ReadingParagraph> paras = new ArrayList<ReadingParagraph>();
		if (lines != null && lines.size() > 0) {
			int paraStart = 0;
			int paraEnd;
			int paraIndex = 0;
			TextLine preLine = null;
			TextLine lastLine = null;
			int startLine = 1;
			int count = 0;
			if (titleLineEnd > 2) {
				startLine = titleLineEnd;
				paraStart = titleLineEnd;
			}
			TextLine firstLine = lines.get(0);
			if (firstLine != null && firstLine.size == 0 && titleLineEnd <= 2) { // 第一页首行为空
				paraStart++;
			}
			for (int i = startLine; i < lines.size(); ++i) {
				TextLine line = lines.get(i);
				if (line.size == 0) {
					count++;
					preLine = line;
					continue;
				}

				// 判断首字符是否是空格
				if (TextEncoding.isSpace(line.text[0])) {
					paraEnd = i - 1;
					if (preLine != null && preLine.size == 0 && i != startLine) {
						paraEnd = paraEnd - count;
						count = 0;
					}

					if (paraEnd >= paraStart) {
						ReadingParagraph readingparagraph = new ReadingParagraph(paraIndex, paraStart, paraEnd);
						paras.add(readingparagraph);
						paraIndex++;
						paraStart = i;
					}
				}
				preLine = line;
				count = 0;
			}

			paraEnd = lines.size() - 1;
			lastLine = lines.get(lines.size() - 1);
			if (lastLine != null && lastLine.size == 0) {
				paraEnd = paraEnd - 1;
			}

			ReadingParagraph readingparagraph = new ReadingParagraph(paraIndex, paraStart, paraEnd);
			paras.add(readingparagraph);
		}
		return paras;
	}

}
