/*
 * Shows a SimpleActionBar, inflated from a layout, inside a dialog flagged full screen that spans
 * the screen width. show() docks it to the bottom, while show(View) places it above the given
 * view, or below it when there is too little room, and picks a left, middle or right background
 * from the screen third the view starts in. The dialog is built on the first show and reused, and
 * its dismiss() first plays the bar's hide animation and only then closes the window. Two static
 * fields record the most recently shown popup so other code can query or dismiss it.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torsaza.framework.hd.R;

public class PopupSimpleActionBar {
    private Context mContext;
    private SimpleActionBar mActionBar;
    private ViewGroup mActionBarLayout;
    private View mActionBarContentView;
    private Dialog mDialog;
    private LayoutInflater mInflater;
    private SimpleActionBar.OnItemClickListener mOnItemClickListener;

    private boolean mDimBehind = false;
    /**
     * Read once at construction; used as the dialog width and, in show(View), split into thirds to
     * choose a background.
     */
    private int mScreenWidth;
    private Drawable[] mDrawablesAbove;// 上方背景
    private Drawable[] mDrawablesBelow;// 下方背景

    private android.content.DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Passed to the action bar's show animation by show() only; show(View) always passes true.
     */
    private boolean mShowParentAnimationOnly = false;
    /**
     * Index order is left, middle, right, matching the screen third computed in show(View);
     * BELOW_BKG_RESIDS follows the same order.
     */
    final int[] ABOVE_BKG_RESIDS = new int[] { R.drawable.menu_dialog_left_above_bkg,
            R.drawable.menu_dialog_middle_above_bkg, R.drawable.menu_dialog_right_above_bkg };
    final int[] BELOW_BKG_RESIDS = new int[] { R.drawable.menu_dialog_left_below_bkg,
            R.drawable.menu_dialog_middle_below_bkg, R.drawable.menu_dialog_right_below_bkg };

    /**
     * Set by both show methods and cleared by dismiss() of this class, the end-close button or a
     * cancel of the dialog.
     */
    public static PopupSimpleActionBar g_instance = null;
    /**
     * Kept in step with g_instance and reported by isShown().
     */
    public static boolean IS_DIALOG_SHOWN = false;

    /**
     * Dialog that is cancelled by the back key or by a touch outside its window.
     */
    public class CustomDialog extends Dialog {
        public CustomDialog(Context context) {
            super(context);
            init();
        }

        public CustomDialog(Context context, int theme) {
            super(context, theme);
            init();
        }

        private void init() {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }

        /**
         * Bypasses any dismiss() override, so the animated dismiss in the show methods can end the
         * window from its hide-animation callback instead of calling itself again.
         */
        public void close() {
            super.dismiss();
        }
    }

    public static boolean isShown() {
        return IS_DIALOG_SHOWN;
    }

    /**
     * Acts on whichever popup last called a show method; does nothing after it has been dismissed
     * or cancelled, since both clear g_instance.
     */
    public static void dismissLatestDialog() {
        if (g_instance != null)
            g_instance.dismiss();
    }

    public PopupSimpleActionBar(Context context) {
        init(context, R.layout.ctrl_simple_actionbar_v5);
    }

    public PopupSimpleActionBar(Context context, int layoutResId) {
        init(context, layoutResId);
    }

    /**
     * Inflation and the drawable lookups below use the context, so it must be non-null.
     */
    private void init(Context context, int layoutResId) {
        mContext = context;
        if (mContext != null) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        }

        mActionBarLayout = (ViewGroup) mInflater.inflate(layoutResId, null);
        mActionBar = (SimpleActionBar) mActionBarLayout.findViewById(R.id.actionbar);
        mActionBarContentView = mActionBarLayout.findViewById(R.id.content);
        // All six backgrounds are loaded once here so show(View) only indexes them by screen
        // third.
        mDrawablesAbove = new Drawable[] { mContext.getResources().getDrawable(ABOVE_BKG_RESIDS[0]),
                mContext.getResources().getDrawable(ABOVE_BKG_RESIDS[1]),
                mContext.getResources().getDrawable(ABOVE_BKG_RESIDS[2]) };
        mDrawablesBelow = new Drawable[] { mContext.getResources().getDrawable(BELOW_BKG_RESIDS[0]),
                mContext.getResources().getDrawable(BELOW_BKG_RESIDS[1]),
                mContext.getResources().getDrawable(BELOW_BKG_RESIDS[2]) };
    }

    public void show() {
        IS_DIALOG_SHOWN = true;
        g_instance = this;

        // The dialog is created once per instance, so its dismiss() animation mode is fixed by
        // whichever show method runs first.
        if (mDialog == null) {
            mDialog = new CustomDialog(mContext, R.style.Actionbar_Dialog_Base) {
                @Override
                public void dismiss() {
                    mActionBar.hide(true, new SimpleActionBar.OnAnimationListener() {
                        @Override
                        public void onShownAnimationEnd() {
                        }

                        @Override
                        public void onHiddenAnimationEnd() {
                            close();
                        }

                    });
                }
            };
        }

        // Local copy of the dialog.
        Dialog dlg = mDialog;

        dlg.setContentView(mActionBarLayout);

        mActionBar.setOnItemClicklistener(mOnItemClickListener);
        // The end-close button goes through this class's dismiss(), which also clears the static
        // state.
        mActionBar.setOnEndCloseListener(new SimpleActionBar.OnEndClickListener() {
            @Override
            public void onEndClick() {
                PopupSimpleActionBar.this.dismiss();
            }
        });

        dlg.setOnDismissListener(mOnDismissListener);
        // A cancel from the back key or a touch outside clears the static state; the dismiss
        // listener runs when the window closes.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                g_instance = null;
                IS_DIALOG_SHOWN = false;
            }
        });

        Window window = dlg.getWindow();
        // 全屏显示
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = mScreenWidth;
        lp.gravity = Gravity.BOTTOM;

        // With dimming off the flag is cleared; with it on, the flag is left as the dialog theme
        // set it rather than added.
        if (!mDimBehind) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }

        window.setAttributes(lp);
        dlg.show();
        // The bar's show animation starts 80 ms after the dialog window is shown.
        mActionBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActionBar.show(isShowParentAnimationOnly());
            }
        }, 80);
    }

    /**
     * Unlike show(), this variant sets no end-close listener, the dialog it creates passes false
     * to hide() where show() passes true, and the bar's show animation starts at once with true.
     */
    public void show(View parentView) {
        IS_DIALOG_SHOWN = true;
        g_instance = this;

        if (mDialog == null) {
            mDialog = new CustomDialog(mContext, R.style.Actionbar_Dialog_Base) {
                @Override
                public void dismiss() {
                    mActionBar.hide(false, new SimpleActionBar.OnAnimationListener() {
                        @Override
                        public void onShownAnimationEnd() {
                        }

                        @Override
                        public void onHiddenAnimationEnd() {
                            close();
                        }

                    });
                }
            };
        }

        Dialog dlg = mDialog;
        dlg.setContentView(mActionBarLayout);

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                g_instance = null;
                IS_DIALOG_SHOWN = false;
            }
        });

        mActionBar.setOnItemClicklistener(mOnItemClickListener);
        dlg.setOnDismissListener(mOnDismissListener);

        Window window = dlg.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = mScreenWidth;
        lp.gravity = Gravity.TOP;

        int popupTopPos = 0;
        int[] location = { 0, 0, };
        parentView.getLocationInWindow(location);

        // A zero measure spec is UNSPECIFIED, so the layout reports its natural height, which is
        // used to place it above the view.
        mActionBarLayout.measure(0, 0);
        int height = mActionBarLayout.getMeasuredHeight();
        // The candidate top edge puts the popup's bottom at the view's top; for a 150 px popup and
        // a view at y 600 it is 450.
        popupTopPos = location[1] - height;

        float screen_1_3 = mScreenWidth / 3.0F;
        // With a 1080 px screen each third is 360 px, so a view whose left edge is at x 400 gives
        // index 1, the middle background; the index stays in 0 to 2 only while x lies in [0,
        // width).
        int id = (int) (location[0] / screen_1_3);

        // When the popup would start above a third of its own height, here 50 px, it goes below
        // the view instead: a view at y 100 gives -50, so the top becomes 100 plus the view's
        // height, with the below background and direction -1.
        if (popupTopPos < height / 3) {
            popupTopPos = location[1] + parentView.getMeasuredHeight();
            mActionBarContentView.setBackgroundDrawable(mDrawablesBelow[id]);
            mActionBar.setDirection(-1);
        } else {
            mActionBarContentView.setBackgroundDrawable(mDrawablesAbove[id]);
            mActionBar.setDirection(1);
        }
        lp.y = popupTopPos;

        if (!mDimBehind) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }

        window.setAttributes(lp);
        dlg.show();
        mActionBar.show(true);
    }

    public SimpleActionBar.OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(SimpleActionBar.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnDismissListener(android.content.DialogInterface.OnDismissListener _onDismissListener) {
        mOnDismissListener = _onDismissListener;
    }

    public void add(int id, int iconResId) {
        if (mActionBar != null) {
            mActionBar.add(id, iconResId);
        }
    }

    public void add(CharSequence text, Drawable iconDrawable) {
        if (mActionBar != null) {
            mActionBar.add(text, iconDrawable);
        }
    }

    /**
     * Clears the static state before the animated dismiss, so isShown() is false while the hide
     * animation still runs; the dismiss listener fires only when the window actually closes.
     */
    public void dismiss() {
        g_instance = null;
        IS_DIALOG_SHOWN = false;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public boolean isDimBehind() {
        return mDimBehind;
    }

    public void setDimBehind(boolean dimBehind) {
        mDimBehind = dimBehind;
    }

    public boolean isShowParentAnimationOnly() {
        return mShowParentAnimationOnly;
    }

    public void setShowParentAnimationOnly(boolean showParentAnimationOnly) {
        mShowParentAnimationOnly = showParentAnimationOnly;
    }
}
