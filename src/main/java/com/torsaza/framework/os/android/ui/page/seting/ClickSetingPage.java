/*
 * Builds a scrolling page for tap gestures while reading text, backed by
 * viewer.setting.txtGesture. initUI fills the double-tap interval label, the hit-area toggle with
 * its description, and the long-press toggle from the current settings. onClick opens a
 * single-choice dialog for the interval that maps the picked index through a value array and a
 * parallel title array. onCheckedChanged writes each toggle change back.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;

public class ClickSetingPage extends ScrollView implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    private KJViewer viewer = null;
    private Context ctx = null;

    private ToggleButton btnHitArea;
    private ToggleButton btnLongPress;
    private View doubleClickGap;
    public ClickSetingPage(Context context,KJViewer viewer) {
        super(context);

        this.viewer = viewer;
        this.ctx = context;
        initUI(context);
    }

    protected void initUI(Context context){
        LayoutInflater lif = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lif.inflate(R.layout.page_click_seting,this,true);

        doubleClickGap = (View)findViewById(R.id.hit_gap_time);
        doubleClickGap.setOnClickListener(this);
        String[] values = ctx.getResources().getStringArray(R.array.txt_set_gesture_clk_interval_value);
        int cur = getCurrent(viewer.setting.txtGesture.gtClickInterval, values);
        String[] alues = ctx.getResources().getStringArray(R.array.txt_set_gesture_clk_interval_title);
        // The label is set only when the stored interval matches an entry of the value array;
        // otherwise the layout's default text stays.
        if (alues!=null && cur>-1 && cur<alues.length)
            ((TextView)doubleClickGap.findViewById(R.id.hit_gap_time_txt)).setText(alues[cur]);

        btnHitArea = (ToggleButton)findViewById(R.id.hit_area);
        // The listener is attached before setChecked. When isVertical is true, the state change
        // calls onCheckedChanged, which writes gtclkMode 1 again and sets the description. The
        // explicit setText below covers the unchecked case.
        btnHitArea.setOnCheckedChangeListener(this);
        // click mode 1: top/bottom page-turn areas, otherwise left/right
        boolean isVertical = false;
        if (viewer.setting.txtGesture.gtclkMode == 1)
            isVertical = true;
        btnHitArea.setChecked(isVertical);
        TextView txt = (TextView)findViewById(R.id.hit_area_desc);
        txt.setText(isVertical? R.string.page_turn_page_area_tb:R.string.page_turn_page_area_lr);

        btnLongPress = (ToggleButton)findViewById(R.id.press_long_screen);
        // Checked only when gtlongClkMode is exactly 131, so any other stored value shows
        // unchecked; it is set before the listener is attached, so nothing is written back here.
        btnLongPress.setChecked(viewer.setting.txtGesture.gtlongClkMode==131? true:false);
        btnLongPress.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.equals(doubleClickGap)){
            String[] values = ctx.getResources().getStringArray(R.array.txt_set_gesture_clk_interval_value);
            // cur is -1 when the stored interval is not in the value array.
            int cur = getCurrent(viewer.setting.txtGesture.gtClickInterval, values);
            show(R.string.txt_set_gesture_clk_interval, R.array.txt_set_gesture_clk_interval_title, cur, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String[] values = ctx.getResources().getStringArray(R.array.txt_set_gesture_clk_interval_value);
                    String[] alues = ctx.getResources().getStringArray(R.array.txt_set_gesture_clk_interval_title);
                    // which indexes both arrays but only the value array is length-checked, so
                    // titles must be at least as long; every value entry must be a decimal integer
                    // for parseInt.
                    if (which > -1 && which < values.length) {
                        viewer.setting.txtGesture.gtClickInterval = Integer.parseInt(values[which]);
                        ((TextView) doubleClickGap.findViewById(R.id.hit_gap_time_txt)).setText(alues[which]);
                    }
                }
            });

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        if(buttonView.equals(btnHitArea)){
            // Checked maps to mode 1 and unchecked to 0, so a stored mode other than 0 or 1 is
            // replaced the first time the toggle changes.
            viewer.setting.txtGesture.gtclkMode = b? 1:0;

            TextView txt = (TextView)findViewById(R.id.hit_area_desc);
            txt.setText(b? R.string.page_turn_page_area_tb:R.string.page_turn_page_area_lr);
        }else if(buttonView.equals(btnLongPress)){
            // The toggle only ever writes the two codes 131 and 128.
            viewer.setting.txtGesture.gtlongClkMode=b? 131:128;
        }
    }

    /**
     * Same single-choice dialog as the other settings pages; getContext() must be an Activity or
     * the cast throws.
     */
    private void show(int id,int arrayId,int cur,DialogInterface.OnClickListener listern){
        Activity a = (Activity)this.getContext();
        AlertDialog dialog = new AlertDialog(a);
        dialog.setTitle(id);
        dialog.setSingleChoiceItems(arrayId, cur, listern);
        dialog.setNegativeButton(R.string.ok, null);
        dialog.clearBlurBehind();
        dialog.show();
    }

    /**
     * Index of the entry equal to curSet's decimal text, or -1 when values is null or has no
     * match.
     */
    private int getCurrent(int curSet,String[] values){
        int cur = -1;
        if(values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equalsIgnoreCase("" + curSet)) {
                    cur = i;
                    break;
                }
            }
        }
        return cur;
    }
}
