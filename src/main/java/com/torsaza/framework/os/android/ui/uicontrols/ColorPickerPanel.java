/*
 * A vertical panel for editing one ARGB colour: a preview with its hex text, a row of preset
 * swatches, and red, green and blue seek bars. The bars hold the three colour channels and alpha
 * is kept apart, so getColor recombines them. Both preset clicks and setColor go through setRgb.
 * setRgb raises the updating flag while it moves the bars, so its three programmatic changes
 * redraw the preview only once.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 颜色选择面板：上方是当前颜色的预览，中间一排常用颜色，下面是红、绿、蓝三个滑动条。
 * 颜色的透明度保持 setColor 给出的值（批注背景等半透明颜色选完仍是半透明）。
 * ColorPickerItem 和 ColorPickerPreference2 的对话框用它。
 */
public class ColorPickerPanel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	/** 常用颜色 */
	static final int[] PRESET_COLORS = {0xFF000000, 0xFF222222, 0xFF7A7A7A, 0xFFFFFFFF, 0xFFF7F3E8,
			0xFFCCE8CF, 0xFFDCE4EC, 0xFF3D7DD8, 0xFFFFD700, 0xFFE53935, 0xFF43A047, 0xFF8E6E53};

	private final View preview;
	private final TextView value;
	private final SeekBar[] bars = new SeekBar[3];
	/**
	 * Neither the bars nor the presets change this value; only setColor sets it.
	 */
	private int alpha = 0xFF;
	private boolean updating;

	public ColorPickerPanel(Context context) {
		this(context, null);
	}

	public ColorPickerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		setPadding(pad, pad, pad, pad);

		LinearLayout head = new LinearLayout(context);
		head.setGravity(Gravity.CENTER_VERTICAL);
		preview = new View(context);
		head.addView(preview, new LayoutParams((int) (64 * density), (int) (32 * density)));
		value = new TextView(context);
		value.setTextColor(Color.BLACK);
		value.setPadding(pad, 0, 0, 0);
		head.addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout presets = new LinearLayout(context);
		int cell = (int) (22 * density);
		for (final int c : PRESET_COLORS) {
			View v = new View(context);
			v.setBackgroundColor(c);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Example: after setColor(0x80FF0000), clicking the preset 0xFF3D7DD8 moves
					// the bars to 0x3D, 0x7D and 0xD8 while alpha stays 0x80, so getColor returns
					// 0x803D7DD8.
					setRgb(c);
				}
			});
			// Zero width with weight 1 gives the twelve presets equal shares of the row's width.
			LayoutParams lp = new LayoutParams(0, cell, 1);
			lp.setMargins(1, pad / 2, 1, pad / 2);
			presets.addView(v, lp);
		}
		addView(presets, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(context);
			// A maximum of 255 matches the 0..255 range of one channel, so a bar's progress is the
			// channel value itself.
			bars[i].setMax(255);
			bars[i].setOnSeekBarChangeListener(this);
			addView(bars[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/** 设置颜色（含透明度） */
	public void setColor(int color) {
		alpha = Color.alpha(color);
		setRgb(color);
	}

	/** 选中的颜色 */
	public int getColor() {
		return Color.argb(alpha, bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}

	private void setRgb(int color) {
		// Without this flag, each of the three setProgress calls below would call back into
		// onProgressChanged and redraw the preview with a half-updated colour.
		updating = true;
		bars[0].setProgress(Color.red(color));
		bars[1].setProgress(Color.green(color));
		bars[2].setProgress(Color.blue(color));
		updating = false;
		showColor();
	}

	private void showColor() {
		int c = getColor();
		preview.setBackgroundColor(c);
		// %08X prints all four bytes with leading zeros, e.g. #803D7DD8; Java's hex format shows a
		// negative int as its unsigned bits.
		value.setText(String.format("#%08X", c));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic moves made by setRgb are skipped here and shown once at its end; user drags
		// redraw the preview at once.
		if (!updating) {
			showColor();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
