package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.ChoiceActionListener;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;

/**
 * 书架标题栏“更多”按钮下弹出的菜单：切换列表/封面样式、用户中心、批量导入。
 * 样式保存在设置（kingSDK）的 KEY_SHELF_LIST_STYLE 中，书架启动时读取它。
 */
public class MoreActionDialog extends PopupWindow implements View.OnClickListener {
    /** 书架是否以列表显示（false 为封面网格）。 */
    public static final String KEY_SHELF_LIST_STYLE = "bookshelf_list_style";

    private final Context mContext;
    private final TextView styleItem;
    private ChoiceActionListener choiceAction;

    public MoreActionDialog(Context context) {
        super(context);
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_more_action, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        styleItem = (TextView) view.findViewById(R.id.more_action_style);
        styleItem.setOnClickListener(this);
        view.findViewById(R.id.more_action_user).setOnClickListener(this);
        view.findViewById(R.id.more_action_import).setOnClickListener(this);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (choiceAction != null) {
                    choiceAction.hideBack(false);
                }
            }
        });
    }

    /** 书架当前是否为列表样式。 */
    public static boolean isListStyle(Context ctx) {
        return SharedPreferenceUtils.getSP(ctx, StorageService.PREFS_NAME, KEY_SHELF_LIST_STYLE, false);
    }

    public void setChoiceAction(ChoiceActionListener listener) {
        choiceAction = listener;
    }

    /** 在按钮 btn 下方弹出；isAnimation 为 true 时淡入淡出。 */
    public void show(boolean isAnimation, ImageButton btn) {
        // 菜单项显示的是点击后切换到的样式
        styleItem.setText(isListStyle(mContext) ? R.string.more_action_grid_style : R.string.more_action_list_style);
        setAnimationStyle(isAnimation ? R.style.PopupAnimation : 0);
        if (choiceAction != null) {
            choiceAction.hideBack(true);
        }
        showAsDropDown(btn);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        dismiss();
        if (choiceAction == null) {
            return;
        }
        if (id == R.id.more_action_style) {
            boolean list = !isListStyle(mContext);
            SharedPreferenceUtils.inputSP(mContext, StorageService.PREFS_NAME, KEY_SHELF_LIST_STYLE, list);
            choiceAction.setShelfStyle(list);
        } else if (id == R.id.more_action_user) {
            choiceAction.gotoUserCenter();
        } else if (id == R.id.more_action_import) {
            choiceAction.importBooks();
        }
    }
}
