package com.torsaza.framework.os.android.listener;

/**
 * 书架“更多”弹出菜单（MoreActionDialog）的选择回调。
 */
public interface ChoiceActionListener {
    /** 切换书架样式：true 为列表，false 为封面网格。 */
    void setShelfStyle(boolean isListStyle);

    /** 进入用户中心。 */
    void gotoUserCenter();

    /** 批量导入图书。 */
    void importBooks();

    /** 菜单显示时为 true（隐藏书架的返回按钮），关闭后为 false。 */
    void hideBack(boolean isHide);
}
