/*
 * Builds a vertical panel of four sliders that edit the viewer's page margins in
 * viewer.setting.workArea. Each slider runs from 0 to 50 dp in pixels and starts at the current
 * margin. A user drag writes its margin and fires a work-area size event. refresh() reloads all
 * four sliders from the settings, and clicking a margin's label calls showNext on its slider.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.SeekBar2;

public class MarginSettingPage extends LinearLayout implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private KJViewer viewer;
    private SeekBar2 sbTop;
    private SeekBar2 sbBottom;
    private SeekBar2 sbLeft;
    private SeekBar2 sbRight;
    private KJViewerQuickAdjustmentEventArgs args;

    public MarginSettingPage(Context context, KJViewer viewer) {
        super(context);
        this.viewer = viewer;
        args = new KJViewerQuickAdjustmentEventArgs(viewer, 0);
        args.tipGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        initUI(context);
    }

    protected void initUI(final Context context) {
        setOrientation(VERTICAL);
        // The layout is inflated without a root and then added below with MATCH_PARENT params in
        // both directions.
        View content = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_margin_setting, null);
        // The maximum is 50 dp truncated to pixels; for example, density 1.5 gives 75 and density
        // 2.75 gives 137. The cast requires an Activity context.
        int dpi = (int) (AndroidHardware.getDensity((Activity) context) * 50);
        sbTop = (SeekBar2) content.findViewById(R.id.top);
        sbTop.setOnSeekBarChangeListener(this);
        sbTop.setKeyProgressIncrement(1);
        sbTop.setMax(dpi);
        // The listener is attached before the progress is set here; onProgressChanged acts only
        // when fromUser is true.
        sbTop.setProgress(viewer.setting.workArea.pageVGap0);

        sbBottom = (SeekBar2) content.findViewById(R.id.bottom);
        sbBottom.setOnSeekBarChangeListener(this);
        sbBottom.setKeyProgressIncrement(1);
        sbBottom.setMax(dpi);
        sbBottom.setProgress(viewer.setting.workArea.pageVGap1);

        sbLeft = (SeekBar2) content.findViewById(R.id.left);
        sbLeft.setOnSeekBarChangeListener(this);
        sbLeft.setKeyProgressIncrement(1);
        sbLeft.setMax(dpi);
        sbLeft.setProgress(viewer.setting.workArea.pageHGap0);

        sbRight = (SeekBar2) content.findViewById(R.id.right);
        sbRight.setOnSeekBarChangeListener(this);
        sbRight.setKeyProgressIncrement(1);
        sbRight.setMax(dpi);
        sbRight.setProgress(viewer.setting.workArea.pageHGap1);

        content.findViewById(R.id.top_desc).setOnClickListener(this);
        content.findViewById(R.id.bottom_desc).setOnClickListener(this);
        content.findViewById(R.id.left_desc).setOnClickListener(this);
        content.findViewById(R.id.right_desc).setOnClickListener(this);

        addView(content, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user-driven changes reach the settings.
        if (fromUser) {
            // The four sliders map to the margins as follows: pageVGap0 is top, pageVGap1 is
            // bottom, pageHGap0 is left, and pageHGap1 is right. The null checks cover calls made
            // before initUI has assigned the fields.
            if (sbTop != null && seekBar == sbTop.getSeekBar()) {
                viewer.setting.workArea.pageVGap0 = seekBar.getProgress();
                // The event fires on every progress step, so a single drag can fire it many times.
                viewer.fireChangeWorkAreaSizeEvent(null);
            } else if (sbBottom != null && seekBar == sbBottom.getSeekBar()) {
                viewer.setting.workArea.pageVGap1 = seekBar.getProgress();
                viewer.fireChangeWorkAreaSizeEvent(null);
            } else if (sbLeft != null && seekBar == sbLeft.getSeekBar()) {
                viewer.setting.workArea.pageHGap0 = seekBar.getProgress();
                viewer.fireChangeWorkAreaSizeEvent(null);
            } else if (sbRight != null && seekBar == sbRight.getSeekBar()) {
                viewer.setting.workArea.pageHGap1 = seekBar.getProgress();
                viewer.fireChangeWorkAreaSizeEvent(null);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_desc) {
            sbTop.showNext();
        } else if (id == R.id.bottom_desc) {
            sbBottom.showNext();
        } else if (id == R.id.left_desc) {
            sbLeft.showNext();
        } else if (id == R.id.right_desc) {
            sbRight.showNext();
        }
    }

    public void refresh() {
        // The sliders are re-read from the settings, for use when margins change elsewhere; this
        // relies on these updates arriving with fromUser false so that they are not written back.
        sbTop.setProgress(viewer.setting.workArea.pageVGap0);
        sbBottom.setProgress(viewer.setting.workArea.pageVGap1);
        sbLeft.setProgress(viewer.setting.workArea.pageHGap0);
        sbRight.setProgress(viewer.setting.workArea.pageHGap1);
    }
}
