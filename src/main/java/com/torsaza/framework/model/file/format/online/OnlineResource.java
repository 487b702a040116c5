package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.RandomAccessMemFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileTxt;

import java.io.File;
import java.util.ArrayList;

/**
 * An online book as a composite file: its store data and a sparse chapter table (one slot per
 * chapter, index = the server's oid - 1; a slot stays null until the chapter list page holding
 * it is loaded). Its path is the book's descriptor "<online cache>/<user>/<book name>.kot"; an
 * inner file is a chapter ("book.kot|index"), opened as text from the chapter's bytes, which come
 * from memory, the chapter cache file (.koc) or the server (OnlineResourceFactory.loadChapter).
 */
public class OnlineResource extends CompositeFileInfo {
	public String id;
	public String name;
	public String author;
	public String source;
	public int type;
	public boolean isEnd;
	public boolean supportOnlineReading = true;
	public boolean supportEntireDownload;
	public String coverUrl;
	public String commentUrl;
	public String detailUrl;
	public String itemTimestamp;
	public String UnitAmountType;
	public String wrvd;
	public int cprs;
	public String woid;
	public String heid;
	public String cwoid;
	public String cwochid;
	/** The account whose cache folder holds this book (the folder of its .kot path). */
	public String user;

	public OnlineResource() {
		innerFiles = new ArrayList<InnerFileInfo>();
	}

	public synchronized OnlineResourceItem getItem(int index) {
		if (index < 0 || index >= innerFiles.size())
			return null;
		return (OnlineResourceItem) innerFiles.get(index);
	}

	/** Puts a chapter in its slot; a slot past the end grows the table. */
	public synchronized void setItem(int index, OnlineResourceItem item) {
		if (index < 0)
			return;
		while (innerFiles.size() <= index)
			innerFiles.add(null);
		if (item != null) {
			item.index = index;
			item.innerFilePath = Integer.toString(index);
		}
		innerFiles.set(index, item);
	}

	public synchronized int getItemCount() {
		return innerFiles.size();
	}

	/** Sets the number of chapters: new slots are empty, slots past the count are dropped. */
	public synchronized void setItemCount(int count) {
		if (count < 0)
			count = 0;
		while (innerFiles.size() < count)
			innerFiles.add(null);
		while (innerFiles.size() > count)
			innerFiles.remove(innerFiles.size() - 1);
	}

	public synchronized boolean hasItemInDownloading() {
		for (InnerFileInfo info : innerFiles) {
			if (info != null && ((OnlineResourceItem) info).getDownLoadState() == OnlineResourceItem.DOWN_STATE_DOWNLOADING)
				return true;
		}
		return false;
	}

	@Override
	public boolean isOpen() {
		return composeFilePath != null && getItemCount() > 0;
	}

	/** Opens the book at its .kot path; the user is the folder the path names. */
	@Override
	public boolean open(String fullPath) {
		if (fullPath == null || getItemCount() == 0)
			return false;
		composeFilePath = fullPath;
		File parent = new File(fullPath).getParentFile();
		if (user == null && parent != null)
			user = parent.getName();
		return true;
	}

	/** Closing keeps the chapter table (the book stays known while it is read or downloaded). */
	@Override
	public boolean close() {
		composeFilePath = null;
		curOpenFileFullPath = null;
		curOpenFileIndex = -1;
		return true;
	}

	@Override
	public int find(String innerFilePath) {
		try {
			int index = Integer.parseInt(innerFilePath.trim());
			return index >= 0 && index < getItemCount() ? index : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The chapter as a text file over its bytes; null when its text cannot be had. */
	@Override
	public IKJFile openInnerFile(int index) {
		OnlineResourceItem item = getItem(index);
		if (item == null) {
			OnlineResourceFactory.loadVolumes(this, index);
			item = getItem(index);
		}
		if (item == null)
			return null;
		byte[] data = OnlineResourceFactory.loadChapter(this, item);
		if (data == null || data.length == 0)
			return null;
		String path = KJFileUrl.makePath(composeFilePath, item.innerFilePath);
		KJTextFileTxt txt = new KJTextFileTxt(new RandomAccessMemFile(data, path));
		if (!txt.open(path))
			return null;
		curOpenFileIndex = index;
		curOpenFileFullPath = path;
		if (index + 1 < getItemCount() && getItem(index + 1) == null)
			OnlineResourceFactory.loadVolumes(this, index + 1); // the reader asks for the next chapter next
		return txt;
	}
}
