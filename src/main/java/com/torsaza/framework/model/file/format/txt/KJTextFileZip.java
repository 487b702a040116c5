/*
 * Text book inside a ZIP archive, whose entries ZipTxtFileInfo supplies to the composite text
 * file; reported as ZIP.
 */
package com.torsaza.framework.model.file.format.txt;

// zip: 压缩包内的文本书（txt/umd/pdb/htm），逐个作为内部文件打开
public class KJTextFileZip extends KJCompositeTextFile {
    public KJTextFileZip() {
        super(new ZipTxtFileInfo());
    }

    @Override
    public CharSequence getFormatName() {
        return "ZIP";
    }
}
