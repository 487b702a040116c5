/*
 * Shows a centered confirmation dialog, three quarters of the screen wide, that asks whether to
 * download the item titled in an AdvertInfo. show(AdvertInfo) stores the advert and then builds
 * the view. The confirm button is wired by setClickListener, which needs tvConfirm and so must be
 * called after show.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.ValueUtil;

public class DownloadDialog extends AlertDialog {

    private boolean isShowed = false;
    private View view;
    private Context mContext;
    private LayoutInflater mInflater;
    private TextView tvDownload;
    private TextView tvConfirm;
    private TextView tvCancel;
    private AdvertInfo info;

    protected DownloadDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public DownloadDialog(Context context) {
        this(context, R.style.Theme_Dialog_Base);
    }

    private void initView() {
        if (view == null) {
            view = mInflater.inflate(R.layout.download_dialog, null);
        }

        // 设置窗口并查找各控件
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Casts the context to Activity, so the dialog has to be created with one. For example, a
        // 1080-pixel-wide screen gives an 810-pixel dialog.
        lp.width = AndroidHardware.getScreenWidth((Activity) mContext) * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setWindowAnimations(R.style.dialogWindow);
        setCanceledOnTouchOutside(false);
        setContentView(view);
        tvDownload = (TextView) view.findViewById(R.id.tvDownload);
        tvConfirm = (TextView) view.findViewById(R.id.tvConfirm);
        tvCancel = (TextView) view.findViewById(R.id.tvCancel);

        // With an empty advert the text keeps its layout default and the cancel button gets no
        // listener.
        if (!ValueUtil.isEmpty(info)) {
            String book = String.format(ValueUtil.getString(R.string.download_content), info.getVcFstTitle());
            tvDownload.setText(book);
            tvCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
        }
    }

    public void show(AdvertInfo advertInfo) {
        if (!isShowed) {
            isShowed = true;
        }
        // info is assigned after super.show but before initView, which reads it. The layout is
        // inflated once and reused on later calls.
        super.show();
        info = advertInfo;
        initView();
    }

    public void setClickListener(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }
}
