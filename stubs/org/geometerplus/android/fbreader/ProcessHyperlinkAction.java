/*
 * Stand-in for FBReader's ProcessHyperlinkAction (org.geometerplus.android.fbreader; not served by
 * any registry): follows the link the last tap hit (FBView.getHitHyperlink): a target inside the book
 * is shown, any other address is handed to the browser. Part of the plain FBReader stand-in.
 */
package org.geometerplus.android.fbreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.geometerplus.fbreader.fbreader.FBAction;
import org.geometerplus.fbreader.fbreader.FBReaderApp;

public class ProcessHyperlinkAction extends FBAction {

    public ProcessHyperlinkAction(FBReaderApp fbreader) {
        super(fbreader);
    }

    @Override
    protected void run(Object... params) {
        String link = Reader.getTextView().getHitHyperlink();
        if (link == null || Reader.tryOpenInternalLink(link)) {
            return;
        }
        // A target in this book that is not in its text (e.g. a page left out of the spine) goes nowhere.
        boolean inBook = Reader.Model.Book != null && link.startsWith(Reader.Model.Book.File.getPath() + ":");
        if (!inBook && link.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                Reader.getViewWidget().getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // nothing can show this address
            }
        }
    }
}
