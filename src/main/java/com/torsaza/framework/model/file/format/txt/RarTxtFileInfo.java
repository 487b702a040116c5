/*
 * Exposes the entries of a RAR archive as the inner files of a composite document, using junrar.
 * open first releases any earlier archive. It then reads every file header and registers each
 * named, non-directory entry, keeping the FileHeader as the entry's tag. Finally it sorts the
 * resulting list. openInnerFile later takes that tag, extracts the entry into a cache file once,
 * and wraps the cache file as a text or picture file, depending on the mode flag. archive and
 * headers stay set from a successful open until close, and openInnerFile depends on both.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.RandomAccessDiskFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.os.android.util.Base64;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

public class RarTxtFileInfo extends CompositeFileInfo {

	protected Archive archive;
	protected List<FileHeader> headers;
	/**
	 * Chooses for the whole instance whether entries are listed and opened as text (true, the
	 * default) or as pictures.
	 */
	protected boolean isTxtMode = true;
	
	public RarTxtFileInfo(boolean isTxtMode){
		this.isTxtMode = isTxtMode;
	}
	public RarTxtFileInfo(){
		this(true);
	}

	@Override
	public boolean open(String file) {
		// Releasing the previous archive first lets one instance be reopened on another file
		// without leaking the old handle.
		close();
		boolean ret = true;
		try {
			archive = new Archive(new File(file));
			headers = archive.getFileHeaders();
			for (FileHeader header : headers) {
				String fileName = getFileName(header);
				if (fileName != null) {
					if (isTxtMode){
						addInnerTextFile(null, fileName, (short) 1, header);
					} else {
						addInnerPicFile(null, fileName, (short) 1, header);
					}
				}
			}
			composeFilePath = file;
			// Sorting uses InnerFileInfo's natural order, so the index later passed to
			// openInnerFile refers to this sorted order, not to archive order.
			List<InnerFileInfo> innerFiles = getInnerFiles();
			if (innerFiles != null)
				Collections.sort(innerFiles);

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			archive = null;
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean close() {
		try {
			if (archive != null)
				archive.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		archive = null;
		headers = null;
		return super.close();
	}

	@Override
	public IKJFile openInnerFile(int index) {
		List<InnerFileInfo> files = getInnerFiles();
		IKJFile kjFile = null;
		// Returns null before a successful open, after close has cleared headers, or for an index
		// at or past the end of the list.
		if (!isOpen() || files == null || index >= files.size() || headers == null) {
			return null;
		}
		String innerFilePath = files.get(index).innerFilePath;
		// The tag is the FileHeader that open stored, so this cast holds for every entry this
		// class added.
		FileHeader header = (FileHeader) files.get(index).tag;
		kjFile = unrar(header);
		if (kjFile != null) {
			curOpenFileIndex = index;
			// The current index and full path change only when extraction and opening both
			// succeed.
			curOpenFileFullPath = KJFileUrl.makePath(composeFilePath, innerFilePath);
		}

		return kjFile;
	}

	/**
	 * Directories and headers without a wide name yield null, and open skips them. An empty wide
	 * name falls back to the plain name string, converted between TextEncoding's default charsets.
	 */
	private String getFileName(FileHeader header) {
		String fileName = null;
		if (header.isDirectory() || header.getFileNameW() == null) {
			return null;
		}
		fileName = header.getFileNameW();
		if (fileName.length() < 1){
			fileName = header.getFileNameString();
			fileName = TextEncoding.convert(fileName, TextEncoding.DefaultEnCharsetName, TextEncoding.DefaultAnsiCharsetName);
		}
		
		return fileName;
	}

	/**
	 * Extracts the entry on first use and reuses the cache file afterwards. The cache key joins
	 * the archive's absolute path with the entry name, so equal entry names in different archives
	 * get different files. Returns null on any exception or error, when the factory returns
	 * nothing, or when the file fails to open.
	 */
	protected IKJFile unrar(FileHeader header) {
		IKJFile szFile = null;
		if (header != null) {
			try {
				String fileName = getFileName(header);
				String cacheName = KJFileUrl.makePath(new File(composeFilePath).getAbsolutePath(), fileName);
				// Base64 output can contain '/', which is replaced so the key stays a single file
				// name rather than a path.
				cacheName = new String(Base64.encode(cacheName.getBytes())).replace('/', '_');
				File cache = FileSystem.getCacheFile(cacheName);
				if (cache.exists() == false) {
					FileOutputStream fileoutputstream = new FileOutputStream(cache);
					boolean extracted = false;
					try {
						archive.extractFile(header, fileoutputstream);
						extracted = true;
					} finally {
						fileoutputstream.close();
						if (!extracted)
							cache.delete();
					}
				}
				String cacheFileName = cache.getAbsolutePath();
				RandomAccessDiskFile diskFile = new RandomAccessDiskFile();
				String extendName = FileInfo.getFileExeName(fileName);
				IKJFile kjFile;
				if (isTxtMode){
					kjFile = KJFileFactory.createKJTextFile(extendName, diskFile);
				} else{
					kjFile = KJFileFactory.createKJPicFile(extendName, diskFile);
				}
				// On failure both the wrapper and the disk file are closed, so the cache file is
				// not left held open.
				if (kjFile == null || !kjFile.open(cacheFileName)) {
					if (kjFile != null)
						kjFile.close();
					if (diskFile != null)
						((IRandomAccessFile) diskFile).close();
					return null;
				}
				szFile = kjFile;
			} catch (Exception e) {
				e.printStackTrace();
			} catch(Error e){
				e.printStackTrace();
			}
		}
		return szFile;
	}
	
	@Override
	protected InnerFileInfo addInnerTextFile(String path, String innerFilePath, short state, Object tag) {
		String ext = FileInfo.getFileExeName(innerFilePath);
		if (ext != null && (ext.equalsIgnoreCase("TXT") || ext.equalsIgnoreCase("UMD"))){
			return super.addInnerTextFile(path, innerFilePath, state, tag);
		} 
		return null;
	}

}
