/*
 * Tracks the online books the reader has opened and drives each one's current chapter from charge
 * check through download to the view. saveBookInfo registers or updates a book entry and makes it
 * current. preLoadData then tries the chapter file on disk, and otherwise runs a charge check that
 * leads to a background download through a shared CacheFileUtil. Status changes go through
 * setDataLoadStatus and setViewStatus, which notify the viewer callback and drop the entry once
 * its view is closed and no request is pending. Retries are posted to a handler thread, which
 * reruns the charge check or the download.
 */
package com.torsaza.framework.model.file.format.online;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.ChapterKeyCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.CacheFileUtil;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the book list, the current entry and one background HandlerThread; callbacks
 * and download threads call back into it from other threads.
 */
public class BookInfoManager {
	private final static String TAG = "BookInfoManager";
	/**
	 * Number of chapters the public downChapterList queues, starting at the given chapter: 5 for a
	 * book on the shelf, 2 otherwise.
	 */
	private static final int IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER = 5;
	private static final int NOT_IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER = 2;
	private static final int RETRY_TIMES = 5;
	/**
	 * View states, stored per book by setViewStatus; values outside
	 * VIEW_STATE_INIT..VIEW_STATE_MAX are ignored.
	 */
	public static final int VIEW_STATE_INIT = 0;
	public static final int VIEW_STATE_STARTING = 1;
	public static final int VIEW_STATE_SHOWN = 2;
	public static final int VIEW_STATE_CLOSED = 3;
	public static final int VIEW_STATE_MAX = 3;

	/**
	 * Data load states; setDataLoadStatus accepts 0..DATA_LOAD_STATE_MAX, and CONFIRMING_RETRY is
	 * also written directly by checkViewStatus after a failure is reported to a shown view.
	 */
	public static final int DATA_LOAD_STATE_INIT = 0;
	public static final int DATA_LOAD_STATE_REQUESTING = 1;
	public static final int DATA_LOAD_STATE_NEED_PAY = 2;
	public static final int DATA_LOAD_STATE_LOADED = 3;
	public static final int DATA_LOAD_STATE_FAILED_CHECK_CHARGE = 4;
	public static final int DATA_LOAD_STATE_FAILED_LOAD_DATA = 5;
	public static final int DATA_LOAD_STATE_CONFIRMING_RETRY = 6;
	public static final int DATA_LOAD_STATE_MAX = 6;

	/**
	 * Message codes for the handler thread; retry maps FAILED_CHECK_CHARGE to RETRY_CHECK_CHARGE
	 * and FAILED_LOAD_DATA to RETRY_LOAD_DATA.
	 */
	public static final int RETRY_CHECK_CHARGE = 0;
	public static final int RETRY_LOAD_DATA = 1;

	// for online nbs data preload state
	public static final int DATA_PRELOAD_STATE_START = 1;
	public static final int DATA_PRELOAD_STATE_FINISHED = 2;
	
	private static BookInfoManager instance = null;
	/**
	 * Entry last made current by saveBookInfo; getOnlineBookData checks it before the list, and it
	 * is nulled when its view closes with no request pending.
	 */
	private OnlineBookData mCurrentBookData;
	/**
	 * Read and written from download and callback threads, so every add, remove and scan holds
	 * bookDataListLock.
	 */
	private List<OnlineBookData> mBookDataList;
	private Object bookDataListLock = new Object();
	/**
	 * Pay info from the latest charge check that needed payment, shared by all books and handed to
	 * needPay.
	 */
	private NBSChapterBatchPayInfo mBookPayinfo;
	private Looper mServiceLooper;
	private static Handler handler;
    /**
     * Path given to updateView whenever a shown view is told its data is loaded.
     */
    public static String filePath;
    /**
     * Copied from the last book passed to preLoadData or setViewStatus; when it is 3, charge
     * checks and shelf-size downloads are skipped and checkDataLoaded falls back to the offline
     * file check.
     */
    private int cprs;
	public Context mContext;
	public boolean existInBookNetMark;
	/**
	 * Set by setCacheInfo and copied onto the chapter item after a KeyInfo charge result.
	 */
	public int cacheflag;
	public String dateTime;
	/**
	 * One downloader shared by all books; loadContentInBackground replaces its complete listener
	 * on each call.
	 */
	CacheFileUtil util=new CacheFileUtil();
	/**
	 * Lazily creates the single instance; the first call also starts the handler thread in the
	 * constructor.
	 */
	public static BookInfoManager getInstance() {
		if (instance == null) {
			instance = new BookInfoManager();
		}
		return instance;
	}

