/*
 * Builds a scrolling settings page for animation and sound effects. It reads its starting values
 * from viewer.setting.mediaSetting and writes the user's choices straight back into it. The
 * constructor stores viewer and ctx before calling initUI, which needs both to fill each row's
 * label and attach listeners. Tapping a row goes through onClick to show, which opens a
 * single-choice dialog preselected by getCurrent. The chosen index is mapped through a value
 * array, parsed and stored, and the row label is set from the matching title array, while the
 * sound toggle writes its checked state through onCheckedChanged.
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

public class AnimationSoundPage extends ScrollView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private Context ctx = null;
    private KJViewer viewer = null;

    private View animTime;
    private View turnPage;
    private View picture;
    private ToggleButton btnSound;
    public AnimationSoundPage(Context context,KJViewer viewer){
        super(context);

        this.viewer = viewer;
        this.ctx = context;
        initUI(context);
    }

    protected void initUI(Context context){
        LayoutInflater lif = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lif.inflate(R.layout.page_anim_sound_seting,this,true);

        animTime = (View)findViewById(R.id.anim_time);
        animTime.setOnClickListener(this);
        // The duration row shows the stored number directly with a milliseconds suffix, not a
        // title from the duration title array, so a stored value that is not one of the dialog's
        // choices is still displayed.
        int value = viewer.setting.mediaSetting.aniFXFullScreen.fxDuration;
        TextView txt = (TextView)animTime.findViewById(R.id.anim_time_txt);
        txt.setText(value+"毫秒");

        turnPage = (View)findViewById(R.id.novel_turn_page);
        turnPage.setOnClickListener(this);
        // The text and picture page-turn rows share one value array and one title array; a label
        // is set only when getCurrent finds the stored fxType, otherwise the layout's default text
        // stays.
        String[] values = ctx.getResources().getStringArray(R.array.sys_set_fx_type_value2);
        value = getCurrent(viewer.setting.mediaSetting.aniFXTxtNextPage.fxType, values);
        String[] alues = ctx.getResources().getStringArray(R.array.sys_set_fx_type_title2);
        if (value>-1 && alues!=null && value<alues.length)
            ((TextView)turnPage.findViewById(R.id.novel_turn_page_txt)).setText(alues[value]);

        picture = (View)findViewById(R.id.pic_turn_page);
        picture.setOnClickListener(this);
        // Reuses the values array loaded for the text row to look up the picture row's stored
        // fxType.
        value = getCurrent(viewer.setting.mediaSetting.aniFXPicNextPage.fxType, values);
        alues = ctx.getResources().getStringArray(R.array.sys_set_fx_type_title2);
        if (value>-1 && alues!=null && value<alues.length)
            ((TextView)picture.findViewById(R.id.pic_turn_page_txt)).setText(alues[value]);

        //init sound
        btnSound = (ToggleButton)findViewById(R.id.open_sound_type);
        // The checked state is set before the listener is attached, so initialising it does not
        // call onCheckedChanged.
        btnSound.setChecked(viewer.setting.mediaSetting.enableSoundFX);
        btnSound.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        // Only the sound toggle is handled; any other button is ignored.
        if(buttonView.equals(btnSound)){
            viewer.setting.mediaSetting.enableSoundFX = b;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.equals(animTime)){
            String[] values = ctx.getResources().getStringArray(R.array.sys_set_fx_duration_value);
            // cur is the stored duration's position in the value array, or -1 when it matches no
            // entry.
            int cur = getCurrent(viewer.setting.mediaSetting.aniFXFullScreen.fxDuration, values);
            show(R.string.sys_set_fx_duration, R.array.sys_set_fx_duration_title, cur, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String[] values = ctx.getResources().getStringArray(R.array.sys_set_fx_duration_value);
                    String[] alues = ctx.getResources().getStringArray(R.array.sys_set_fx_duration_title);
                    // which indexes both arrays but only the value array's length is checked, so
                    // the title array must be at least as long; Integer.parseInt throws
                    // NumberFormatException if the entry is not a decimal integer.
                    if (which>-1 && which<values.length){
                        viewer.setting.mediaSetting.setDuration(Integer.parseInt(values[which]));
                        ((TextView)animTime.findViewById(R.id.anim_time_txt)).setText(alues[which]);
                    }
                }
            });
        }else if(v.equals(turnPage)){
            String[] values = ctx.getResources().getStringArray(R.array.sys_set_fx_type_value2);
            int cur = getCurrent(viewer.setting.mediaSetting.aniFXTxtNextPage.fxType, values);
            show(R.string.sys_set_txt_turn_page_fx_type, R.array.sys_set_fx_type_title2, cur, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String[] values = ctx.getResources().getStringArray(R.array.sys_set_fx_type_value2);
                    String[] alues = ctx.getResources().getStringArray(R.array.sys_set_fx_type_title2);
                    if (which > -1 && which < values.length) {
                        viewer.setting.mediaSetting.setTxtTurnPageAni(Integer.parseInt(values[which]));
                        ((TextView) turnPage.findViewById(R.id.novel_turn_page_txt)).setText(alues[which]);
                    }
                }
            });
        }else if(v.equals(picture)){
            String[] values = ctx.getResources().getStringArray(R.array.sys_set_fx_type_value2);
            int cur = getCurrent(viewer.setting.mediaSetting.aniFXPicNextPage.fxType, values);
            show(R.string.sys_set_pic_turn_page_fx_type, R.array.sys_set_fx_type_title2, cur, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String[] values = ctx.getResources().getStringArray(R.array.sys_set_fx_type_value2);
                    String[] alues = ctx.getResources().getStringArray(R.array.sys_set_fx_type_title2);
                    if (which > -1 && which < values.length) {
                        viewer.setting.mediaSetting.setPicTurnPageAni(Integer.parseInt(values[which]));
                        ((TextView) picture.findViewById(R.id.pic_turn_page_txt)).setText(alues[which]);
                    }
                }
            });
        }
    }

    /**
     * Opens a titled single-choice dialog over the string array arrayId with item cur selected and
     * hands the picked index to listern; the OK button has no listener of its own. getContext() is
     * cast to Activity, so the page must be built with an Activity context or this throws
     * ClassCastException.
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
     * Returns the index of the first entry equal to curSet's decimal text, ignoring case, or -1
     * when values is null or nothing matches; e.g. curSet 300 with values {"100","300"} gives 1,
     * while "0300" would not match.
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
