/*
 * Builds and runs a bottom-anchored dialog that lets the user buy chapters, or a whole book, with
 * book coins. Callers pass pay and subscription data through setInfo before show(). show() then
 * builds the views and fills them in a fixed order: member card, then user and book fields, then
 * the chapter option grid and price, then cache settings. Tapping a grid option changes downCount
 * and reprices. The buy button either passes a BuyInfo to XCharge.completeNotify or, when the
 * balance is too low, opens recharge and waits for a broadcast to finish the purchase. Dismissal
 * clears the AppManager shown flag and reports cancelDlg to the listener.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.OnDlgDimissListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPromotion;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.charge.XCharge;
import com.torsaza.framework.os.android.net.util.BuyInfo;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;

/**
 * Also acts as its own dismiss, click and grid-item listener, so all user actions end up in the
 * methods of this class.
 */
public class ChapterDownDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener,AdapterView.OnItemClickListener {
	/**
	 * Broadcast actions shared by the static notify helpers and the receiver built in onRegister;
	 * the close action tells a pending receiver to unregister itself.
	 */
	private static final String PAY_BOOK_RECHARGE="ChargingActivity.paybook.recharge";
	private static final String PAY_VIP_RECHARGE="ChargingActivity.payvip.recharge";
	private static final String PAY_VIP_CLOSE="ChargingActivity.payvip.xclose";
	private Context mContext;
	// 布局
	private View view;
	private TextView titleTv, subscibePriceTv, discountTv, downTipsTv;
	private TextView memberTipsTv, rechargeCoinTv, giveCoinTv;
	private TextView cacheTv;
	private GridViewForScrollView gridView;
	private LinearLayout cacheLayout;
	private ImageView closeIv;
	private CheckBox autoPayCheck;
	private Button applyMemberBtn,buyBtn;
	private LayoutInflater mInflater;
	// 购买项

	final int[] chapterCount = { 1, 30, 100, 200 };// 购买章节数
	private NBSChapterBatchPayInfo mPayInfo;   //支付实体
	private NBSBookPromotion vipCard = null; // 计时充值卡
	private BroadcastReceiver receiver;

	//记录数据
	private int downCount = 200, maxCount = 200;
	/**
	 * Filled from the subscription's order ID. It is subtracted from the max count and passed to
	 * kilochar pricing as the start point.
	 */
	private int m_oid;
	private String ext = "", volumeName = "";
	private boolean wholeBook;
	private ArrayList<SelectOrder> mOrderList = new ArrayList<SelectOrder>();
	private SelectAdapter mAdapter;
	private SubscribeChapterInfo mSubscribeInfo;
	/**
	 * These four public fields are copied from the subscription info in initUserParams.
	 * setCacheInfo reads them only when there is no pay info, and writes cacheflag and dateTime
	 * itself.
	 */
	public int freeFlag;//免费标识
	public int cacheflag; //缓存标识  	1 不可缓存，设置日期为最大值，2可缓存；提示文字为Vip书籍会员过期时间之后，禁止缓存，3可缓存，跟限免时间一致即可
	public String freeDate;//限免日期
	public String dateTime; //缓存过期时间
	/**
	 * Values above 1 show the cache reminder row. 2 and 3 pick the two reminder strings in
	 * setViewCache.
	 */
	private int showCacheTitle; //到期提示标识  1不提示 ；2 提示 vip；3提示非vip 
	/**
	 * cancelDlg stays false unless the member or close button is tapped. It is handed to the
	 * dismiss listener as is.
	 */
	private boolean isShowed,cancelDlg; // 记录信息
	/**
	 * isVipPay and awardCoinCanBuy are set only from the subscription info. isVip is combined with
	 * the member card in isVip().
	 */
	private boolean isVipPay,awardCoinCanBuy,isVip;  //页面显示
	private OnDlgDimissListener mDimissListener;
	private FrameLayout nightView;

