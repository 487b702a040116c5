package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.recharge.RechargeInfo;
import com.torsaza.framework.os.android.ui.uicontrols.SinglePayChannalSelector;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.GridViewForScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * The recharge page: the user's coin balance, what the purchase that sent the user here still
 * needs, a choice of amounts (yuan) and the pay channel. Paying goes through ChargeBaseActivity
 * (PaySubmit); once the payment is confirmed, the purchase waiting for it is told (PaySubmit's
 * notifications) and the page closes.
 */
public class RechargeActivity extends ChargeBaseActivity implements AdapterView.OnItemClickListener,
		OnRechargeListener {
	public static final String INPUT_PARAM_BALANCE = "IP_BALANCE";
	public static final String INPUT_PARAM_GOODS = "IP_GOODS";
	public static final String INPUT_PARAM_NEED = "IP_NEED";
	/** The amounts offered besides the one that just covers the purchase, in yuan. */
	private static final int[] AMOUNTS = { 10, 30, 50, 100 };

	private int mBalance;
	private int mNeed;
	private String mGoods;
	private final List<Integer> mAmounts = new ArrayList<Integer>();
	private int mSelected;
	private GridViewForScrollView mAmountGrid;
	private AmountAdapter mAdapter;

	/**
	 * Opens the recharge page.
	 *
	 * @param balance the user's coins (cash and reward)
	 * @param goods   what is being bought (shown as the goods name of the payment), or null
	 * @param cash    the price in coins of that purchase, 0 for a plain recharge
	 */
	public static void open(Context ctx, int balance, String goods, int cash) {
		Intent intent = new Intent(ctx, RechargeActivity.class);
		intent.putExtra(INPUT_PARAM_BALANCE, balance);
		intent.putExtra(INPUT_PARAM_GOODS, goods);
		intent.putExtra(INPUT_PARAM_NEED, cash);
		if (!(ctx instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	@Override
	protected void parseInputParam(Bundle bundle) {
		super.parseInputParam(bundle);
		if (bundle != null) {
			mBalance = bundle.getInt(INPUT_PARAM_BALANCE, 0);
			mNeed = bundle.getInt(INPUT_PARAM_NEED, 0);
			mGoods = bundle.getString(INPUT_PARAM_GOODS);
		}
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		mHelpInfoName = HELPINFP_RECHARGE;
		super.initContentView(savedInstanceState);
		setTitle(getString(R.string.recharge_title));
		View view = LayoutInflater.from(this).inflate(R.layout.activity_recharge, null);
		setContentView(view);
		((TextView) view.findViewById(R.id.recharge_balance)).setText(getString(R.string.recharge_balance, mBalance));
		TextView need = (TextView) view.findViewById(R.id.recharge_need);
		if (mNeed > mBalance) {
			need.setText(getString(R.string.recharge_need, mNeed - mBalance));
		} else {
			need.setVisibility(View.GONE);
		}
		mPayChannalSelector = (SinglePayChannalSelector) view.findViewById(R.id.pay_channel);
		mAmountGrid = (GridViewForScrollView) view.findViewById(R.id.recharge_amounts);
		mAmountGrid.setOnItemClickListener(this);
		mAdapter = new AmountAdapter();
		mAmountGrid.setAdapter(mAdapter);
		refreshAmounts();
		setListener();
		setPayChannalSelect();
	}

	/** The yuan one coin costs on the chosen channel (the server's rate aup, else SYSTEM_AUT). */
	private float yuanPerCoin() {
		float aup = 0;
		try {
			RechargeInfo.PayChannal channal = mPayChannal != null ? mPayChannal.getChannal(mChannalId) : null;
			aup = channal != null ? channal.aup : 0;
		} catch (Exception e) {
		}
		return aup > 0 ? aup : ApplyMemberActivity.SYSTEM_AUT;
	}

	/** The amount that just covers the purchase comes first (when one is waiting). */
	private void refreshAmounts() {
		mAmounts.clear();
		int shortfall = mNeed - mBalance;
		if (shortfall > 0) {
			int yuan = (int) Math.ceil(shortfall * yuanPerCoin());
			mAmounts.add(Math.max(1, yuan));
		}
		for (int a : AMOUNTS) {
			if (!mAmounts.contains(a)) {
				mAmounts.add(a);
			}
		}
		if (mSelected >= mAmounts.size()) {
			mSelected = 0;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void defaultDataRefresh() {
		refreshAmounts();
	}

	@Override
	protected void channalSelect() {
		refreshAmounts();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelected = position;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void payBtnClick() {
		if (mSelected < 0 || mSelected >= mAmounts.size()) {
			return;
		}
		mRmbMoney = mAmounts.get(mSelected);
		mBookMoney = (int) (mRmbMoney / yuanPerCoin());
		onRecharge(mGoods, this);
	}

	@Override
	public void onRechargeComplete() {
		ToastHelper.show(this, R.string.recharge_success);
		finish();
	}

	private class AmountAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAmounts.size();
		}

		@Override
		public Object getItem(int position) {
			return mAmounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(RechargeActivity.this).inflate(R.layout.order_select_gridtem, parent,
						false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.tv_main_title);
			title.setText(getString(R.string.recharge_amount, mAmounts.get(position)));
			convertView.findViewById(R.id.layout).setBackgroundResource(
					position == mSelected ? R.drawable.buy_kuang_sel : R.drawable.buy_kuang);
			return convertView;
		}
	}
}
