/*
 * Supplies a shared screen frame for activities: onCreate takes its input from saved state or
 * intent extras, and initContentView inflates a common layout with a title bar, a content panel, a
 * right-hand caption panel and a night-mode icon, then registers the activity with ActivityStack.
 * Subclasses place content through the setContentView(View) overrides, which add into panel, and
 * fill the right panel through the caption-panel methods, which replace what it holds. Back
 * handling pairs onKeyDown with onKeyUp and goes to onBackward and close, which either finishes
 * the screen or unwinds the stack to Home2Activity. finish asks the overridable setResult(Bundle)
 * for a result unless one of three app flags is set, and onDestroy removes the activity from
 * ActivityStack.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.TextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.sign.SignManager;

public abstract class BaseActivity extends Activity {

    /** 滑动菜单的动画时间 */
    public static final int SLIDING_MENU_ANI_DURATION = 300;
    /**
     * Key under which isModified travels in intent extras and in saved instance state;
     * onSaveInstanceState writes it and parseInputParam reads it back.
     */
    protected static final String INPUT_PARAM_IS_MODIFIED = "IP_IS_MODIFIED";

    protected boolean isModified = false; // 是否修改过
    protected boolean keyBackPressed = false; // 返回键是否已按下
    /**
     * panel and rightPanel stay null until initContentView finds them, so the setContentView
     * overrides and the caption-panel setters and clear return without effect if called before
     * then.
     */
    protected ViewGroup panel; // 内容面板
    protected ViewGroup rightPanel; // 右侧功能菜单面板
    protected ViewGroup root;
    protected TextView titleView; // 标题
    protected ImageView img_night_model; // 夜间模式下显示的图标
    protected ImageView ivTipsLeft;
    protected ImageView ivTipsRight;

    // 标识是否从会员申请页面进入，是则finish时不设置返回结果
    protected boolean fromApplyMember = false;

    /**
     * A missing bundle leaves isModified at its current value, false by default; a bundle without
     * the key also yields false.
     */
    protected void parseInputParam(Bundle bundle) {
        if (bundle != null) {
            isModified = bundle.getBoolean(INPUT_PARAM_IS_MODIFIED, false);
        }
    }

    /**
     * 子类可覆盖该函数
     * 
     * @param bundle
     */
    protected void initContentView(Bundle bundle) {
        // Any exception in these steps is printed and swallowed, so later steps, including the
        // ActivityStack push, are skipped and the activity stays open with some fields possibly
        // null.
        try {
            parseInputParam(bundle);
            // Inflates through the resource-id form inherited from Activity; the View overrides
            // below would do nothing at this point because panel is still null.
            setContentView(R.layout.activity_base);

            titleView = (TextView) findViewById(R.id.title);
            root = (ViewGroup) findViewById(R.id.root);
            findViewById(R.id.back).setOnClickListener(onQuitClickListener);

            // 设置标题
            setTitle(getTitle());
            // 设置背景
            setBackgroundResource(R.color.activity_bkc);

            panel = (ViewGroup) findViewById(R.id.panel);
            rightPanel = (ViewGroup) findViewById(R.id.right_panel);

            img_night_model = (ImageView) findViewById(R.id.img_night_model);
            // The click hides the icon and calls ApplicationInfo.setBrightness; setImageNight sets
            // an identical listener again and decides the icon's visibility on each resume.
            img_night_model.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    img_night_model.setVisibility(View.GONE);
                    ApplicationInfo.setBrightness();
                }
            });
            // The default empties rightPanel, so any children the layout put there are gone unless
            // a subclass override adds its own.
            intialActionBar();

            // Paired with removeActivity in onDestroy.
            ActivityStack.getInstance().pushActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 子类可以覆盖初始化，在initContentView中被调用
     */
    public void intialActionBar() {
        clearCaptionPanelViews();
    }

    /**
     * 
     * 创建并设置rightpanel
     * 
     * @param index
     *            按钮的索引
     * @param resId
     *            按钮的图片对应的资源id
     * @return ActionBarPopMenuImage
     */
    public final ActionBarPopMenuImage getActionImageBar(int index, int resId) {
        ActionBarPopMenuImage imgMenu = null;
        // Index maps to a fixed slot: 0 to menu0, 1 to menu1, 2 to menu2; -1 or 3 returns null
        // without touching the panel.
        int[] ids = { R.id.menu0, R.id.menu1, R.id.menu2 };
        if (index < 0 || index >= ids.length) {
            return null;
        }
        // Each call sets the image and shows the slot, so calling it twice for one index replaces
        // the first image.
        imgMenu = (ActionBarPopMenuImage) rightPanel.findViewById(ids[index]);
        imgMenu.setImageResource(resId);
        imgMenu.setVisibility(View.VISIBLE);

        return imgMenu;
    }

    /**
     * 弹出菜单,子类可覆盖
     */
    public void showActionMenu() {
        // Reached from onKeyUp on the menu key; acts on slot menu0 only and does nothing if the
        // panel or the slot is absent.
        if (rightPanel != null) {
            ActionBarPopMenuImage menu = (ActionBarPopMenuImage) rightPanel
                    .findViewById(R.id.menu0);
            if (menu != null) {
                menu.click();
            }
        }
    }

    @Override
    public void setContentView(View view) {
        if (view == null || panel == null) {
            return;
        }

        // Weight 1 lets the added view take the panel's leftover space, which only has effect when
        // panel lays out as a LinearLayout.
        ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Views are appended, so a second call adds another view next to the first rather than
        // replacing it; removePanelView clears them.
        panel.addView(view, param);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (view == null || panel == null) {
            return;
        }
        panel.addView(view, params);
    }

    /**
     * 移除Panel上的所有View
     */
    public void removePanelView() {
        if (panel != null && panel.getChildCount() > 0) {
            panel.removeAllViews();
        }
    }

    /**
     * 清空右边面板(通用的操作条)（使用时记得区分这个与setCaptionPanelView功能的用法）
     */
    public void clearCaptionPanelViews() {
        if (rightPanel != null) {
            rightPanel.removeAllViews();
        }
    }

    /**
     * 设置rightPanel里的面板，会先清空rightPanel中原有的控件。
     * 设置右边面板(通用的操作条)（使用时记得区分这个与setMenuView功能的用法）
     * 
     * @param view
     */
    public void setCaptionPanelView(View view) {
        if (view == null || rightPanel == null) {
            return;
        }

        // Clearing first keeps only one caption view in the panel at a time.
        rightPanel.removeAllViews();
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightPanel.addView(view, param);
    }

    // 注意：方法要先清空rightPanel里的控件，否则可能会有两个控件叠加，造成混乱。
    public void setCaptionPanelView(View view, ViewGroup.LayoutParams params) {
        if (view == null || rightPanel == null) {
            return;
        }

        rightPanel.removeAllViews();
        rightPanel.addView(view, params);
    }

    /**
     * 在右边面板创建文字工具条
     * 
     * @param wDp
     * @return
     */
    public TextToolbar createCaptionPanelTxtToolbar(int wDp) {
        clearCaptionPanelViews();
        TextToolbar textToolBar = new TextToolbar(this);
        float den = AndroidHardware.getDensity(this);
        // Width converts dp to pixels by multiplying by the screen density and truncating, e.g. 80
        // dp at density 2.0 gives 160 px and at 1.5 gives 120 px.
        FrameLayout.LayoutParams txtBarParm = new FrameLayout.LayoutParams(
                (int) (wDp * den), ViewGroup.LayoutParams.MATCH_PARENT);
        txtBarParm.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // Goes through setCaptionPanelView, which empties the panel again; if rightPanel is null
        // the toolbar is still returned but never added.
        setCaptionPanelView(textToolBar, txtBarParm);
        textToolBar.setTextSize(14);
        return textToolBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationInfo.initActivityEnv(this, 0);
        Intent intent = getIntent();
        // 从保存的信息里面取参
        Bundle bundle = savedInstanceState != null ? savedInstanceState : intent.getExtras();
        initContentView(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a day or night change made while another screen was in front is
        // applied on return.
        setGolbalDayMode();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // ANDing with the complement clears only FLAG_FULLSCREEN and keeps every other window
        // flag; the params must be written back for the change to take effect.
        lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(lp);
    }

    /**
     * 切换界面亮度
     */
    protected void setGolbalDayMode() {
        // When the mode flag is true the window brightness is set to the fixed level 15; when
        // false nothing here resets brightness, and only the icon is hidden.
        if (ApplicationInfo.getDayOrNeightMode()) {
            int bhh = 15;
            AndroidHardware.setActivityBrightness(this, bhh);
        }
        setImageNight();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag so the saved-state branch in onCreate can restore it.
        outState.putBoolean(INPUT_PARAM_IS_MODIFIED, isModified);
    }

    @Override
    public void finish() {
        // A result is built only when none of the three flags is set; otherwise the caller gets
        // whatever result was set earlier, or the default.
        if (!AppManager.getInstance().isUserEdit && !SignManager.getInstance().getSignPage() && !fromApplyMember) {
            Bundle b = new Bundle();
            // The subclass fills b and picks the code; the default returns RESULT_CANCELED with an
            // empty bundle.
            int resultCode = setResult(b);
            Intent intent = new Intent();
            intent.putExtras(b);
            setResult(resultCode, intent);
        }
        // Cleared on every finish whichever branch ran, so a set sign-page flag suppresses the
        // result for only the one finish that sees it.
        SignManager.getInstance().setSignPage(false);
        super.finish();
    }

    /**
     * 子类可覆盖该方法，并返回，供finish时使用
     * 
     * @param b
     * @return
     */
    protected int setResult(Bundle b) {
        return Activity.RESULT_CANCELED;
    }

    protected void hideMenuButton() {

    }

    protected void hideAppButton() {

    }

    /**
     * 隐藏更多菜单，并把view添加到右侧面板
     * 
     */
    protected void setMenuView(View view) {
        // Unlike setCaptionPanelView, this appends to right_panel without clearing it and also
        // hides the menu view.
        findViewById(R.id.menu).setVisibility(View.GONE);
        ViewGroup menuLay = (ViewGroup) findViewById(R.id.right_panel);
        menuLay.addView(view);
    }

    /**
     * 隐藏滑动阴影
     */
    public void hideShadow() {

    }

    /**
     * 隐藏更多
     */
    public void hideMoreMenu() {
        findViewById(R.id.menu).setVisibility(View.GONE);
    }

    /**
     * 设置标题栏背景图片
     * 
     * @param background
     *            标题栏背景图片对应的资源id
     */
    public void setTitleBackgroundResource(int background) {
        if (root == null) {
            return;
        }

        root.findViewById(R.id.titlebar).setBackgroundResource(background);
    }

    /**
     * 设置内容区背景图片
     * 
     * @param resId
     *            当前图片对应的资源id
     */
    public void setBackgroundResource(int resId) {
        if (root == null) {
            return;
        }

        // Loads the drawable only to test its type: bitmaps go through
        // ResourceManager.createFullScreenDrawable, while colors and other non-bitmap drawables
        // are set directly by id.
        if (getResources().getDrawable(resId) instanceof BitmapDrawable) {
            Drawable background = ResourceManager
                    .createFullScreenDrawable(this, resId);
            root.setBackgroundDrawable(background);
        } else {
            root.setBackgroundResource(resId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) {
            // Reads back the stored title rather than the argument; a null or empty title shows a
            // fixed placeholder string instead.
            String str = getTitle() == null ? null : getTitle().toString();
            if ("".equals(str) || ValueUtil.isEmpty(str)) {
                str = "内容获取中…";
            }
            titleView.setText(str);
        }
    }

    /**
     * 用户点击后退时，显示的文字,子类可覆盖
     * 
     * @param text
     */
    public void setBackTitle(CharSequence text) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean doing = true;
        // Back is always consumed on the down stroke and only recorded; closing happens on key up.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            doing = true;
            keyBackPressed = true;
        } else {
            doing = super.onKeyDown(keyCode, event);
        }
        return doing;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean doing = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Acting only when the down stroke was seen here keeps a back release whose press
                // began on another screen from closing this one.
                if (keyBackPressed) {
                    keyBackPressed = false;
                    onBackward();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // After the menu is shown, control falls through to default, so the return value
                // comes from super.onKeyUp.
                showActionMenu();
                // 继续交给父类处理
            default:
                doing = super.onKeyUp(keyCode, event);
                break;
        }
        return doing;
    }

    // 退后事件
    protected void onBackward() {
        close();
    }

    protected void close() {
        // One-shot flag: when set, the stack is unwound to Home2Activity through ActivityStack and
        // the flag is reset, instead of finishing just this activity.
        if (ApplicationInfo.EndPageFlag) {
            ActivityStack.getInstance().popAllActivityUntilCls(Home2Activity.class);
            ApplicationInfo.EndPageFlag = false;
        } else {
            finish();
        }
    }

    // 屏蔽搜索，不做任何处理
    @Override
    public boolean onSearchRequested() {
        // Returning true reports the search request as handled without opening search.
        return true;
    }

    // 菜单事件
    protected void showMenu(Object val) {

    }

    // 退出事件
    protected View.OnClickListener onQuitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
	// When activityTipHide returns true the event is consumed and never reaches the views;
	// otherwise normal dispatch runs.
	if (ApplicationInfo.tips != null) {
	    if (ApplicationInfo.tips.activityTipHide()) {
		return true;
	    }
	}
	return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        if (ApplicationInfo.tips != null) {
            // Called before teardown with its return value ignored.
            ApplicationInfo.tips.activityTipHide();
        }
        super.onDestroy();
        // Removal runs even if initContentView failed before the push.
        ActivityStack.getInstance().removeActivity(this);
    }

    protected void setImageNight() {
        if (img_night_model != null) {
            // Visibility follows the mode flag each time this runs, which is on every resume
            // through setGolbalDayMode.
            if (ApplicationInfo.getDayOrNeightMode()) {
                img_night_model.setVisibility(View.VISIBLE);
            } else {
                img_night_model.setVisibility(View.GONE);
            }

            img_night_model.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    img_night_model.setVisibility(View.GONE);
                    ApplicationInfo.setBrightness();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
