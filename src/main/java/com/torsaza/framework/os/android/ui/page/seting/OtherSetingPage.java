/*
 * Builds a scrolling page for reader theme colours and the info area, backed by viewer.setting.
 * initUI loads the three ColorPickerItem rows, the summary toggle and the font-size SeekBar2 from
 * the current settings and registers this page as their listener. Colour changes go into
 * txtTheme.selTheme and are followed by fireChangeThemeEvent. Summary and font-size changes go
 * into txtSetting and infoArea and are followed by fireChangeWorkAreaSizeEvent.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerItem;
import com.torsaza.framework.os.android.ui.uicontrols.SeekBar2;

public class OtherSetingPage extends ScrollView implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener,ColorPickerItem.OnChangedColorListener{
    private ColorPickerItem bgColorPicker;  //背景颜色
    private ColorPickerItem charColorPicker;//字体颜色
    private ColorPickerItem  lightColorPicker;//高亮颜色

    private ToggleButton btnSumay;//信息摘要是否显示
    private SeekBar2 sbFontSize;  //信息菜单字体大小

    private KJViewer viewer = null;
    private Context ctx = null;

    public OtherSetingPage(Context context,KJViewer viewer) {
        super(context);

        this.viewer = viewer;
        this.ctx = context;
        initUI(context);
    }

    protected void initUI(Context context){
        LayoutInflater lif = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lif.inflate(R.layout.page_other_seting,this,true);

        bgColorPicker = (ColorPickerItem)findViewById(R.id.select_backgroud_color);
        bgColorPicker.setTite(ctx.getResources().getString(R.string.txt_set_theme_sel_bkc));
        bgColorPicker.setColor(viewer.setting.txtTheme.selTheme.bkgColor);
        bgColorPicker.setOnChangedColorListener(this);

        charColorPicker = (ColorPickerItem)findViewById(R.id.select_charater_color);
        charColorPicker.setTite(ctx.getResources().getString(R.string.txt_set_theme_sel_tc));
        charColorPicker.setColor(viewer.setting.txtTheme.selTheme.txtColor);
        charColorPicker.setOnChangedColorListener(this);

        lightColorPicker = (ColorPickerItem)findViewById(R.id.select_anno_bkc);
        lightColorPicker.setTite(ctx.getResources().getString(R.string.txt_set_theme_anno_bkc));
        lightColorPicker.setColor(viewer.setting.txtTheme.selTheme.annoBkgColor);
        lightColorPicker.setOnChangedColorListener(this);

        btnSumay = (ToggleButton)findViewById(R.id.show_summary);
        // Set before the listener is attached, so initialising the toggle fires no event.
        btnSumay.setChecked(viewer.setting.txtSetting.showInfoInFullScreen);
        btnSumay.setOnCheckedChangeListener(this);

        sbFontSize = (SeekBar2)findViewById(R.id.ajdust_font_size);
        // The listener is attached before setProgress, but onProgressChanged ignores changes not
        // made by the user, so the initial setProgress writes nothing back.
        sbFontSize.setOnSeekBarChangeListener(this);
        sbFontSize.setKeyProgressIncrement(1);
        sbFontSize.setDispBaseValue(ViewerSetting.Constant.MIN_FONT_SIZE/2);
        // The bar spans (MAX_FONT_SIZE - MIN_FONT_SIZE)/2 steps of one unit each.
        sbFontSize.setMax((ViewerSetting.Constant.MAX_FONT_SIZE-ViewerSetting.Constant.MIN_FONT_SIZE)/2);
        // Progress is infoFontSize minus MIN_FONT_SIZE/2, and onProgressChanged adds the same
        // offset back, so a value round-trips unchanged; with a MIN_FONT_SIZE of 20, a stored 14
        // becomes progress 4.
        sbFontSize.setProgress(viewer.setting.infoArea.infoFontSize - ViewerSetting.Constant.MIN_FONT_SIZE/2);
        TextView txt = (TextView)findViewById(R.id.ajdust_font_size_txt);
        txt.setText(""+viewer.setting.infoArea.infoFontSize);
        findViewById(R.id.ajdust_font_size_view).setOnClickListener(this);
    }

    @Override
    public void onChangedColor(int color, ColorPickerItem item) {
        // Stores the colour in the theme field matching the picker that fired; the theme event
        // below fires even when no picker matched.
        if(item.equals(bgColorPicker))
            viewer.setting.txtTheme.selTheme.bkgColor = color;
        else if(item.equals(charColorPicker))
            viewer.setting.txtTheme.selTheme.txtColor = color;
        else if(item.equals(lightColorPicker))
            viewer.setting.txtTheme.selTheme.annoBkgColor = color;
        if(viewer != null)
            viewer.fireChangeThemeEvent(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes made by the user's touch or keys write the size; setProgress calls from
        // code are ignored.
        if(fromUser){
            viewer.setting.infoArea.infoFontSize = progress+ViewerSetting.Constant.MIN_FONT_SIZE/2;
            TextView txt = (TextView)findViewById(R.id.ajdust_font_size_txt);
            txt.setText(""+viewer.setting.infoArea.infoFontSize);
            viewer.fireChangeWorkAreaSizeEvent(null);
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
        // Tapping the font-size row delegates to SeekBar2.showNext.
        if(v.getId() == R.id.ajdust_font_size_view){
            if(sbFontSize != null)
                sbFontSize.showNext();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        // Only the summary toggle is handled; its change also fires the work-area event because
        // the info area's visibility is part of that size setting.
        if(buttonView.equals(btnSumay)){
            viewer.setting.txtSetting.showInfoInFullScreen = b;
            viewer.fireChangeWorkAreaSizeEvent(null);
        }
    }
}
