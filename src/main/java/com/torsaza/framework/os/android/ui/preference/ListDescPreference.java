/*
 * Shows the current list choice as text in a widget beside the preference, and refreshes it on
 * each bind and after the dialog closes. Text passed to setDesc(String) before the widget is bound
 * is held, then shown once at the next bind or dialog close in place of the entry label.
 */
package com.torsaza.framework.os.android.ui.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

public class ListDescPreference extends ListPreference {
    TextView desc;
    String initContent;

    public ListDescPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.ctrl_preference_widget_list);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        desc = (TextView) view.findViewById(R.id.list_preference_widget);
        setDesc();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        setDesc();
    }

    /**
     * Writes straight to the widget once it is bound; otherwise stores the text for the next
     * refresh.
     */
    public final void setDesc(String content) {
        if (desc != null) {
            desc.setText(content);
        } else {
            initContent = content;
        }
    }

    private final void setDesc() {
        if (initContent == null) {
            // An unmatched value gives index -1 and leaves the text unchanged.
            int idx = this.findIndexOfValue(getValue());
            if (desc != null && idx >= 0) {
                CharSequence[] entries = getEntries();
                desc.setText(entries[idx]);
            }
        } else {
            desc.setText(initContent);
            // Cleared so later refreshes go back to the entry label.
            initContent = null;
        }
    }
}
