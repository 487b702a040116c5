package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;

import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.util.DialogUtils;

/**
 * The chapters of a third-party book (cprs 3, source "wo" or "he"): titles come from the source's
 * chapter list kept by ThridPartyStaticManger (woid for "wo", heid for "he"). OnFinshAll closes the
 * screen (the source's page started from it was left), HideDialog closes a dialog left open over
 * the page.
 */
public class NewThirdPartyChapterPage extends NewChapterPage {
    private String woid;
    private String heid;

    public NewThirdPartyChapterPage(Context context) {
        super(context);
    }

    public void setInputWOParam(int cprs, String woid, String cwoid, String cwochid, String heid) {
        this.woid = woid;
        this.heid = heid;
    }

    @Override
    protected String getChapterTitle(int index) {
        ThridPartyBookVolumeSet set = ThridPartyStaticManger.getReaderFlag() == ThridPartyStaticManger.READER_WO
                ? ThridPartyStaticManger.GetWoBookVolums(woid) : ThridPartyStaticManger.getHeBookVolumLists(heid);
        NBSBookVolumeSet vols = set != null ? set.getBookVolumList() : null;
        if (vols != null && index < vols.size()) {
            NBSBookVolume vol = vols.get(index);
            if (vol != null && vol.name != null) {
                return vol.name;
            }
        }
        return super.getChapterTitle(index);
    }

    public void OnFinshAll() {
        HideDialog();
        selChapter = null;
        if (mListener != null) {
            mListener.onFinish();
        }
    }

    public void HideDialog() {
        DialogUtils.dismiss();
    }

    public void onDestroy() {
        HideDialog();
        mListener = null;
    }
}
