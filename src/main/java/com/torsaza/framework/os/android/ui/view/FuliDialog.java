/*
 * Shows a full-screen dialog with an image and a close button, and records under the key Fuli
 * through ReferenceUtils that it has been shown. The view is built after super.show on every show.
 * Tapping the image calls gotoUserCenter on the listener from setStoreListener and dismisses the
 * dialog, while the close button always dismisses it.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.ReferenceUtils;

public class FuliDialog extends AlertDialog {

    private boolean isShowed = false;
    private View view;
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageView ivFuli;
    private ImageView ivDelete;

    private AllBookShelfRefactor.OnBookStoreListener storeListener;

    protected FuliDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public FuliDialog(Context context) {
        this(context, R.style.Theme_Dialog_Base);
    }

    private void initView() {
        // The layout is inflated once and reused, but the views are looked up and the listeners
        // attached again on each show.
        if (view == null) {
            view = mInflater.inflate(R.layout.dialog_fuli, null);
        }
        // 设置窗口并查找各控件
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        setContentView(view);

        ivFuli = (ImageView) view.findViewById(R.id.ivFuli);
        ivDelete = (ImageView) view.findViewById(R.id.ivDelete);

        ivFuli.setOnClickListener(listener);
        ivDelete.setOnClickListener(listener);
    }

    @Override
    public void show() {
        if (!isShowed) {
            isShowed = true;
        }
        super.show();
        // Written on every show before the view is built, always as the string true.
        ReferenceUtils.setString(mContext, "Fuli", "true");
        initView();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ivFuli) {
                // Without a store listener the image tap does nothing and the dialog stays open.
                if (storeListener != null) {
                    storeListener.gotoUserCenter();
                    dismiss();
                }
            } else if (id == R.id.ivDelete) {
                dismiss();
            }
        }
    };

    public AllBookShelfRefactor.OnBookStoreListener getStoreListener() {
        return storeListener;
    }

    public void setStoreListener(AllBookShelfRefactor.OnBookStoreListener storeListener) {
        this.storeListener = storeListener;
    }
}
