/*
 * Lets the user pick an integer in a configurable range through a dialog holding a seek bar,
 * persists it as an int, and shows it, with an optional unit, beside the preference. The bar runs
 * from 0 to max minus min, so each conversion between progress and value adds or subtracts
 * minValue. barValue is the shared state: it is read from storage when the dialog opens, updated
 * while dragging so the dialog title tracks it, and reloaded from storage on cancel.
 */
package com.torsaza.framework.os.android.ui.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

public class SeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {
    private SeekBar volumeLevel;
    private TextView desc;
    /**
     * Bounds default to 0 and 100 unless the minValue and maxValue attributes set them. barValue
     * holds the value in real units, not bar progress.
     */
    private int minValue = 0, maxValue = 100, barValue;
    private CharSequence title;
    private String unit;
    private String invalidDesc;
    private Context context;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarPreference);
        minValue = a.getInt(R.styleable.SeekBarPreference_minValue, minValue);
        maxValue = a.getInt(R.styleable.SeekBarPreference_maxValue, maxValue);
        unit = a.getString(R.styleable.SeekBarPreference_unit);
        invalidDesc = a.getString(R.styleable.SeekBarPreference_invalidValueDesc);
        this.context = context;
        a.recycle();
        setWidgetLayoutResource(R.layout.ctrl_preference_widget_list);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Starts from the stored int, or 0 if nothing is stored, so a value dragged in an earlier,
        // cancelled dialog is not carried over.
        barValue = getPersistedInt(0);
        title = getTitle();

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setMinimumWidth(200);
        layout.setPadding(20, 20, 20, 20);

        volumeLevel = new SeekBar(context);
        // Example: min 10 and max 50 give a bar of 0 to 40, and a stored 25 shows as progress 15.
        volumeLevel.setMax(maxValue - minValue);
        volumeLevel.setProgress(barValue - minValue);
        volumeLevel.setKeyProgressIncrement(1);
        volumeLevel.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(volumeLevel);

        builder.setView(layout);
        builder.setTitle(updateDlgTitle());
        super.onPrepareDialogBuilder(builder);
        // Attached after the initial progress is set, so that setProgress call does not fire
        // onProgressChanged.
        volumeLevel.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        desc = (TextView) view.findViewById(R.id.list_preference_widget);
        desc.setText(getValueDesc());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Converts progress back to real units, for example progress 15 with min 10 stores 25.
            persistInt(volumeLevel.getProgress() + this.minValue);
            notifyChanged();
        } else {
            // On cancel, barValue is reloaded from storage, which discards values dragged into it
            // while the dialog was open.
            onSetInitialValue(true, null);
        }
        desc.setText(getValueDesc());
    }

    private final String getValueDesc() {
        String retValue = Integer.toString(barValue);
        if (unit != null) {
            retValue += unit;
        }
        // A value outside the range, such as the default 0 when min is 10, is shown as invalidDesc
        // if one is configured; otherwise the number is shown as it is.
        if (barValue < minValue || barValue > maxValue) {
            if (invalidDesc != null) {
                retValue = invalidDesc;
            }
        }
        return retValue;
    }

    private String updateDlgTitle() {
        // With title Volume, value 25 and unit %, this gives Volume:25%.
        String dlgTitle = title + ":" + getValueDesc();
        return dlgTitle;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            barValue = getPersistedInt(barValue);
        } else {
            barValue = (Integer) defaultValue;
        }
        // Also writes back when restoring, so the value is in storage afterwards.
        persistInt(barValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Recomputes from the bar and ignores fromUser, so key presses update the title as well.
        barValue = seekBar.getProgress() + minValue;
        onValueChange();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Retitles only an open dialog; when no dialog is showing it does nothing.
     */
    protected void onValueChange() {
        String dlgTitle = this.updateDlgTitle();
        Dialog dlg = getDialog();
        if (dlg != null) {
            dlg.setTitle(dlgTitle);
        }
    }

    /**
     * Range setters take effect the next time the dialog is built and do not rescale an open bar.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setBarValue(int barValue) {
        this.barValue = barValue;
    }

    public int getBarValue() {
        return barValue;
    }
}
