package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's plain dialog (Toolbox's base): a Dialog in the context's dialog theme, with a title.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
    }
}
