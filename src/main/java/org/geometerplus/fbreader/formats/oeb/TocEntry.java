/*
 * Immutable pair of a table-of-contents title and its target reference.
 */
package org.geometerplus.fbreader.formats.oeb;

class TocEntry {
	
	// 标题
	public final String Title;
	
	// 目标HTML与锚
	public final String HRef;
	
	public TocEntry(String title, String href ) {
		Title = title;
		HRef = href;
	}

}
