package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Dialog;
import android.content.Context;

import com.torsaza.framework.hd.R;

/**
 * The base of the app's own dialogs (Toolbox): a dialog in the app's dialog theme.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context, R.style.Theme_Dialog_Base);
	}
}
