/*
 * Shows membership plans, the user's membership status and an optional new-comer 7-day plan, and
 * starts payment for the selected plan through the inherited charge flow. Three callbacks load
 * data independently: getMemberConfig fills the plan lists, getNewComerTask decides whether the
 * extra plan exists, and getMemberStatus fills the header. The first two both call initUserData,
 * so the list is built by whichever finishes second with both results. applyMember turns the
 * selected plan into the inherited money and pmid fields before onRecharge, and onRechargeComplete
 * resets the list and reloads user data.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.MemberConfigModel;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.MemberSelectAdapter;
import com.torsaza.framework.os.android.ui.uicontrols.CircleImageView;
import com.torsaza.framework.os.android.ui.uicontrols.SinglePayChannalSelector;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.ListViewForScrollView;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.sign.SignManager;

import java.util.ArrayList;
import java.util.List;

public class ApplyMemberActivity extends ChargeBaseActivity implements
		AdapterView.OnItemClickListener, OnRechargeListener {
	public static final String NAME_7DAY = "\u5f00\u901a7\u5929\u4f1a\u5458";
	public static final int PMID_7DAY = 257;
	public static final int PRICE_7DAY = 1;

	private Context mContext;
	private CircleImageView mHeadIcon;
	private TextView mMemberStatus;
	private ListViewForScrollView mListView;
	private MemberSelectAdapter mAdapter;
	private List<MemberConfigModel> mConfigs;
	private List<MemberConfigModel> mRechargeData;
	private MemberConfigModel mNewTaskConfig;

	public static final float SYSTEM_AUT = 0.01f;

	private int mSelectPosition;

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		// These fields are set before super.initContentView so they are already in place when the
		// base setup runs.
		mHelpInfoName = "android_vip";
		fromApplyMember = true;
		mContext = ApplyMemberActivity.this;
		super.initContentView(savedInstanceState);
		setTitle(getString(R.string.member_title));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_apply_member_new, null);
		setContentView(view);
		initUI(view);

		loadPageData();
	}

	private void loadPageData() {
		getMemberConfig();
		refreshUserData();
	}

	private void initUI(View view) {
		mHeadIcon = (CircleImageView) view.findViewById(R.id.member_headicon);
		mMemberStatus = (TextView) view.findViewById(R.id.member_status);
		mPayChannalSelector = (SinglePayChannalSelector) view
				.findViewById(R.id.pay_channel);

		mListView = (ListViewForScrollView) view.findViewById(R.id.lv_list);
		mListView.setOnItemClickListener(this);

		setListener();
	}

	private void refreshUserData() {
		getMemberStatus();
		getNewComerTask();
	}

	private void getMemberConfig() {
		WaitDialog waiteDlg = new WaitDialog(mContext, true);
		// Both lists are replaced on every load, including a drag-to-refresh. mConfigs keeps the
		// server plans as received, while mRechargeData may also receive the new-comer item at
		// index 0.
		mConfigs = new ArrayList<MemberConfigModel>();
		mRechargeData = new ArrayList<MemberConfigModel>();

		NBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object data) {
				try {
					mConfigs.addAll((List<MemberConfigModel>) data);
					mRechargeData.addAll((List<MemberConfigModel>) data);
					if (ValueUtil.isListNotEmpty(mRechargeData)) {
						initUserData();
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailed(NBSError error) {

			}
		};
		ApplicationInfo.nbsApi.getMemberConfig(mContext, callback, waiteDlg);
	}

	private void getNewComerTask() {
		mNewTaskConfig = null;
		NBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object data) {
				try {
					// A non-Integer result throws into the empty catch, leaving no new-comer item,
					// while finally still rebuilds the list.
					int status = (Integer) data;
					// 状态2时提供7天会员的新手任务项
					if (status == 2) {
						mNewTaskConfig = new MemberConfigModel(NAME_7DAY,
								PRICE_7DAY, PMID_7DAY);
					}
				} catch (Exception e) {

				} finally {
					initUserData();
				}
			}
		};
		SignManager.getInstance().getNewComerTaskState(mContext, callback);
	}

	private void getMemberStatus() {
		NBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object data) {
				String status = getString(R.string.member_status_not);
				// The status text defaults to "not a member" and is written in finally, so the
				// header is set even if parsing the user info throws.
				try {
					if (data instanceof NBSUserInfo) {
						NBSUserInfo info = (NBSUserInfo) data;
						long day = StringUtil
								.getRemainDay(info.memberUnuselessTime);
						// Only a positive number of remaining days counts as active membership; it
						// also relabels the pay button as a renewal.
						if (day > 0) {
							status = String.format(
									getString(R.string.member_info), day);
							mPayBtn.setText(getString(R.string.member_renewal));
						}
						mHeadIcon.setImageUrl(info.avatar, 320);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mMemberStatus.setText(status);
				}
			}

			@Override
			public void onFailed(NBSError error) {
				showErr(mContext, error);
			}
		};
		ApplicationInfo.nbsApi.getUserInfo(mContext, callback, null);
	}

	private void initUserData() {
		// With an empty plan list nothing is shown, even when a new-comer item exists.
		if (!ValueUtil.isListEmpty(mRechargeData)) {
			// The pmid check prevents a second copy when both callbacks, or repeated loads, reach
			// here after the item was already inserted.
			if (mNewTaskConfig != null && !checkNewTaskConfigIsExist()) {
				mRechargeData.add(0, mNewTaskConfig);
			}
			
			refreshChargeView();

		}
	}

	/**
	 * Matches on pmid only, and treats any exception as "not present".
	 */
	private boolean checkNewTaskConfigIsExist() {
		try {
			for (MemberConfigModel config : mRechargeData) {
				if (mNewTaskConfig.getPmid() == config.getPmid()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private void refreshChargeView() {
		// The first call builds the adapter without a selection; later calls pass mSelectPosition
		// so the adapter can mark the chosen row.
		if (mAdapter == null) {
			mAdapter = new MemberSelectAdapter(mContext, mRechargeData);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(mRechargeData, mSelectPosition);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void applyMember() {
		// The bound check guards against a selection left over from a longer list, for example
		// after the new-comer item was removed.
		if (mSelectPosition < mRechargeData.size()) {
			MemberConfigModel config = mRechargeData.get(mSelectPosition);
			if (config != null) {
				try {
					float aut = mPayChannal.getChannal(mChannalId).aup;
					// A missing or non-positive rate for the channel falls back to SYSTEM_AUT. For
					// example, a price of 1 at 0.01 gives mBookMoney 100. An exception while
					// reading the channel takes the same fallback in the catch.
					if (aut <= 0) {
						aut = SYSTEM_AUT;
					}
					mBookMoney = (int) (config.getiPrice() / aut);
					mRmbMoney =config.getiPrice();
					mPmid = config.getPmid();
				} catch (Exception e) {
					mBookMoney = (int) (config.getiPrice() / SYSTEM_AUT);
					mRmbMoney =config.getiPrice();
					mPmid = config.getPmid();
				}
				onRecharge(config.getNcItemName(), this);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		mSelectPosition = position;
		refreshChargeView();
	}

	@Override
	public void onRechargeComplete() {
		ToastHelper.show(mContext, R.string.apply_member_success);
		// Only the new-comer plan's pmid marks the sign page for reload.
		if (mPmid == PMID_7DAY) {
			SignManager.getInstance().isNeedReloadSignPage = true;
		}
		AppManager.getInstance().isNeedReloadUserInfo = true;
		// This drops any inserted new-comer item; from here both fields refer to the same list.
		// refreshUserData then queries the task state again, which may re-add the item.
		mRechargeData = mConfigs;
		refreshUserData();
	}

	@Override
	protected void payBtnClick() {
		applyMember();
	}

	@Override
	protected void dragToRefresh() {
		super.dragToRefresh();
		// Reloads both the plans and the user data, so the list is rebuilt from fresh server
		// results.
		loadPageData();
	}

}
