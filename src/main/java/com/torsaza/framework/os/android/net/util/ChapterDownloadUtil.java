/*
 * Downloads a batch of book chapters in parallel and merges them into the book's chapter KOC file.
 * setInital supplies the user, book and chapter items. start registers the book in a static
 * progress list shared by all instances, announces the download, and calls downInital, which
 * copies chapters already in the existing KOC file into a temporary file and records their
 * indices. DownThread fetches each remaining item on a fixed thread pool and appends its content
 * to that temporary stream under a lock. When the finished count reaches the item total,
 * downFinish writes a header listing every saved index, then the temporary file's bytes, to the
 * final path, and posts cleanup, shelf refresh and the completion callback to the Handler.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResource;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.BatchDownProgressDlg;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterDownloadUtil {

	private Context mContext;

	/**
	 * When true, progress goes to the batch chapter dialog handler through onDialogStep; when
	 * false, it goes to the shared downSteps entry through updateProgress, and start may show a
	 * toast instead of the dialog.
	 */
	private boolean isFlowTips = true; // 是否出现流程弹框
	/**
	 * Toast text that start shows when the flow dialog is off; a value of 0 or less suppresses it.
	 */
	private int tipsId = com.torsaza.framework.hd.R.string.search_page_add_download_task; // 提醒标识（空，0）

	/**
	 * Taken from the API when the object is built; setInital replaces it, and it selects the KOC
	 * file paths as well as the user for stored bought chapters.
	 */
	protected String userName = ApplicationInfo.nbsApi.getUserName(); // 用户名
	protected String bookName; // 书名
	protected String bookId; // 书号
	/**
	 * Set through setCopyRight; it switches the request op, skips the chapter list query, and on
	 * finish allows the downloaded count to be stored.
	 */
	private boolean withoutCopyRight; // 是否下载无版权
	/**
	 * When true, downloadChapters does nothing, no toast is shown and the activity stack is left
	 * alone.
	 */
	private boolean fromReadDownload = false; // 是否是阅读里面的下载

	protected INBSApiCallback completeDownCallback; // 下载完成回调

	/**
	 * Created in downInital; start returns before downloading if it is still null, and DownThread
	 * locks on it to serialise writes to os.
	 */
	protected KOCResourceSerializer KOCHelp; // 下载KOC操作类
	private KOCResource kocResource = null; // 下载所在KOC
	/**
	 * Stream to the temporary KOC file: downInital opens it, saveItem writes to it and downFinish
	 * closes it.
	 */
	protected OutputStream os = null; // 下载文件流
	protected List<OnlineResourceItem> items; // 下载章节

	/**
	 * Cleared by downFinish; once it is false, DownThread stops retrying and no longer saves or
	 * counts its item.
	 */
	private boolean runing = true; // 是否正在运行标识
	/**
	 * Incremented once per item, either in start for skipped items or in DownThread; only the
	 * increment that equals the item total triggers downFinish.
	 */
	private final java.util.concurrent.atomic.AtomicInteger finishedCount = new java.util.concurrent.atomic.AtomicInteger( 0 ); // 已完成下载任务数 	
	/**
	 * Indices of chapters written to the temporary file, both carried over and newly downloaded;
	 * downFinish turns it into the header list.
	 */
	private List<Integer> downSuc = new ArrayList<Integer>(); // 成功下载清单

	/**
	 * Dialog progress, capped at mMaxProgress by onDialogStep.
	 */
	private int mProgress = 0; // 当前标准下载进度	
	private int mMaxProgress;
	/**
	 * Created on the constructing thread, so downFinish's final steps run on that thread's looper.
	 */
	private Handler handler;
	/**
	 * Static registry of active downloads shared by every instance and the static helpers; entries
	 * are matched by bookID, with "apk" used for the advert download.
	 */
	private static ArrayList<DownStepInfo> downSteps; // 下载书籍步骤类表		 

	protected static final int MAX_RETRY_TIMES = 5;

	public ChapterDownloadUtil() {
	}

	/**
	 * 获取下载章节工具类 
	 * @param context
	 */
	public ChapterDownloadUtil( Context context ) {
		mContext = context;
		handler = new Handler();
		BatchDownProgressDlg dlg = new BatchDownProgressDlg( context );
	}

	/**
	 * 设置判断优化要素
	 * @param userName
	 * @param bookId
	 * @param bookName
	 * @param downLoadItems
	 */
	public void setInital( String userName, String bookId, String bookName, List<OnlineResourceItem> downLoadItems ) {
		this.userName = userName;
		// The checked name is also used to build both KOC file paths.
		this.bookName = OnlineResourceFactory.checkBookName( bookName );
		this.bookId = bookId;
		// The list is kept by reference; start clears it after submitting the work.
		this.items = downLoadItems;
	}

	public void start() {
		// A null or empty list returns at once, so no progress entry is registered.
		if ( items == null || items.size() == 0 )
			return;

		// 初始化下载对象
		mMaxProgress = items.size();
		addToDownBooks( mMaxProgress );

		if ( !StringUtil.isEmpty( bookId ) ) {
			// The last item's index is taken as the highest chapter and chooses which 200-chapter
			// page of the chapter list to request.
			int index = (items.get( items.size() - 1 ).index);
			if ( !withoutCopyRight )
				downloadChapters( index, 200 );
		}

		// 提醒
		if ( isFlowTips ) {
			initDialogProgress();
		} else if ( tipsId > 0 ) {
			if ( !fromReadDownload )
				Toast.makeText( mContext, tipsId, Toast.LENGTH_LONG ).show();
		}

		// Uncopyrighted downloads started outside the reader pop every activity above
		// Home2Activity and set isFromSearchWapActivity on AppManager.
		if ( withoutCopyRight && !fromReadDownload ) {
			ActivityStack.getInstance().popAllActivityUntilCls( Home2Activity.class );
			AppManager.getInstance().isFromSearchWapActivity = true;
		}

		// 已下载初始化
		downInital();

		// 提交执行
		if ( KOCHelp == null )
			return;

		// One worker per available processor, never fewer than one.
		ExecutorService threadPool = Executors.newFixedThreadPool( getAvailableProcessors() );
		OnlineResourceItem item;

		for ( int i = 0; i < mMaxProgress; i++ ) {
			try {
				item = items.get( i );
			} catch ( Exception e ) {
				continue;
			}

			// 执行下载
			if ( item != null && !item.isCached() && item.getDownLoadState() != 1 && !downSuc.contains( item.index ) ) {
				// Items that are cached, already in state 1, or carried over from the existing
				// file in downSuc are not downloaded; state 1 is set before a download is
				// submitted.
				item.setDownLoadState( 1 );
				threadPool.execute( new DownThread( item, mMaxProgress ) );
			} else {
				if ( isFlowTips ) {
					onDialogStep();
				} else {
					updateProgress( bookId );
				}
				// Skipped items still advance progress and the finished count, so a batch whose
				// items are all present already finishes here on the calling thread.
				if ( finishedCount.incrementAndGet() == mMaxProgress ) {
					downFinish( true );
				}

			}
		}
		// 释放
		items.clear();

		// 关闭线程池
		threadPool.shutdown();
	}

	/**
	 * 下载线程
	 */
	public class DownThread extends Thread {

		OnlineResourceItem mItem;
		private int mMaxCount;

		public DownThread( OnlineResourceItem item, int max ) {
			mItem = item;
			mMaxCount = max;
		}

		@Override
		public void run() {
			// Up to MAX_RETRY_TIMES attempts; once content is set or downFinish has stopped the
			// run, the remaining passes do nothing.
			for ( int i = 0; i < MAX_RETRY_TIMES; i++ ) {
				if ( !runing || mItem.content != null )
					continue;

				queryResourceItemContent( mItem, bookId );
				if ( mItem.content != null )
					break;
			}

			boolean done = false;
			// The KOCHelp lock keeps one chapter's progress step, write to the shared stream and
			// success record from interleaving with another thread's.
			synchronized ( KOCHelp ) {
				if ( runing && mItem != null ) {
					if ( mItem.content != null ) {
						if ( isFlowTips ) {
							onDialogStep();
						} else {
							updateProgress( bookId );
						}
						saveItem( mItem );
						addSuccess( mItem );
					} else {
						// State 6 marks an item with no content after every attempt; it still
						// counts as finished.
						mItem.setDownLoadState( 6 );
					}
					done = finishedCount.incrementAndGet() == mMaxCount;
				}
			}
			// Only the thread whose count reached the total finishes, outside the KOCHelp lock.
			if ( done ) {
				downFinish( true );
			}
		}
	}

	protected int getAvailableProcessors() {
		int count = Runtime.getRuntime().availableProcessors();
		// Falls back to 1 if the runtime reports fewer processors.
		if ( count < 1 )
			count = 1;

		return count;
	}

	/**
	 * 下载完成回调
	 * @param l
	 */
	public void setCompleteListener( INBSApiCallback l ) {
		completeDownCallback = l;
	}

	public void setFlowTip( boolean isFlowTip ) {
		isFlowTips = isFlowTip;
	}

	/***
	 * 设置提醒标识
	 * @param tipsId
	 */
	public void setTipsId( int tipsId ) {
		this.tipsId = tipsId;
	}

	public void setCopyRight( boolean b ) {
		withoutCopyRight = b;
	}

	public void setFromReadDownload( boolean b ) {
		fromReadDownload = b;
	}

	/**
	 * 下载章节
	 * @param maxIndex
	 * @param pageSize
	 */
	private void downloadChapters( final int maxIndex, final int pageSize ) {
		// Reading-view downloads skip the chapter list query.
		if ( fromReadDownload )
			return;

		NBSApiCallback callBack = new NBSApiCallback() {
			@Override
			public void onFinished( Object resultObj ) {
				// On success the volume list is stored as bought chapters on a new thread, off the
				// callback; failures are ignored.
				if ( resultObj != null && resultObj instanceof NBSBookVolumeSet ) {
					final NBSBookVolumeSet volList = ( NBSBookVolumeSet ) resultObj;
					new Thread() {
						@Override
						public void run() {
							StorageService.instance().insertBoughtChapters( bookId, userName, volList, true );
						}
					}.start();
				}
			}

			@Override
			public void onFailed( NBSError error ) {
			}
		};

		WaitDialog wd = new WaitDialog( mContext, true );
		// The page number works out to (maxIndex - 1) / pageSize + 1 in integer division: maxIndex
		// 450 with pageSize 200 gives 449 / 200 = 2, times 200 = 400, then 400 / 200 + 1 = 3;
		// maxIndex 1 gives page 1.
		String bn = Integer.toString( ( ( maxIndex - 1 ) / pageSize * pageSize + 1 - 1 ) / pageSize + 1 );
		ApplicationInfo.nbsApi.getBookVolumeList( mContext, bookId, null, bn, Integer.toString( pageSize ), null, null, "true", callBack, wd );
	}

	/**
	 * 初始化在输出流
	 */
	private void downInital() {
		// Clearing downSuc first makes the header built later list only indices recorded in this
		// run.
		downSuc.clear();
		int[] range = new int[2];
		// range[0] becomes the largest requested index and range[1] the smallest.
		getIndexRange( range );

		FileInputStream fis = null;
		try {
			String tmpKocFileName = KOCFileUtil.getKocTempPath( mContext, userName, bookName );
			File tmpKocFile = new File( tmpKocFileName );

			// An exception before this line leaves KOCHelp unset, which makes start return without
			// downloading.
			KOCHelp = new KOCResourceSerializer();
			String kocFileName = StorageService.getFullChapterKocFilePath( userName, bookName );
			File kocFile = new File( kocFileName );
			// An existing full KOC file is read so its chapters can be carried into the new file;
			// without one there is nothing to carry over.
			if ( kocFile.exists() ) {
				fis = new FileInputStream( kocFile );
				// 读取
				kocResource = KOCHelp.read( fis );
				fis.close();
				fis = null;
			} else {
				kocResource = null;
			}

			boolean isAppend = false;

			// The temporary file is truncated, not appended, so it starts empty each run.
			os = new FileOutputStream( tmpKocFile, isAppend );

			// 头判断，存在不同一章则不发新
			if ( os != null && kocResource != null && kocResource.head != null ) {
				// This local list holds the chapters already in the file and hides the items
				// field; isRange still reads the field.
				List<OnlineResourceItem> items = kocResource.list;
				if ( items != null ) {
					OnlineResourceItem tmpItem;
					for ( int i = 0; i < items.size(); i++ ) {
						tmpItem = items.get( i );
						if ( tmpItem == null )
							continue;

						// 判断是否在range内
						isRange( tmpItem, range );

						// 直接存入
						saveItem( tmpItem );

						// 计入进度
						addSuccess( tmpItem );
					}
				}

				// When the stored header doesn't cover the same chapters between range[1] and
				// range[0], the parsed resource is dropped; the carried-over chapters are already
				// written either way.
				if ( !kocResource.head.isContainSameChapter( range[1], range[0] ) ) {
					kocResource = null;
				}

				Log.i( "yanlog", "--------------------下载初始化range：" + range[0] + "," + range[1] + "------------" );
			}

		} catch ( IOException e ) {
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			if ( fis != null ) {
				try {
					fis.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For a stored chapter whose index lies inside the requested range, copies flag and dateTime
	 * from the requested item with the same index, so the rewritten entry carries the new values;
	 * for example, with range 3 to 7, stored index 5 takes the values of requested item 5, while
	 * index 9 is left as stored.
	 */
	private void isRange( OnlineResourceItem tmpItem, int[] range ) {
		if ( range[1] <= tmpItem.index && tmpItem.index <= range[0] ) {
			for ( int i = 0; i < items.size(); i++ ) {
				OnlineResourceItem item = items.get( i );
				if ( item != null && item.index == tmpItem.index ) {
					tmpItem.flag = item.flag;
					tmpItem.dateTime = item.dateTime;
					break;
				}
			}
		}

	}

	/***
	 *   保存单条数据
	 * */
	protected boolean saveItem( OnlineResourceItem curItem ) {
		// Writes one chapter to the temporary stream and returns KOCHelp's result, or false when
		// KOCHelp is unset; DownThread calls it under the KOCHelp lock, and downInital calls it
		// before any worker starts.
		boolean isSuc = false;
		if ( KOCHelp == null )
			return isSuc;
		isSuc = KOCHelp.writeItem( os, curItem );
		return isSuc;
	}

	// 下载成功一次		
	private void addSuccess( OnlineResourceItem item ) {
		synchronized ( downSuc ) {
			downSuc.add( Integer.valueOf( item.index ) );
		}
	}

	/**
	 *  下载完成
	 * @param fromFinish
	 */
	private void downFinish( boolean fromFinish ) {
		// Returns early only when fromFinish is false and items is not an empty list; every call
		// shown passes true, so the rest runs.
		if ( !( items != null && items.size() == 0 ) && !fromFinish )
			return;

		// Clearing runing stops workers still in flight from saving or counting after the file is
		// assembled.
		runing = false;
		kocResource = null;

		FileInputStream is = null;
		FileOutputStream fos = null;
		try {
			if ( os != null ) {
				// The temporary stream is flushed and closed first, so every chapter written is on
				// disk before it is copied.
				os.flush();
				os.close();
				os = null;
			}

			// 追加文件头
			String kocFileName = StorageService.getFullChapterKocFilePath( userName, bookName );
			File kocFile = new File( kocFileName );
			String tmpKocFileName = KOCFileUtil.getKocTempPath( mContext, userName, bookName );
			is = new FileInputStream( tmpKocFileName );
			boolean isAppend = false;
			// The final file is overwritten, header first.
			fos = new FileOutputStream( kocFile, isAppend );
			// 写头				
			StringBuffer sbBuf = new StringBuffer();
			// The header lists saved indices separated by commas in recording order, e.g. 3, 5, 7
			// becomes "3,5,7"; an empty list gives an empty string.
			int count = downSuc.size();
			for ( int i = 0; i < count; i++ ) {
				if ( i < count - 1 )
					sbBuf.append( downSuc.get( i ) ).append( ',' );
				else
					sbBuf.append( downSuc.get( i ) );

			}
			downSuc.clear();
			KOCHelp.writeHeader( fos, userName, bookId, sbBuf.toString() );

			// 追加内容
			byte bs[] = new byte[4096];
			// The temporary file is copied after the header in 4096-byte blocks until read returns
			// -1.
			int size = 0;
			// 读入
			while ( ( size = is.read( bs ) ) > -1 )
				fos.write( bs, 0, size );

			is.close();
			is = null;

			// 删除
			FileSystem.deleteFile( tmpKocFileName );
		} catch ( IOException ex ) {
			ex.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			if ( is != null ) {
				try {
					is.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}

			if ( fos != null ) {
				try {
					fos.flush();
					fos.close();
					Log.i( "yanlog", "-----文件流关闭成功---------" );
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		// Registry removal, shelf refresh and the completion callback run on the Handler's thread,
		// whether or not the file steps above succeeded.
		handler.post( new Runnable() {

			@Override
			public void run() {
				removeFromBooks();
				downFinishRefreshShelf();
				if ( completeDownCallback != null )
					completeDownCallback.onFinished( null );
			}
		} );
	}

	/**
	 * 初始化
	 */
	private void initDialogProgress() {
		//初始化成功
		mProgress = 0;
		// Sends message 0 with the 1-based first and last chapter numbers from the first and last
		// items, e.g. indices 0 and 9 give 1 and 10; start has already returned on an empty list.
		final int maxProgress = items.size();
		final int startChapter = items.get( 0 ).index + 1;
		final int endChapter = items.get( maxProgress - 1 ).index + 1;

		// 初始化处理progressDialog
		if ( ApplicationInfo.batchChapterHandler != null ) {
			Message msg = ApplicationInfo.batchChapterHandler.obtainMessage();
			msg.what = 0;
			msg.arg1 = startChapter;
			msg.arg2 = endChapter;
			msg.sendToTarget();
		}
	}

	/**
	 * 下载完成一次进度
	 */
	private boolean onDialogStep() {

		// Increments and caps at mMaxProgress, then sends message 1 with the new value; the method
		// returns true whether or not the handler exists.
		mProgress++;
		if ( mProgress >= mMaxProgress ) {
			mProgress = mMaxProgress;
		}
		// 修改进度		
		if ( ApplicationInfo.batchChapterHandler != null ) {
			Message msg = ApplicationInfo.batchChapterHandler.obtainMessage();
			msg.what = 1;
			msg.obj = mProgress;
			msg.sendToTarget();
			return true;
		}

		return true;

	}

	/**
	 * Increments the progress of the shared downSteps entry for curBookId and sends that entry to
	 * mprogressHandler; it does nothing for an unregistered book, and without a handler the
	 * increment still happens.
	 */
	public void updateProgress( String curBookId ) {
		if ( downSteps == null )
			return;
		DownStepInfo stepInfo = new DownStepInfo();
		int index = 0;
		for ( index = 0; index < downSteps.size(); index++ ) {
			stepInfo = downSteps.get( index );
			if ( stepInfo.bookID.equals( curBookId ) ) {
				stepInfo.progress++;
				break;
			}
		}
		// index reaches the size only when no entry matched.
		if ( index < downSteps.size() ) {
			downSteps.set( index, stepInfo );
		} else
			return;

		// 刷新下载进度
		if ( ApplicationInfo.mprogressHandler == null )
			return;

		Message msg = ApplicationInfo.mprogressHandler.obtainMessage();
		msg.obj = stepInfo;
		msg.sendToTarget();
	}

	/**
	 * 下载完成，刷新书架
	 */
	private void downFinishRefreshShelf() {

		// The stored mark is looked up with bookId parsed as a long, so bookId must be numeric
		// here.
		if ( StringUtil.isEmpty( bookId ) )
			return;
		BookNetMark bookNetMark = StorageService.instance().getBookNetMark( userName, Long.parseLong( bookId ) );
		if ( bookNetMark != null ) {
			KOCHeader kocHeader = KOCFileUtil.readKocHeader( ApplicationInfo.nbsApi.getUserName(), bookName, String.valueOf( bookNetMark.book_identity ) );

			int downCount = 0;
			if ( kocHeader != null ) {
				// Chapters present are the highest header index plus 1, capped at the book's
				// total, which is vct when positive and moid otherwise; max index 49 gives 50, and
				// with vct "40" the count becomes 40.
				int cpCount = kocHeader.maxIndex( String.valueOf( bookNetMark.book_identity ) ) + 1;
				int allCount = ( int ) ( ( bookNetMark.vct != null && Integer.parseInt( bookNetMark.vct ) > 0 ) ? Integer.parseInt( bookNetMark.vct ) : bookNetMark.moid );
				downCount = cpCount > allCount ? allCount : cpCount;
			}
			// Only uncopyrighted downloads with a nonzero count store it; the shelf is refreshed
			// in both branches.
			if ( withoutCopyRight && downCount != 0 ) {
				StorageService.instance().insertDownCounts( bookId, userName, downCount );
				if ( ApplicationInfo.nbookShelfPage != null )
					ApplicationInfo.nbookShelfPage.refresh();
			} else {
				if ( ApplicationInfo.nbookShelfPage != null )
					ApplicationInfo.nbookShelfPage.refresh();
			}
		}
	}

	/**
	 * 得到上下几个章节org中的index的范围
	 */
	private void getIndexRange( int[] range ) {
		if ( range == null || range.length != 2 )
			return;
		// Starting from 0 and 999999, range[0] keeps the maximum index and range[1] the minimum;
		// indices 3, 7, 5 give {7, 3}.
		int maxIndex = 999999;
		int size = items.size();
		OnlineResourceItem item = null;
		range[0] = 0;
		range[1] = maxIndex;
		for ( int i = 0; i < size; i++ ) {
			item = items.get( i );
			int curIndex = item.index;
			range[0] = ( range[0] < curIndex ) ? curIndex : range[0];
			range[1] = ( range[1] > curIndex ) ? curIndex : range[1];
		}
	}

	/**
	 * 查询章节内容
	 * @param item
	 */
	protected void queryResourceItemContent( OnlineResourceItem item, String bookID ) {

		try {
			HashMap<String, String> header = new HashMap<String, String>();
			header.put( "User-Agent", "com.torsaza.framework" );
			header.put( "Cache-Control", "max-age=60" );
			// Connection: Close is added only on Wi-Fi.
			if ( AndroidHardware.networkIsWifi( ApplicationInfo.appContext ) )
				header.put( "Connection", "Close" );

			HashMap<String, String> data = new HashMap<String, String>();
			data.put( "vw", "nml" );
			data.put( "vsn", ApplicationInfo.version );
			if ( ApplicationInfo.nbsApi.getToken() != null )
				data.put( "tk", ApplicationInfo.nbsApi.getToken() );

			if ( withoutCopyRight ) {
				data.put( "op", "downloadcprsVolume" );
			} else {
				data.put( "op", "downloadcacheCdn" );
			}

			data.put( "vid", item.id );
			data.put( "ak", "tkr_android" );
			// oid is the 1-based chapter number, index + 1.
			data.put( "oid", Integer.toString( item.index + 1 ) );// 加入章节号
			data.put( "bid", bookID );

			NBSApiExecuter ex = new NBSApiExecuter( ApplicationInfo.appContext, true );
			String methodName = "book";
			NBSApiExecuter.Result result = ex.executeSync( methodName, data, header );
			// The response is parsed as JSON; if it has a dt array, the first element's url is
			// fetched and the body becomes the chapter content with state 2, while a failed fetch
			// or missing dt sets state 4.
			JSONObject json = new JSONObject( ( String ) result.result );
			// url地址
			if ( json.has( "dt" ) ) {
				String url = null;
				JSONArray array = json.getJSONArray( "dt" );
				if ( array.length() > 0 ) {
					JSONObject object = ( JSONObject ) array.get( 0 );
					if ( object.has( "url" ) ) {
						url = object.getString( "url" );
					}
				}
				// When dt is empty or its first element has no url, url stays null and is still
				// passed on.
				result = ex.getSynResultNew( url, null, null );
				if ( result.isOK() ) {
					// 已下载                      
					item.content = result.result;
					item.setDownLoadState( 2 );
				} else {
					// 下载失败                      
					item.setDownLoadState( 4 );
				}
			} else {
				item.setDownLoadState( 4 );
			}
		} catch ( Exception ex ) {
			// An Exception leaves state 3 and an Error state 4; content stays null either way, so
			// DownThread tries again.
			item.setDownLoadState( 3 );
		} catch ( Error er ) {
			item.setDownLoadState( 4 );
		}
	}

	/**
	 * Creates the shared registry when needed and adds an entry for bookId with the given total
	 * unless one exists, so a second batch for the same book shares the first entry.
	 */
	public void addToDownBooks( int maxProgress ) {
		if ( downSteps == null )
			downSteps = new ArrayList<DownStepInfo>();

		if ( !ChapterDownloadUtil.bookIsDownloading( bookId ) ) {
			DownStepInfo downStep = new DownStepInfo();
			downStep.bookID = bookId;
			downStep.maxProgress = maxProgress;
			downSteps.add( downStep );
		}
	}

	/**
	 * Adds an "apk" entry without the duplicate check, so repeated calls add several entries.
	 */
	public static void addAdvertDownLoad( int maxProgress ) {
		if ( downSteps == null )
			downSteps = new ArrayList<DownStepInfo>();

		DownStepInfo downStep = new DownStepInfo();
		downStep.bookID = "apk";
		downStep.maxProgress = maxProgress;
		downSteps.add( downStep );
	}

	/**
	 * Removes only the first entry whose bookID equals this instance's bookId.
	 */
	public void removeFromBooks() {
		if ( downSteps == null )
			return;
		int i = 0;
		for ( i = 0; i < downSteps.size(); i++ ) {
			DownStepInfo info = downSteps.get( i );
			if ( info.bookID.equals( bookId ) )
				break;
		}
		if ( i < downSteps.size() )
			downSteps.remove( i );
	}

	/**
	 * Removes only the first entry whose bookID equals the given key.
	 */
	public static void removeApkDownload( String i_apkDownLoadKey ) {
		if ( downSteps == null )
			return;
		int i = 0;
		for ( i = 0; i < downSteps.size(); i++ ) {
			DownStepInfo info = downSteps.get( i );
			if ( info.bookID.equals( i_apkDownLoadKey ) )
				break;
		}
		if ( i < downSteps.size() )
			downSteps.remove( i );
	}

	/**
	 * True when any registry entry has this bookID; equals is called on each entry's bookID, so a
	 * null argument yields false.
	 */
	public static boolean bookIsDownloading( String i_bookId ) {
		boolean isDonwLoading = false;
		if ( downSteps == null )
			return isDonwLoading;

		Iterator<DownStepInfo> ite = downSteps.iterator();
		while ( ite.hasNext() ) {
			DownStepInfo step = ite.next();
			if ( step.bookID.equals( i_bookId ) ) {
				isDonwLoading = true;
				break;
			}
		}
		return isDonwLoading;
	}

	/**
	 * Returns the first matching entry; info is reset after each miss, so a search with no match
	 * ends with null.
	 */
	public static DownStepInfo getDownLoadingInfo( String i_bookId ) {
		DownStepInfo info = null;
		if ( downSteps == null )
			return info;
		Iterator<DownStepInfo> ite = downSteps.iterator();
		while ( ite.hasNext() ) {
			info = ite.next();
			if ( info.bookID.equals( i_bookId ) ) {
				break;
			}
			info = null;
		}
		return info;
	}

	public static int downBookNums() {
		return downSteps == null ? 0 : downSteps.size();
	}

	/**
	 * Returns the shared list itself, or null before anything is registered, so changes made by
	 * the caller affect the registry.
	 */
	public static ArrayList<DownStepInfo> getDownStepInfos() {
		return downSteps;
	}

}
