/*
 * Centred vertical panel on the book-list background colour that shows an icon and a message.
 * initUI inflates ctrl_info_view into itself and caches both views, and init fills them from
 * resource ids.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

public class InfoView extends LinearLayout {

	private ImageView iconView;
	private TextView infoView;

	public InfoView(Context context) {
		super(context);
		initUI(context);
	}

	public InfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	protected void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ctrl_info_view, this, true);
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(context.getResources().getColor(R.color.book_list_bkc));
		iconView = (ImageView) findViewById(R.id.icon);
		infoView = (TextView) findViewById(R.id.info);
	}

	public void init(int strId) {
		init(0, strId);
	}

	/**
	 * An id of 0 leaves that part as it is, so init(strId) changes only the text and keeps the
	 * current icon.
	 */
	public void init(int iconId, int strId) {
		if (iconId != 0) {
			iconView.setImageDrawable(getContext().getResources().getDrawable(iconId));
		}
		if (strId != 0) {
			infoView.setText(getContext().getString(strId));
		}
	}
}
