package com.torsaza.framework.os.android.model;

/**
 * The key of an online chapter the user may read, as checkNeedKey answers it: vok the chapter key
 * (a key bought just now starts with "money"), iamtpay 1 when only recharged coins may pay,
 * ivippay 1 for a chapter members pay for, ifl 1 when the chapter is free for a time, up to the
 * date ifld (yyyy-MM-dd).
 */
public class KeyInfo {
	private String vok;
	private int iamtpay;
	private int ivippay;
	private int ifl;
	private String ifld;

	public String getVok() {
		return vok;
	}

	public void setVok(String vok) {
		this.vok = vok;
	}

	public int getIamtpay() {
		return iamtpay;
	}

	public void setIamtpay(int iamtpay) {
		this.iamtpay = iamtpay;
	}

	public int getIvippay() {
		return ivippay;
	}

	public void setIvippay(int ivippay) {
		this.ivippay = ivippay;
	}

	public int getIfl() {
		return ifl;
	}

	public void setIfl(int ifl) {
		this.ifl = ifl;
	}

	public String getIfld() {
		return ifld;
	}

	public void setIfld(String ifld) {
		this.ifld = ifld;
	}
}
