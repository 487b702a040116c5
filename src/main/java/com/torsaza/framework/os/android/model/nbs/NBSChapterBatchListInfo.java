package com.torsaza.framework.os.android.model.nbs;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;

import java.util.ArrayList;

/**
 * The chapters a batch request may download (all free or bought), in order; each item carries its
 * chapter id, 0-based index and title.
 */
public class NBSChapterBatchListInfo {
	public ArrayList<OnlineResourceItem> items = new ArrayList<OnlineResourceItem>();
}
