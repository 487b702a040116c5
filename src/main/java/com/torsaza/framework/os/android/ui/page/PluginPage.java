/*
 * Shows plugin rows, each with a toggle, and keeps the global plugin settings in ApplicationInfo
 * in step with them. Tapping a row flips its toggle, which then runs onCheckedChanged just as a
 * direct toggle tap would. Switching pdf, MX, voice or btnTenpay on also installs that plugin.
 * refreshInstalledStatus sets every toggle from stored flags and install checks, and is public so
 * it can be called again after plugins change.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.util.PluginUtil;

public class PluginPage extends ScrollView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public PluginPage(Context context) {
        super(context);
        initUI(context);
    }

    private ToggleButton btnPdf;
    private ToggleButton btnComic;
    private ToggleButton btnMX;
    private ToggleButton btnVoice;
    private ToggleButton btnAlipay;
    private ToggleButton btnTenpay;
    private ViewGroup groupPdf;
    private ViewGroup groupComic;
    private ViewGroup groupMX;
    private ViewGroup groupVoice;
    private ViewGroup groupAlipay;
    private ViewGroup groupTenpay;

    protected void initUI(Context context) {
        Context ctx = getContext();
        LayoutInflater factory = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.page_official_plugin_new, this, true);

        // line1 is the comic row and line2 the pdf row, and onClick must map them the same way.
        groupComic = (ViewGroup) findViewById(R.id.line1);
        groupPdf = (ViewGroup) findViewById(R.id.line2);
        groupPdf.setOnClickListener(this);
        groupComic.setOnClickListener(this);

        btnPdf = (ToggleButton) findViewById(R.id.plugin_pdf);
        btnPdf.setOnCheckedChangeListener(this);

        btnComic = (ToggleButton) findViewById(R.id.plugin_comic);
        btnComic.setOnCheckedChangeListener(this);


        groupMX = (ViewGroup) findViewById(R.id.third_line1);
        groupVoice = (ViewGroup) findViewById(R.id.third_line2);
        groupMX.setOnClickListener(this);
        groupVoice.setOnClickListener(this);

        groupAlipay = (ViewGroup) findViewById(R.id.third_line3);
        groupTenpay = (ViewGroup) findViewById(R.id.third_line4);
        groupAlipay.setOnClickListener(this);
        groupTenpay.setOnClickListener(this);
        // The third_line3 and third_line4 rows are hidden, so their onClick branches cannot be
        // reached by tapping; their toggles are still set by refreshInstalledStatus.
        groupAlipay.setVisibility(View.GONE);
        groupTenpay.setVisibility(View.GONE);

        btnMX = (ToggleButton) findViewById(R.id.plugin_mx);
        btnMX.setOnCheckedChangeListener(this);

        btnVoice = (ToggleButton) findViewById(R.id.plugin_google_voice);
        btnVoice.setOnCheckedChangeListener(this);

        btnAlipay = (ToggleButton) findViewById(R.id.plugin_alipay);
        btnAlipay.setOnCheckedChangeListener(this);

        btnTenpay = (ToggleButton) findViewById(R.id.plugin_tenpay);
        btnTenpay.setOnCheckedChangeListener(this);

        // Listeners are already attached here, so each setChecked inside this call that changes a
        // button's state runs onCheckedChanged. For example, a pdf toggle going from off to on
        // calls installPdfPlugin and sets pdfIsEnable again.
        refreshInstalledStatus(ctx);
    }

    /**
     * Pdf, MX, voice and btnTenpay install on check and then set their flag; unchecking only
     * clears the flag and uninstalls nothing. The comic toggle only copies isChecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Context ctx = getContext();

        if (btnPdf == buttonView) {
            if (isChecked) {
                PluginUtil.installPdfPlugin(ctx);
                ApplicationInfo.setting.pluginSetting.pdfIsEnable = true;
            } else {
                ApplicationInfo.setting.pluginSetting.pdfIsEnable = false;
            }
        } else if (btnComic == buttonView) {
            ApplicationInfo.setting.pluginSetting.comicIsEnable = isChecked;
        } else if (btnMX == buttonView) {
            if (isChecked) {
                PluginUtil.installMxPlugin(ctx);
                ApplicationInfo.setting.pluginSetting.mxIsEnable = true;
            } else {
                ApplicationInfo.setting.pluginSetting.mxIsEnable = false;
            }
        } else if (btnVoice == buttonView) {
            if (isChecked) {
                PluginUtil.installVoicePlugin(ctx);
                ApplicationInfo.setting.pluginSetting.voiceIsEnable = true;
            } else {
                ApplicationInfo.setting.pluginSetting.voiceIsEnable = false;
            }
        } else if (btnAlipay == buttonView) {
        }
        else if (btnTenpay == buttonView) {
            if (isChecked) {
                PluginUtil.installTenpayPlugin(ctx);
                ApplicationInfo.setting.pluginSetting.tenpayIsEnable = true;
            } else {
                ApplicationInfo.setting.pluginSetting.tenpayIsEnable = false;
            }
        }
    }

    /**
     * Each row id flips the matching toggle, and the new state then reaches onCheckedChanged, so a
     * row tap and a toggle tap have the same effect.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.line1)
            btnComic.setChecked(btnComic.isChecked() ? false : true);
        else if (id == R.id.line2)
            btnPdf.setChecked(btnPdf.isChecked() ? false : true);
        else if (id == R.id.third_line1)
            btnMX.setChecked(btnMX.isChecked() ? false : true);
        else if (id == R.id.third_line2)
            btnVoice.setChecked(btnVoice.isChecked() ? false : true);
        else if (id == R.id.third_line3)
            btnAlipay.setChecked(btnAlipay.isChecked() ? false : true);
        else if (id == R.id.third_line4)
            btnTenpay.setChecked(btnTenpay.isChecked() ? false : true);
    }

    /**
     * Pdf and comic are checked only when their flag is set and the plugin is installed. MX,
     * voice, btnAlipay and btnTenpay follow installation alone and ignore their enable flags.
     */
    public void refreshInstalledStatus(Context ctx) {
        btnPdf.setChecked(ApplicationInfo.setting.pluginSetting.pdfIsEnable && PluginUtil.pluginPdfHasInstalled(ctx));
        btnComic.setChecked(ApplicationInfo.setting.pluginSetting.comicIsEnable && PluginUtil.pluginComicHasInstalled(ctx));
        btnMX.setChecked(PluginUtil.pluginMxHasInstalled(ctx));
        btnVoice.setChecked(PluginUtil.pluginVoiceHasInstalled(ctx));
        btnAlipay.setChecked(PluginUtil.pluginAlipayHasInstalled(ctx));
        btnTenpay.setChecked(PluginUtil.pluginTenpayHasInstalled(ctx));
    }
}
