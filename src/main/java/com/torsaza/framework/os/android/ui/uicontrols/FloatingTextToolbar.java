package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

/**
 * Builds a horizontal row of two to five text buttons and reports each tap to one listener along
 * with a caller-supplied tag. As a FloatingPanel anchor listener, it swaps the first button's
 * background between up and down variants whenever the panel's anchor changes.
 */
public final class FloatingTextToolbar extends LinearLayout implements View.OnClickListener,
		FloatingPanel.OnAnchorChangedListener {
	public interface OnClickListener {
		void onClick(View view, Object tag);
	}

	private OnClickListener onClickListener;

	private TextView[] items;
	private Object tag;
	private int anchor = 0;

	public FloatingTextToolbar(Context context) {
		this(context, null);
	}

	public FloatingTextToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context, attrs);
	}

	private void initUI(Context context, AttributeSet attrs) {
		setClickable(false);
		setFocusable(false);

	}

	/**
	 * @param itemNames
	 *            必须有2个以上
	 * @param itemIds
	 *            itemNames和itemIds 长度必须相等
	 */
	public void init(int[] itemNames, int[] itemIds, int anchor, OnClickListener lis, Object tag) {

		if (itemNames != null && itemIds != null) {
			if (itemNames.length >= 2) {
				// Names beyond the fifth are dropped, and itemIds must hold at least as many
				// entries as are used; e.g. seven names with five ids give five buttons.
				int len = itemNames.length <= 5 ? itemNames.length : 5;
				items = new TextView[len];

				for (int i = 0; i < len; i++) {
					items[i] = new TextView(getContext());
					items[i].setGravity(Gravity.CENTER);
					items[i].setId(itemIds[i]);
					items[i].setText(itemNames[i]);
					items[i].setOnClickListener(this);
					items[i].setTextColor(0xff55595e);
					if(AndroidHardware.isTabletDevice(getContext())) {
						items[i].setTextSize(24.0f);
					} else {
						items[i].setTextSize(12);
					}

					addView(items[i]);
				}

				// The last button gets the right-end background and buttons 1 to len-2 the middle
				// one; button 0 is left to changeAnchor.
				items[len - 1].setBackgroundResource(R.drawable.floating_text_toolbar_right_btn_selector);

				for (int i = len - 2; i > 0; i--) {
					items[i].setBackgroundResource(R.drawable.floating_text_toolbar_mid_btn_selector);
				}

				changeAnchor(anchor);
				onClickListener = lis;
				this.tag = tag;
			}
		}
	}

	public void changeAnchor(int anchor) {
		// anchor starts at 0, so init with TOP_ANCHOR or BOTTOM_ANCHOR always sets the first
		// background, while passing 0 leaves it unset.
		if (anchor != this.anchor) {
			if (anchor == FloatingPanel.BOTTOM_ANCHOR) {
				items[0].setBackgroundResource(R.drawable.floating_text_toolbar_lefedown_btn_selector);
			} else {
				items[0].setBackgroundResource(R.drawable.floating_text_toolbar_lefeup_btn_selector);
			}

			this.anchor = anchor;
		}
	}

	@Override
	public void onChanged(FloatingPanel source, int newAnchor) {
		changeAnchor(newAnchor);
	}

	@Override
	public void onClick(View v) {
		if (onClickListener != null) {
			onClickListener.onClick(v, tag);
		}
	}
}
