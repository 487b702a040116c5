/*
 * Walks text one "\n"-separated paragraph at a time and tracks each paragraph's character range in
 * the original string. getNext skips paragraphs StringUtil.isEmpty reports as empty but still
 * counts their newline in the offset. It keeps the current and previous paragraph so getPositions
 * can return either one's start and end. getPre and getPraReadIndex read the paragraph before the
 * current one.
 */
package com.torsaza.framework.os.android.vicereading;

import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 用于按段读取数据
 */
public class StringReader {
	String[] paragraphs;
	/**
	 * Character offset into the original text; mPos and index advance together in getNext, while
	 * setPos changes only mPos and so shifts every later range.
	 */
	int mPos = 0;
	int index = 0;
	Paragraph current;
	Paragraph pre;

	public StringReader(String text) {
		this.mPos = 0;
		if (!StringUtil.isEmpty(text))
			this.paragraphs = text.split("\n");
	}

	public int getPos() {
		return mPos;
	}

	public void setPos(int pos) {
		this.mPos = pos;
	}

	/**
	 * 获取当前段落内容
	 */
	public String getCurrent() {
		return current == null ? "" : current.getText();
	}

	/**
	 * 获取下一段落文本块，需要累加偏移量
	 */
	public String getNext() {
		// Past the end, or for empty input, the current paragraph moves to pre and "" is returned.
		if (paragraphs == null || index >= paragraphs.length){
			pre = current;
			current = null;
			return "";
		}
		String ret = null;
		int length;
		// Adds one for the newline before each paragraph after the first; for "ab\n\ncd", "ab"
		// gets range 0–2 and "cd" gets 4–6.
		if (index > 0)
			mPos++;
		ret = paragraphs[index++];
		while (StringUtil.isEmpty(ret) && index < paragraphs.length) {
			mPos++;
			ret = paragraphs[index++];
		}
		pre = current;
		if (ret != null) {
			length = ret.length();
			// paraIndex is the index after the increment, so it is one-based.
			current = new Paragraph(mPos, length, ret, index);
			mPos += length;
		} else {
			current = null;
		}
		return ret;
	}

	/**
	 * 获取上一段落文本块
	 */
	public String getPre() {
		return pre != null ? pre.getText() : "";
	}
	
	public int getPraReadIndex() {
		return pre.paraIndex;
	}

	public class Paragraph {
		int len = 0;
		int start = 0;
		int paraIndex=0;
		String content="";

		public Paragraph() {
		}

		public Paragraph(int pos, int len, String content,int paraIndex) {
			this.len = len;
			this.start = pos;
			this.content=content;
			this.paraIndex=paraIndex;
		}

		public String getText() {
			return content;
		}

		public int[] getPos() {
			// Returns {start, end}, with end exclusive.
			return new int[] { start, start + len };
		}
	}

	public int[] getPositions(boolean isPre) {
		// falls back to the current paragraph when there is no previous one
		if (isPre && pre != null)
			return pre.getPos();
		if (current != null)
			return current.getPos();
		return null;
	}
}
