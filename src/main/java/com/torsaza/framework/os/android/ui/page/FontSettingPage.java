/*
 * Builds a scrollable font quick-settings panel that edits the current text theme font of a
 * KJViewer. initUI inflates the layout and seeds each control from viewer.setting.txtTheme.font
 * before the control's listener is attached. After that, user changes write straight back into
 * that shared settings object and then ask the viewer to refresh or fire an event. Font size is
 * the one exception: it is not written directly but sent through a reused quick-adjustment args
 * object. Choosing an external font starts OpenFileActivity with request code 142, and nothing in
 * this class reads that result.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.SeekBar2;

public class FontSettingPage extends ScrollView implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {

    private KJViewer viewer;
    private SeekBar2 sbSize;
    private SeekBar2 sbGap;
    private ToggleButton btnBold;
    private ToggleButton btnShadow;
    private TextView txtFontName;
    private View btnFontName;
    private KJViewerQuickAdjustmentEventArgs args;

    public FontSettingPage(Context context, KJViewer viewer) {
        super(context);
        this.viewer = viewer;
        // One args object is created with type 0 and reused for every size change, and its tip is
        // shown at the top centre.
        args = new KJViewerQuickAdjustmentEventArgs(viewer, 0);
        args.tipGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        initUI(context);
    }

    protected void initUI(final Context context) {
        // Inflating with this as the root attaches the layout's children directly to the
        // ScrollView, which is why the later lookups can call findViewById on this instead of on
        // content.
        View content = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.page_txt_quick_setting, this);

        // The cast requires the context to be an Activity; any other context throws a
        // ClassCastException here.
        final DisplayMetrics metrics = AndroidHardware
                .getDisplayMetrics((Activity) context);
        sbSize = (SeekBar2) content.findViewById(R.id.font_size);
        sbSize.setOnSeekBarChangeListener(this);
        sbSize.setKeyProgressIncrement(1);
        // The slider is offset so that progress 0 means MIN_FONT_SIZE and the maximum is
        // MAX_FONT_SIZE minus MIN_FONT_SIZE; for example, a font size of MIN_FONT_SIZE + 8 shows
        // as progress 8.
        sbSize.setDispBaseValue(ViewerSetting.Constant.MIN_FONT_SIZE);
        sbSize.setMax(ViewerSetting.Constant.MAX_FONT_SIZE - ViewerSetting.Constant.MIN_FONT_SIZE);
        sbSize.setProgress(viewer.setting.txtTheme.font.size
                - ViewerSetting.Constant.MIN_FONT_SIZE);
        content.findViewById(R.id.adjust_font).setOnClickListener(this);
        content.findViewById(R.id.adjust_line_gap).setOnClickListener(this);
        // Document types 1 and 4 get a line-gap slider and type 2 hides the gap panel. Any other
        // type leaves the panel visible but sbGap stays null, which is why every later use of
        // sbGap is null-checked.
        switch (viewer.getDocType()) {
            case 1:
            case 4:
                sbGap = (SeekBar2) content.findViewById(R.id.line_gap);
                sbGap.setOnSeekBarChangeListener(this);
                sbGap.setKeyProgressIncrement(1);
                // The maximum gap is 20 dp in pixels, rounded; for example, density 1.5 gives
                // 30.5, which becomes 30.
                int dpix = (int) (metrics.density * 20 + 0.5F);
                sbGap.setMax(dpix);
                // rowGap is used directly as progress, so it shares the pixel range set above.
                sbGap.setProgress(viewer.setting.txtTheme.font.rowGap);
                break;
            case 2:
                content.findViewById(R.id.gap_panel).setVisibility(View.GONE);
                content.findViewById(R.id.gap_divider).setVisibility(View.GONE);
                break;
        }
        btnBold = (ToggleButton) findViewById(R.id.bold);
        // The state is set before the listener is attached, so seeding the toggle does not trigger
        // onCheckedChanged or a viewer refresh.
        btnBold.setChecked(viewer.setting.txtTheme.font.isBold);
        btnBold.setOnCheckedChangeListener(this);
        btnShadow = (ToggleButton) findViewById(R.id.shadow);
        btnShadow.setChecked(viewer.setting.txtTheme.font.withShadow);
        btnShadow.setOnCheckedChangeListener(this);
        txtFontName = (TextView) findViewById(R.id.font_name_desc);
        btnFontName = findViewById(R.id.font_name);
        btnFontName.setOnClickListener(this);
        // A system font shows its stored name; otherwise name holds a file path, and only its file
        // name is displayed.
        if (viewer.setting.txtTheme.font.isSystemFont()) {
            txtFontName.setText(viewer.setting.txtTheme.font.name);
        } else {
            txtFontName.setText(FileInfo.getFileName(viewer.setting.txtTheme.font.name));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button is matched by identity. A bold change always refreshes the viewer, and for
        // document type 4 it also fires a theme change.
        if (btnBold == buttonView) {
            viewer.setting.txtTheme.font.isBold = isChecked;
            viewer.refresh(true, null);
            if (viewer.getDocType() == 4) {
                viewer.fireChangeThemeEvent(null);
            }
        } else if (btnShadow == buttonView) {
            viewer.setting.txtTheme.font.withShadow = isChecked;
            viewer.refresh(true, null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (fromUser) {
            // The size is not stored in the settings here. It is packed as type 2 with value
            // progress + MIN_FONT_SIZE, and fireQuickAdjustment handles the rest.
            if (seekBar == sbSize.getSeekBar()) {
                args.type = 2;
                int fs = Integer.valueOf(seekBar.getProgress())
                        + ViewerSetting.Constant.MIN_FONT_SIZE;
                args.value = fs;
                viewer.fireQuickAdjustment(args);
            } else if (sbGap != null && seekBar == sbGap.getSeekBar()) {
                // The line gap, unlike size, is written into the settings directly and then
                // announced as a theme change.
                viewer.setting.txtTheme.font.rowGap = seekBar.getProgress();
                viewer.fireChangeThemeEvent(null);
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
        // Clicking a label calls showNext on the matching SeekBar2.
        if (id == R.id.adjust_font) {
            sbSize.showNext();
        } else if (id == R.id.adjust_line_gap) {
            // This guard is needed because sbGap is assigned only for document types 1 and 4.
            if (sbGap != null) {
                sbGap.showNext();
            }
        } else if (id == R.id.font_name) {
            // 显示选择内部或外部字体
            final Activity act = (Activity) getContext();
            AlertDialog dialog = new AlertDialog(act);
            dialog.setTitle(R.string.txt_set_theme_font_name);
            // -1 preselects nothing. The title and value arrays are read by the same index, which.
            dialog.setSingleChoiceItems(R.array.txt_set_theme_font_name_title,
                    -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            // A negative index is ignored after the dialog is dismissed.
                            if (which < 0)
                                return;
                            String[] values = act.getResources()
                                    .getStringArray(R.array.txt_set_theme_font_name_value);
                            // The bounds check prevents an index past the end of the value array
                            // if that array is shorter than the title array.
                            if (values != null && values.length > which) {
                                // The value "sdcard" opens a file picker rooted at the app font
                                // directory; any other value is used as a font name directly.
                                if (values[which].equalsIgnoreCase("sdcard")) {
                                    Bundle param = OpenFileActivity
                                            .createInputParam(
                                                    StorageService
                                                            .getAppFontDir(),
                                                    1,
                                                    OpenFileActivity
                                                            .getFileFormatFilter(2),
                                                    2);
                                    Intent intent = new Intent(act,
                                            OpenFileActivity.class);
                                    intent.putExtras(param);
                                    // Request code 142 identifies this font pick to whatever
                                    // receives the activity result.
                                    act.startActivityForResult(
                                            intent,
                                            142);
                                } else {
                                    // The label and the setting are both updated before the theme
                                    // change is fired, so listeners see the new name.
                                    txtFontName.setText(values[which]);
                                    viewer.setting.txtTheme.font.name = values[which];
                                    viewer.fireChangeThemeEvent(null);
                                }
                            }
                        }
                    });
            dialog.setNegativeButton(R.string.ok, null);
            dialog.clearBlurBehind();
            dialog.show();
        }
    }
}
