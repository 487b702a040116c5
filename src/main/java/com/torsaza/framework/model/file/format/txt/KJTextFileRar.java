/*
 * Text book inside a RAR archive; true asks RarTxtFileInfo for text entries, where KJPicFileRar
 * passes false.
 */
package com.torsaza.framework.model.file.format.txt;

// rar: 压缩包内的文本书（txt/umd），逐个作为内部文件打开
public class KJTextFileRar extends KJCompositeTextFile {
    public KJTextFileRar() {
        super(new RarTxtFileInfo(true));
    }

    @Override
    public CharSequence getFormatName() {
        return "RAR";
    }
}
