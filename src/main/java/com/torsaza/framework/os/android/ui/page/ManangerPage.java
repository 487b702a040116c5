/*
 * Holds, process-wide, the current BaseActivity and the page shown in it. setActivity pushes the
 * previous activity onto a static stack, and ClearMananger pops back to it; when the stack is
 * empty, ClearMananger drops the singleton and the stack so that the next getInstance builds them
 * again. addPage swaps the activity's content view to a page, and returnBlackPage follows a page's
 * blackPage link.
 */
package com.torsaza.framework.os.android.ui.page;

import com.torsaza.framework.os.android.ui.activity.BaseActivity;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.Stack;

public class ManangerPage {
	/** 之前的活动栈 **/
	private static Stack<BaseActivity> stack;

	public ManangerPage() {
		if (stack == null)
			stack = new Stack<BaseActivity>();
	}

	private static ManangerPage manager = null;
	private static Object initLock = new Object();
	/** 当前页面 */
	public XBasePage currentPage;
	private BaseActivity activity = null;

	public static ManangerPage getInstance() {
		if (manager == null) {
			// The creation is checked again under initLock so that two threads cannot both create
			// an instance.
			synchronized (initLock) {
				if (manager == null)
					manager = new ManangerPage();
			}
		}
		return manager;
	}

	public void setActivity(BaseActivity act) {
		// This reads the singleton's activity, so the previous activity is saved only when the
		// call is made through getInstance().
		if (manager.activity != null)
			stack.push(manager.activity);
		this.activity = act;
	}

	public void ClearMananger() {
		if (manager != null) {
			// When earlier activities exist, the most recent one becomes current again and the
			// singleton is kept.
			if (stack.size() > 0) {
				manager.activity = null;
				activity = stack.pop();
			} else {
				manager = null;
				stack = null;
				activity = null;
			}
		}

	}

	/**
	 * 要设置的页面
	 */
	public void addPage(XBasePage page) {
		// Pages are ignored until an activity has been set.
		if (activity == null)
			return;
		this.currentPage = page;
		activity.removePanelView();
		this.activity.setContentView(currentPage);
		String title = currentPage.getPageTitle();
		// An empty title leaves the activity's existing title in place.
		if (!StringUtil.isEmpty(title))
			activity.setTitle(title);
	}

	public boolean returnBlackPage() {
		boolean ret = false;
		if (currentPage != null && currentPage.blackPage != null) {
			XBasePage page = currentPage.blackPage;
			// currentPage is cleared, and addPage then sets it to the back page.
			currentPage = null;
			this.addPage(page);
			ret = true;
		}
		return ret;
	}

	/**
	 * 结束页面
	 */
	public void finish() {

		if (activity == null)
			return;
		activity.finish();

	}

	public BaseActivity getActivity() {

		return this.activity;
	}
}
