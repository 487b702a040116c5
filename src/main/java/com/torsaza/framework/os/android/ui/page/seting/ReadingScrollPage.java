/*
 * Builds a scrolling page for the auto-scroll reading settings in
 * viewer.setting.txtSetting.settingScrollMode: scroll mode, wait time and scroll distance in
 * pixels. The mode row opens a single-choice dialog through show and getCurrent. The two SeekBar2
 * controls write through the listener fields seekBarListener1 and seekBarListener2. setScrollTime
 * derives the displayed time from both waitTime and scrollMode, so it runs at init, after each
 * wait-time change and after each mode change.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.SeekBar2;

public class ReadingScrollPage extends ScrollView implements View.OnClickListener {

    private KJViewer viewer;
    private Context ctx = null;

    private View scrollType;
    private SeekBar2 sbScrollTime;
    private SeekBar2 sbScrollDis;

    public ReadingScrollPage(Context context, KJViewer viewer) {
        super(context);

        this.viewer = viewer;
        this.ctx = context;
        initUI(context);
    }

    protected void initUI(Context context){
        LayoutInflater lif = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lif.inflate(R.layout.page_read_scroll_seting,this,true);

        scrollType = (View)findViewById(R.id.reading_scroll_type);
        scrollType.setOnClickListener(this);
        String[] values = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_value);
        int value = getCurrent(viewer.setting.txtSetting.settingScrollMode.scrollMode, values);
        String[] alues = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_title);
        // The mode label is set only when the stored scrollMode matches an entry of the value
        // array.
        if (value>-1 && alues!=null && value<alues.length)
            ((TextView)scrollType.findViewById(R.id.reading_scroll_txt)).setText(alues[value]);

        sbScrollTime = (SeekBar2)findViewById(R.id.ajdust_scroll_time);
        // seekBarListener1 is a field initialised before the constructor body runs, so it is
        // already non-null when initUI attaches it.
        sbScrollTime.setOnSeekBarChangeListener(seekBarListener1);
        sbScrollTime.setKeyProgressIncrement(1);
        sbScrollTime.setDispBaseValue(1);
        // Progress 0..50 maps to waitTime 1..51 by adding 1; setProgress below subtracts 1 for the
        // reverse, e.g. waitTime 4 gives progress 3.
        sbScrollTime.setMax(50);
        sbScrollTime.setProgress(viewer.setting.txtSetting.settingScrollMode.waitTime-1);
        setScrollTime();
        findViewById(R.id.adjust_scroll_time_view).setOnClickListener(this);

        sbScrollDis = (SeekBar2)findViewById(R.id.ajdust_margin);
        sbScrollDis.setOnSeekBarChangeListener(seekBarListener2);
        sbScrollDis.setKeyProgressIncrement(1);
        sbScrollDis.setDispBaseValue(1);
        // Progress 0..7 maps to scrollPixels 1..8, e.g. a stored 3 pixels gives progress 2.
        sbScrollDis.setMax(7);
        sbScrollDis.setProgress(viewer.setting.txtSetting.settingScrollMode.scrollPixels-1);
        TextView txtMargin = (TextView)findViewById(R.id.ajdust_margin_txt);
        txtMargin.setText(viewer.setting.txtSetting.settingScrollMode.scrollPixels+"像素");
        findViewById(R.id.ajdust_margin_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The mode row is matched by reference, the two seek-bar rows by view id.
        if(v.equals(scrollType)){
            String[] values = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_value);
            int cur = getCurrent(viewer.setting.txtSetting.settingScrollMode.scrollMode,values);
            show(R.string.txt_set_scroll_mode, R.array.txt_set_scroll_mode_title, cur, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String[] values = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_value);
                    String[] alues = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_title);

                    // which indexes both arrays but only the value array is length-checked, so
                    // titles must be at least as long; each value entry must be a decimal integer
                    // for parseInt.
                    if(which>-1 && which<values.length) {
                        viewer.setting.txtSetting.settingScrollMode.scrollMode = Integer.parseInt(values[which]);
                        ((TextView)scrollType.findViewById(R.id.reading_scroll_txt)).setText(alues[which]);
                        // The time label depends on the mode, so it is recomputed after a mode
                        // change.
                        setScrollTime();
                    }
                }
            });
        }else{
            switch (v.getId()) {
                case R.id.adjust_scroll_time_view:
                    if(sbScrollTime != null)
                        sbScrollTime.showNext();
                    break;
                case R.id.ajdust_margin_view:
                    if(sbScrollDis != null)
                        sbScrollDis.showNext();
                    break;
            }
        }
    }

    /**
     * Opens the single-choice dialog with item cur selected; getContext() must be an Activity or
     * the cast throws ClassCastException.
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
     * Index of the first entry equal to curSet's decimal text ignoring case, or -1 when values is
     * null or nothing matches.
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
    /**
     * Wait-time listener: only changes made by the user update waitTime and the label, so
     * setProgress in initUI writes nothing.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener1 = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                viewer.setting.txtSetting.settingScrollMode.waitTime = progress+1;
                setScrollTime();
            }
        }
    };

    /**
     * Distance listener: a user change stores progress+1 as scrollPixels and shows it with a
     * pixels suffix; changes from code are ignored.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener2 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                viewer.setting.txtSetting.settingScrollMode.scrollPixels = progress+1;
                TextView txtMargin = (TextView)findViewById(R.id.ajdust_margin_txt);
                txtMargin.setText(progress+1+"像素");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Builds only the label, leaving waitTime unchanged. Normally the label reads waitTime*5+20
     * milliseconds, so waitTime 4 shows 40. In modes 2 and 3 it is waitTime*50, so the same
     * waitTime shows 200.
     */
    private void setScrollTime(){
        int fid = viewer.setting.txtSetting.settingScrollMode.waitTime*5+20;
        // scroll modes 2 and 3 use a coarser time step
        switch (viewer.setting.txtSetting.settingScrollMode.scrollMode) {
            case 2:
            case 3:
                fid = viewer.setting.txtSetting.settingScrollMode.waitTime*50;
                break;
            default:
                break;
        }
        TextView txtTime = (TextView)findViewById(R.id.adjust_scroll_time_txt);
        txtTime.setText(fid + "毫秒");
    }
}
