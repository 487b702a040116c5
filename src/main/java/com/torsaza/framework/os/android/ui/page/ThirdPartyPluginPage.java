/*
 * Shows two toggles for optional plugins and keeps their enabled flags in the viewer's plugin
 * settings. Each toggle starts on only when its flag is set and the plugin is installed; switching
 * it on starts the install and sets the flag, switching it off clears the flag.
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

public class ThirdPartyPluginPage extends ScrollView implements CompoundButton.OnCheckedChangeListener {
    private KJViewer viewer;
    private ToggleButton btnMX;
    private ToggleButton btnVoice;

    public ThirdPartyPluginPage(Context context, KJViewer viewer){
        super(context);
        this.viewer = viewer;
        initUI(context);
    }

    protected void initUI(Context context) {
        context = getContext();
        LayoutInflater factory = (LayoutInflater) context.getSystemService("layout_inflater");
        factory.inflate(R.layout.page_third_party_plugin, this, true);

        btnMX = (ToggleButton)findViewById(R.id.plugin_mx);
        // The state is set before the listener is attached, so building the page never starts an
        // install.
        btnMX.setChecked(this.viewer.setting.pluginSetting.mxIsEnable && PluginUtil.pluginMxHasInstalled(context));
        btnMX.setOnCheckedChangeListener(this);

        btnVoice = (ToggleButton)findViewById(R.id.plugin_google_voice);
        btnVoice.setChecked(this.viewer.setting.pluginSetting.voiceIsEnable && PluginUtil.pluginVoiceHasInstalled(context));
        btnVoice.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Context context = getContext();
        if(btnMX == buttonView){
            if(isChecked){
                // The flag is set right after the install call, without checking any result from
                // it.
                PluginUtil.installMxPlugin(context);
                this.viewer.setting.pluginSetting.mxIsEnable = true;
            } else {
                this.viewer.setting.pluginSetting.mxIsEnable = false;
            }
        } else if(btnVoice == buttonView){
            if(isChecked){
                PluginUtil.installVoicePlugin(context);
                this.viewer.setting.pluginSetting.voiceIsEnable = true;
            } else {
                this.viewer.setting.pluginSetting.voiceIsEnable = false;
            }
        }
    }
}