	/**
	 * Replaces the current entry with a fresh one in INIT states without adding it to the list, so
	 * callers must add it; also clears the shared pay info.
	 */
	private void initData() {
		mCurrentBookData = new OnlineBookData();
		mCurrentBookData.dataLoadStatus = DATA_LOAD_STATE_INIT;
		mCurrentBookData.viewStatus = VIEW_STATE_INIT;
		mCurrentBookData.retryTimes = 0;
		mBookPayinfo = null;
		existInBookNetMark=false;
	}

	/**
	 * Registers a book or updates its existing entry, and always leaves that entry as current.
	 */
	public void saveBookInfo(NBSBookInfo bkInfo) {
		OnlineBookData olBookData = getOnlineBookData(bkInfo.id);
		// Unknown id: a fresh entry with a new resource is made current and appended.
		if (null == olBookData) {// 新书
			initData();
			mCurrentBookData.bkInfo = bkInfo;
			mCurrentBookData.olResource = OnlineResourceFactory
					.getOnlineResource(bkInfo);
			synchronized (bookDataListLock) {
				mBookDataList.add(mCurrentBookData);
			}
		} else if (bkInfo.cprs == 3
				&& ((!bkInfo.isInBookShelf && !olBookData.bkInfo.hasCorrecVolumName) || bkInfo.fromCollectBook)) { // 连载类型的书籍不在书架中
			// When the existing entry is already current the same object is refilled; otherwise a
			// fresh one is built. The old entry is then removed, which removeBook skips while any
			// of its items is downloading.
			if (mCurrentBookData != olBookData) {
				initData();
			}
			mCurrentBookData.bkInfo = bkInfo;
			mCurrentBookData.olResource = OnlineResourceFactory
					.getOnlineResource(bkInfo);// 重新起一个resource
			synchronized (bookDataListLock) {
				removeBook(olBookData);
				mBookDataList.add(mCurrentBookData);
			}
		} else {
			// Known book: the requested chapter is vols[0]. For example, stored index 4 and
			// requested 7: chapter 7 is inserted at the front, its item is set, and both states
			// reset so the new chapter loads.
			NBSBookVolume volume = olBookData.bkInfo.vols.get(0);
			int newindex = bkInfo.vols.get(0).index;
			if(volume.index != newindex) {
				insertRequestChapter(olBookData, bkInfo);
				olBookData.setDataLoadStatus(DATA_LOAD_STATE_INIT);
				olBookData.setViewStatus(VIEW_STATE_INIT);
			} else {
				MLog.d("RESOURCE", " Book already exist, dataloadStatus:" + olBookData.getDataLoadStatus());
				olBookData.setViewStatus(VIEW_STATE_INIT);
			}
			mCurrentBookData = olBookData;
		}
	}

	public NBSBookInfo getCurrentBookInfo() {
		return mCurrentBookData != null ? mCurrentBookData.bkInfo : null;
	}
	

	public void setPayCallBack(NBSBookInfo bookInfo, NBSApiCallback payCallback) {
		if (null == bookInfo) {
			MLog.e(TAG, "(setPayCallBack) bookInfo is null");
			return;
		}
		OnlineBookData olBookData = getOnlineBookData(bookInfo.id);
		if (null != olBookData) {
			olBookData.payCallback = payCallback;
		}
	}

	/**
	 * Acts only on an entry saveBookInfo already registered; an unknown id does nothing.
	 */
	public void preLoadData(Context context, NBSBookInfo bookInfo) {
		mContext = context;
	
		OnlineBookData olBookData = getOnlineBookData(bookInfo.id);
		this.cprs=bookInfo.cprs;
		if (null != olBookData) {
			checkAndLoadData(context, olBookData, bookInfo);
		}
	}

	/**
	 * Loads the chapter at bookInfo.vols[0].index: first from the local file, then through a
	 * charge check when a token exists.
	 */
	private void checkAndLoadData(Context context, OnlineBookData olBookData,
			NBSBookInfo bookInfo) {
		String userName = ApplicationInfo.nbsApi.getUserName();
		NBSBookVolume volume = bookInfo.vols.get(0);
		int index = volume.index;
	    // The bookmark lookup uses the current entry's id, so a current entry must exist here.
	    if(StorageService.instance().getBookNetMark(userName, Long.parseLong(mCurrentBookData.bkInfo.id))==null)
	    {
			existInBookNetMark=false;
	    }
	
		// On a file hit the chapter is LOADED and the pay callback fires once with null, then is
		// cleared so it cannot fire again.
		boolean dataLoaded = tryLoadDataFromFile(olBookData, index);
		if (dataLoaded) {
			setDataLoadStatus(bookInfo.id, index, DATA_LOAD_STATE_LOADED);
			if (null != olBookData.payCallback) {
				olBookData.payCallback.onFinished(null);
			}
			olBookData.payCallback = null;
		} else {
			if (null != ApplicationInfo.nbsApi.getToken()) {// 有token,乱序下载数据 
				checkBookChargeOrLoadData(context, bookInfo.id, index);
			} else {
				// Without a token only logined(mContext) is called and no load starts.
				ApplicationInfo.logined(mContext);
			}
		}
	}

