package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;

/**
 * What the reading screen hears from BookInfoManager while an online book's chapter is loaded:
 * still loading, loaded (open this path), failed (retry kind), or the chapter must be paid.
 */
public interface IViewerCallback {
	void waitting();

	void updateView(String filePath);

	void dataLoadFailed(NBSBookInfo bookInfo, int loadType);

	void needPay(NBSBookInfo bookInfo, NBSChapterBatchPayInfo payInfo);
}
