/*
 * Turns a file referenced from an OEB book into an image. A file with a gif, jpg or jpeg extension
 * is wrapped directly. Any other file is parsed as XML/HTML, and an img src or image xlink:href it
 * contains becomes the image, with the path resolved against the HTML file's directory.
 * imageFromFile creates a fresh reader for each call, and readHtmlImage resets the stored image
 * before parsing, so results never carry over.
 */
package org.geometerplus.fbreader.formats.oeb;

import org.geometerplus.fbreader.formats.util.MiscUtil;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLFileImage;
import org.geometerplus.zlibrary.core.util.MimeType;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

/**
 * 解析HTML中的img/image元素，得到FBReader内部使用的图像。
 */
class HtmlImageReader extends ZLXMLReaderAdapter {
	
	// ---------------------++ 静态方法 ++------------------
	
	/**
	 * 静态方法，检测一个ZLFile是否应该认为是一个图像然后创建一个ZLFileImage的对象，或者ZLFile应该作为一个HTML对象处理，
	 * 然后解析里面的img合并ZLFileImage对象
	 */
	static ZLFileImage imageFromFile(ZLFile file) {
		if (file == null) {
			return null;
		}

		final String extension = file.getExtension();
		// The comparison is case-sensitive, so an extension such as JPG, or any format not listed,
		// goes through HTML parsing instead.
		if ("gif".equals(extension) || "jpg".equals(extension) || "jpeg".equals(extension)) {
			return new ZLFileImage(MimeType.IMAGE_AUTO, file);
		} else {
			return new HtmlImageReader().readHtmlImage(file);
		}
	}
	
	// ---------------------++ 私有成员 ++------------------
	
	/**
	 * 记录文件在Html中的相对路径
	 * 如果是image标签加上xmlns:xlink="http://www.w3.org/1999/xlink"
	 */
	private String htmlDirPrefix;
	
	/**
	 * 记录解析出来的图片
	 */
	private ZLFileImage image;
	
	// ---------------------++ 私有方法 ++------------------
	
	/**
	 * 解析Html
	 */
	ZLFileImage readHtmlImage(ZLFile htmlFile) {
		htmlDirPrefix = MiscUtil.htmlDirectoryPrefix(htmlFile);
		image = null;
		// Parsing drives startElementHandler, which is the only place image is set; if no matching
		// element with an href is seen, null is returned.
		readQuietly(htmlFile);
		
		return image;
	}

	// ---------------------++ 续承实现 ++------------------
	
	@Override
	public boolean processNamespaces() {
		// Namespace processing lets the image element's href be looked up by the xlink namespace
		// URI.
		return true;
	}

	/**
	 * 识别在html中的元素只关心img与image元素
	 */
	@Override
	public boolean startElementHandler(String tagName, ZLStringMap attributes) {
		// Lowercasing the tag makes IMG and Image match as well.
		tagName = tagName.toLowerCase();
		String href = null;
		if ("img".equals(tagName) || "image".equals(tagName)) {
			href = "img".equals(tagName) ? attributes.getValue("src") : 
				getAttributeValue(attributes, "http://www.w3.org/1999/xlink", "href");
			// An element without the expected attribute is ignored, and false is returned.
			if (href != null) {
				// The decoded href is appended to the HTML file's directory prefix, so a relative
				// link resolves from the folder holding the HTML file.
				image = new ZLFileImage(MimeType.IMAGE_AUTO, 
						ZLFile.createFileByPath(htmlDirPrefix + MiscUtil.decodeHtmlReference(href)));
				return true;
			}
		}
		return false;
	}
	
}
