package com.torsaza.framework.os.android.ui.page.userpage;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Each verify method shows a toast and returns false on failure. On success it returns true and
 * shows nothing.
 */
public class UserHelperUtil {
	/***
	 * 效验电话号码
	 * @param context
	 * @param phone 电话号码
	 * @return 是否有效的电话号码
	 */
	public static boolean verifyPhone(Context context, String phone){
		if (StringUtil.isEmpty(phone)) {
			ToastHelper.show(context, R.string.register_page_toast_empty_name);
		} else if (!AndroidUtil.isPhone(phone)) {
			ToastHelper.show(context, R.string.register_page_toast_illegal_name);
		} else {
			return true;
		}
		return false;
	}
	
	/***
	 * 效验邮箱号码
	 * @param context
	 * @param email 邮箱号码
	 * @return 是否有效的邮箱号码
	 */
	public static boolean verifyEmail(Context context, String email){
		if (StringUtil.isEmpty(email)) {
			ToastHelper.show(context, R.string.register_page_toast_empty_email);
		} else if (!StringUtil.isEmail(email)) {
			ToastHelper.show(context, R.string.register_page_toast_illegal_email);
		} else {
			return true;
		}
		return false;
	}
	
	/***
	 * 效验验证码
	 * @param context
	 * @param validateCode 验证码
	 * @return 是否有效的
	 */
	public static boolean verifySMS(Context context, String validateCode){
		if (StringUtil.isEmpty(validateCode)) {
			ToastHelper.show(context, R.string.register_page_toast_empty_smscode);
		} else {
			return true;
		}
		return false;
	}
	
	/***
	 * 效验密码
	 * @param context
	 * @param pwd 密码
	 * @return 密码是否有效
	 */
	public static boolean verifyPwd(Context context, String pwd){
		if (StringUtil.isEmpty(pwd)) {
			ToastHelper.show(context, R.string.register_page_toast_empty_pwd);
		} else if (!StringUtil.isValidName(pwd)) {
			ToastHelper.show(context, R.string.register_page_toast_illegal_pwd);
		} else {
			return true;
		}
		return false;
	}
	
	/***
	 * 效验其他字符串是否空
	 * @param context
	 * @param other 其他字符串输入
	 * @return 是否有输入
	 */
	public static boolean verifyOthers(Context context, String other){
		if (StringUtil.isEmpty(other)) {
			ToastHelper.show(context, R.string.register_page_toast_empty_input);
		} else {
			return true;
		}
		return false;
	}
	
	/***
	 * 效验验证码，两次输入是否相等
	 * @param context
	 * @param oldCode 原始验证码
	 * @param newCode 第二次输入验证码
	 * @return 是否相等
	 */
	public static boolean equal(Context context, String oldCode, String newCode){
		// If either code is empty, it is reported as missing input rather than as a mismatch.
		if (StringUtil.isEmpty(oldCode) || StringUtil.isEmpty(newCode)) {
			ToastHelper.show(context, R.string.register_page_toast_empty_input);
		} else if (oldCode.equalsIgnoreCase(newCode)) {
			return true;
		} else {
			ToastHelper.show(context, R.string.register_page_toast_error_smscode);
		}
		return false;
	}
	
	/***
	 * 将电话号码隐藏中间四位数字
	 * @param phoneNumber 手机号
	 * @return 隐藏后的手机号码
	 */
	public static String hidePhoneNumber(String phoneNumber) {
		if (StringUtil.isEmpty(phoneNumber)) {
			return "";
		} else {
			// Masks the middle four digits of every 11-digit run, so "13812345678" becomes
			// "138****5678". A string with no such run is returned unchanged.
			return phoneNumber.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
		}
	}
}
