package com.torsaza.framework.os.android.vicereading;

/**
 * One paragraph of the page shown, for read-aloud: its index on the page and the first and last
 * line (inclusive) it covers in TextPage.lines.
 */
public class ReadingParagraph {
	public int index;
	public int startLine;
	public int endLine;

	public ReadingParagraph(int index, int startLine, int endLine) {
		this.index = index;
		this.startLine = startLine;
		this.endLine = endLine;
	}
}
