/*
 * A dialog that holds up to four pages in a ViewFlipper, each captioned on one of four title
 * buttons from a fixed layout. The layout is set lazily by the first addTabView call, so pages
 * must be added before the count, switching or showing methods, which all read the flipper.
 * Switching a page animates in the direction of travel and restyles and selects the title buttons.
 * When a record name is set, it also stores the index in a static map that show uses later to
 * reopen the same tab.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.torsaza.framework.hd.R;

import java.util.HashMap;

public class TabDialog extends Dialog implements View.OnClickListener{
	public static final int MAX_TAB_VIEW_COUNT = 4;
	protected Button left,mid,mid2,right;
	protected ViewFlipper flipper;
	private String lastPosName;
	/**
	 * Static, so the last tab index per name is kept across all instances for the life of the
	 * process.
	 */
	private static final HashMap<String, Integer> TAB_POS_RECORDER = new HashMap<String, Integer>();
	
	public TabDialog(Context ctx){
		this(ctx, R.style.Theme_Dialog_Base);
	}
	public TabDialog(final Context ctx,final int theme){
		super(ctx, theme);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	public View addTabView(final int layoutId,final  String tag){
		LayoutInflater ll = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return addTabView(ll.inflate(layoutId , null), null, tag);
	}

	public View addTabView(final View vw,final String tag){
		return addTabView(vw, null, tag);
	}

	public View addTabView(final View vw ,final ViewGroup.LayoutParams lp,final String caption){
		View tagethVw =vw;
		initTabDlg();

		// A fifth page is refused and null is returned without adding the view.
		if(getTabViewCount() >= MAX_TAB_VIEW_COUNT){
			tagethVw =null;
		}else if(flipper != null && tagethVw != null){
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			if(lp != null)
				param = lp;
			// Adds 5 px to each existing padding side of the page.
			tagethVw.setPadding(tagethVw.getPaddingLeft() + 5,
					tagethVw.getPaddingTop() + 5,
					tagethVw.getPaddingRight() + 5,
					tagethVw.getPaddingBottom() +5);
			flipper.addView(tagethVw,param);
			final Button[] btnTitles = new Button[]{left,mid,mid2, right};
			// The new page count picks its title button, e.g. the third page sets the caption of
			// mid2.
			btnTitles[getTabViewCount() - 1].setText(caption);
		}
		return tagethVw;
	}

	public int getTabViewCount(){
		return flipper.getChildCount();
	}

	public void enableRecordLastPos(final String name){
		lastPosName = name;
	}

	public void switchTabView(int tabIndex){
		if(flipper.getDisplayedChild() != tabIndex){
			// Moving to a higher index uses the left-push animations, moving to a lower index the
			// right-push ones.
			if(flipper.getDisplayedChild() < tabIndex){
				flipper.setInAnimation(getContext(),R.anim.push_left_in);
				flipper.setOutAnimation(getContext(), R.anim.push_left_out);
			}else{
				flipper.setInAnimation(getContext(),R.anim.push_right_in);
				flipper.setOutAnimation(getContext(), R.anim.push_right_out);
			}
			flipper.setDisplayedChild(tabIndex);
		}

		// The last visible title button gets the right-edge background; with a single page only
		// left is restyled, as a plain dialog top.
		switch(flipper.getChildCount()){
		case 4:
			mid.setBackgroundResource(R.drawable.tab_dlg_mid_title_selector);
			mid2.setBackgroundResource(R.drawable.tab_dlg_mid_title_selector);
			right.setBackgroundResource(R.drawable.tab_dlg_right_title_selector);
			break;
		case 3:
			mid.setBackgroundResource(R.drawable.tab_dlg_mid_title_selector);
			mid2.setBackgroundResource(R.drawable.tab_dlg_right_title_selector);
			break;
		case 2:
			mid.setBackgroundResource(R.drawable.tab_dlg_right_title_selector);
			break;
		default:
			left.setBackgroundResource(R.drawable.dlg_top);
			break;
		}

		// Left shows as selected only when there are at least two tabs, so a lone page has no
		// highlighted title.
		left.setSelected(tabIndex == 0 && flipper.getChildCount() > 1);
		mid.setSelected(tabIndex == 1);
		mid2.setSelected(tabIndex == 2);
		right.setSelected(tabIndex == 3);

		if(lastPosName != null){
			TAB_POS_RECORDER.put(lastPosName, Integer.valueOf(tabIndex));
		}
	}

	/**
	 * Runs once; the flipper null check makes later calls do nothing.
	 */
	private void initTabDlg(){
		if(flipper == null){
			super.setContentView(R.layout.dlg_tab);
			flipper = (ViewFlipper)findViewById(R.id.flipper);
			left = (Button)findViewById(R.id.left_title);
			mid = (Button)findViewById(R.id.mid_title);
			mid2 = (Button)findViewById(R.id.mid_title2);
			right = (Button)findViewById(R.id.right_title);
			left.setOnClickListener(this);
			mid.setOnClickListener(this);
			mid2.setOnClickListener(this);
			right.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		int tabIndex = -1;
		if(id == R.id.left_title){
			tabIndex = 0;
		}else if(id == R.id.mid_title){
			tabIndex = 1;
		}else if(id == R.id.mid_title2){
			tabIndex = 2;
		}else if(id == R.id.right_title){
			tabIndex = 3;
		}
		switchTabView(tabIndex);
	}

	public void clearBlurBehind(){
		getWindow().clearFlags(4|2);
	}

	public void setAlpha(float alpha){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	public void show(final int nDefIndex){
		int tabCnt = getTabViewCount();
		// Left is always shown; e.g. with two pages only mid joins it, while mid2 and right are
		// hidden.
		right.setVisibility(tabCnt >= 4 ? View.VISIBLE : View.GONE);
		mid2.setVisibility(tabCnt >= 3 ? View.VISIBLE : View.GONE);
		mid.setVisibility(tabCnt >= 2 ? View.VISIBLE : View.GONE);
		switchTabView(nDefIndex);
		super.show();
	}

	@Override
	public void show() {
		// Restores the recorded tab for this name if one exists, otherwise opens the first.
		if(lastPosName != null && TAB_POS_RECORDER.containsKey(lastPosName)){
			int defPos = TAB_POS_RECORDER.get(lastPosName).intValue();
			flipper.setDisplayedChild(defPos);
			show(defPos);
		}else
			show(0);
	}
}
