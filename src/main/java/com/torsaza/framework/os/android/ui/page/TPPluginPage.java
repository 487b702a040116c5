/*
 * Panel of four plugin switches for the third-party plugin settings. Each switch is bound to a
 * clickable row that flips it, and each flip goes through onCheckedChanged. Turning the MX, voice
 * or Tenpay switch on installs that plugin through PluginUtil and sets its enable flag in
 * ApplicationInfo.setting.pluginSetting; turning it off only clears the flag, and the Alipay
 * switch changes nothing. refreshInstalledStatus sets every switch from whether its plugin is
 * installed.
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

public class TPPluginPage extends ScrollView implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private ToggleButton btnMX;
	private ToggleButton btnVoice;
	private ToggleButton btnAlipay;
	private ToggleButton btnTenpay;

	public TPPluginPage(Context context) {
		super(context);
		initUI(context);
	}
	
	protected void initUI(Context context) {
		// The same context the constructor passed to super.
		Context ctx = getContext();
	    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflates straight into this ScrollView, so the lookups below find the rows and switches.
	    inflater.inflate(R.layout.page_third_party_plugin_new, this, true);
		ViewGroup line1 = (ViewGroup) findViewById(R.id.line1);
		ViewGroup line2 = (ViewGroup) findViewById(R.id.line2);
		line1.setOnClickListener(this);
		line2.setOnClickListener(this);
		
		line1 = (ViewGroup) findViewById(R.id.line3);
		line2 = (ViewGroup) findViewById(R.id.line4);
		line1.setOnClickListener(this);
		line2.setOnClickListener(this);
		// Rows 3 and 4 get listeners but start hidden, so their taps cannot reach the Alipay and
		// Tenpay switches while hidden.
		line1.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);

		btnMX = (ToggleButton) findViewById(R.id.plugin_mx);
		btnMX.setOnCheckedChangeListener(this);

		btnVoice = (ToggleButton) findViewById(R.id.plugin_google_voice);
		btnVoice.setOnCheckedChangeListener(this);
		
		btnAlipay = (ToggleButton) findViewById(R.id.plugin_alipay);
		btnAlipay.setOnCheckedChangeListener(this);
		
		btnTenpay = (ToggleButton) findViewById(R.id.plugin_tenpay);
		btnTenpay.setOnCheckedChangeListener(this);

		// Listeners are already attached, so any switch this changes runs the same
		// onCheckedChanged path as a user tap, including the install call.
		refreshInstalledStatus(ctx);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Context ctx = getContext();

		if (btnMX == buttonView) {
			if(isChecked){
				PluginUtil.installMxPlugin(ctx);
				// The flag is set right after the install call, whatever that call did.
				ApplicationInfo.setting.pluginSetting.mxIsEnable = true;
			} else {
				ApplicationInfo.setting.pluginSetting.mxIsEnable = false;
			}
		} else if (btnVoice == buttonView) { // 语音搜索插件
			if(isChecked){
				PluginUtil.installVoicePlugin(ctx);
				ApplicationInfo.setting.pluginSetting.voiceIsEnable = true;
			} else {
				ApplicationInfo.setting.pluginSetting.voiceIsEnable = false;
			}
		} else if(btnAlipay == buttonView){ // 支付宝：不做处理
		} else if( btnTenpay == buttonView ){ // 财付通
			if(isChecked){
				PluginUtil.installTenpayPlugin(ctx);
				ApplicationInfo.setting.pluginSetting.tenpayIsEnable = true;
			} else {
				ApplicationInfo.setting.pluginSetting.tenpayIsEnable = false;
			}
		}
	}

	@Override
	public void onClick(View v) {

		int vid = v.getId();
		// A row tap only flips its switch; the plugin action happens in onCheckedChanged.
		if (vid == R.id.line1) {
			btnMX.setChecked(!btnMX.isChecked());
		} else if (vid == R.id.line2) {
			btnVoice.setChecked(!btnVoice.isChecked());
		} else if (vid == R.id.line3) {
			btnAlipay.setChecked(!btnAlipay.isChecked());
		} else if (vid == R.id.line4) {
			btnTenpay.setChecked(!btnTenpay.isChecked());
		}
	}

	public void refreshInstalledStatus(Context ctx) {
		// Checked state mirrors whether each plugin is installed, not the stored enable flags.
		btnMX.setChecked(PluginUtil.pluginMxHasInstalled(ctx));
		btnVoice.setChecked(PluginUtil.pluginVoiceHasInstalled(ctx));
		btnAlipay.setChecked(PluginUtil.pluginAlipayHasInstalled(ctx));
		btnTenpay.setChecked(PluginUtil.pluginTenpayHasInstalled(ctx));
	}
}
