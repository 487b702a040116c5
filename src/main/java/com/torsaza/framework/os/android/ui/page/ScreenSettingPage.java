/*
 * Scrolling panel of reader screen settings: brightness, orientation, screen timeout and the
 * system status bar. Each control writes its value into viewer.setting.globSetting and applies it
 * to the hosting activity at once. Brightness is the exception: it is sent through
 * viewer.fireQuickAdjustment using the one args object built in the constructor. The context
 * passed in must be an Activity, since initUI and the listeners cast it.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.SeekBar2;
import com.torsaza.framework.os.android.util.AndroidUtil;

public class ScreenSettingPage extends ScrollView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
  private View          btnScreenMode;
  private TextView      txtScreenMode;

  private SeekBar2      sbBrightness;
  private ToggleButton  btnScreenOff;
  private ToggleButton  btnShowSysCaptionBar;

  private KJViewer      viewer;
  private Activity      act;
  /**
   * Reused for every brightness event; after construction only type and value change.
   */
  private KJViewerQuickAdjustmentEventArgs args;

  public ScreenSettingPage(Context context, KJViewer viewer)
  {
    super(context);

    this.viewer = viewer;
    this.args = new KJViewerQuickAdjustmentEventArgs(viewer, 0);
    this.args.tipGravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
    initUI(context);
  }
  
  protected void initUI(Context context)
  {
    // Kept for the status bar handler, which needs the activity's window.
    act = (Activity) context;
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View root = inflater.inflate(R.layout.page_screen_setting, null);
    
    // 调节屏幕亮度
    root.findViewById(R.id.adjust_brightness).setOnClickListener(this);
    sbBrightness = (SeekBar2) root.findViewById(R.id.brightness);
    sbBrightness.setOnSeekBarChangeListener(this);
    sbBrightness.setKeyProgressIncrement(1);
    // Progress 0..98 with a display base of 2 stands for brightness 2..100; onProgressChanged adds
    // the same 2 back.
    sbBrightness.setDispBaseValue(2);
    sbBrightness.setMax(98);
    // Activity brightness 0.5 gives 50 - 2 = 48 progress.
    int progress = (int)(AndroidHardware.getActivityBrightness((Activity)context)*100.0F)-2;
    sbBrightness.setProgress(progress);
    
    // The brightness controls above were found on root before it was attached; from here on,
    // findViewById searches this view, which now contains root.
    addView(root, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    
    // 横竖屏模式
    txtScreenMode = (TextView) findViewById(R.id.screen_mode_desc);
    btnScreenMode = findViewById(R.id.screen_mode);
    btnScreenMode.setOnClickListener(this);
    
    String modes[] = context.getResources().getStringArray(R.array.sys_set_common_screen_mode_title);
    if ( modes!=null ) {
      // screenMode is 1-based, so mode 1 shows modes[0].
      if ( viewer.setting.globSetting.screenMode<=modes.length) {
        txtScreenMode.setText(modes[viewer.setting.globSetting.screenMode-1]);
      }
    }

    // 保持屏幕亮
    btnScreenOff = (ToggleButton) findViewById(R.id.keep_screen_on);
    // screenCanSuspend is stored as an int: 1 when checked, 0 otherwise.
    btnScreenOff.setChecked(viewer.setting.globSetting.screenCanSuspend!=0);
    btnScreenOff.setOnCheckedChangeListener(this);
    
    // 显示状态栏
    btnShowSysCaptionBar = (ToggleButton) findViewById(R.id.show_sys_caption_bar);
    btnShowSysCaptionBar.setChecked(viewer.setting.globSetting.showSysCaptionBar);
    btnShowSysCaptionBar.setOnCheckedChangeListener(this);
  }
  
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Programmatic changes, such as setProgress in initUI, send no adjustment.
    if ( !fromUser ) return;
    
    if ( seekBar==sbBrightness.getSeekBar() )
    {
      args.type = 1;
      // Adds back the base of 2, so progress 48 sends 50.
      args.value = Integer.valueOf(seekBar.getProgress())+2;
      viewer.fireQuickAdjustment(args);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {}

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if(btnScreenOff == buttonView) {
        viewer.setting.globSetting.screenCanSuspend = isChecked ? 1 : 0;
        // The stored value is applied to the activity at once.
        AndroidHardware.setScreenOffTimeOut((Activity)getContext(), viewer.setting.globSetting.screenCanSuspend);
    } 
    else if(btnShowSysCaptionBar == buttonView){
        viewer.setting.globSetting.showSysCaptionBar = isChecked;
        if(!isChecked){
            // 隐藏状态栏时让窗口布局占满整个屏幕
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
         }
        else
        {
          // 显示状态栏时清除这些窗口标记
          act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // The status bar itself is shown or hidden after the window flags change.
        AndroidUtil.setStatusBar(act, isChecked);
    }
  }

  @Override
  public void onClick(View v)
  {
    int vid = v.getId();

    if (vid== R.id.adjust_brightness)                               /* 调节亮度 */
    {
      sbBrightness.showNext();
    }
    else if (vid== R.id.screen_mode)                                /* 横竖屏设置 */
    {
      AlertDialog dlg = new AlertDialog(getContext());
      dlg.setTitle(R.string.sys_set_common_screen_mode);
      // Preselects the current mode, converted to a 0-based index.
      dlg.setSingleChoiceItems(R.array.sys_set_common_screen_mode_title, viewer.setting.globSetting.screenMode-1, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Context context = getContext();
          String modes[] = context.getResources().getStringArray(R.array.sys_set_common_screen_mode_title);
          // which is 0-based and is stored back as 1-based.
          viewer.setting.globSetting.screenMode = which+1;
          if ( modes!=null && which<modes.length ) {
            txtScreenMode.setText(modes[which]);
          }
          
          // Applies the orientation and closes the dialog as soon as an item is picked.
          AndroidHardware.setActivityOrientation((Activity)context, ApplicationInfo.setting.globSetting.screenMode);
          dialog.dismiss();
        }
      });
      dlg.setNegativeButton(R.string.ok, null);
      dlg.clearBlurBehind();
      dlg.show();
    }
  }

}
