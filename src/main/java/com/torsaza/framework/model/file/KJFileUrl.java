/*
 * Represents a path that may point inside a container file, written as "outer|inner". parse()
 * splits such a string into filePath and innerFilePath, and makePath()/makeFullPath() join them
 * back. The remaining helpers compare, validate or reshape the outer path.
 */
package com.torsaza.framework.model.file;

import com.torsaza.framework.os.android.util.ValueUtil;

public final class KJFileUrl {
    public String filePath      = null;     // UTXT, CHM, PDF, TRD, PML                 : /aploas/aopjaa/ajopeiq.epub, 字符串不能为空
    public String innerFilePath = null;     // CHM,                                     : /aploas/aopjaa/ajopeiq.chm|hji$/aljas/index.htm !!!注意：字符串可以为空
                                            // CHM特定MemFile,                          : |rpmbuf.pml!!!
                                            // PDF, TRD, PML ,                          : book.pdf|38

    // 真实文件路径
    public KJFileUrl(String filePath) {
        this.filePath = filePath;
        this.innerFilePath = null;
    }

    // 真实文件路径及内部文件路径
    public KJFileUrl(String filePath, String inFilePath) {
        this.filePath = filePath;
        this.innerFilePath = inFilePath;
    }

    public static KJFileUrl parse(String fileUrl) {
        if (ValueUtil.isStrNotEmpty(fileUrl)) {
            // Only the first '|' splits, so later bars stay in the inner part. A '|' at index 0
            // gives pos 0, which is not treated as a separator, so the whole string becomes
            // filePath.
            int pos = fileUrl.indexOf('|');
            if (pos > 0) return new KJFileUrl(fileUrl.subSequence(0, pos).toString(), fileUrl.subSequence(pos + 1, fileUrl.length()).toString());
        }
        return new KJFileUrl(fileUrl);
    }

	/**
	 * 前端的图片地址统一为 filePath + "/" + innerFilePath，
     * filePath 为 "/" 时不再添加分隔符
	 */
    public static String toImgPath(String fileUrl) {
        try {
            if (fileUrl != null) {
                KJFileUrl url = parse(fileUrl);
                if(null != url) {
                    // Joins with "/" unless the outer path is exactly "/". For example, "/|a.png"
                    // gives "/a.png" and "/book.chm|img/a.png" gives "/book.chm/img/a.png".
                    return  url.filePath.equalsIgnoreCase("/") ? 
                             (url.filePath + url.innerFilePath)  : (url.filePath + "/" + url.innerFilePath); }
            }
        } catch (Exception | Error e) {}
        return null;
    }
    
    /**
     * 判断是否为复合路径名
     * @param pathStr -- 路径字符串
     */
    public static boolean isCompositePath(String pathStr) {
        return pathStr.indexOf('|') > 0;
    }

    public String makeFullPath() {
        return makePath(filePath, innerFilePath);
    }

    public static String makePath(String filePath, String innerFilePath) {
        // A null outer path yields null and a null inner path yields the outer path alone, so
        // parse(makePath(a, b)) restores a and b when a contains no '|'.
        return filePath == null ? null : innerFilePath == null ? filePath : new String(filePath + "|" + innerFilePath);
    }

    public String getRealFilePath() {
        return filePath;
    }
    
    /**
     * 路径以 "EPUB2" 结尾时去掉末尾的 "2"
     */
    public String getRealFilePath2() {
        // For "/x/book.epub2" this returns "/x/book.epub". The match ignores case, and only the
        // final character is dropped.
        if(filePath != null && filePath.length() > 1 && (filePath.toUpperCase().endsWith("EPUB2"))) {
            return filePath.substring(0, filePath.length() - 1);
        } else return filePath; 
    }

    /**
     * 是否为复合文件
     */
    public boolean isCompositeFile() {
        return filePath != null && innerFilePath != null;
    }

    public boolean isValid() {
        return filePath != null;
    }

	// 判断是否是WEB的形式的文本路径
    public boolean isWebTextFile() {
        return isValid() && filePath.startsWith("/website/");
    }

    public boolean isSameResource(KJFileUrl fileUrl) {
        // Paths of different length are rejected before the case-insensitive comparison. Both URLs
        // must have a non-null filePath to match.
        return isValid() && fileUrl.isValid() ?
                (filePath.length() == fileUrl.filePath.length() ? filePath.equalsIgnoreCase(fileUrl.filePath) : false) : false;
    }
}
