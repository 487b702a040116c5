/*
 * Floats one content view over a layout inflated from floating_panel by resizing the view found as
 * top, which sits above the content frame. setPos sets that spacer's height so the content's top
 * edge (top anchor) or bottom edge (bottom anchor) lands at the given y. It calls the anchor
 * listener before storing the new anchor. smartSetPos chooses the anchor from two candidate edges,
 * and setFloatingTextToolbar wires in a FloatingTextToolbar as both content and anchor listener.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;

public final class FloatingPanel extends LinearLayout {
	public static final int TOP_ANCHOR = 1;
	public static final int BOTTOM_ANCHOR = 2;

	public interface OnAnchorChangedListener {
		void onChanged(FloatingPanel source, int newAnchor);
	}

	View top;
	FrameLayout frame;
	View content;
	int anchor = 0;
	OnAnchorChangedListener onAnchorChangedListener;

	public FloatingPanel(Context context) {
		this(context, null);
	}

	public FloatingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context, attrs);
	}

	public void setOnAnchorChangedListener(OnAnchorChangedListener onAnchorChangedListener) {
		this.onAnchorChangedListener = onAnchorChangedListener;
	}

	private void initUI(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.floating_panel, this, true);

		top = findViewById(R.id.top);
		frame = (FrameLayout) findViewById(R.id.content);
	}

	public void setContentView(int x, int y, View content) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		setContentView(x, y, content, lp);
	}
	
	/**
	 * 要特别注意 FrameLayout.LayoutParams 的gravity，这是指定如何放置content
	 */
	public void setContentView(int x, int y, View content, FrameLayout.LayoutParams lp) {
		frame.removeAllViews();
		if (content != null) {
			if (lp != null) {
				frame.addView(content, lp);
			} else {
				frame.addView(content);
			}
			this.content = content;
			// Measured with an unspecified size so that smartSetPos and setPos can read the
			// content's natural height before layout.
			this.content.measure(0, 0);
			
			setPos(x, y);
		}
	}
	
	public void clearContentView() {
		frame.removeAllViews();
	}

	/**
	 * 已经指定内容，并且以某种方式放置完成
	 */
	public void smartSetPos(int preferX, int preferY) {
		if (null == content) {
			return;
		}

		// preferY is the candidate top edge for top anchoring and preferX the candidate bottom
		// edge for bottom anchoring; both are clamped to the panel height, while pm is their
		// midpoint taken before clamping. Example: height 1000, content 200, top anchor, preferX
		// 600, preferY 900. Here 900+200 exceeds 1000 and 600 is at least 200, so the anchor
		// switches to bottom and the content spans 400 to 600.
		int hh = this.getHeight();
		int hc = content.getMeasuredHeight();
		int pm = (preferX + preferY) / 2;

		int newAnchor = anchor;

		if (preferX < 0) {
			preferX = 0;
		}

		if (preferX > hh) {
			preferX = hh;
		}

		if (preferY < 0) {
			preferY = 0;
		}

		if (preferY > hh) {
			preferY = hh;
		}

		if (anchor == BOTTOM_ANCHOR) {
			if (preferX <= hc) {
				// 切换到上锚定
				if ((preferY + hc) < hh) {
					newAnchor = TOP_ANCHOR;
					preferX = preferY;
				} else {
					preferX = Math.max(pm, hc);
				}
			}
		} else {
			if ((preferY + hc) <= hh) {
				// 保持当前状态
				preferX = preferY;
			} else {
				if (preferX >= hc) {
					// 切换到下锚定
					newAnchor = BOTTOM_ANCHOR;
				} else {
					preferX = pm;
				}
			}
		}

		setPos(preferX, newAnchor);
	}

	public void setPos(int y) {
		setPos(y, anchor);
	}

	public void setPos(int y, int newAnchor) {
		if (content != null) {

			if ((onAnchorChangedListener != null) && (newAnchor != anchor)) {
				onAnchorChangedListener.onChanged(this, newAnchor);
			}

			int h = y;
			// Bottom anchor puts y at the content's bottom edge; any other value, including the
			// initial 0, treats y as the top edge.
			if (newAnchor == BOTTOM_ANCHOR) {
				h = (y - content.getMeasuredHeight());
			}

			ViewGroup.LayoutParams lp = top.getLayoutParams();
			lp.height = h;
			top.setLayoutParams(lp);

			anchor = newAnchor;
		}
	}

	public void setFloatingTextToolbar(int x, int y, int[] itemNames, int[] itemIds,
			FloatingTextToolbar.OnClickListener lis, Object tag) {
		FloatingTextToolbar ftt = new FloatingTextToolbar(getContext());
		// y serves as the initial anchor for both the toolbar and the panel, and setContentView
		// hands x to setPos as the spacer offset, so the toolbar's first-button background matches
		// the panel anchor from the start.
		ftt.init(itemNames, itemIds, y, lis, tag);
		setOnAnchorChangedListener(ftt);
		setContentView(x, y, ftt);
	}
}
