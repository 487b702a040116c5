/*
 * FileFilter for scanning folders for book files: accept keeps files that pass a minimum-size
 * step, an optional name keyword and an extension check. It also adds each non-hidden directory it
 * sees to dir. setFilter or init must run before accept meets a directory, because dir starts
 * null.
 */
package com.torsaza.framework.os.android.ui.activity;

import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class BookNewFilter implements FileFilter {

	/**
	 * 文件类型
	 */
	private int fileType = -1;
	/**
	 * 关键字
	 */
	private String key;
	/**
	 * 遍历时遇到的非隐藏目录
	 */
	public ArrayList<File> dir;

	/**
	 * 文件大小
	 */
	private int fileSize;

	public void setFilter(int type, String key, int size) {
		this.fileType = type;
		this.key = key;
		this.fileSize = size;
		init();
	}

	private final String format[] = new String[] { "TXT", "UMD", "CHM", "EPUB",
			"KEB", "RAR", "CBZ", "PDF", "HTML", "HTM", "ZIP" };

	/**
	 * 文件大小数组
	 */
	private final long[] sizes = new long[] { 1024l, 2048l, 5 * 1024l,
			10 * 1024l, 20 * 1024l, 50 * 1024l, 100 * 1024l };
	private Pattern pattern = Pattern.compile(
			".*?\\.(?:txt|umd|chm|epub|keb|rar|cbz|pdf|html|htm|zip)$",
			Pattern.CASE_INSENSITIVE);

	@Override
	public boolean accept(File pathname) {
		boolean res = false;
		if (pathname.isFile()) {
			// fileSize indexes sizes; for example 2 rejects files under 5120 bytes. A value
			// outside 0 to 6 disables the size check.
			if (fileSize > -1 && fileSize < sizes.length
					&& pathname.length() < sizes[fileSize]) {
				return false;
			}
			String fileName = pathname.getName();
			int e = fileName.lastIndexOf(".");
			res = e >= 0;
			if (res) {
				if (!StringUtil.isEmpty(key)) {
					int start = fileName.indexOf(key);
					// The keyword must start at or before the last dot, so it cannot be found only
					// in the extension.
					if (start < 0 || start > e) {
						return false;
					}
				}
				// A negative fileType accepts any of the listed extensions. An index beyond format
				// leaves res true, so then any file with a dot passes.
				if (fileType < 0) {
					res = pattern.matcher(fileName).matches();
				} else if (fileType >= 0 && fileType < format.length) {
					res = isSuffix(e, fileName, format[fileType]);
				}
			}
		} else if (!pathname.isHidden()) {
			dir.add(pathname);
		}
		return res;
	}

	/**
	 * 初始化数据
	 */
	public void init() {
		dir = new ArrayList<File>();
	}

	/**
	 * 判断后缀名
	 * 
	 * @param i
	 * @param pathname
	 * @param format
	 * @return boolean
	 */
	private boolean isSuffix(int i, String pathname, String format) {
		String fileType1 = pathname.substring(i + 1);
		if (fileType1.equalsIgnoreCase(format)) {
			return true;
		}
		return false;
	}
}
