/*
 * Shows a centered dialog with four search buttons, each of which looks up the current book's name
 * on a different mobile search site. setBookInfo supplies the book, and show() displays the dialog
 * and then builds or reuses its content view. A shared click listener turns the pressed button
 * into a search URL. The URL, tagged with the book id, goes to SearchWapActivity as an intent
 * extra, while the book object travels through a static setter on that activity.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

public class WholeNetSearchDiaolog extends AlertDialog {

	private boolean isShowed = false;
	// 输入参数的key
	protected static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";

	protected static final String INPUT_PARAM_BOOK_INFO = "BOOK_INFO";

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private View mView = null;
	private String mBookName = null;
	private Button mBaiduSearchBtn = null;
	private Button mSogouSearchBtn = null;
	private Button mShenmaSearchBtn = null;
	private Button mLeidianSearchBtn = null;
	private static final String BAIDU_SEARCH_URL = "http://m.baidu.com/s?word=";
	private static final String SOGOU_SEARCH_URL = "http://wap.sogou.com/web/searchList.jsp?keyword=";
	private static final String SHENMA_SEARCH_URL = "http://m.sm.cn/s?q=";
	private static final String LEIDIAN_SEARCH_URL = "http://www.leidian.com/s?q=";
	/**
	 * Search URL built by the click listener: the chosen prefix, then the URI-encoded book name,
	 * then the book id as a bid parameter.
	 */
	private String mSelectUrl = null;
	private String mBookId;
	private NBSBookInfo book;

	/**
	 * Must run before any button is clicked, since the listener reads the name, id and book set
	 * here; a null book throws.
	 */
	public void setBookInfo(NBSBookInfo book) {
		this.book = book;
		setBookName(this.book.name, this.book.id);
	}

	public WholeNetSearchDiaolog(Context context) {
		this(context, R.style.Theme_Dialog_Base);
	}

	public WholeNetSearchDiaolog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	private void setBookName(String bookName, String bookId) {
		mBookName = bookName;
		mBookId = bookId;
	}

	private void initView() {
		if (mView == null)
			mView = mInflater.inflate(R.layout.dlg_wholenet_search, null);
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setBackgroundDrawable(new BitmapDrawable());
		setCanceledOnTouchOutside(true);
		setContentView(mView);
		mBaiduSearchBtn = (Button) mView.findViewById(R.id.btn_baidu);
		mSogouSearchBtn = (Button) mView.findViewById(R.id.btn_sogou);
		mShenmaSearchBtn = (Button) mView.findViewById(R.id.btn_sm);
		mLeidianSearchBtn = (Button) mView.findViewById(R.id.btn_leidian);

		mBaiduSearchBtn.setOnClickListener(listener);
		mSogouSearchBtn.setOnClickListener(listener);
		mShenmaSearchBtn.setOnClickListener(listener);
		mLeidianSearchBtn.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a network, a prompt is shown, the dialog stays open and no URL is built.
			if (!AndroidHardware.networkIsAvailable(mContext)) {
				ApplicationInfo.youNeedToOpenNet(mContext);
				return;
			} else {
				int id = v.getId();
				if (id == R.id.btn_baidu) {
					mSelectUrl = BAIDU_SEARCH_URL + Uri.encode(mBookName);
				} else if (id == R.id.btn_sogou) {
					mSelectUrl = SOGOU_SEARCH_URL + Uri.encode(mBookName);
				} else if (id == R.id.btn_sm) {
					mSelectUrl = SHENMA_SEARCH_URL + Uri.encode(mBookName);
				} else if (id == R.id.btn_leidian) {
					mSelectUrl = LEIDIAN_SEARCH_URL + Uri.encode(mBookName);
				}
			}
			dismiss();
			// For example, name "My Book" and id "7" on the first button give BAIDU_SEARCH_URL +
			// "My%20Book&bid=7".
			mSelectUrl += "&bid=" + mBookId;
			// 启动搜索页面
			Intent intent = new Intent(mContext, SearchWapActivity.class);
			intent.putExtra(INPUT_PARAM_WAP_URL, mSelectUrl);
			SearchWapActivity.setBookInfo(book);
			mContext.startActivity(intent);
		}
	};

	public void show() {
		if (!isShowed) {
			isShowed = true;
		}
		super.show();
		// Runs after super.show(), so every show re-applies the window settings and content view
		// and rebinds the listeners; the layout is inflated only on the first call.
		initView();
	}

}
