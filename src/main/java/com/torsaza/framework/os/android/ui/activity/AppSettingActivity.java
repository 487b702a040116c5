/*
 * Lets the user edit the reader theme (background colour or image, fill mode, text, selection and
 * annotation colours, font) stored in the "kingSDK" shared preferences. onCreate binds the
 * preference screen to that file, and initUI caches each preference and calls updatePreference,
 * which rebuilds a default Theme, overlays the stored values and pushes them into the widgets.
 * Choosing a font from storage or a background image starts another activity. onActivityResult
 * then writes the result back and calls updatePreference again. oldFontName is shared between
 * onPreferenceChange and onActivityResult so that a cancelled font pick restores the previous
 * value.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.preference.ColorPickerPreference2;
import com.torsaza.framework.os.android.ui.preference.ListDescPreference;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * 应用设置
 */
public class AppSettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * 背景色填充模式
	 */
	static final private String KEY_TXT_SET_THEME_BKC_FILL_MODE = "txt_set_theme_bkg_color_fill_mode_v2";
	/**
	 * 背景色
	 */
	static final private String KEY_TXT_SET_THEME_BKG_COLOR = "txt_set_theme_bkg_color_v2";
	/**
	 * 文字颜色
	 */
	static final private String KEY_TXT_SET_THEME_FONT_COLOR = "txt_set_theme_font_color_v2";

	/**
	 * 选择的背景颜色
	 */
	static final private String KEY_TXT_SET_THEME_SEL_BKC = "txt_set_theme_sel_bkc";
	/**
	 * 选择的字体颜色
	 */
	static final private String KEY_TXT_SET_THEME_SEL_TC = "txt_set_theme_sel_tc";
	/**
	 * 批注背景颜色
	 */
	static final private String KEY_TXT_SET_THEME_ANNO_BKC = "txt_set_theme_anno_bkc";
	/**
	 * 选择的字体名称
	 */
	static final private String KYE_TXT_SET_THEME_FONT_NAME = "txt_set_theme_font_name";
	/**
	 * 是否使用背景图片
	 */
	static final private String KEY_TXT_SET_THEME_BKG_USE_IMG = "txt_set_theme_bkg_use_img_v2";
	/**
	 * 背景图片名称
	 */
	static final private String KEY_TXT_SET_THEME_BKG_IMG = "txt_set_theme_bkg_img_v2";
	/**
	 * 选择背景图片
	 */
	static private final int ID_TXT_SET_THEME_BKG_IMG = 1;
	/**
	 * 记录上次选择的字体路径
	 */
	private String oldFontName = "Default";
	/**
	 * 背景颜色的Preference
	 */
	private ColorPickerPreference2 bkgColorPreference;
	/**
	 * 背景色填充模式
	 */
	private Preference bkcFillModePreference;
	/**
	 * 字体颜色的Preference
	 */
	private ColorPickerPreference2 fontColorPreference;
	/**
	 * 字体名字的Preference
	 */
	private ListDescPreference fontNamePreference;
	/**
	 * 是否使用背景图片
	 */
	private CheckBoxPreference bkgUseImgPreference;
	/**
	 * 选择背景图片
	 */
	private Preference bkgImgPreference;
	/**
	 * 选择高亮背景色
	 */
	private ColorPickerPreference2 selBkgColorPreference;
	/**
	 * 选择高亮字体色
	 */
	private ColorPickerPreference2 selFontColorPreference;
	/**
	 * 选择批注背景色
	 */
	private ColorPickerPreference2 annoBkgColorPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// The name must be set before addPreferencesFromResource, so the inflated preferences read
		// and write this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("kingSDK");
		// The setting file is written before the preferences are inflated, so the screen starts
		// from stored values when none exist yet.
		if (StorageService.instance() != null&&!StorageService.instance().settingExist()) {
			// 存储设置文件
			ApplicationInfo.saveSetting();
		}
		addPreferencesFromResource(R.xml.preferences);
		// initUI must follow addPreferencesFromResource because findPreference only finds items
		// once the hierarchy has been inflated.
		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		String key = preference.getKey();
		if (key.compareToIgnoreCase(KYE_TXT_SET_THEME_FONT_NAME) == 0) {
			String fontPath = (String) newValue;
			// The value held before this change is kept here so case 109 in onActivityResult can
			// put it back if the file pick is cancelled.
			oldFontName = fontNamePreference.getValue();
			if (fontPath.equalsIgnoreCase("sdcard")) {
				Bundle inputParam = OpenFileActivity.createInputParam(
						StorageService.getAppFontDir(), 1,
						OpenFileActivity.getFileFormatFilter(2),
						2);
				Intent intent = new Intent(this, OpenFileActivity.class);
				intent.putExtras(inputParam);
				// Request code 109 is matched by the font case in onActivityResult, which receives
				// the picked path.
				startActivityForResult(intent, 109);
			} else {
				fontNamePreference.setValue(fontPath);
				updatePreference();
			}
		} else if (key.compareToIgnoreCase(KEY_TXT_SET_THEME_BKG_USE_IMG) == 0) {
			boolean useImg = (Boolean) newValue;
			// A background image and a background colour are exclusive, so the colour and
			// fill-mode items are disabled while the image box is checked.
			bkgColorPreference.setEnabled(!useImg);
			bkcFillModePreference.setEnabled(!useImg);
		} else if (key.compareToIgnoreCase(KEY_TXT_SET_THEME_BKG_IMG) == 0) {
			if (newValue != null) {
				bkgImgPreference.setSummary((String) newValue);
			} else {
				bkgImgPreference
						.setSummary(R.string.txt_set_theme_bkg_img_summary);
			}
		}
		return result;
	}

	private void initUI() {
		PreferenceScreen psRoot = getPreferenceScreen();
		// 初始化Preference
		bkgColorPreference = (ColorPickerPreference2) psRoot
				.findPreference(KEY_TXT_SET_THEME_BKG_COLOR);
		bkcFillModePreference = psRoot
				.findPreference(KEY_TXT_SET_THEME_BKC_FILL_MODE);
		fontColorPreference = (ColorPickerPreference2) psRoot
				.findPreference(KEY_TXT_SET_THEME_FONT_COLOR);
		selBkgColorPreference = (ColorPickerPreference2) psRoot
				.findPreference(KEY_TXT_SET_THEME_SEL_BKC);
		selFontColorPreference = (ColorPickerPreference2) psRoot
				.findPreference(KEY_TXT_SET_THEME_SEL_TC);
		annoBkgColorPreference = (ColorPickerPreference2) psRoot
				.findPreference(KEY_TXT_SET_THEME_ANNO_BKC);

		bkgUseImgPreference = (CheckBoxPreference) psRoot
				.findPreference(KEY_TXT_SET_THEME_BKG_USE_IMG);
		fontNamePreference = (ListDescPreference) psRoot
				.findPreference(KYE_TXT_SET_THEME_FONT_NAME);
		bkgImgPreference = psRoot
				.findPreference(KEY_TXT_SET_THEME_BKG_IMG);
		// Only these three items get listeners; the colour pickers have none here.
		bkgImgPreference.setOnPreferenceClickListener(this);
		bkgUseImgPreference.setOnPreferenceChangeListener(this);
		fontNamePreference.setOnPreferenceChangeListener(this);
		updatePreference();
	}

	private void updatePreference() {
		SharedPreferences share = getPreferenceScreen().getSharedPreferences();
		// Every field starts at the Theme default, and each stored key overrides it only when
		// present, so missing keys fall back to defaults.
		Theme theme = new Theme();// 初始为默认主题
		theme.bkg.useImage = share.getBoolean(KEY_TXT_SET_THEME_BKG_USE_IMG,
				theme.bkg.useImage);
		theme.bkg.imgName = share.getString(KEY_TXT_SET_THEME_BKG_IMG,
				theme.bkg.imgName);
		theme.bkg.bkColor = share.getInt(KEY_TXT_SET_THEME_BKG_COLOR,
				theme.bkg.bkColor);
		// Read through getInt because the fill mode is stored as a string, not an int.
		theme.bkg.bkcFillMode = getInt(share, KEY_TXT_SET_THEME_BKC_FILL_MODE,
				theme.bkg.bkcFillMode);
		theme.font.color = share.getInt(KEY_TXT_SET_THEME_FONT_COLOR,
				theme.font.color);
		// When no font is stored, the default is the last recorded name, "Default" at start.
		theme.font.name = share.getString(KYE_TXT_SET_THEME_FONT_NAME,
				oldFontName);
		theme.selTheme.bkgColor = share.getInt(KEY_TXT_SET_THEME_SEL_BKC,
				theme.selTheme.bkgColor);
		theme.selTheme.txtColor = share.getInt(KEY_TXT_SET_THEME_SEL_TC,
				theme.selTheme.txtColor);
		theme.selTheme.annoBkgColor = share.getInt(KEY_TXT_SET_THEME_ANNO_BKC,
				theme.selTheme.annoBkgColor);

		bkgUseImgPreference.setChecked(theme.bkg.useImage);
		bkgColorPreference.setEnabled(!theme.bkg.useImage);
		bkcFillModePreference.setEnabled(!theme.bkg.useImage);
		bkgColorPreference.setColor(theme.bkg.bkColor);
		fontColorPreference.setColor(theme.font.color);
		selBkgColorPreference.setColor(theme.selTheme.bkgColor);
		selFontColorPreference.setColor(theme.selTheme.txtColor);
		annoBkgColorPreference.setColor(theme.selTheme.annoBkgColor);
		String imgPath = theme.bkg.getBkImage();
		bkgImgPreference
				.setSummary(imgPath != null ? imgPath
						: getString(R.string.txt_set_theme_bkg_img_summary));
		String[] list = AppSettingActivity.this.getResources()
				.getStringArray(R.array.txt_set_theme_font_name_title);
		if (list != null) {
			if (!theme.font.isSystemFont()) {
				fontNamePreference.setDesc(list[list.length - 1]);
				fontNamePreference.setSummary(theme.font.name.substring(7));
			} else {
				fontNamePreference.setDesc(theme.font.name);
				fontNamePreference
						.setSummary(getString(R.string.txt_set_theme_font_name_summary));
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			if (preference.getKey().compareToIgnoreCase(
					KEY_TXT_SET_THEME_BKG_IMG) == 0) {
				// Opens any app that returns image content, wrapped in a chooser with no title.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, null),
						ID_TXT_SET_THEME_BKG_IMG);
			}
		} catch (Exception e) {
			// A failure to start the picker, for example when no app handles the intent, is shown
			// as a toast instead of crashing.
			ToastHelper.show(this,e.getMessage());
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disables every item and detaches the listeners once the screen is gone.
		bkgUseImgPreference.setEnabled(false);
		bkgColorPreference.setEnabled(false);
		fontColorPreference.setEnabled(false);
		selBkgColorPreference.setEnabled(false);
		selFontColorPreference.setEnabled(false);
		annoBkgColorPreference.setEnabled(false);
		bkgImgPreference.setEnabled(false);
		bkcFillModePreference.setEnabled(false);
		fontNamePreference.setEnabled(false);
		bkgImgPreference.setOnPreferenceClickListener(null);
		bkgUseImgPreference.setOnPreferenceChangeListener(null);
		fontNamePreference.setOnPreferenceChangeListener(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ID_TXT_SET_THEME_BKG_IMG:
			// Any result other than a cancel is handled, so data is expected to be non-null here.
			if (resultCode != RESULT_CANCELED) {
				Uri selectedImage = data.getData();
				if (null != selectedImage) {
					Cursor cursor = null;
					try {
						cursor = getContentResolver().query(
								selectedImage, null, null, null, null);
						cursor.moveToFirst();
						SharedPreferences.Editor editor = getPreferenceScreen()
								.getSharedPreferences().edit();
						// Takes the file path column of the first row as the image path.
						String imgPath = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						// Picking an image also switches image mode on.
						editor.putBoolean(KEY_TXT_SET_THEME_BKG_USE_IMG, true);
						editor.putString(KEY_TXT_SET_THEME_BKG_IMG, imgPath);
						editor.commit();
						// The widgets are refreshed from the committed values, which also disables
						// the colour items now that image mode is on.
						updatePreference();
					} catch (Error | Exception e) {
					} finally {
						if (cursor != null) {
							// The cursor is closed on every path, including when reading it
							// failed.
							cursor.close();
						}
					}
				}
			}
			break;
		case 109:// 字体选择
			if (resultCode != RESULT_CANCELED) {
				String fontPath = data
						.getStringExtra("OP_OPEN_FILE_PATH");
				oldFontName = "file://" + fontPath;
			}
			fontNamePreference.setValue(oldFontName);
			updatePreference();
			break;
		}
	}

	/**
	 * Converts a string-stored preference to int. For a stored "2" this returns 2. When the key is
	 * absent, defVal is converted to a string and parsed back. A non-numeric stored value throws
	 * NumberFormatException.
	 */
	private int getInt(SharedPreferences share, String key, int defVal) {
		return Integer.parseInt(share.getString(key,
				Integer.toString(defVal)));
	}
}
