/*
 * Two seek bars adjust the viewer: picture zoom, shown only for document type 3, and screen
 * brightness. Each user move writes a type and value into one shared event-args object and fires
 * it through the viewer; the buttons call showNext on the matching bar.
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
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.SeekBar2;

/**
 * 用于快速调整缩放比例和屏亮度页面
 */
public class ZoomAndBrightnessPage extends LinearLayout implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{
    private KJViewer viewer;
    private SeekBar2 sbZoom,sbBrightness;
    /**
     * Reused for every event; tips are placed at the top centre.
     */
    private KJViewerQuickAdjustmentEventArgs args;

    public ZoomAndBrightnessPage(Context context, KJViewer viewer) {
        super(context);
        this.viewer = viewer;
		args = new KJViewerQuickAdjustmentEventArgs(viewer,0);
		args.tipGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        initUI(context);
    }


    protected void initUI(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        View v = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.page_pic_quick_setting, null);
        sbZoom = (SeekBar2)v.findViewById(R.id.zoom_scale);
        sbZoom.setOnSeekBarChangeListener(this);
        sbZoom.setKeyProgressIncrement(1);
        sbZoom.setDispBaseValue(2);
        // Zoom progress runs 0 to 48 and is sent as progress × 10 + 20, so progress 8 sends 100;
        // it is set from zoomScale × 10 - 2, the same offset (a scale of 1.0 starts at 8).
        sbZoom.setMax(48);
 
        // Type 3 documents are read as PicDocument to seed the zoom bar; other types hide the zoom
        // panel and its divider.
        switch(viewer.getDocType()){
        case 3:
        	PicDocument doc = (PicDocument)viewer.doc;
        	sbZoom.setProgress((int)(doc.getZoomScale() * 10) - 2);
        	break;
        default:
        	v.findViewById(R.id.scale_panel).setVisibility(View.GONE);
        	v.findViewById(R.id.divider).setVisibility(View.GONE);
        	break;
        }

        sbBrightness = (SeekBar2)v.findViewById(R.id.brightness);
        sbBrightness.setOnSeekBarChangeListener(this);
        sbBrightness.setKeyProgressIncrement(1);
        sbBrightness.setDispBaseValue(2);
        // Brightness progress runs 0 to 98 and is sent as progress + 2, so values span 2 to 100;
        // it starts at brightness × 100 - 2, so 0.5 starts at 48 and sends 50.
        sbBrightness.setMax(98);
        sbBrightness.setProgress((int)(AndroidHardware.getActivityBrightness((Activity)context) * 100) - 2);

        v.findViewById(R.id.adjust_scale).setOnClickListener(this);
        v.findViewById(R.id.adjust_brightness).setOnClickListener(this);
        // The layout was inflated without a parent, so it is added here filling this view.
        this.addView(v, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user moves fire events, so the setProgress calls during setup send no adjustments.
		if(fromUser){
			// The callback gets the inner SeekBar, so it is matched against getSeekBar() of each
			// SeekBar2.
			if(seekBar == sbZoom.getSeekBar())
			{
				switch(viewer.getDocType())
				{
				// Zoom events fire only for type 3, matching the panel that initUI shows.
				case 3:
                    args.type = 3;
                    args.value = (int)(seekBar.getProgress() * 10 + 20);
                    viewer.fireQuickAdjustment(args);
                    break;
				}
			} else if(seekBar == sbBrightness.getSeekBar()){
				 args.type = 1;
				 args.value = (int)((Integer)seekBar.getProgress() + 2);
				 viewer.fireQuickAdjustment(args);
			}
		}
    }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id ==  R.id.adjust_scale){
			sbZoom.showNext();
		} else if(id == R.id.adjust_brightness){
			sbBrightness.showNext();
		}
	}
}
