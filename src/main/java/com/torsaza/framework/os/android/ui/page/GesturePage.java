/*
 * Shows toggles for the viewer's gesture options and mirrors each one into
 * viewer.setting.txtGesture. Each toggle is seeded from the settings before its listener is
 * attached, so setup writes nothing back. A change only sets a flag; no refresh or event is fired
 * here.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;

public class GesturePage extends ScrollView implements
        CompoundButton.OnCheckedChangeListener {

    private KJViewer viewer;
    private ToggleButton btnLeft;
    private ToggleButton btnRight;
    private ToggleButton btnLeft2Right;
    private ToggleButton btnLBottom2Top;
    private ToggleButton btnMtlPts;

    public GesturePage(Context context, KJViewer viewer) {
        super(context);
        this.viewer = viewer;
        initUI(context);
    }

    protected void initUI(Context context) {
        // This uses getContext(), which is the context passed to super in the constructor.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        /**加载页面*/
        inflater.inflate(R.layout.page_gesture_setting, this, true);

        /**上下滑动动画滚动手势*/
        btnLBottom2Top = (ToggleButton) findViewById(R.id.gesture_bottom_2_top);
        // The state is set before the listener is attached so that seeding does not call
        // onCheckedChanged.
        btnLBottom2Top.setChecked(viewer.setting.txtGesture.gtt2bIsAniScroll);
        btnLBottom2Top.setOnCheckedChangeListener(this);

        /**左右滑动翻页手势*/
        btnLeft2Right = (ToggleButton) findViewById(R.id.gesture_left_2_right);
        btnLeft2Right.setChecked(viewer.setting.txtGesture.gtl2rIsTurnPage);
        btnLeft2Right.setOnCheckedChangeListener(this);

        /**左边上下滑亮度手势*/
        btnLeft = (ToggleButton) findViewById(R.id.gesture_left);
        btnLeft.setChecked(viewer.setting.txtGesture.gtlt2lbIsAdjustBrightness);
        btnLeft.setOnCheckedChangeListener(this);

        /**右边上下滑缩放手势*/
        btnRight = (ToggleButton) findViewById(R.id.gesture_right);
        btnRight.setChecked(viewer.setting.txtGesture.gtrt2tbIsDynaimcZoom);
        btnRight.setOnCheckedChangeListener(this);

        /**多点触摸手势*/
        btnMtlPts = (ToggleButton) findViewById(R.id.gesture_db_clk);
        btnMtlPts.setChecked(viewer.setting.txtGesture.gtMultiPtsZoom);
        btnMtlPts.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each branch compares the button by identity and sets its one flag; a button matching
        // none of the five fields is ignored.
        if (btnLBottom2Top == buttonView) {
            viewer.setting.txtGesture.gtt2bIsAniScroll = isChecked;
        } else if (btnLeft == buttonView) {
            viewer.setting.txtGesture.gtlt2lbIsAdjustBrightness = isChecked;
        } else if (btnRight == buttonView) {
            viewer.setting.txtGesture.gtrt2tbIsDynaimcZoom = isChecked;
        } else if (btnMtlPts == buttonView) {
            viewer.setting.txtGesture.gtMultiPtsZoom = isChecked;
        } else if (btnLeft2Right == buttonView) {
            viewer.setting.txtGesture.gtl2rIsTurnPage = isChecked;
        }
    }
}
