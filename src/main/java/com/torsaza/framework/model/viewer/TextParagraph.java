package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.TextEncoding;

/******************************************************************************/
/**
 * @file TextParagraph.java
 * @brief text paragraph instance is a piece in text file, that is a piece of
 *        original text between two CRLF words. but various text lines are
 *        generated from one paragraph.
 * 
 *        目前段落的默认长度为1024
 * */
/******************************************************************************/

public final class TextParagraph {

	public static final int MAX_WORD_COUNT = 1024; /** 默认最多字数 */

	public char[] text; /** 实际的文本数据 */
	public long[] textPos; /** 实际的文本position */
	public int maxCount;/** 最大可放下的字数 */
	public int curCount;/** 当前已放下的字数 */

	public TextParagraph() {
		this(MAX_WORD_COUNT);
	}

	public TextParagraph(final int max) {
		text = new char[max];
		textPos = new long[max];
		maxCount = max;
		curCount = 0;
	}

	/** 初始化data，通过已经存在的段落TextParagraph tp */
	public TextParagraph(final TextParagraph tp) {
		// Arrays are cloned so the copy never shares storage with tp.
		text = tp.text.clone();
		textPos = tp.textPos.clone();
		maxCount = tp.maxCount;
		curCount = tp.curCount;
	}

	/** insert character into current paragraph */
	public boolean put(final char c, final long txtPos) {
		// Returns false when full; the character is then not stored.
		if (curCount < maxCount) {
			text[curCount] = c;
			textPos[curCount++] = txtPos;
			return true;
		}

		return false;
	}

	/** reverse all words in paragraph */
	public void reverse() {
		char tmpw;
		long tmpp;
		if (!isEmpty()) /* swap both side words and positions */{
			// j is decremented before the check, so the loop stops when the indexes meet or cross,
			// e.g. curCount 4 swaps (0,3) and (1,2). Positions are swapped the same way so each
			// stays with its character.
			for (int i = 0, j = curCount; i != j && i != --j; ++i) {
				tmpw = text[i];
				text[i] = text[j];
				text[j] = tmpw;
			}
			for (int i = 0, j = curCount; i != j && i != --j; ++i) {
				tmpp = textPos[i];
				textPos[i] = textPos[j];
				textPos[j] = tmpp;
			}
		}
	}

	/**
	 * trim space in the start of paragraph.
	 * 
	 * @remark: 段落开头有空格的情况下使用
	 */
	public void trimSpace() {
		int i = 0;
		for (; i < curCount; ++i) {
			if (!TextEncoding.isChineseSpace(text[i]) && !TextEncoding.isSpace(text[i])) {
				break; /* found first non-blank word */
			}
		}
		if (i > 0) {
			int j = 0;

			// Shifts the rest left, keeping text and textPos aligned; an all-blank paragraph ends
			// with curCount 0.
			for (; j < curCount - i; ++j) {
				text[j] = text[j + i];
				textPos[j] = textPos[j + i];
			}
			curCount -= i;
		}
	}

	/** check paragraph contains only blank words */
	public boolean isBlank() {
		// An empty paragraph counts as blank.
		good: {
			not: {
				for (int i = 0; i < curCount; ++i) {
					if (!TextEncoding.isChineseSpace(text[i]) && !TextEncoding.isSpace(text[i])) {
						break not; /* found not blank word */
					}
				}
				break good; /* not found not blank word */

			}
			return false; /* found not blank word */
		}
		return true; /* not found not blank word */
	}

	/** check paragraph if contain words */
	public boolean isEmpty() {
		return curCount == 0; /* hold no words is empty */
	}

	/** set paragraph be empty */
	public void setEmpty() {
		// Only the count is reset; array contents stay.
		curCount = 0; /* set no words is empty */
	}

	/** check paragraph if full */
	public boolean isFull() {
		return maxCount == curCount; /* hold full words is full */
	}
}
