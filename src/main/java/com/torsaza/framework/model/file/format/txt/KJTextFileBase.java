/*
 * Base for single-file text sources. It owns the random-access handle and answers every
 * composite-file query as a plain file would: no inner files, index -1, and itself counted as both
 * the first and last inner file. Subclasses supply the text itself, and close also runs from
 * finalize.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

public abstract class KJTextFileBase implements IKJTextFile {

	protected IRandomAccessFile file;

	protected KJTextFileBase() {
		this(null);
	}

	protected KJTextFileBase(IRandomAccessFile file) {
		this.file = file;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public boolean close() {
		boolean bOk = false;
		// Returns true only when a handle was open; the handle is then dropped, so isOpen becomes
		// false.
		if (isOpen()) {
			file.close();
			file = null;
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean isOpen() {
		return file != null && file.isOpen();
	}

	@Override
	public long getLength() {
		// A closed file reports length 0, and getFilePath below returns null.
		return isOpen() ? file.getLength() : 0;
	}

	@Override
	public CharSequence getFilePath() {
		return isOpen() ? file.getFilePath() : null;
	}

	@Override
	public CharSequence getCompositeFilePath() {
		return null;
	}

	@Override
	public boolean isCompositeFile() {
		return false;
	}

	@Override
	public boolean isFirstInnerFile() {
		return true;
	}

	@Override
	public boolean isLastInnerFile() {
		return true;
	}

	@Override
	public List<InnerFileInfo> getInnerFiles() {
		return null;
	}

	@Override
	public InnerFileInfo getCurOpenInnerFile() {
		return null;
	}

	@Override
	public int getCurOpenInnerFileIndex() {
		return -1;
	}

	@Override
	public boolean openInnerFile(String name) {
		return false;
	}

	@Override
	public boolean isExistInnerFile(String name) {
		return false;
	}

	@Override
	public InnerFileInfo getPrevInnerFile() {
		return null;
	}

	@Override
	public InnerFileInfo getNextInnerFile() {
		return null;
	}

	@Override
	public List<InnerFileInfo> getCompositeFileChapters() {
		return null;
	}

	@Override
	public HyperLinks getHypterLinks() {
		return null;
	}

	@Override
	public String getHyperLinkPath(HyperLink link) {
		return null;
	}

}
