package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * Pays an order through the phone operator's billing (pay type 3 China Mobile, 4 China Unicom,
 * 5 China Telecom). No operator billing service is reachable from this build, so the screen shows
 * the order (goods, book coins, order id) and that it cannot be paid this way: the order stays
 * unpaid.
 */
public class PayOSActivity extends BaseActivity {
	public static final String INPUT_PARAM_PAY_TYPE = "IP_PAY_TYPE";
	public static final String INPUT_PARAM_TOKEN = "IP_TOKEN";
	public static final String INPUT_PARAM_BOOK_MONEY = "IP_BOOK_MONEY";
	public static final String INPUT_PARAM_GOODS = "IP_GOODS";

	/** The intent that opens the operator payment of an order; null for another pay type. */
	public static Intent getOtherIntent(Context ctx, int payType, String token, long bookMoney, String goods) {
		if (payType < 3 || payType > 5) {
			return null;
		}
		Intent intent = new Intent(ctx, PayOSActivity.class);
		intent.putExtra(INPUT_PARAM_PAY_TYPE, payType);
		intent.putExtra(INPUT_PARAM_TOKEN, token);
		intent.putExtra(INPUT_PARAM_BOOK_MONEY, bookMoney);
		intent.putExtra(INPUT_PARAM_GOODS, goods);
		if (!(ctx instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	@Override
	protected void initContentView(Bundle bundle) {
		super.initContentView(bundle);
		setTitle(getString(R.string.pay_os_title));
		Intent in = getIntent();
		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setTextColor(0xFF222222);
		text.setText(getString(R.string.pay_os_not_available, in.getStringExtra(INPUT_PARAM_GOODS),
				in.getLongExtra(INPUT_PARAM_BOOK_MONEY, 0), in.getStringExtra(INPUT_PARAM_TOKEN)));
		setContentView(text);
	}
}
