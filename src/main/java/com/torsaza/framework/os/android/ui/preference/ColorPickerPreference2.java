/*
 * A dialog preference whose value is an int colour stored under its key and shown as a swatch in
 * the row. The color field holds what the swatch shows and is the fallback when nothing has been
 * saved yet. Each time the dialog opens it builds a new ColorPickerPanel set to the saved colour;
 * on OK the picked colour is offered to the change listener and, if the listener accepts it, saved
 * and shown.
 */
package com.torsaza.framework.os.android.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerPanel;

/**
 * 颜色设置项：值是一个 int 颜色，保存在它的 key 下。旁边显示当前颜色，点击后在对话框里用
 * 颜色面板选择，确定才保存（并通知 OnPreferenceChangeListener）。setColor 只改显示。
 */
public class ColorPickerPreference2 extends DialogPreference {
	/**
	 * Black until set; it is both the displayed colour and the default given to getPersistedInt.
	 */
	private int color = Color.BLACK;
	private View swatch;
	private ColorPickerPanel panel;

	public ColorPickerPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.ctrl_preference_widget_color);
	}

	/** 显示的颜色 */
	public void setColor(int color) {
		this.color = color;
		// The swatch exists only after the row is bound; until then the colour is just kept, and
		// onBindView applies it.
		if (swatch != null) {
			swatch.setBackgroundColor(color);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		swatch = view.findViewById(R.id.color_preference_widget);
		if (swatch != null) {
			swatch.setBackgroundColor(color);
		}
	}

	@Override
	protected View onCreateDialogView() {
		panel = new ColorPickerPanel(getContext());
		panel.setColor(getPersistedInt(color));
		return panel;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancel leaves the saved value unchanged, and the listener can also reject the new
		// colour.
		if (positiveResult && panel != null) {
			int c = panel.getColor();
			if (callChangeListener(c)) {
				persistInt(c);
				setColor(c);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads android:defaultValue as an int, or black when it is absent.
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, or when there is no default, the saved value is shown (falling back to
		// color); otherwise the default is shown but not saved here.
		setColor(restoreValue || defaultValue == null ? getPersistedInt(color) : (Integer) defaultValue);
	}
}
