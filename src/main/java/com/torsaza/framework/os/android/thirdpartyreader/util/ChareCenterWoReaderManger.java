package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;

/**
 * Reading the books of the "wo" source (books with a woid): turning to a chapter whose text the
 * source gives (RuqestUtlisWoReader). A paid chapter is sold by the source itself.
 */
public class ChareCenterWoReaderManger {
    private static ChareCenterWoReaderManger instance;

    private ChareCenterWoReaderManger() {
    }

    public static synchronized ChareCenterWoReaderManger getInstance() {
        if (instance == null) {
            instance = new ChareCenterWoReaderManger();
        }
        return instance;
    }

    /**
     * Turns the reader to chapter (the next one when isNext, else the previous one): its text is
     * fetched from the source, then txtDoc opens it; progressDlg closes when this is done.
     */
    public void getWoContent(TextDocument txtDoc, final OnlineResource res, final OnlineResourceItem chapter,
                             boolean isNext, AndroidKJViewer viewer, ProgressDialog progressDlg) {
        ThridChapterOpener.open(txtDoc, chapter, isNext, viewer, progressDlg, new ThridChapterOpener.Loader() {
            @Override
            public boolean load(NBSError[] error) {
                return RuqestUtlisWoReader.GetChapterContent(res, chapter, error);
            }
        });
    }
}
