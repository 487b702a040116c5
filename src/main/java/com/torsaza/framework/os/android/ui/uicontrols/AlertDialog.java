/*
 * A themed dialog that collects a title, a message, an optional custom view or single-choice list,
 * a tab header and up to three buttons, then inflates the dlg_alert layout and builds every panel
 * once, on the first show(). Most setters only store values in fields, and show() reads them.
 * setView() also updates the inflated panel when it is called after the first show(). Button
 * clicks go through mButtonHandler, which posts the matching listener to a ButtonHandler queue
 * and, unless auto-dismiss is off, posts a dismiss message after it. The single-choice setters
 * build a BookList, keep its checked mark in step with each tap and install it as the custom view.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.widget.HeaderTabView;

import java.lang.ref.WeakReference;

public class AlertDialog extends Dialog implements View.OnClickListener {

    public AlertDialog(Context context) {
        this(context, R.style.Theme_Dialog_Base);
    }

    /**
     * The context must be an Activity, because show() casts mContext to Activity to check whether
     * it is finishing.
     */
    public AlertDialog(Context context, int theme) {
        super(context, theme);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mContext = context;
    }

    /**
     * Takes effect only if called before the first show(), because onCreate() reads the flag when
     * the dialog is first created.
     */
    public void setFromResource(boolean from) {
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (from) {
            Display defaultDisplay = getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The window is sized from the default display, e.g. on 1080x1920 it becomes 1026 wide
            // and 1248 high.
            params.width = (int) (defaultDisplay.getWidth() * 0.95);
            params.height = (int) (defaultDisplay.getHeight() * 0.65);
            getWindow().setAttributes(params);
        }
    }

    /**
     * Buttons are wired to mButtonHandler in setupButtons(), so button clicks never arrive here.
     */
    @Override
    public void onClick(View view) {

    }

    public AlertDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(getContext().getText(resId), listener);
    }

    /**
     * The button is shown only if the text is non-empty at the first show(). With a null listener
     * the button only dismisses, and only when auto-dismiss is on.
     */
    public AlertDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public AlertDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(getContext().getText(resId), listener);
    }

    public AlertDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public AlertDialog setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
        return setNeutralButton(getContext().getText(resId), listener);
    }

    public AlertDialog setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        neutralText = text;
        neutralListener = listener;
        return this;
    }

    /**
     * Applied by setupButtons() to the button even when the button stays hidden. The default for
     * each of the three buttons is dlg_btn_def_selector.
     */
    public void setPositiveButtonBg(int resId) {
        positiveBg = resId;
    }

    public void setNegativeButtonBg(int resId) {
        negativeBg = resId;
    }

    public void setNeutralButtonBg(int resId) {
        neutralBg = resId;
    }

    /**
     * Delegates to the CharSequence overload so that the title field is recorded too.
     */
    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    /**
     * All four values are only stored here. setupTabHeader() applies them on the first show(), and
     * the tab header then takes the place of the title panel.
     */
    public void enableTabs(boolean enable, HeaderTabView.OnTabClickListener listener, boolean isOnlyOneTab,
            int headerTabName) {
        mHasTabHeader = enable;
        mHeaderTabClickListener = listener;
        headerIsOne = isOnlyOneTab;
        itemNameId = headerTabName;
    }

    @Override
    public void setTitle(CharSequence title) {
        // super.setTitle() updates the window title. The field is read only by setupTitle() on the
        // first show(), so later calls do not change the inflated title view.
        super.setTitle(title);
        this.title = title;
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    /**
     * Each setMessage overload clears the other field, so the last call decides whether show()
     * uses plain or spanned text.
     */
    public void setMessage(CharSequence text) {
        message = text;
        htmlMessage = null;
    }

    public void setMessage(Spanned text) {
        htmlMessage = text;
        message = null;
    }

    /**
     * Before the first show(), the view is only stored and show() attaches it. Replacing a view
     * swaps the custom panel content, and passing null hides the panel.
     */
    public void setView(View v) {
        boolean firstSet = !isShowed;
        contentView = v;
        if (!firstSet) {
            ViewGroup customPanel = (ViewGroup) findViewById(R.id.customPanel);
            if (contentView != null) {
                customPanel.setVisibility(View.VISIBLE);
                FrameLayout customView = (FrameLayout) findViewById(R.id.custom);
                // Clearing the container first means a replacement view takes the old one's place
                // instead of being stacked beside it.
                customView.removeAllViews();
                customView.addView(contentView);
                // The params are read after addView(), so they are the FrameLayout kind the
                // container assigns. Their width is then forced to fill the panel.
                FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) contentView
                        .getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
                contentView.setLayoutParams(layoutParams);
            } else {
                customPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used by setupTitle() only when there is no title and no tab header. A null value removes the
     * body panel's background.
     */
    public void setCustomBackground(Integer dwr) {
        bkgResId = dwr;
    }

    /**
     * When false, a button click still runs its listener, but the dialog stays open.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        nAutoDismiss = autoDismiss;
    }

    public AlertDialog setSingleChoiceItems(int resourcesId, int checkedItem, DialogInterface.OnClickListener listener) {
        return this.setSingleChoiceItems(getContext().getResources().getTextArray(resourcesId), checkedItem, listener);
    }

    public AlertDialog setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return this.setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
    }

    /**
     * Each icon id of 0 becomes a null icon, so that item has no cover. The icons array is indexed
     * by item position, so it must be at least as long as items.
     */
    public AlertDialog setSingleChoiceItems(CharSequence[] items, int[] iconIds, int checkedItem, DialogInterface.OnClickListener listener) {
        if (iconIds == null) {
            return this.setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
        } else {
            Drawable[] icons = new Drawable[iconIds.length];
            for (int i = 0; i < iconIds.length; i++) {
                icons[i] = (iconIds[i] == 0) ? null : getContext().getResources().getDrawable(iconIds[i]);
            }
            return this.setSingleChoiceItems(items, icons, checkedItem, listener);
        }
    }

    /**
     * The listener is stored even when items is null. In that case no list is built and the custom
     * view is left unchanged.
     */
    public AlertDialog setSingleChoiceItems(CharSequence[] items, Drawable[] icons, int checkedItem,
            DialogInterface.OnClickListener listener) {

        listOnClickListener = listener;

        createListView(items, icons, checkedItem);
        return this;
    }

    public AlertDialog setSingleChoiceItems(Spanned[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return this.setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
    }

    public AlertDialog setSingleChoiceItems(Spanned[] items, int[] iconIds, int checkedItem, DialogInterface.OnClickListener listener) {
        if (iconIds == null) {
            return this.setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
        } else {
            Drawable[] icons = new Drawable[iconIds.length];
            for (int i = 0; i < iconIds.length; i++) {
                icons[i] = (iconIds[i] == 0) ? null : getContext().getResources().getDrawable(iconIds[i]);
            }
            return this.setSingleChoiceItems(items, icons, checkedItem, listener);
        }
    }

    /**
     * Unlike the CharSequence path, this path also keeps the list in chapterList for
     * getChapterList().
     */
    public AlertDialog setSingleChoiceItems(Spanned[] items, Drawable[] icons, int checkedItem,
            DialogInterface.OnClickListener listener) {

        listOnClickListener = listener;

        createListView(items, icons, checkedItem);
        return this;
    }

    @Override
    public void show() {
        // An Activity that is already finishing cannot host a new window, so nothing is built or
        // shown.
        if (mContext != null && (((Activity) mContext).isFinishing())) {
            // The owning activity is already finishing, so don't show
            return;
        }
        // The layout is built only on the first call. Later calls re-show the same window, so
        // setters other than setView() and setTabHeader() have no visible effect after that.
        if (!isShowed) {
            isShowed = true;

            // Every findViewById() call below depends on this template being inflated first.
            super.setContentView(R.layout.dlg_alert);

            // The tab header must be set up before the title, because setupTitle() decides what to
            // hide based on mHasTabHeader.
            setupTabHeader();

            setupTitle();
            // Add the first content
            ViewGroup contentPanel = (ViewGroup) findViewById(R.id.contentPanel);
            // Spanned text is checked first. With neither message set, the message panel is
            // hidden.
            if (htmlMessage != null) {
                contentPanel.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.message);
                textView.setText(htmlMessage);
            } else if (message != null) {
                contentPanel.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.message);
                textView.setText(message);
            } else {
                contentPanel.setVisibility(View.GONE);
            }
            // Add the second content
            ViewGroup customPanel = (ViewGroup) findViewById(R.id.customPanel);
            if (contentView != null) {
                customPanel.setVisibility(View.VISIBLE);
                FrameLayout customView = (FrameLayout) findViewById(R.id.custom);
                // No removeAllViews() is needed here, because the panel has just been inflated and
                // is empty.
                customView.addView(contentView);
                android.widget.FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) contentView
                        .getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
                contentView.setLayoutParams(layoutParams);
            } else {
                customPanel.setVisibility(View.GONE);
            }
            setupButtons();
        }
        super.show();
    }

    /**
     * Shows the tab header in place of the title when tabs are enabled.
     */
    private void setupTabHeader() {
        if (mHasTabHeader) {
            findViewById(R.id.titlePanel).setVisibility(View.GONE);
            findViewById(R.id.tab_header).setVisibility(View.VISIBLE);
            HeaderTabView htv = (HeaderTabView) findViewById(R.id.tabs);
            if (mHeaderTabClickListener != null) {
                htv.setOnTabCllickListener(mHeaderTabClickListener);
            }

            htv.setOnlyOneTab(headerIsOne, itemNameId);

        } else {

            findViewById(R.id.tab_header).setVisibility(View.GONE);
        }
    }

    /**
     * Has no effect unless tabs were enabled. It looks up the tabs view, so it relies on the
     * layout built by the first show().
     */
    public void setTabHeader(int index) {
        if (mHasTabHeader) {
            HeaderTabView htv = (HeaderTabView) findViewById(R.id.tabs);
            htv.setTab(index);
        }
    }

    /**
     * Removes both the blur and the dim flags, so the window behind the dialog stays unchanged.
     */
    public void clearBlurBehind() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Sets the opacity of the whole dialog window, from 0 (transparent) to 1 (opaque).
     */
    public void setAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * With a title, the text is set and the title panel stays visible. Without a title and without
     * tabs, the title panel is hidden and the body gets bkgResId, or no background if it is null.
     */
    private void setupTitle() {
        TextView tv = (TextView) findViewById(R.id.title);
        if (title != null) {
            tv.setText(title);
        } else {
            // Hide the title template
            if (!mHasTabHeader) {
                findViewById(R.id.titlePanel).setVisibility(View.GONE);
                if (bkgResId != null) {
                    findViewById(R.id.bodyPanel).setBackgroundResource(bkgResId);
                } else {
                    findViewById(R.id.bodyPanel).setBackgroundDrawable(null);
                }

            }
        }
        // Remove the side margins of the body panel
        if (!mHasTabHeader) {
            View bodyPanel = findViewById(R.id.bodyPanel);
            if (bodyPanel != null) {
                ViewGroup.LayoutParams lp = bodyPanel.getLayoutParams();
                if (lp != null) {
                    // The margins are changed on the existing params object before the first
                    // layout pass, so the new values are used when the panel is first measured.
                    if (lp instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) lp).leftMargin = 0;
                        ((LinearLayout.LayoutParams) lp).rightMargin = 0;
                    }
                }
            }
        }
    }

    /**
     * Builds a bit mask of the buttons that have text: positive is 1, negative 2 and neutral 4.
     * The mask then decides centering, whether the bar is visible and which spacers show. Returns
     * whether any button is visible.
     */
    private boolean setupButtons() {
        final int BIT_BUTTON_POSITIVE = 1;
        final int BIT_BUTTON_NEGATIVE = 2;
        final int BIT_BUTTON_NEUTRAL = 4;
        int whichButtons = 0;
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(mButtonHandler);
        button1.setBackgroundResource(positiveBg);
        Button tmp = null;
        // TextUtils.isEmpty() treats null and "" alike, so either one hides the button.
        if (TextUtils.isEmpty(positiveText)) {
            button1.setVisibility(View.GONE);
        } else {
            button1.setText(positiveText);
            button1.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
            tmp = button1;
        }

        Button button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(mButtonHandler);
        button2.setBackgroundResource(negativeBg);
        if (TextUtils.isEmpty(negativeText)) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setText(negativeText);
            button2.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
            if (tmp == null) {
                tmp = button2;
            }
        }

        Button button3 = (Button) findViewById(R.id.button3);
        button3.setOnClickListener(mButtonHandler);
        button3.setBackgroundResource(neutralBg);
        if (TextUtils.isEmpty(neutralText)) {
            button3.setVisibility(View.GONE);
        } else {
            button3.setText(neutralText);
            button3.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
        }

        // If only one button, make sure it'll display centered
        if (whichButtons == BIT_BUTTON_POSITIVE) {
            centerButton(button1);
        } else if (whichButtons == BIT_BUTTON_NEGATIVE) {
            centerButton(button2);
        } else if (whichButtons == BIT_BUTTON_NEUTRAL) {
            centerButton(button3);
        }

        // Hide the button bar if there are no buttons
        boolean hasButtons = whichButtons != 0;
        findViewById(R.id.buttonPanel).setVisibility(hasButtons ? View.VISIBLE : View.GONE);

        // Handle the spacers
        switch (whichButtons) {
        case BIT_BUTTON_POSITIVE | BIT_BUTTON_NEGATIVE:
        case BIT_BUTTON_NEUTRAL | BIT_BUTTON_NEGATIVE:
        case BIT_BUTTON_NEUTRAL | BIT_BUTTON_NEGATIVE | BIT_BUTTON_POSITIVE:
            findViewById(R.id.leftSpacer).setVisibility(whichButtons == (BIT_BUTTON_NEUTRAL | BIT_BUTTON_NEGATIVE | BIT_BUTTON_POSITIVE) ? View.VISIBLE
                    : View.GONE);
            findViewById(R.id.rightSpacer).setVisibility(View.VISIBLE);
            break;
        case BIT_BUTTON_NEUTRAL | BIT_BUTTON_POSITIVE:
            findViewById(R.id.leftSpacer).setVisibility(View.VISIBLE);
            findViewById(R.id.rightSpacer).setVisibility(View.GONE);
            break;
        default:
            break;
        }
        return hasButtons;
    }

    /**
     * The cast requires the button to sit in a LinearLayout, as in the dlg_alert template.
     */
    private void centerButton(Button button) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(params);
    }

    protected Button left;
    protected Button right;
    protected Button mid;
    /**
     * This view will be added to the custom panel in {@link #show()}
     */
    protected View contentView;
    protected ViewFlipper flipper;

    /**
     * Each item becomes a ListItem, and showBm marks the item at checkPosition. A negative
     * checkPosition leaves every item unmarked and sets no selection. A null array builds nothing.
     */
    private void createListView(CharSequence[] m, Drawable[] icon, int checkPosition) {

        if (m != null) {
            final BookList list = new BookList(getContext());
            ListDataModel ldm = new ListDataModel();
            for (int i = 0; i < m.length; i++) {
                ListItem li = new ListItem();
                // The cast requires each item to be a String at run time.
                li.title = (String) m[i];
                li.cover = (icon != null) ? icon[i] : null;
                li.showBm = (checkPosition == i);
                ldm.add(li);
            }
            list.initDataModel(ldm);

            list.fill(6);
            if (checkPosition >= 0) {
                list.setSelectionItem(checkPosition);
            }
            
            list.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The adapter id takes priority over the row position when the two differ,
                    // e.g. position 3 with id 2 selects item 2. An id of -1 leaves the position as
                    // it is.
                    if (id != -1 && id != position) {
                        position = (int) id;
                    }
                    final ListDataModel listDataModel = list.getDataModel();
                    // Every item is marked again so that exactly the tapped index is checked, and
                    // then the list is redrawn.
                    for (int idx = 0; idx < listDataModel.size(); ++idx) {
                        ListItem listItem = (ListItem) listDataModel.get(idx);
                        listItem.showBm = position == idx;
                    }

                    list.invalidateDataSet();

                    // A tap reports the item index to the listener but does not dismiss the
                    // dialog.
                    if (listOnClickListener != null) {
                        listOnClickListener.onClick(AlertDialog.this, position);
                    }
                }
                
            });

            // Before the first show() this only stores the list. After it, the list replaces the
            // current custom panel content.
            setView(list);

        }
    }

    private void createListView(Spanned[] m, Drawable[] icon, int checkPosition) {

        if (m != null) {
            final BookList list = new BookList(getContext());
            ListDataModel ldm = new ListDataModel();
            for (int i = 0; i < m.length; i++) {
                ListItem li = new ListItem();
                li.spanTitle = m[i];
                li.cover = (icon != null) ? icon[i] : null;
                li.showBm = (checkPosition == i);
                ldm.add(li);
            }
            list.initDataModel(ldm);

            list.fill(6);
            if (checkPosition >= 0) {
                list.setSelectionItem(checkPosition);
            }

            list.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (id != -1 && id != position) {
                        position = (int) id;
                    }
                    final ListDataModel listDataModel = list.getDataModel();
                    for (int idx = 0; idx < listDataModel.size(); ++idx) {
                        ListItem listItem = (ListItem) listDataModel.get(idx);
                        listItem.showBm = position == idx;
                    }

                    list.invalidateDataSet();

                    if (listOnClickListener != null) {
                        listOnClickListener.onClick(AlertDialog.this, position);
                    }
                }

            });
            chapterList = list;

            setView(list);

        }
    }

    protected DialogInterface.OnClickListener listOnClickListener;
    protected Spanned htmlMessage;
    protected CharSequence title;
    protected CharSequence positiveText;
    protected CharSequence negativeText;
    protected CharSequence neutralText;
    protected CharSequence message;
    protected DialogInterface.OnClickListener positiveListener;
    protected DialogInterface.OnClickListener negativeListener;
    protected DialogInterface.OnClickListener neutralListener;

    protected int positiveBg = R.drawable.dlg_btn_def_selector;
    protected int negativeBg = R.drawable.dlg_btn_def_selector;
    protected int neutralBg = R.drawable.dlg_btn_def_selector;

    /**
     * Kept as an Integer so that null can mean no body background in setupTitle().
     */
    private Integer bkgResId = R.drawable.popup_full_bright;

    /**
     * Set to true on the first show() and never reset in this class. Both show() and setView()
     * branch on it.
     */
    private boolean isShowed = false;

    View.OnClickListener mButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is told apart by its view id. Its message carries the DialogInterface
            // button constant as what and the listener as obj.
            int k = v.getId();
            if (k == R.id.button1) {
                if (positiveListener != null) {
                    Message btn1Msg = mHandler.obtainMessage(DialogInterface.BUTTON1, positiveListener);
                    btn1Msg.sendToTarget();
                }
            } else {
                if (k == R.id.button2) {
                    if (negativeListener != null) {
                        Message btn2Msg = mHandler.obtainMessage(DialogInterface.BUTTON2, negativeListener);
                        btn2Msg.sendToTarget();
                    }
                } else {
                    if (k == R.id.button3) {
                        if (neutralListener != null) {
                            Message btn3Msg = mHandler.obtainMessage(DialogInterface.BUTTON3, neutralListener);
                            btn3Msg.sendToTarget();
                        }
                    }
                }
            }
            // Post a message so we dismiss after the above handlers are executed
            if (nAutoDismiss) {
                // The what value of 1 matches MSG_DISMISS_DIALOG. The button constants are
                // negative, so they cannot collide with it.
                mHandler.obtainMessage(1, AlertDialog.this).sendToTarget();
            }

        }
    };

    private boolean nAutoDismiss = true;// by default

    /**
     * Handler for the this alert
     */
    private final static class ButtonHandler extends Handler {
        // Button clicks have Message.what as the BUTTON{1,2,3} constant
        private static final int MSG_DISMISS_DIALOG = 1;

        /**
         * Held weakly so that pending messages do not keep the dialog alive. If it has been
         * collected, button listeners receive null as the dialog.
         */
        private WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case DialogInterface.BUTTON1:
            case DialogInterface.BUTTON2:
            case DialogInterface.BUTTON3:
                ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                break;

            case MSG_DISMISS_DIALOG:
                ((DialogInterface) msg.obj).dismiss();
            }
        }
    }

    private boolean mHasTabHeader;
    private HeaderTabView.OnTabClickListener mHeaderTabClickListener;

    /**
     * Whether the tab header shows only one tab.
     */
    private boolean headerIsOne = false;

    /**
     * String resource id for the single tab, like R.string.xxx.
     */
    private int itemNameId;

    /**
     * Created with Handler's no-argument constructor during construction, so the dialog must be
     * constructed on a thread that has a Looper, and messages run on that thread.
     */
    private ButtonHandler mHandler = new ButtonHandler(this);

    private boolean from = false;

    /**
     * Kept as passed in, because show() casts it to Activity for the finishing check.
     */
    private Context mContext;

    private BookList chapterList;

    public DialogInterface.OnClickListener getListOnClickListener() {
        return listOnClickListener;
    }

    /**
     * Returns null unless a Spanned single-choice list has been set.
     */
    public BookList getChapterList() {
        return chapterList;
    }

    /**
     * A title of 0 means no title. OK is always added, and Cancel only when negativeListener is
     * non-null. With a null positiveListener, OK just dismisses.
     */
    public static void showConfirmDlg(Activity activity, int title, int message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        AlertDialog dlg = new AlertDialog(activity);
        if (title != 0) {
            dlg.setTitle(title);
        }
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.ok, positiveListener);
        if (negativeListener != null) {
            dlg.setNegativeButton(R.string.cancel, negativeListener);
        }
 
        dlg.clearBlurBehind();
        dlg.show();
    }
}
