/*
 * Lets the user edit text typesetting options held in the viewer's settings: four toggles write
 * their flags directly, and a row opens a single-choice dialog for the blank-line count. Only the
 * vertical toggle redraws the viewer right away; the blank-line choice resizes the work area only
 * for document type 1. Settings are changed in place, so the viewer sees them without any save
 * step here.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;

public class TypesettingPage extends ScrollView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private KJViewer viewer;
    private ToggleButton btnIndent;
    private ToggleButton btnCombineBreakLine;
    private ToggleButton btnWordBreak;
    private ToggleButton btnVertical;
    private TextView txtBlankLineCount;
    private View btnBlankLineCount;

    public TypesettingPage(Context context, KJViewer viewer){
        super(context);
        this.viewer = viewer;
        initUI(context);
    }

    protected void initUI(Context context) {
        LayoutInflater factory = (LayoutInflater) getContext().getSystemService("layout_inflater");
        factory.inflate(R.layout.page_type_setting, this, true);

        btnIndent = (ToggleButton)findViewById(R.id.indent);
        // Each toggle is set before its listener is attached, so filling the page does not write
        // back to the settings.
        btnIndent.setChecked(this.viewer.setting.txtTypeset.isFirstLineIndent);
        btnIndent.setOnCheckedChangeListener(this);

        btnCombineBreakLine = (ToggleButton)findViewById(R.id.combine_break_line);
        btnCombineBreakLine.setChecked(this.viewer.setting.txtTypeset.isSmartEnter);
        btnCombineBreakLine.setOnCheckedChangeListener(this);

        btnWordBreak = (ToggleButton)findViewById(R.id.word_break);
        btnWordBreak.setChecked(this.viewer.setting.txtTypeset.isWordBreak);
        btnWordBreak.setOnCheckedChangeListener(this);

        btnVertical = (ToggleButton)findViewById(R.id.vertical);
        btnVertical.setChecked(this.viewer.setting.txtTypeset.isVertical);
        btnVertical.setOnCheckedChangeListener(this);

        txtBlankLineCount = (TextView)findViewById(R.id.blank_line_count_desc);
        btnBlankLineCount = findViewById(R.id.blank_line_count);
        btnBlankLineCount.setOnClickListener(this);
        // Titles are offset by one from zipBlankCount: title index i stands for count i - 1, so a
        // count of -1 shows titles[0] and a count of 2 shows titles[3]. The label is left
        // unchanged when the index is past the array end.
        final String titles[] = context.getResources().getStringArray(R.array.sys_set_typeset_blank_count_title);
        if(titles != null && this.viewer.setting.txtTypeset.zipBlankCount + 1 < titles.length){
            txtBlankLineCount.setText(titles[this.viewer.setting.txtTypeset.zipBlankCount + 1]);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(btnIndent == buttonView){
            this.viewer.setting.txtTypeset.isFirstLineIndent = isChecked;
        } else if(btnCombineBreakLine == buttonView){
            this.viewer.setting.txtTypeset.isSmartEnter = isChecked;
        } else if(btnWordBreak == buttonView){
            this.viewer.setting.txtTypeset.isWordBreak = isChecked;
        } else if(btnVertical == buttonView){
            // Vertical layout changes the whole page, so the viewer is refreshed at once; the
            // other flags are only stored.
            this.viewer.setting.txtTypeset.isVertical = isChecked;
            this.viewer.refresh(true, null);
        }
    }

    @Override
    public void onClick(View v) {
        if(btnBlankLineCount == v){
            AlertDialog ad = new AlertDialog(getContext());
            ad.setTitle(R.string.txt_set_typeset_skip_blank_count);
            // The preselected row uses the same +1 offset as the label.
            ad.setSingleChoiceItems(
                R.array.sys_set_typeset_blank_count_title, 
                this.viewer.setting.txtTypeset.zipBlankCount + 1, 
                new DialogInterface.OnClickListener(){
    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] r = getContext().getResources().getStringArray(R.array.sys_set_typeset_blank_count_title);
                        // Undoes the offset: row 0 stores -1, row 3 stores 2.
                        viewer.setting.txtTypeset.zipBlankCount = which - 1;
                        if(r != null && which < r.length){
                            txtBlankLineCount.setText(r[which]);
                        }
                        // Only document type 1 fires the work-area resize after a change.
                        if(viewer.getDocType() == 1){
                            viewer.fireChangeWorkAreaSizeEvent(null);
                        }
                        dialog.dismiss();
                    }
                }
            );
            // The dialog closes on selection; this button only dismisses it without changing the
            // value.
            ad.setNegativeButton(R.string.ok, null);
            ad.clearBlurBehind();
            ad.show();
        }
    }
}
