/*
 * Presents the pictures of a UMD picture document as numbered inner files. open runs UmdParser in
 * picture mode over the supplied random-access file and names one entry PIC1, PIC2 and so on for
 * each picture block. openInnerFile reads the block with the same index into memory and opens it
 * through the picture factory under the BMP type. The random-access file stays open between these
 * calls and is shared by both.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.RandomAccessMemFile;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;

import java.util.ArrayList;
import java.util.Iterator;

public class UmdPicFileInfo extends CompositeFileInfo {

	private IRandomAccessFile	file;
	private UmdFileInfo			umdInfo	= new UmdFileInfo();

	public UmdPicFileInfo(IRandomAccessFile file) {
		this.file = file;
	}

	@Override
	public boolean open(String file) {
		close();
		boolean ret = false;
		// Returns false when no file was supplied or it fails to open. innerFiles stays null when
		// the document has no picture blocks.
		if (this.file == null || !this.file.open(file))
			return ret;
		UmdParser parser = new UmdParser();
		if (parser.open(this.file, umdInfo, UmdParser.OPENMODE_PIC)){
			int i = 0;
			Iterator<FileBlockInfo> it = umdInfo.zipSegs.blocks.iterator();
			while (it.hasNext()){
				if (innerFiles == null) {
					innerFiles = new ArrayList<InnerFileInfo>();
				}
				it.next();
				String innerPath = "PIC" + Integer.toString(++i);
				innerFiles.add(new InnerFileInfo(innerPath, innerPath, (short) 1, true));
			}
			
			composeFilePath = file;
			ret = true;
		}
		return ret;
	}

	@Override
	public IKJPicFile openInnerFile(int index) {
		// Entry index i maps directly to block i because both lists are built in the same order.
		if (innerFiles == null || index >= innerFiles.size())
			return null;
		IKJPicFile ret = null;
		FileBlockInfo blockInfo = umdInfo.zipSegs.blocks.get(index);
		
		byte[] buf = new byte[(int) blockInfo.zipLength];
		if (buf != null){
			file.seek(blockInfo.filePos);
			file.read(buf);
	
			String filePath = KJFileUrl.makePath(composeFilePath, innerFiles.get(index).innerFilePath);
			ret = (IKJPicFile) KJFileFactory.createKJPicFile("BMP", new RandomAccessMemFile(buf, filePath));
			// A picture that fails to open is closed and null is returned. Only a successful open
			// updates the current index and path.
			if (ret == null || !ret.open(filePath)) {
				if (ret != null)
					ret.close();
				ret = null;
			} else {
				curOpenFileIndex = index;
				curOpenFileFullPath = filePath;
			}
		}

		return ret;
	}

	@Override
	public boolean close() {
		// The parsed block list is reset only when the underlying file was open.
		if (file != null && file.isOpen()) {
			file.close();
			umdInfo = new UmdFileInfo();
		}
		return super.close();
	}
}
