/*
 * Adds an encoder and a current text position to the base file handle, both cleared on close, plus
 * a helper that loads the whole underlying file into memory.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

public abstract class KJTextFile extends KJTextFileBase {

	protected ITextEncoding encoder;
	protected long txtCurPos;

	protected KJTextFile() {
		super();
	}

	protected KJTextFile(IRandomAccessFile file) {
		super(file);
	}

	@Override
	public boolean close() {
		boolean bOk = false;
		if (isOpen()) {
			file.close();
			file = null;
			encoder = null;
			txtCurPos = 0;
			bOk = true;
		}
		return bOk;
	}

	@Override
	public void setTextPos(long pos) {
		// Only positions below the text length are accepted; with length 100, setTextPos(100) is
		// ignored and the old position is kept.
		if (pos < getTextLength()) {
			txtCurPos = pos;
		}
	}

	@Override
	public long getTextPos() {
		return txtCurPos;
	}

	@Override
	public ITextEncoding getEncoder() {
		return encoder;
	}

	@Override
	public List<BookmarkWithContent> getAllChapters() {
		return null;
	}

	@Override
	public boolean canBuildChapters() {
		return true;
	}

	@Override
	public HyperLinks getHypterLinks() {
		return null;
	}

	/**
	 * Memory-backed files return their data directly. Others are read from offset 0 into an array
	 * of the file length narrowed to int. Returns null when the file is closed or on any
	 * exception.
	 */
	public byte[] readWholeFile() {
		try {
			if (file != null && file.isOpen()) {
				if (file.isMemFile()) {
					return file.getMemFileData();
				} else {
					file.seek(0);
					byte[] results = new byte[(int) file.getLength()];
					if (results != null) {
						file.read(results);
						return results;
					}
				}
			}
		} catch (Exception e) {

		}
		return null;
	}
}
