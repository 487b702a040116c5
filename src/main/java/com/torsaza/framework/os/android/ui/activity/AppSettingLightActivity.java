package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

/**
 * 应用设置的浅色版：与 AppSettingActivity 相同的设置项，用系统自带的浅色主题显示
 * （魅族等系统上代替 AppSettingActivity 打开）。
 */
public class AppSettingLightActivity extends AppSettingActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_DeviceDefault_Light);
		super.onCreate(savedInstanceState);
	}
}
