package com.torsaza.framework.os.android.net.charge;

/**
 * The chapter a charge starts from: book (id, name), chapter (id, name, 0-based order id), how
 * many chapters may be bought from it (maxCount, counted from the book's first chapter), and what
 * the price dialog shows about it (format, whole-book sale, member price, reward coins, limited
 * free time, offline-reading note, "buy the following chapters" wording).
 */
public class SubscribeChapterInfo {
	private final int orderID;
	private final String bookID;
	private final String bookName;
	private final String volumeID;
	private final String volumeName;

	private int maxCount;
	private boolean inBookShelf;
	private String extensionName;
	private boolean buyWholeBook;
	private int isVipPay;
	private int iAmtPay;
	private boolean vip;
	private int freeFlag;
	private String freeDate;
	private int showCacheTitle;
	private int buyChapterState;

	public SubscribeChapterInfo(int orderID, String bookID, String bookName, String volumeID, String volumeName) {
		this.orderID = orderID;
		this.bookID = bookID;
		this.bookName = bookName;
		this.volumeID = volumeID;
		this.volumeName = volumeName;
		this.maxCount = orderID + 1;
	}

	public int getOrderID() {
		return orderID;
	}

	public String getBookID() {
		return bookID;
	}

	public String getBookName() {
		return bookName;
	}

	public String getVolumeID() {
		return volumeID;
	}

	public String getVolumeName() {
		return volumeName;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public boolean isInBookShelf() {
		return inBookShelf;
	}

	public void setInBookShelf(boolean inBookShelf) {
		this.inBookShelf = inBookShelf;
	}

	/** The book's format (txt, epub, ...); epub-like books are sold whole. */
	public String getExtensionName() {
		return extensionName;
	}

	public boolean isBuyWholeBook() {
		return buyWholeBook;
	}

	/** 1: a chapter that members pay for too (no member discount on offline reading). */
	public int getIsVipPay() {
		return isVipPay;
	}

	/** 0: reward coins may pay; 1: only recharged coins. */
	public int getiAmtPay() {
		return iAmtPay;
	}

	public void setiAmtPay(int iAmtPay) {
		this.iAmtPay = iAmtPay;
	}

	/** The reader is a member (member price). */
	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public int getFreeFlag() {
		return freeFlag;
	}

	public void setFreeFlag(int freeFlag) {
		this.freeFlag = freeFlag;
	}

	public String getFreeDate() {
		return freeDate;
	}

	public void setFreeDate(String freeDate) {
		this.freeDate = freeDate;
	}

	/** 1 no note, 2 the member note, 3 the limited-free note on offline reading. */
	public int getShowCacheTitle() {
		return showCacheTitle;
	}

	public void setShowCacheTitle(int showCacheTitle) {
		this.showCacheTitle = showCacheTitle;
	}

	/** 3: reading on from the current chapter ("buy the following n chapters"). */
	public int getBuyChapterState() {
		return buyChapterState;
	}

	public void setBuyChapterState(int buyChapterState) {
		this.buyChapterState = buyChapterState;
	}
}
