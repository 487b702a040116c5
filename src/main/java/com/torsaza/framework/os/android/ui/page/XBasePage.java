/*
 * Abstract base for pages that set up their content in InitalPage and receive visibility and
 * activity-result callbacks from their host; the second constructor records blackPage.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class XBasePage extends LinearLayout {
	public XBasePage blackPage = null;

	public XBasePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XBasePage(Context context, XBasePage blackPage) {
		super(context);
		this.blackPage = blackPage;
	}

	public abstract void InitalPage();

	public abstract void onActivityResult(int requestCode, int resultCode,
			Intent data);

	public String getPageTitle() {
		return null;
	}

	public abstract void onResume();// 可见时调用
}