	/**
	 * The same "1"/"0" strings are written as literals in initSelection and compared in getView,
	 * so changing one side needs the other changed too.
	 */
	public interface STATUS{
		public static final String SELECTED ="1";
		public static final String UNSELECTED ="0";
	}

	
	public void setDismissListener(OnDlgDimissListener listener) {
		mDimissListener = listener;
	}

	public ChapterDownDialog(Context context) {
		this(context, R.style.Theme_Dialog_Base);
	}

	/**
	 * Stores the context for inflating, string lookup and receiver registration. The views are not
	 * built until show().
	 */
	public ChapterDownDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);

	}
	/**
	 * Must be called before show(), because initViews reads both objects while filling the page.
	 * Either may be null, which selects the fallback branches below.
	 */
	public void setInfo(NBSChapterBatchPayInfo payInfo,SubscribeChapterInfo info){
		mPayInfo=payInfo;
		mSubscribeInfo=info;
	}
	

	/**
	 * Runs on every show(). The layout is inflated only once, but the window settings, lookups,
	 * listeners and page values are applied again each time.
	 */
	private void initViews() {
		if (view == null)
			view = mInflater.inflate(R.layout.dlg_recharge_chapterbuy, null);
		WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
		localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(localLayoutParams);
		// The empty drawable replaces the theme's window background. Width and gravity make the
		// dialog span the screen and sit at the bottom.
		getWindow().setBackgroundDrawable(new BitmapDrawable());
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.AnimBottom);
		setCanceledOnTouchOutside(true);
		setContentView(view);
		View headView = view.findViewById(R.id.head_new);
		titleTv = (TextView)headView.findViewById(R.id.tv_title);
		gridView = (GridViewForScrollView)headView.findViewById(R.id.gv_list);
		closeIv = (ImageView) view.findViewById(R.id.close);
		//价格Label
		subscibePriceTv = (TextView) view.findViewById(R.id.dingyue);
		discountTv = (TextView) view.findViewById(R.id.discount_label);
		downTipsTv = (TextView)view.findViewById(R.id.down_tips);
		rechargeCoinTv = (TextView) view.findViewById(R.id.chongzhi_coin);
		giveCoinTv = (TextView) view.findViewById(R.id.jiangli_coin);
		//checkbox
		autoPayCheck = (CheckBox)view.findViewById(R.id.auto_pay_check);
		
		applyMemberBtn = (Button) view.findViewById(R.id.apply_member);
		buyBtn = (Button) view.findViewById(R.id.pay_recharge);
		memberTipsTv = (TextView)view.findViewById(R.id.member_tips);
		//缓存
		cacheTv = (TextView) view.findViewById(R.id.tv_cacheText);
		cacheLayout = (LinearLayout) view.findViewById(R.id.ll_cacheRemid);
		nightView = (FrameLayout) view.findViewById(R.id.night_view);

		closeIv.setOnClickListener(this);

		applyMemberBtn.setOnClickListener(this);
		buyBtn.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
		setOnDismissListener(this);

		// The page is filled only after every view reference above is found, since each init step
		// writes into those views.
		initPageParams();
		setNightMode();
	}

	
	/**
	 * The order matters. initUserParams calls isVip(), which needs the member card. initBookParams
	 * uses maxCount, which initUserParams sets. setCacheInfo reads isVipPay.
	 */
	private void initPageParams(){
		takeOutVipCard();
		initUserParams();
		initBookParams();
		setCacheInfo();
	}


	/**
	 * Chooses cacheflag and dateTime from three cases: pay-by-VIP book, a user with VIP days left,
	 * and anyone else. In every case a free-flag of 1 gives flag 3 with the free date. Otherwise a
	 * VIP user with days left gets flag 2 and their membership end time, and the other two cases
	 * get flag 1 and a fixed far-future date.
	 */
	public void setCacheInfo() {
		try {
			// 用户信息成功，设置有效期
			int vipday = AppManager.getInstance().getUserInfo().vipday;
			if (isVipPay) {
				// The free flag and date come from the pay info when it exists. Otherwise they
				// come from the fields copied from the subscription info.
				if (mPayInfo != null ? mPayInfo.freeflag == 1 : freeFlag == 1) {
					cacheflag = 3;
					dateTime = mPayInfo != null ? mPayInfo.freedate : freeDate;
				} else {
					cacheflag = 1;
					dateTime = "3000-01-01";
				}
			} else if (vipday > 0) {
				if (mPayInfo != null ? mPayInfo.freeflag == 1 : freeFlag == 1) {
					cacheflag = 3;
					dateTime = mPayInfo != null ? mPayInfo.freedate : freeDate;
				} else {
					cacheflag = 2;
					dateTime = AppManager.getInstance().getUserInfo().memberUnuselessTime;
				}
			} else {
				if (mPayInfo != null ? mPayInfo.freeflag == 1 : freeFlag == 1) {
					cacheflag = 3;
					dateTime = mPayInfo != null ? mPayInfo.freedate : freeDate;
				} else {
					cacheflag = 1;
					dateTime = "3000-01-01";
				}
			}
		} catch (Exception e) {
			// Any failure, for example while reading user info, falls back to the non-cacheable
			// setting.
			cacheflag = 1;
			dateTime = "3000-01-01";
		}
	}

	/**
	 * Values other than 2 and 3 leave whatever text the layout already has.
	 */
	private void setViewCache() {
		if (showCacheTitle == 2) {
			String cacheTitle = mContext.getResources().getString(R.string.cache_title_vip);
			cacheTv.setText(cacheTitle);
		}
		if (showCacheTitle == 3) {
			String cacheTitle = mContext.getResources().getString(R.string.cache_title_free);
			cacheTv.setText(cacheTitle);
		}
	}
	
	private void initBookParams(){
		// Caps the default purchase size at 200 chapters. With 150 chapters left it starts at 150,
		// with 450 left at 200.
		downCount = (maxCount <= 200 ? maxCount : 200);
		initalChapter();
	}
	
	private void initalChapter(){
		// For these file types the whole book is priced at once, so the chapter grid is not built
		// and only the price is shown.
		if (ext.equalsIgnoreCase("epub") || ext.equalsIgnoreCase("kea") || ext.equalsIgnoreCase("keb")
				|| ext.equalsIgnoreCase("cbz") || ext.equalsIgnoreCase("epub2")) {
			initPromotionPrice();
		} else {
			showSelectChapter();
		}
	}
	
	/**
	 * Copies subscription values into fields and sets up the balance, member, cache and title
	 * rows. The grid and price are left to initBookParams.
	 */
	private void initUserParams(){
		if(mSubscribeInfo!=null){
			volumeName = mSubscribeInfo.getVolumeName();
			freeFlag = mSubscribeInfo.getFreeFlag();
			freeDate = mSubscribeInfo.getFreeDate();
			showCacheTitle = mSubscribeInfo.getShowCacheTitle();
			m_oid = mSubscribeInfo.getOrderID(); //已购章节
			// Remaining chapters: the subscription's max count minus its order ID. For example 500
			// and 120 give 380. This value caps every grid option and drives getItemCount.
			maxCount = mSubscribeInfo.getMaxCount() - m_oid; //最大
			// A null extension becomes an empty string so the equalsIgnoreCase checks never run on
			// null.
			ext = mSubscribeInfo.getExtensionName() == null ? "" : mSubscribeInfo.getExtensionName();
			wholeBook = mSubscribeInfo.isBuyWholeBook();
			isVipPay = mSubscribeInfo.getIsVipPay() == 1;
			awardCoinCanBuy=mSubscribeInfo.getiAmtPay()==0;
			isVip=mSubscribeInfo.isVip();
		}
		// 初始化书币余额
		if (mPayInfo == null) {
			// Without pay info there are no balances to show, so both balance rows are hidden.
			rechargeCoinTv.setVisibility(View.GONE);
			giveCoinTv.setVisibility(View.GONE);
		} else {
			rechargeCoinTv.setVisibility(View.VISIBLE);
			giveCoinTv.setVisibility(View.VISIBLE);
			rechargeCoinTv.setText("充值书币余额："+ StringUtil.perThousandSign(mPayInfo.cashBalance) + "书币");
			giveCoinTv.setText("奖励书币余额："+ StringUtil.perThousandSign(mPayInfo.couponBalance) + "书币");
			// When iamtpay is 1, the reward-coin row is replaced by a notice in a muted color.
			// onPayBook and setPrice then count only cash balance as spendable.
			if (mPayInfo.iamtpay == 1) {
				giveCoinTv.setText(mContext.getString(R.string.recharge_wholebuy_jiangli_no));
				giveCoinTv.setTextColor(mContext.getResources().getColor(R.color.text_color_3));
			}
		}

		// Members never see the join button or tip. Non-members get the alternate tip text only
		// when the book is not pay-by-VIP and the reward-coin flag allows it.
		if (isVip()) {
			applyMemberBtn.setVisibility(View.GONE);
			memberTipsTv.setVisibility(View.GONE);
		} else {
			if(!isVipPay && awardCoinCanBuy){
				memberTipsTv.setText(mContext.getString(R.string.member_buy_tips));
			}
		}

		if (showCacheTitle > 1) {
			cacheLayout.setVisibility(View.VISIBLE);
			setViewCache();
		} else {
			cacheLayout.setVisibility(View.GONE);
		}
		
		// A whole-book purchase has no chapter choice or auto-pay option. A chapter purchase makes
		// the dialog non-cancelable by back press and hides the download tip instead.
		if(wholeBook){
			gridView.setVisibility(View.GONE);
			autoPayCheck.setVisibility(View.GONE);
			String title = "<font color='#333333'>您将购买</font>" + "<font color='#3a627e'>《" + volumeName + "》</font>";
			titleTv.setText(Html.fromHtml(title));
		}else{
			this.setCancelable(false);
			String title = "<font color='#333333'>您将从 </font>" + "<font color='#3a627e'>" + volumeName + "</font>"
					+ "<font color='#333333'> 开始购买</font>";
			titleTv.setText(Html.fromHtml(title));
			downTipsTv.setVisibility(View.GONE);
		}
	}

	// 取出会员卡
	private void takeOutVipCard() {
		// The card is fetched only when pay info carries a promotion. Otherwise vipCard keeps its
		// previous value, null at first.
		if (mPayInfo != null && mPayInfo.promotion != null)
			vipCard = mPayInfo.getVipCard();
	}


	/**
	 * Rebuilds the four grid entries from the purchase sizes 1, 30, 100 and 200. The first
	 * getItemCount entries get a label, and the rest get the unsupported label that later disables
	 * them.
	 */
	private void showSelectChapter() {
		//初始化
		mOrderList.clear();
		int showItemCount = getItemCount(chapterCount);
		int length = chapterCount.length;
		for (int i = 0; i < length; i++) {
			SelectOrder order = new SelectOrder();
			if (i < showItemCount) {
				// Each size is capped at the chapters left. With 50 left the entries read 1, 30,
				// 50, then unsupported.
				int chapterNumber = (chapterCount[i] > maxCount ? maxCount : chapterCount[i]);
				if (chapterNumber == 1) {
					order.main = "单章购买"; // 优先显示部分
					// Buy-chapter state 3 switches the wording to the "next N chapters" form, with
					// the same counts.
					if(mSubscribeInfo!=null && 3== mSubscribeInfo.getBuyChapterState()){
						order.main = "购买后1章";
					}
				} else {
					order.main = "购买" + chapterNumber + "章";
					if(mSubscribeInfo!=null && 3== mSubscribeInfo.getBuyChapterState()){
						order.main = "购买后" + chapterNumber + "章";
					}
				}
			} else {
				order.main = "不支持该选项";
			}
			mOrderList.add(order);
		}

		// A new adapter is made on every rebuild. Selecting index 0 then sets downCount and the
		// price.
		mAdapter = new SelectAdapter();
		gridView.setAdapter(mAdapter);
		initSelection(0); //选择第一项
	}

	/*
	 * 根据余下的章节获取显示的菜单
	 */
	private int getItemCount(int[] chapterCount) {
		// Counts how many of the four sizes to offer. Below 200 chapters left: more than 100 gives
		// 4, more than 30 gives 3, more than 1 gives 2, otherwise 1. For 200 or more, add is at
		// least 100 before the cap, so all four are shown. For example 450 gives 56*4+2=226,
		// capped to 4.
		int unit = 4, add = 1;
		if (maxCount / 200 >= 1) {
			add = maxCount / 8 * 4;
			int remainder = maxCount % 8;
			if (remainder > chapterCount[2]) {
				add += unit;
			} else if (remainder > chapterCount[1]) {
				add += unit - 1;
			} else {
				add += unit - 2;
			}
		} else if (maxCount > chapterCount[2]) {
			add = unit;
		} else if (maxCount > chapterCount[1]) {
			add = unit - 1;
		} else if (maxCount > chapterCount[0]) {
			add = unit - 2;
		}
		// Clamps to the array length so the loop in showSelectChapter never offers more labelled
		// slots than there are sizes.
		return add > chapterCount.length ? chapterCount.length : add;
	}

	/*
	 * 显示对话框
	 */
	@Override
	public void show() {
		if (!isShowed) {
			isShowed = true;
		}
		// The global flag is set before the window appears, and onDismiss clears it.
		AppManager.getInstance().setChapterDlgShow(true);
		super.show();
		// Views are set up after super.show(), so the page is filled on each show and not at
		// construction.
		initViews();
	}
	
	/*
	 * 注册广播
	 */
	private void onRegister(String action) {
		// Any earlier receiver is dropped first, so at most one receiver from this dialog is
		// registered. Errors from a receiver that was already unregistered are ignored.
		if (receiver != null) {
			try {
				mContext.unregisterReceiver(receiver);
				receiver = null;
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		// Handles the close action by unregistering. A book or VIP recharge action also
		// unregisters it once. The book action then resumes the purchase with isRecharge false, so
		// it cannot reopen the recharge screen.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					if(PAY_VIP_CLOSE.equals(action)){
						mContext.unregisterReceiver(receiver);
						receiver = null;
					}else{
						if(receiver!=null && (PAY_VIP_RECHARGE.equals(action) || PAY_BOOK_RECHARGE.equals(action))){
							mContext.unregisterReceiver(receiver);
							receiver = null;
						}
						if(PAY_BOOK_RECHARGE.equals(action)){
							onPayBook(false);
						}else if(PAY_VIP_RECHARGE.equals(action)){
						}
					}
				}
			}
		};
		// Listens for the requested action plus the close action, which is how a later onRegister
		// or purchase attempt can shut this receiver down.
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		filter.addAction(PAY_VIP_CLOSE);
		mContext.registerReceiver(receiver, filter);
	}
	
	/*
	 * 发送购买书籍 广播
	 */
	public static void completeForBookNotify(Context context) {
		// Static so a recharge screen can signal completion without holding this dialog. A
		// receiver registered by onRegister picks it up and calls onPayBook.
		Intent intent = new Intent(PAY_BOOK_RECHARGE);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 发送购买会员广播
	 * @param context
	 */
	public static void completeForVipNotify(Context context){
		Intent intent = new Intent(PAY_VIP_RECHARGE);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 发送关闭广播
	 * @param context
	 */
	
	private void closeNotify(Context context){
		// Sent before a new receiver is registered, so any receiver still waiting from an earlier
		// attempt unregisters itself.
		Intent intent = new Intent(PAY_VIP_CLOSE);
		context.sendBroadcast(intent);
	}

	/**
	 * 获取购买金额
	 * 
	 * @return
	 */
	private int getBookMoney() {
		// Uses the member price, slot 1, when isVip() is true, otherwise the regular price, slot
		// 2.
		int[] moneys = getDiscoutBookMoneyNew(mPayInfo);
		return isVip() ? moneys[1] : moneys[2];
	}
	
	/**
	 * With isRecharge true and too little balance, it opens recharge and returns without buying.
	 * Otherwise it fills a BuyInfo with count, auto-pay, cache settings and price, hands it to
	 * XCharge.completeNotify and dismisses.
	 */
	private void onPayBook(boolean isRecharge) {
		BuyInfo buyInfo = new BuyInfo();
		NBSBookPromotion promotion = null;

		buyInfo.canDownCount = downCount;
		buyInfo.isRemenberPay = autoPayCheck.isChecked();
		buyInfo.cacheflag = cacheflag;
		buyInfo.dateTime = dateTime;
		
		// Without pay info, only the non-whole-book types with at least one chapter proceed, at
		// price 0. Whole-book types without pay info fall through both branches and do nothing.
		if (!ext.equalsIgnoreCase("epub") && !ext.equalsIgnoreCase("epub2") && !ext.equalsIgnoreCase("kea")
				&& !ext.equalsIgnoreCase("keb") && !ext.equalsIgnoreCase("cbz") && mPayInfo == null && downCount >= 1) {
			buyInfo.bookmoney = 0;
			buyInfo.pmd = "amt";
			XCharge.completeNotify(mContext, true, buyInfo);
			dismiss();
		} else if (mPayInfo != null) {
			int boolMoney = getBookMoney();
			int money = mPayInfo.cashBalance + mPayInfo.couponBalance;
			// Same spendable-balance rule as setPrice: cash only when iamtpay is 1, otherwise cash
			// plus reward coins.
			if (mPayInfo.iamtpay == 1)
				money = mPayInfo.cashBalance;
			
			if (isRecharge && money < boolMoney) {
				// Runs on a separate thread so the 500 ms pause between the close broadcast and
				// the new registration does not block the caller. The pause gives the old receiver
				// time to handle the close action first.
				new Thread(){
					@Override
					public void run() {
						closeNotify(mContext);
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						onRegister(PAY_BOOK_RECHARGE);
					}
				}.start();
				// Passes the current balance and the required amount to the recharge screen. The
				// caller's dismiss() then closes this dialog while the receiver keeps waiting.
				RechargeActivity.open(mContext,money,null,boolMoney);
				return;
			}
			// Promotion IDs are attached only when a member card was found.
			if (vipCard != null) promotion =vipCard;
			buyInfo.bookmoney = boolMoney;
			buyInfo.pmd = "amt";
			if (promotion != null) {
				buyInfo.pmid = Integer.toString(promotion.pmid);
				buyInfo.upmid = Integer.toString(promotion.upmid);
			}
			XCharge.completeNotify(mContext, true, buyInfo);
			dismiss();
		}
	}

	/*
	 * 关闭时的回调
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener gets true only after the member or close button. A purchase or an outside
		// tap reports false.
		AppManager.getInstance().setChapterDlgShow(false);
		if (mDimissListener != null) {
			mDimissListener.onDlgDismiss(cancelDlg);
		}
	}
	
	

	@Override
	public void onClick(View v) {
		// Every button path ends in dismiss(). The member button also opens the VIP purchase page
		// and the buy button first runs onPayBook(true).
		int id=v.getId();
		if(id==R.id.apply_member){
			/** 1 开启会员购买 **/
			String url = ApplicationInfo.nbsApi.getWapUrl(mContext, "VipBuySdk");
			WAPActivity.openWAP(mContext, url, "","");
			cancelDlg = true;
		}else if(id==R.id.close){
			/** 2  开启关闭 **/
			cancelDlg = true;
		}else if(id==R.id.pay_recharge){
			/** 3  开启购买 **/
			onPayBook(true);
		}
		dismiss();
	}
	/**
	 * 初始化选中项
	 * @param position
	 * @param view
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid position maps directly to an index into the purchase sizes and the order list.
		initSelection(position);
	}
	
	/**
	 * 初始化状态
	 */
	private void initSelection(int position){
		int count = mOrderList.size();
		// Taps on unsupported entries change nothing. A valid tap marks only that entry selected,
		// sets downCount to the capped size and reprices.
		if(!mOrderList.get(position).main.equalsIgnoreCase("不支持该选项")){
			for (int i = 0; i < count; i++) {
				mOrderList.get(i).status = (i == position ? "1" : "0");
			}
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			// Bounds check against the sizes array. With maxCount 50, position 2 gives min(100,
			// 50) = 50.
			if (position >= 0 && position < chapterCount.length) {
				downCount = (chapterCount[position] > maxCount ? maxCount : chapterCount[position]);
			}
			initPromotionPrice();
		}
	}
	
	
	/**
	 * 获取 NBS书籍和epub的优惠
	 * @param payInfo
	 * @return
	 */
	private int[] getDiscoutBookMoneyNew(NBSChapterBatchPayInfo payInfo) {
		// Slot 1 holds the member price and slot 2 the regular price, as read by setPrice and
		// getBookMoney. Without pay info every slot is 0 except slot 0, which gets downCount.
		int[] money = new int[5]; 
		if (payInfo == null) {
			money[0] = downCount;
			money[1]= 0;
			money[2] = 0;
			money[3] = 0;
		}else{
			if ("book".equalsIgnoreCase(payInfo.bookType) && !ext.equalsIgnoreCase("epub")
					&& !ext.equalsIgnoreCase("epub2") && !ext.equalsIgnoreCase("kea") && !ext.equalsIgnoreCase("keb")
					&& !ext.equalsIgnoreCase("cbz")) {
				
				// Book-type, non-whole-book file: priced by the chosen count against the chapters
				// left.
				money = payInfo.getWholeBookMoney(downCount, maxCount);
			} else if ("book".equalsIgnoreCase(payInfo.bookType) && (ext.equalsIgnoreCase("epub")
					|| ext.equalsIgnoreCase("epub2") || ext.equalsIgnoreCase("cbz") || ext.equalsIgnoreCase("keb") //ePUB格式
					|| ext.equalsIgnoreCase("kea"))) {
				money = payInfo.getEpubWholeBookMoney();
			} else {
				// Any other book type fills the existing array with kilochar pricing, starting
				// from m_oid for downCount chapters.
				payInfo.getKilocharMoney(m_oid, downCount, money);
			}
		}
		return money;
	}

	/**
	 * 更新价格
	 */
	private void initPromotionPrice() {
		// Recomputes prices from the current downCount and pay info, so callers must set downCount
		// first.
		int[] money = getDiscoutBookMoneyNew(mPayInfo);
		setPrice(money);
	}
	
	/**
	 * 设置价格
	 */
	private void setPrice(int[] price){
		// Shows the member or regular price by isVip(). For members with a real discount, the line
		// is replaced below by both prices.
		String subscibePriceStr = isVip()?(price[1] + "书币"): (price[2] + "书币");
		subscibePriceTv.setText(subscibePriceStr);
		if (isVip()) {
			if(price[2] == price[1]){
				discountTv.setVisibility(View.GONE);
			}else{
				discountTv.setVisibility(View.VISIBLE);
				// A zero member price swaps the discount label to the free string. Otherwise the
				// label keeps its layout text.
				if(price[1] == 0){
					discountTv.setText(R.string.recharge_wholebuy_free);
				}
				String notVipPrice = String.valueOf(price[2]) + "书币";
				String vipPrice = String.valueOf(price[1]) + "书币";
				SpannableString span = new SpannableString(notVipPrice + " " + vipPrice);

				StrikethroughSpan strikethroughSpan=new StrikethroughSpan();
				ForegroundColorSpan fcsOld = new ForegroundColorSpan(Color.RED);

				// The old price is struck through. For example "20书币 15书币" has a 4-character first
				// part, so red covers positions 4 to 9: the space and the member price.
				span.setSpan(strikethroughSpan, 0, notVipPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(fcsOld, notVipPrice.length(), (notVipPrice + vipPrice).length() + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				subscibePriceTv.setText(span);
			}
			
		} else {
			discountTv.setVisibility(View.GONE);
		}

		// Button text depends on whether the displayed price is more than the spendable balance.
		// If so, recharge_wholebuy_buy is used, otherwise recharge_wholebuy_charge. Without pay
		// info the layout text stays.
		if (mPayInfo != null) {
			int strid = R.string.recharge_wholebuy_charge;
			if (mPayInfo.iamtpay == 1) {
				if(isVip()){
					strid = price[1]> mPayInfo.cashBalance? R.string.recharge_wholebuy_buy : R.string.recharge_wholebuy_charge;
				}else{
					strid = price[2]> mPayInfo.cashBalance? R.string.recharge_wholebuy_buy : R.string.recharge_wholebuy_charge;
				}
			} else {
				int wholeMoney =  mPayInfo.cashBalance + mPayInfo.couponBalance;
				if(isVip()){
					strid = price[1]> wholeMoney ? R.string.recharge_wholebuy_buy : R.string.recharge_wholebuy_charge;
				}else{
					strid = price[2]> wholeMoney ? R.string.recharge_wholebuy_buy : R.string.recharge_wholebuy_charge;
				}
			}
			buyBtn.setText(mContext.getString(strid));
		}
	}
	
	/**
	 * 设置是否为夜间模式
	 */
	private void setNightMode(){
		// This only makes the overlay visible. It never hides it here.
		if(ApplicationInfo.getDayOrNeightMode()){
			nightView.setVisibility(View.VISIBLE);
		}
	}
	
	// 是否按会员价计算
	private boolean isVip(){
		// Member pricing applies if a member card came with the pay info or the subscription marks
		// the user as a member.
		return  (vipCard != null || isVip);
	}
	
	/**
	 * Each cell shows one SelectOrder label. Recycled cells keep their Holder in the view tag to
	 * skip repeated lookups.
	 */
	private class SelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.order_select_gridtem, null);
				holder.layout = (LinearLayout)convertView.findViewById(R.id.layout);
				holder.mainTitle=(TextView) convertView.findViewById(R.id.tv_main_title);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			SelectOrder order=mOrderList.get(position);
			if(order!=null){
				holder.mainTitle.setText(order.main);
				// Unsupported entries are drawn disabled with muted text. Enabled entries use the
				// selected or plain frame based on status.
				if(order.main.equals("不支持该选项")){
					holder.layout.setEnabled(false);
					holder.mainTitle.setTextColor(mContext.getResources().getColor(R.color.text_color_3));
					holder.layout.setBackgroundResource(R.drawable.buy_kuang_no);
				}else{
					holder.layout.setEnabled(true);
					if(order.status.equals("1")){
						holder.layout.setBackgroundResource(R.drawable.buy_kuang_sel);
					}else{
						holder.layout.setBackgroundResource(R.drawable.buy_kuang);
					}
				}
			}
			return convertView;
		}

	}
	
	
	/**
	 * Caches the two views of one grid cell.
	 */
	public class Holder{
		LinearLayout layout;
		TextView mainTitle;
	}


	
	/**
	 * One grid entry. status starts unselected and is rewritten for all entries whenever a valid
	 * one is tapped.
	 */
	public class SelectOrder{
		String main;
		String status="0";
	}
}
