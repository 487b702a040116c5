/*
 * A settings row with a title on the left and a swatch of its current colour on the right.
 * Clicking the row opens an alert dialog that holds a ColorPickerPanel seeded with that colour.
 * Confirming writes the panel's colour back through setColor and then notifies the listener.
 * Cancelling changes nothing. Calling setColor directly never notifies the listener; only the
 * dialog's OK path does.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 设置页中的一行颜色选择：左边标题，右边当前颜色。点击这一行弹出颜色选择面板，
 * 确定后显示新颜色并通知 OnChangedColorListener。
 */
public class ColorPickerItem extends LinearLayout implements View.OnClickListener {

	/** 颜色改变监听 */
	public interface OnChangedColorListener {
		void onChangedColor(int color, ColorPickerItem item);
	}

	private final TextView title;
	private final View swatch;
	/**
	 * The colour starts as black until setColor is called, and the constructor paints the swatch
	 * from it.
	 */
	private int color = Color.BLACK;
	private OnChangedColorListener listener;

	public ColorPickerItem(Context context) {
		this(context, null);
	}

	public ColorPickerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		// 10 dp converted to pixels; at density 2 this gives 20 px of padding on every side.
		int pad = (int) (10 * density);
		setPadding(pad, pad, pad, pad);
		setClickable(true);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		// Zero width with weight 1 lets the title take all the width that the fixed 40x24 dp
		// swatch leaves over.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		swatch = new View(context);
		addView(swatch, new LayoutParams((int) (40 * density), (int) (24 * density)));
		swatch.setBackgroundColor(color);
		setOnClickListener(this);
	}

	public void setTite(String text) {
		title.setText(text);
	}

	public void setColor(int color) {
		this.color = color;
		swatch.setBackgroundColor(color);
	}

	public int getColor() {
		return color;
	}

	public void setOnChangedColorListener(OnChangedColorListener l) {
		listener = l;
	}

	@Override
	public void onClick(View v) {
		// A new panel is built on each click, so a cancelled choice leaves nothing behind for the
		// next dialog.
		final ColorPickerPanel panel = new ColorPickerPanel(getContext());
		panel.setColor(color);
		new AlertDialog.Builder(getContext()).setTitle(title.getText()).setView(panel)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// setColor updates the field and the swatch before the listener runs, so
						// getColor already returns the new value inside the callback.
						setColor(panel.getColor());
						if (listener != null) {
							listener.onChangedColor(color, ColorPickerItem.this);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
