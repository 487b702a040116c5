package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * One chapter of an online book: its server id (vid), its 0-based index (the server's oid - 1),
 * title, purchase type (1 free, 2 paid), the key that unlocks a paid chapter, the offline-read
 * flag and date (see BookCacheUtil), and, once loaded, its text as bytes in content. The inner
 * path of the chapter in its book ("book.kot|index") is the index.
 */
public class OnlineResourceItem extends InnerFileInfo {
	private static final long serialVersionUID = 1L;

	/** Download states: queued/downloading 1, done 2, failed 3/4, given up after retries 6. */
	public static final int DOWN_STATE_NONE = 0;
	public static final int DOWN_STATE_DOWNLOADING = 1;

	public String id;
	public int index;
	public String key;
	public int purchaseType;
	public int flag;
	public String dateTime;
	public transient Object content;
	public String extName;
	private transient int downLoadState;

	public OnlineResourceItem() {
		super();
	}

	/** Same order as init: chapter id, index, purchase type, name. */
	public OnlineResourceItem(String id, int index, int purchaseType, String name) {
		this();
		init(id, index, purchaseType, name);
	}

	public void init(String id, int index, int purchaseType, String name) {
		this.id = id;
		this.index = index;
		this.purchaseType = purchaseType;
		this.title = name;
		this.innerFilePath = Integer.toString(index);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean hasKey() {
		return !StringUtil.isEmpty(key);
	}

	/** A chapter anyone may read (purchase type 1). */
	public boolean isFree() {
		return purchaseType == 1;
	}

	/** The chapter's text is at hand (downloaded or read from the cache file). */
	public boolean isCached() {
		return content instanceof byte[];
	}

	/** An entry that does not name a chapter of the server. */
	public boolean isInvalid() {
		return StringUtil.isEmpty(id) || index < 0;
	}

	/** The whole chapter text is at hand (not empty). */
	public boolean hasFull() {
		return content instanceof byte[] && ((byte[]) content).length > 0;
	}

	public void setDownLoadState(int state) {
		downLoadState = state;
	}

	public int getDownLoadState() {
		return downLoadState;
	}
}