	/**
	 * Puts the requested volume at vols[0] and builds its resource item from the volume's id,
	 * index, purchase type and name; extName is copied only when non-empty.
	 */
	private void insertRequestChapter(OnlineBookData olBookData,
			NBSBookInfo bookInfo) {
		NBSBookVolume volume = bookInfo.vols.get(0);
		olBookData.bkInfo.vols.add(0, volume);
		String id = volume.id;
		int index = volume.index;
		int purchaseType = volume.purchaseType;
		String name = volume.name;

		OnlineResourceItem realItem = new OnlineResourceItem(id, index,
				purchaseType, name);

		if (!StringUtil.isEmpty(volume.extName)) {
			realItem.extName = volume.extName;
		}
		olBookData.olResource.setItem(index, realItem);
	}


	/**
	 * True when the entry is LOADED; otherwise, for cprs 3 with at least one volume, asks
	 * canOfflineRead for index + 1 (vols[0].index 7 checks 8).
	 */
	public boolean checkDataLoaded(String bookId) {
		OnlineBookData olBook = findBookDataFromList(bookId);
		if (olBook != null) {
			if (olBook.getDataLoadStatus() == DATA_LOAD_STATE_LOADED) {
				return true;
			} else if (cprs == 3 && olBook.bkInfo.vols.size() > 0) {
				NBSBookVolume volume = olBook.bkInfo.vols.get(0);
				int index = volume.index;
				if (KOCFileUtil.canOfflineRead(mContext,
						ApplicationInfo.nbsApi.getUserName(), olBook.olResource.name, olBook.olResource.id,
						index + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches ids without regard to case; a null id skips the current entry and finds nothing in
	 * the list, since equalsIgnoreCase(null) is false.
	 */
	public OnlineBookData getOnlineBookData(String bookId) {
		if (null != mCurrentBookData && null != bookId
				&& bookId.equalsIgnoreCase(mCurrentBookData.bkInfo.id)) {
			return mCurrentBookData;
		}
		return findBookDataFromList(bookId);
	}

	/**
	 * Linear scan under the list lock that returns the first match.
	 */
	public OnlineBookData findBookDataFromList(String bookId) {
		synchronized (bookDataListLock) {
			int size = mBookDataList.size();
			for (int i = 0; i < size; i++) {
				OnlineBookData olBook = mBookDataList.get(i);
				if (olBook.bkInfo.id.equalsIgnoreCase(bookId)) {
					return olBook;
				}
			}
			return null;
		}
	}

	/**
	 * Reads the saved chapter record and accepts it only when it is valid and full; a partial
	 * chapter counts as not loaded.
	 */
	private boolean tryLoadDataFromFile(OnlineBookData olBookData, int index) {
		boolean loadData = false;

		String userName = ApplicationInfo.nbsApi.getUserName();
		OnlineResourceItem item = KOCFileUtil.readChapter(ApplicationInfo.appContext,
						userName, olBookData.olResource.name,	olBookData.olResource.id, index);
		if (null != item && item.isInvalid() == false) {
			if (item.hasFull()) {
				// The inner path is the chapter index as text, for example "12" for chapter 12.
				item.innerFilePath = "" + item.index;
				olBookData.olResource.setItem(index, item);
				loadData = true;
			}
		}
		return loadData;
	}
	
	/**
	 * Marks the chapter REQUESTING, so a shown view waits, and asks ChapterKeyCharge for the first
	 * volume's key. The callback then downloads it, asks for payment, or records a failure.
	 */
	private void checkBookChargeOrLoadData(final Context context, final String bookId, final int index) {
		if(cprs==3)
			return;
		final OnlineBookData olBookData = getOnlineBookData(bookId);
		if (null != olBookData) {
			final NBSBookInfo bookInfo = olBookData.bkInfo;
			// Result null means free, a NBSChapterBatchPayInfo means payment is needed, and a
			// KeyInfo carries cache data; other results do nothing.
			NBSApiCallback chargeCheckCallback = new NBSApiCallback() {

				@Override
				public void onFinished(Object result) {
					OnlineResourceItem item = olBookData.olResource.getItem(index);
					// The pay callback hears before the download starts. A per-chapter item gets a
					// key built from its id because loadAndCheckList skips items that are not free
					// and have no key.
					if (null == result) {// 免费
						if (null != olBookData.payCallback) {
							olBookData.payCallback.onFinished(result);
						}
						if (null != item && item.purchaseType == 2) // 单章计费
						{
							item.setKey("key" + item.id);
						}
						loadContentInBackground(bookId, index);
						return;
					}

					if (result instanceof NBSChapterBatchPayInfo) {// 要付费
						// Books on the shelf download anyway. Otherwise the pay info is stored and
						// NEED_PAY is set, which a shown view turns into needPay.
						if (bookInfo.isInBookShelf) { // 在书架中
							if (null != item&& item.purchaseType == 2)  {
								item.setKey("key" + item.id);
							}
							loadContentInBackground(bookId, index);
						} else { 
							mBookPayinfo = (NBSChapterBatchPayInfo) result;
							setDataLoadStatus(bookId, index, DATA_LOAD_STATE_NEED_PAY);
						}
					} else if (result instanceof KeyInfo) {
						 // setCacheInfo fills cacheflag and dateTime, which are copied onto the
						 // item before any download.
						 KeyInfo keyInfo = (KeyInfo) result;
						 String str = keyInfo.getVok();
						 setCacheInfo(keyInfo);
						 item.flag = cacheflag;
						 item.dateTime = dateTime;
						 // A string containing money is non-empty too, so the download starts
						 // exactly when vok is non-empty; when it is empty the status stays
						 // REQUESTING.
						 if (str.indexOf("money")>-1||!StringUtil.isEmpty(str)) {
							if(null != olBookData.payCallback) {
								olBookData.payCallback.onFinished(result);
							}
							if (null != item && item.purchaseType == 2)  {
								item.setKey("key" + item.id);
							}
							loadContentInBackground(bookId, index);
						}
					}
				}

				@Override
				public void onFailed(NBSError error) {
					MLog.d(TAG, "----CheckBookCharge failed------");
					// A shown view gets dataLoadFailed via checkViewStatus, and the entry then
					// waits in CONFIRMING_RETRY.
					setDataLoadStatus(bookId, index, DATA_LOAD_STATE_FAILED_CHECK_CHARGE);
				}
			};
			// checkbook charge for first chapter
			NBSBookVolume volume = bookInfo.vols.get(0);
			if (null != volume) {
				setDataLoadStatus(bookInfo.id, index, DATA_LOAD_STATE_REQUESTING);
				SubscribeChapterInfo info = new SubscribeChapterInfo(volume.index, bookInfo.id,
						bookInfo.name, volume.id, volume.name);
				info.setMaxCount(bookInfo.volumeCount);
				info.setInBookShelf(bookInfo.isInBookShelf);
				// The charge uses the stored mContext, not the context argument, and the subscribe
				// info carries the book's volume count and shelf flag.
				ChapterKeyCharge charge = new ChapterKeyCharge(mContext);
				charge.setSubscribeInfo(info);
			    charge.downloadCacheKey(chargeCheckCallback, true);
			}
		}
	
	}
	/**
	 * Picks cacheflag and dateTime. 2 with the user's member time when not vippay, vipday > 0 and
	 * ifl is not 1; 3 with ifld (or a fixed default) when ifl is 1; otherwise 1. A null info keeps
	 * the earlier values.
	 */
	public void setCacheInfo(KeyInfo info)
	{
		if(info!=null){
			try{
				boolean vip =info.getIvippay()==1?true:false;
				if(!vip&&AppManager.getInstance().getUserInfo() != null&&AppManager.getInstance().getUserInfo().vipday>0&&info.getIfl()!=1)
				{
					cacheflag=2;
					dateTime=AppManager.getInstance().getUserInfo().memberUnuselessTime;
				}
				else if(info.getIfl()==1)
				{
					cacheflag=3;
					dateTime=info.getIfld()==null?"3000-01-01":info.getIfld();
				}
				else {
					cacheflag=1;
					dateTime="3000-01-01";
				}
			}
			catch(Exception nulle){
				// Any exception while reading the user or key info falls back to flag 1.
				cacheflag=1;
				dateTime="3000-01-01";
			}
		}
	}

	public OnlineResource getCurrentOnlineResource() {
		if (null != mCurrentBookData) {
			return mCurrentBookData.olResource;
		}
		return null;
	}

	/**
	 * Downloads one chapter, the one at index, on a new thread and reports the outcome through the
	 * shared downloader's listener; nothing starts when not logged in.
	 */
	public void loadContentInBackground(final String bookId, final int index) {
		final OnlineBookData olBookData = getOnlineBookData(bookId);
		if (olBookData != null) {
		final String bookName = olBookData.olResource.name;
		NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
					// A null result leaves the status as it was, so a shown view keeps waiting.
					if(result!=null)
					{
						setDataLoadStatus(bookId, index,DATA_LOAD_STATE_LOADED);
					}
			
				
		}

			@Override
			public void onFailed(NBSError error) {
				setDataLoadStatus(bookId, index, DATA_LOAD_STATE_FAILED_LOAD_DATA);
			}
		};
		util.setCompleteListener(callback);
		// 乱序下章
		if (ApplicationInfo.logined(mContext)) {
			
			// Runs off the caller's thread because downChapterList does database reads and file
			// checks.
			new Thread() {
				@Override
				public void run() {
					downChapterList(olBookData.olResource, bookId, bookName, 1,index);
				}
			}.start();
		}
		}
	}

	/**
	 * Out-of-range codes are ignored. checkViewStatus may notify the view and can veto storing the
	 * code.
	 */
	public void setDataLoadStatus(String bookId, int index, int dataLoadStatus) {
		OnlineBookData olBookData = getOnlineBookData(bookId);
		if (null == olBookData) {
			MLog.e(TAG, "(setDataLoadStatus) olBookData is null");
			return;
		}
		if (dataLoadStatus >= DATA_LOAD_STATE_INIT
				&& dataLoadStatus <= DATA_LOAD_STATE_MAX) {
			boolean needSetStatus = checkViewStatus(olBookData, index, dataLoadStatus);
			if (needSetStatus) {
				olBookData.setDataLoadStatus(dataLoadStatus);
			}
		}
	}

	/**
	 * Stores the view state, then replays the stored data status to the view, so a view shown
	 * after loading still gets updateView.
	 */
	public void setViewStatus(NBSBookInfo bookInfo, int viewStatus) {
		
		if (null == bookInfo) {
			MLog.e(TAG, "(setViewStatus) bookInfo is null");
			return;
		}
		// Also refreshes cprs from this book, since later downloads and checks read it.
		cprs=bookInfo.cprs;
		OnlineBookData olBookData = getOnlineBookData(bookInfo.id);
		if (viewStatus >= VIEW_STATE_INIT && viewStatus <= VIEW_STATE_MAX) {
			olBookData.setViewStatus(viewStatus);
			MLog.d(TAG, "Set book:" + bookInfo.name + " viewstatus to:"
					+ viewStatus + "(dataloadstatus:"+ olBookData.getDataLoadStatus() +")");
			checkDataLoadStatus(olBookData, viewStatus);
		}
	}

	/**
	 * The book must already be registered; the callback replaces any earlier one.
	 */
	public void setViewCallback(NBSBookInfo bookInfo,
			IViewerCallback viewCallback) {
		if (null == bookInfo) {
			MLog.e(TAG, "(setViewCallback) bookInfo is null");
			return;
		}
		getOnlineBookData(bookInfo.id).viewCallback = viewCallback;
	}

	/**
	 * Skipped while any item is downloading, so the entry stays listed until a later close removes
	 * it.
	 */
	public void removeBook(OnlineBookData olBookData) {
		if (!olBookData.olResource.hasItemInDownloading()) {
			synchronized (bookDataListLock) {
				MLog.d("RESOURCE","----------------remove book:" + olBookData.bkInfo.name+ " from list, set to null -------------");
				mBookDataList.remove(olBookData);
			}
		}
	}

	/**
	 * Posts the retry to the handler thread. bookIndex travels as arg1 and becomes the id string
	 * again, so 10234 comes back as "10234"; other codes post nothing.
	 */
	public void retry(int bookIndex, int volumeIndex, int what) {
		Message msg = null;
		if (what == DATA_LOAD_STATE_FAILED_CHECK_CHARGE) {
			msg = handler.obtainMessage(RETRY_CHECK_CHARGE, bookIndex, volumeIndex);
			handler.sendMessage(msg);
		} else if (what == DATA_LOAD_STATE_FAILED_LOAD_DATA) {
			msg = handler.obtainMessage(RETRY_LOAD_DATA, bookIndex, volumeIndex);
			handler.sendMessage(msg);
		}
	}

	/**
	 *
	 * @param olBookData
	 * @param chapterIndex
	 * @param dataLoadStatus
	 * @return true:continue set DataLoadStatus
	 */
	private boolean checkViewStatus(OnlineBookData olBookData, int chapterIndex, int dataLoadStatus) {
		MLog.d(TAG, "******start checkViewStatus(chapter:"+chapterIndex+")***************");
		
		int viewStatus;
		// Only the current entry is checked; any other book stores its status without notifying a
		// view.
		if (mCurrentBookData != null && olBookData == mCurrentBookData) {
			
			// A status for a chapter other than vols[0] is dropped: with vols[0].index 7, a
			// finished download of 6 returns false.
			if(mCurrentBookData != null && chapterIndex != mCurrentBookData.bkInfo.vols.get(0).index) {
				return false;
			}
			
			viewStatus = olBookData.getViewStatus();
			// Not shown yet: the status is stored and replayed by checkDataLoadStatus once the
			// view becomes SHOWN.
			switch (viewStatus) {
			case VIEW_STATE_INIT:
				MLog.d(TAG, "-----View state is VIEW_STATE_INIT ------");
				break;
			case VIEW_STATE_STARTING:
				MLog.d(TAG, "-----View state is VIEW_STATE_STARTING ------");
				break;
			case VIEW_STATE_SHOWN:
				if (dataLoadStatus == DATA_LOAD_STATE_REQUESTING) { 
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN show waitting dialog ------");
					olBookData.viewCallback.waitting();
				} else if (dataLoadStatus == DATA_LOAD_STATE_NEED_PAY) {
					olBookData.viewCallback.needPay(olBookData.bkInfo,mBookPayinfo);
				} else if (dataLoadStatus == DATA_LOAD_STATE_LOADED) {
					if(olBookData.viewCallback!=null)
					{
					olBookData.viewCallback.updateView(
							filePath);
					}
				} else if (dataLoadStatus == DATA_LOAD_STATE_FAILED_CHECK_CHARGE) {
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN, data load state is DATA_LOAD_STATE_FAILED_CHECK_CHARGE call dataLoadFailed ------");
					olBookData.viewCallback.dataLoadFailed(olBookData.bkInfo,DATA_LOAD_STATE_FAILED_CHECK_CHARGE);
					// The failure is reported once; storing CONFIRMING_RETRY instead of the
					// failure code, and returning false, keeps later view changes from reporting
					// it again.
					olBookData.setDataLoadStatus(DATA_LOAD_STATE_CONFIRMING_RETRY);
					return false;
				} else if (dataLoadStatus == DATA_LOAD_STATE_FAILED_LOAD_DATA) {
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN, data load state is DATA_LOAD_STATE_FAILED_LOAD_DATA call dataLoadFailed ------");
					olBookData.viewCallback.dataLoadFailed(olBookData.bkInfo,DATA_LOAD_STATE_FAILED_LOAD_DATA);
					olBookData.setDataLoadStatus(DATA_LOAD_STATE_CONFIRMING_RETRY);
					return false;
				}
				break;
			// Closed view: any status except REQUESTING or CONFIRMING_RETRY drops the entry, and
			// the current entry is cleared when its id matches.
			case VIEW_STATE_CLOSED:
				if(dataLoadStatus != DATA_LOAD_STATE_REQUESTING
						&& dataLoadStatus != DATA_LOAD_STATE_CONFIRMING_RETRY) {
					MLog.d("RESOURCE", "-----------View has closed remove");
					removeBook(olBookData);
					if(olBookData!=null&&mCurrentBookData!=null&&olBookData.bkInfo.id.equalsIgnoreCase(mCurrentBookData.bkInfo.id)) {
						mCurrentBookData = null;
						MLog.d("RESOURCE", "-----------------Set mCurrentBookData to null-----------");
					}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Replays the stored data status to a shown view with a callback; INIT, NEED_PAY and
	 * CONFIRMING_RETRY fall to default and call nothing.
	 */
	private void checkDataLoadStatus(OnlineBookData olBookData, int viewStatus) {
		MLog.d(TAG, "******start checkDataLoadStatus ***************");
		if(olBookData != null) {
			int dataLoadStatus = olBookData.getDataLoadStatus();
			switch (dataLoadStatus) {
			case DATA_LOAD_STATE_REQUESTING:
				if (viewStatus == VIEW_STATE_SHOWN && olBookData.viewCallback != null) {
					olBookData.viewCallback.waitting();
				}
				break;
			case DATA_LOAD_STATE_LOADED:
				if(viewStatus == VIEW_STATE_SHOWN&&olBookData.viewCallback != null) {
					olBookData.viewCallback.updateView(filePath);
				}
				break;
			case DATA_LOAD_STATE_FAILED_CHECK_CHARGE:
				if(viewStatus == VIEW_STATE_SHOWN&&olBookData.viewCallback != null) {
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN, data load state is DATA_LOAD_STATE_FAILED_CHECK_CHARGE call dataLoadFailed ------");
					olBookData.viewCallback.dataLoadFailed(olBookData.bkInfo,DATA_LOAD_STATE_FAILED_CHECK_CHARGE);
				}
				break;
			case DATA_LOAD_STATE_FAILED_LOAD_DATA:
				if(viewStatus == VIEW_STATE_SHOWN&&olBookData.viewCallback != null ) {
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN1, data load state is DATA_LOAD_STATE_FAILED_LOAD_DATA call dataLoadFailed ------");
					olBookData.viewCallback.dataLoadFailed(olBookData.bkInfo,DATA_LOAD_STATE_FAILED_LOAD_DATA);
				}
				break;
			default:
					break;
			}
			
			// A pending request or an unanswered failure keeps the entry alive after close, so its
			// result can still arrive.
			if(olBookData.getDataLoadStatus() != DATA_LOAD_STATE_REQUESTING 
					&& olBookData.getDataLoadStatus() != DATA_LOAD_STATE_CONFIRMING_RETRY) {
				if(viewStatus == VIEW_STATE_CLOSED){
					removeBook(olBookData);
					MLog.d(TAG, "after remove list size:" + mBookDataList.size());
					if(olBookData!=null&&mCurrentBookData!=null&&olBookData.bkInfo.id.equalsIgnoreCase(mCurrentBookData.bkInfo.id)) {
						mCurrentBookData = null;
						MLog.d(TAG, "-----------------Set mCurrentBookData to null-----------");
					}
				}
			}
		}
	}

	/**
	 * The HandlerThread is started before getLooper, which waits until the thread has its looper;
	 * the handler then runs retries at background priority.
	 */
	private BookInfoManager() {
		mBookDataList = new ArrayList<BookInfoManager.OnlineBookData>();
		HandlerThread thread = new HandlerThread(
				TAG + "HandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		handler = new MyHandler(mServiceLooper);
	}

	/**
	 * Per-book record of info, resource, callbacks and the two states; each state has its own lock
	 * because UI, download and handler threads read and write them.
	 */
	public class OnlineBookData {
		public NBSBookInfo bkInfo;
		public OnlineResource olResource;
		NBSApiCallback payCallback;
		IViewerCallback viewCallback;
		
		int retryTimes;
		private int dataLoadStatus;
		private int viewStatus;

		private Object viewStatusLock = new Object();
		private Object dataStatusLock = new Object();

		public int getViewStatus() {
			int status;
			synchronized (viewStatusLock) {
				status = viewStatus;
			}
			return status;
		}

		public void setViewStatus(int viewStatus) {
			synchronized (viewStatusLock) {
				this.viewStatus = viewStatus;
			}
		}

		public int getDataLoadStatus() {
			int status;
			synchronized (dataStatusLock) {
				status = dataLoadStatus;
			}
			return status;
		}

		public void setDataLoadStatus(int dataLoadStatus) {
			synchronized (dataStatusLock) {
				this.dataLoadStatus = dataLoadStatus;
			}
		}
	}
	
	/**
	 * Queues chapters from bkBookSize on a new thread while the view is open or the book is on the
	 * shelf; on the shelf, a start of 10 covers chapters 10 to 14.
	 */
	public void downChapterList(final String bookId, final String bookName,
			final int bkBookSize) {

		if (ApplicationInfo.logined(mContext)) {
			new Thread() {
				@Override
				public void run() {
					OnlineBookData olBookData = getOnlineBookData(bookId);
					if (null != olBookData) {
						if (olBookData.getViewStatus() != VIEW_STATE_CLOSED
								|| olBookData.bkInfo.isInBookShelf) {
							int size = NOT_IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER;
							if (olBookData.bkInfo.isInBookShelf) {
								size = IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER;
							}
							// With cprs 3 nothing is downloaded here.
							if(cprs!=3)
							downChapterList(olBookData.olResource, bookId,
									bookName, size,bkBookSize);
							
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Builds the download queue; if the first pass finds nothing usable, items are reloaded from
	 * the database and checked once more.
	 */
	private void downChapterList(final OnlineResource olResource, String bookId,
			String bookName, int size,int bkBookSize) {
		MLog.d("DOWNCHAPTERS", "----- start downChapterList("+bkBookSize+"~" +(bkBookSize + size-1)+")----------------");

		ArrayList<OnlineResourceItem> queue = new ArrayList<OnlineResourceItem>();
		
		// True with an empty queue means every chapter in range is skipped or readable, so the
		// start chapter counts as LOADED.
		if(loadAndCheckList(olResource, size, bkBookSize, queue)) {
			if(queue.size() > 0) {
				String userName = ApplicationInfo.nbsApi.getUserName();
				util.setInital(userName, bookId,bookName,queue);
				util.start();
			} else {
				setDataLoadStatus(bookId, bkBookSize, DATA_LOAD_STATE_LOADED);
			}
		} else{
			// Fills the resource items for the range from the database before the second pass.
			OnlineBookDataReqUtil.getInstance().queryResourceItemVolueFromDB(olResource,bkBookSize);
			
			if(loadAndCheckList(olResource, size, bkBookSize, queue)) {
				if(queue.size() > 0) {
					String userName = ApplicationInfo.nbsApi.getUserName();
					util.setInital(userName, bookId,bookName,queue);
					util.start();
				} else {
					setDataLoadStatus(bookId, bkBookSize, DATA_LOAD_STATE_LOADED);
				}
			} else if (KOCFileUtil.canOfflineRead(mContext, ApplicationInfo.nbsApi.getUserName(), olResource.name, olResource.id, bkBookSize)) {
				// After both passes the start chapter is LOADED only if readable offline;
				// otherwise FAILED_LOAD_DATA.
				setDataLoadStatus(bookId, bkBookSize, DATA_LOAD_STATE_LOADED);
			} else {
				setDataLoadStatus(bookId, bkBookSize, DATA_LOAD_STATE_FAILED_LOAD_DATA);
			}
		}
		
	}

	/**
	 * Adds every usable chapter in [bkBookSize, bkBookSize + size) that is not readable offline.
	 * Returns true if any was added or any non-null item was skipped; false only when each item is
	 * null or already readable.
	 */
	private boolean loadAndCheckList(OnlineResource olResource, int size,int bkBookSize, List<OnlineResourceItem> queue) {
		boolean added = false, containUncached = true;
		OnlineResourceItem item = null;
		for (int i = 0; i < size; i++) {
			item = olResource.getItem(bkBookSize + i);
			// download state 1 means the item is already being downloaded
			if (null == item || item.isInvalid()|| item.isCached() || (!item.isFree() && !item.hasKey()) || item.getDownLoadState() == 1) {
				if(null != item) {
					// A skipped non-null item means the resource has data for this range, so a
					// database reload would not help.
					containUncached = false; 
					MLog.d("DOWNCHAPTERS", "----- item is null, can not add to list----------------");
				}
				continue;
			}
			// 没有被缓存过的，加到下载队列中
			if (!KOCFileUtil.canOfflineRead(mContext, ApplicationInfo.nbsApi.getUserName(), olResource.name, olResource.id, bkBookSize + i)) {
				MLog.d("DOWNCHAPTERS", "----- add item("+item.index+")----------------");
				queue.add(item);
				added = true;
			}
		}
		return added ? true : !containUncached;
	}
	
	/**
	 * Runs on the handler thread and rebuilds the id from arg1; a retry for a book no longer
	 * listed is dropped.
	 */
	private void onHandleMsg(Message msg) {
		String bookId = "" + msg.arg1;
		int index = msg.arg2;
		BookInfoManager olBookDataMan = BookInfoManager.getInstance();
		OnlineBookData olBookData = olBookDataMan.getOnlineBookData(bookId);
		if(olBookData != null) {
			switch (msg.what) {
			case RETRY_CHECK_CHARGE:
				// The charge check reuses the index from arg2 and still reads the current cprs, so
				// with cprs 3 it returns at once.
				checkBookChargeOrLoadData(ApplicationInfo.torsazaApp, bookId, index);
				break;

			case RETRY_LOAD_DATA:
				loadContentInBackground(bookId, index);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Sets the volume count and resource item count on the current entry only; with no current
	 * entry it does nothing.
	 */
	public void SetWoReadermaxChargeNum(int maxNum) {
		if(mCurrentBookData != null) {
			mCurrentBookData.bkInfo.volumeCount = maxNum;
			mCurrentBookData.olResource.setItemCount((int) (maxNum));
	    }
	}
	
	/**
	 * Hands every message on the background looper to onHandleMsg.
	 */
	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleMsg(msg);
		}
	}
	
}
