/*
 * Shows two toggles for the pdf and comic plugins and writes their state into the viewer's plugin
 * settings. Each toggle starts checked only when its enable flag is set and the plugin is
 * installed. Listeners are attached after that, so the initial state triggers no install.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.util.PluginUtil;

public class OfficialPluginPage extends ScrollView implements CompoundButton.OnCheckedChangeListener {
    /**
     * Its setting.pluginSetting holds the flags both toggles read and write.
     */
    private KJViewer viewer;

    public OfficialPluginPage(Context context, KJViewer viewer) {
        super(context);
        this.viewer = viewer;
        initUI(context);
    }

    private ToggleButton btnPdf;
    private ToggleButton btnComic;

    protected void initUI(Context context) {
        Context ctx = getContext();
        LayoutInflater factory = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.page_official_plugin, this, true);

        btnPdf = (ToggleButton) findViewById(R.id.plugin_pdf);
        btnPdf.setChecked(viewer.setting.pluginSetting.pdfIsEnable && PluginUtil.pluginPdfHasInstalled(ctx));
        btnPdf.setOnCheckedChangeListener(this);

        btnComic = (ToggleButton) findViewById(R.id.plugin_comic);
        btnComic.setChecked(viewer.setting.pluginSetting.comicIsEnable && PluginUtil.pluginComicHasInstalled(ctx));
        btnComic.setOnCheckedChangeListener(this);
    }

    /**
     * Turning pdf on calls installPdfPlugin before setting its flag; turning it off only clears
     * the flag. The comic toggle only copies isChecked into comicIsEnable, with no install step.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Context ctx = getContext();

        if (btnPdf == buttonView) {
            if (isChecked) {
                PluginUtil.installPdfPlugin(ctx);
                viewer.setting.pluginSetting.pdfIsEnable = true;
            } else {
                viewer.setting.pluginSetting.pdfIsEnable = false;
            }
        } else if (btnComic == buttonView) {
            viewer.setting.pluginSetting.comicIsEnable = isChecked;
        }
    }
}
