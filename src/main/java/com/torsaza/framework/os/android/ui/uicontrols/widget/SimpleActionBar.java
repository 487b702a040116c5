/*
 * A horizontal bar of equally weighted buttons, each with an icon above its title, built from a
 * list of menu items. Titles beyond the slot limit go into a pop-up dropdown button, and the bar
 * is hidden or shown by sliding its parent view vertically. Each add assigns an id counting up
 * from BASE_ID and schedules layoutItems 20 ms later, and layoutItems rebuilds every child view
 * from the list. A button click maps its view id back to a list index for the item click listener,
 * while a dropdown pick adds the index of the first overflowed item. On the first layout that
 * reports a change, the bar hides itself without animation.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class SimpleActionBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Item and button ids start here, and findItem and onClick subtract it to get the list index.
	 * As a public static non-final field it is shared by every bar, so changing it shifts all ids
	 * at once.
	 */
	public static int BASE_ID = 100;
	
	public interface OnAnimationListener {
		public void onHiddenAnimationEnd();
		public void onShownAnimationEnd();
	}
	
	public interface OnItemClickListener{
		public void onItemClick(MenuItem item, int index);
	}
	
	public interface OnEndClickListener {
		public void onEndClick();
	}

	/**
	 * Holds an item's data and lazily creates its button, which is then kept, so later title or
	 * icon changes made through the setters do not reach an already built button.
	 */
	public class MenuItem {

		int id;
		CharSequence title;
		Drawable icon;
		boolean showText;
		Button btn;

		public MenuItem(int id, CharSequence title, Drawable icon, boolean showText) {
			this.id = id;
			this.title = title;
			this.icon = icon;
			this.showText = showText;
		}

		/**
		 * Builds the button on the first call only. The icon's top sits at a quarter of the height
		 * the bar has left over: for a 100 px bar and a 40 px icon the bounds run from 15 to 55.
		 * The offset uses the bar's height at that moment and stays fixed afterwards. The icon
		 * must be non-null here.
		 */
		public void initButton(){
			if(btn==null){
				btn = new Button(getContext());
				if(btn!=null){
					btn.setId(id);
					btn.setGravity(Gravity.CENTER);					
					btn.setSingleLine(true);
					btn.setText(title);
					btn.setTextSize(mTextSize);
					btn.setTextColor(mTextColor);
					icon.setBounds(0,  (getHeight() - icon.getIntrinsicHeight())/4,
						icon.getIntrinsicWidth(), (getHeight() - icon.getIntrinsicHeight())/4 + icon.getIntrinsicHeight());
					btn.setCompoundDrawables(null, icon, null, null);
					btn.setContentDescription(title);
					btn.setOnClickListener(SimpleActionBar.this);
				}
			}
		}

		public int getId() {
			return id;
		}

		public void setTitle(CharSequence title) {
			this.title = title;
		}

		public CharSequence getTitle() {
			return title;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public Drawable getIcon() {
			return icon;
		}
	}

	protected LayoutInflater mLayoutInflater;
	protected List<MenuItem> items = new ArrayList<SimpleActionBar.MenuItem>();
	protected OnItemClickListener onItemClicklistener;
	protected OnEndClickListener onEndListener;
	/**
	 * Caps the slots in the bar, counting the overflow slot: with 12, up to 11 items are placed,
	 * plus either a twelfth item or the dropdown.
	 */
	protected int mIconNumLimit = 12;
	ActionBarPopMenuButton btnMenu;
	/**
	 * Posted with a 20 ms delay from add and onLayout, so the rebuild of child views runs later on
	 * the UI thread rather than during the current layout pass.
	 */
	Runnable layoutRunable = new Runnable() {
		@Override
		public void run() {
			layoutItems();
		}
	};

	public SimpleActionBar(Context context) {
		super(context);
		init();
	}

	public SimpleActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private float mTextSize;
	private int mTextColor;
	
	protected void init() {
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(LinearLayout.HORIZONTAL);
		mTextColor = getContext().getResources().getColor(R.color.blue_text);
		mTextSize = getContext().getResources().getDimension(R.dimen.menu_dialog_btn_text_size);
		// Doubles very small dimension values: 5.0 becomes 10.0, while 7.0 is kept.
		if(mTextSize<=6.0f){
			mTextSize *= 2.0f;
		}
	}

	public MenuItem add(CharSequence title, Drawable icon) {
		// Ids follow list positions, so item n gets BASE_ID + n, and findItem relies on this
		// mapping.
		int id = BASE_ID + items.size();
		MenuItem item = new MenuItem(id, title, icon, false);
		items.add(item);
		requestLayout();
		// Every add posts its own rebuild, so adding several items in a row runs layoutItems once
		// per add.
		postDelayed(layoutRunable, 20);
		return item;
	}

	public MenuItem add(int titleId, int iconId) {
		Resources res = getContext().getResources();
		return add(res.getString(titleId),
				res.getDrawable(iconId));
	}

	public void clear() {

	}

	public void open() {

	}

	public void close() {

	}

	public MenuItem findItem(int id) {
		// Reverses the id scheme of add: id 103 with BASE_ID 100 gives index 3, and ids outside
		// the list give null.
		int index = id - BASE_ID;
		if (index >= 0 && index < items.size()) {
			return getItem(index);
		}
		return null;
	}

	public MenuItem getItem(int index) {
		return items.get(index);
	}

	public boolean hasVisibleItems() {
		return false;
	}

	public void removeItem(int id) {

	}

	public int size() {
		return items.size();
	}
	@Override
	public void onClick(View v) {
		if (onItemClicklistener != null) {
			// The clicked button's id minus BASE_ID is its list index, because each button takes
			// its item's id.
			int index = v.getId() - BASE_ID;
			onItemClicklistener.onItemClick(getItem(index), index);
		}
	}

	private boolean firstLayout = true;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// The one-time hide runs on the first layout that reports a change, so the bar starts
			// off screen.
			if (firstLayout) {
				hide(false);
				firstLayout = false;
			}
			// Any change in size or position reschedules a rebuild of the buttons.
			postDelayed(layoutRunable, 20);
		}
	}

	public LayoutParams initButton(Button btn, Drawable icon){
		btn.setBackgroundResource(R.drawable.ctrl_menudialog_list_item_selector);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.weight = 1.0f;
		btn.setLayoutParams(params);

		return params;
	}

	public void layoutItems() {

		// Starts from an empty bar on each call, then re-adds the buttons; existing buttons are
		// reused because initButton builds only once.
		removeAllViews();
		int i;
		// Fills up to mIconNumLimit - 1 slots, leaving the last slot for one final item or the
		// dropdown; afterwards i is the number of items placed.
		for (i = 0; i < mIconNumLimit - 1 && i < items.size(); i++ ) {
			MenuItem item = items.get(i);
			item.initButton();
			LayoutParams params = initButton(item.btn, item.icon);
			addView(item.btn, params);
		}

				
		// With limit 12: 12 items leave i at 11, which equals size - 1, so the twelfth item gets a
		// plain button. 14 items also leave i at 11, which is below 13, so items 11 to 13 go to
		// the dropdown. 5 items leave i at 5, and nothing is added here.
		if(i == items.size() - 1){
			MenuItem item = items.get(i);
			item.initButton();
			LayoutParams params = initButton(item.btn, item.icon);
			addView(item.btn, params);
		}
		else if (i < items.size() - 1) {
			// remaining items go into a "more" dropdown button
			Resources res = getContext().getResources();
			btnMenu = new ActionBarPopMenuButton(getContext());
			LayoutParams params = initButton(btnMenu, res.getDrawable(R.drawable.ctrl_btn_more));
			ColorStateList colors = res.getColorStateList(R.drawable.lfy_first_page_txt_selector);
			btnMenu.setTextColor(colors);
			btnMenu.setText("更多");			
			btnMenu.setTextSize(10);

			// Copies the titles from index i to the end, so dropdown position 0 is item i.
			CharSequence[] sequences = new CharSequence[items.size() - i];
			for (int k = i, m = 0; k < items.size(); k++) {
				sequences[m++] = items.get(k).title;
			}
			// Captured so a dropdown pick maps back to the list: with startPosition 11, choice 2
			// is item 13.
			final int startPosition = i;
			btnMenu.setItems(sequences,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// The dialog is dismissed first, then the end listener runs, then the
							// item listener.
							dialog.dismiss();	
							if(onEndListener != null){
								onEndListener.onEndClick();
							}
							if (onItemClicklistener != null) {
								onItemClicklistener.onItemClick(getItem(startPosition + which), startPosition + which);
							}
						}
					});
			btnMenu.setDropdownListVGravity(4);
			btnMenu.setDropdownListVOffset(-5);	
			btnMenu.setDropdownListScaleWidth(2.5f);
			addView(btnMenu, params);
		}
	}

	public OnItemClickListener getOnItemClicklistener() {
		return onItemClicklistener;
	}
	
	public void setOnItemClicklistener(OnItemClickListener onItemClicklistener) {
		this.onItemClicklistener = onItemClicklistener;
	}

	public int getIconNumLimit() {
		return mIconNumLimit;
	}

	public void setIconNumLimit(int iConNumLimit) {
		mIconNumLimit = iConNumLimit;
	}

	/**
	 * Sign of the vertical hide offset: 1 moves the parent down by its height, -1 moves it up.
	 */
	private int mDirection = 1;
	/**
	 * Set at the start of hide and show, before any animation finishes.
	 */
	private boolean mInScreen;
	/**
	 * Moves the parent to mDirection times its measured height. Without animation the move starts
	 * at once with zero duration and the hidden callback fires directly. With animation, the end
	 * of the set triggers onHiddenAnimationEnd. With no parent nothing moves and the callback
	 * fires at once.
	 */
	public void hide(boolean animation) {
		mInScreen = false;
		final int count = getChildCount();
		
		AnimatorSet animatorSet = new AnimatorSet() ;
		List<Animator> animators = new ArrayList<Animator>();
		
		View parent = (View) this.getParent();
		if (parent != null) {
			Animator parentHAnimator = ObjectAnimator.ofFloat(parent, "translationY",
					new float[] { mDirection * parent.getMeasuredHeight() });
			parentHAnimator.setDuration(100);
			animators.add(parentHAnimator);
			if (!animation) {
				parentHAnimator.setDuration(0);
				parentHAnimator.start();
				animators.clear();
			}
		}
		
		if(animators.size() > 0){
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override public void onAnimationRepeat(Animator animation) {}
				@Override public void onAnimationCancel(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					if(onAnimationListener != null){
						onAnimationListener.onHiddenAnimationEnd();
					}
				}
			});
			// A set's duration applies to every animation in it, replacing the 100 ms set above,
			// so the slide lasts 15 ms.
			animatorSet.setDuration(15);
			animatorSet.playTogether(animators);
			animatorSet.start();
		}else{
			if(onAnimationListener != null){
				onAnimationListener.onHiddenAnimationEnd();
			}
		}
	}

	/**
	 * Slides the parent from its hidden offset back to zero. With animation true, the parent slide
	 * starts on its own at 100 ms. With animation false, each child also slides in from the right
	 * by its own width with an overshoot, the children starting 75 ms apart, and all of it plays
	 * in one set. No end callback is sent in either case.
	 */
	public void show(boolean animation) {
		mInScreen = true;
		final int count = getChildCount();
		AnimatorSet animatorSet = new AnimatorSet() ;
		List<Animator> animators = new ArrayList<Animator>();
		if (!animation) {
			View v;
			for (int i = 0; i < count; i++) {
				v = getChildAt(i);
				AnimatorSet childAnimatorSet = new AnimatorSet() ;
				Animator childAnimator = ObjectAnimator.ofFloat(v, "translationX",
						new float[] { v.getMeasuredWidth(), 0});
				childAnimator.setInterpolator(new OvershootInterpolator(1.6f));
				childAnimatorSet.play(childAnimator);
				childAnimatorSet.setStartDelay((i + 1) * 75);
				animators.add(childAnimatorSet);
			}
		}

		View parent = (View) this.getParent();
		if (parent != null) {
			Animator parentHAnimator = ObjectAnimator.ofFloat(parent, "translationY",
					new float[] { mDirection * parent.getMeasuredHeight(), 0});
			parentHAnimator.setDuration(100);
			animators.add(parentHAnimator);
			if (animation) {
				parentHAnimator.start();
				animators.clear();
			}
		}

		if (animators.size() > 0) {
			// As in hide, these 15 ms apply to every animation in the set, including the staggered
			// child slides; their start delays still hold.
			animatorSet.setDuration(15);
			animatorSet.playTogether(animators);
			animatorSet.start();
		}
	}
	
	public boolean isInScreen() {
		return mInScreen;
	}

	private OnAnimationListener onAnimationListener;
	public OnAnimationListener getOnAnimationListener() {
		return onAnimationListener;
	}

	public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
		this.onAnimationListener = onAnimationListener;
	}
	
	/**
	 * Replaces the stored listener, so the new one also receives the callbacks of later hide
	 * calls.
	 */
	public void hide(boolean animation, OnAnimationListener onAnimationListener){
		setOnAnimationListener(onAnimationListener);
		hide(animation);
	}

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int direction) {
		this.mDirection = direction;
	}
	
	public void setOnEndCloseListener(OnEndClickListener listener){
		this.onEndListener = listener;
	}
}
