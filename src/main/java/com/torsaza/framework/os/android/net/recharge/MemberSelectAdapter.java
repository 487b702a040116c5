/*
 * Supplies a list with one row per membership option, showing its name, its current price in red
 * and, when the price is lower than the original, the original price struck through plus a
 * discount figure. Rows reuse inflated views through a Holder kept in each view's tag. setData
 * swaps the list and the highlighted position together but does not notify observers, so the
 * caller must trigger a redraw itself.
 */
package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.data.MemberConfigModel;

import java.util.List;

public class MemberSelectAdapter extends BaseAdapter {
	private Context mContext;
	private List<MemberConfigModel> mRechargeData;
	/**
	 * Row drawn with the selected icon; it starts at 0, so the first row is highlighted until
	 * setData changes it.
	 */
	private int mSelectPosition;

	public MemberSelectAdapter(Context context,
			List<MemberConfigModel> rechargeData) {
		this.mContext = context;
		this.mRechargeData = rechargeData;
	}

	/**
	 * Replaces both the list and the selection in one step; no notifyDataSetChanged call is made
	 * here.
	 */
	public void setData(List<MemberConfigModel> rechargeData, int position) {
		this.mRechargeData = rechargeData;
		this.mSelectPosition = position;
	}

	public int getCount() {
		// The list is read directly, so it must be non-null before the adapter is attached.
		return this.mRechargeData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A fresh row inflates the layout and looks up its children once; a recycled row takes the
		// cached Holder from its tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.member_item, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.member_title);
			holder.yuanPrice = (TextView) convertView
					.findViewById(R.id.member_price_yuan);
			holder.cutPrice = (TextView) convertView
					.findViewById(R.id.member_price_zhe);
			holder.cutLl = (LinearLayout) convertView
					.findViewById(R.id.layout_zhe);
			holder.cut = (TextView) convertView
					.findViewById(R.id.member_zhe);
			holder.select = (ImageView) convertView
					.findViewById(R.id.member_select);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		MemberConfigModel model = mRechargeData.get(position);
		if (model != null) {
			String itemName = model.getNcItemName();
			int price = model.getiPrice();
			int orgPrice = model.getiOrgPrice();
			String priceHtml = "<font color='red'>" + price
					+ "</font><font color='#666666'>元</font>";
			String orgPriceText = String.valueOf(orgPrice) + "元";
			// The percentage is computed in integer arithmetic and then divided by 10.0, so price
			// 45 and original 60 give 4500 / 60 = 75, then 7.5, followed by the suffix string; 47
			// and 60 give 78, then 7.8.
			String discountText = price * 100 / orgPrice / 10.0D
					+ mContext.getString(R.string.member_zhe);
			holder.title.setText(itemName);
			holder.cutPrice.setText(Html.fromHtml(priceHtml));
			holder.yuanPrice.setText(orgPriceText);
			// Equal prices clear the original-price text set just above and hide the whole
			// discount group.
			if (model.getiPrice() == model.getiOrgPrice()) {
				holder.yuanPrice.setText("");
				holder.cutLl.setVisibility(View.GONE);
			} else {
				SpannableString strikePrice = new SpannableString(orgPriceText);
				// The span covers the full text, so the whole original price and its unit are
				// struck through.
				strikePrice.setSpan(
						new StrikethroughSpan(), 0, orgPriceText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.yuanPrice.setText(strikePrice);
				holder.cutLl.setVisibility(View.VISIBLE);
				holder.cut.setText(discountText);
			}
			// Both branches set the icon, so a recycled row never keeps the selection mark of the
			// row it last showed.
			if (this.mSelectPosition == position) {
				holder.select
						.setBackgroundResource(R.drawable.member_xuan_sel);
			} else {
				holder.select
						.setBackgroundResource(R.drawable.member_xuan);
			}
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so getView does not repeat findViewById on reuse.
	 */
	public class Holder {
		TextView cut;
		LinearLayout cutLl;
		TextView cutPrice;
		ImageView select;
		TextView title;
		TextView yuanPrice;

		public Holder() {
		}
	}
}
