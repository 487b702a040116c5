/*
 * Stand-in for FBReader's FBReaderApp (org.geometerplus.fbreader; not served by any registry): the
 * plain reader behind AndroidEpubView. It shows its FBView on the given ZLAndroidWidget, keeps the
 * margin, colour and page-turn options, the named actions ("nextPage" and "previousPage" built in,
 * others added by the app), opens a Book into a BookModel (text and contents, see OEBBookReader) at a
 * position, reports the current contents entry, makes bookmarks, and follows links inside the book.
 * It lays text out plainly; it is not FBReader's renderer. Part of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.fbreader;

import android.util.Log;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReadingException;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.text.view.ZLTextFixedPosition;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

import java.util.HashMap;
import java.util.Map;

public final class FBReaderApp {
    public final ZLIntegerRangeOption LeftMarginOption;
    public final ZLIntegerRangeOption RightMarginOption;
    public final ZLIntegerRangeOption TopMarginOption;
    public final ZLIntegerRangeOption BottomMarginOption;
    public final PageTurningOptions PageTurningOptions = new PageTurningOptions();
    public final FBView BookTextView;
    /** The open book; a model without book while none is open. */
    public volatile BookModel Model = new BookModel();

    private final ZLAndroidWidget myWidget;
    private final ColorProfile myColorProfile = new ColorProfile();
    private final Map<String, FBAction> myActions = new HashMap<String, FBAction>();
    private volatile int myBatteryLevel = 100;

    public FBReaderApp(ZLAndroidWidget widget) {
        myWidget = widget;
        int margin = Math.round(12 * widget.getResources().getDisplayMetrics().density);
        LeftMarginOption = new ZLIntegerRangeOption("Options", "LeftMargin", 0, 300, margin);
        RightMarginOption = new ZLIntegerRangeOption("Options", "RightMargin", 0, 300, margin);
        TopMarginOption = new ZLIntegerRangeOption("Options", "TopMargin", 0, 300, margin);
        BottomMarginOption = new ZLIntegerRangeOption("Options", "BottomMargin", 0, 300, margin);
        BookTextView = new FBView(this);
        addAction("nextPage", new TurnPageAction(this, true));
        addAction("previousPage", new TurnPageAction(this, false));
        widget.setView(BookTextView);
    }

    private static final class TurnPageAction extends FBAction {
        private final boolean myForward;

        TurnPageAction(FBReaderApp reader, boolean forward) {
            super(reader);
            myForward = forward;
        }

        @Override
        protected void run(Object... params) {
            if (Reader.BookTextView.turnPage(myForward)) {
                Reader.getViewWidget().repaint();
            }
        }
    }

    public void addAction(String id, FBAction action) {
        myActions.put(id, action);
    }

    /** Runs the action registered under id, if there is one and it is enabled. */
    public void runAction(String id, Object... params) {
        FBAction action = myActions.get(id);
        if (action != null && action.isEnabled()) {
            action.run(params);
        }
    }

    public ZLAndroidWidget getViewWidget() {
        return myWidget;
    }

    public FBView getTextView() {
        return BookTextView;
    }

    public ColorProfile getColorProfile() {
        return myColorProfile;
    }

    public void setBatteryLevel(int percent) {
        myBatteryLevel = Math.max(0, Math.min(100, percent));
        myWidget.repaint();
    }

    public int getBatteryLevel() {
        return myBatteryLevel;
    }

    /** Keeps the screen on while reading (on), or lets it turn off. */
    public void switchWakeLock(final boolean on) {
        myWidget.post(() -> myWidget.setKeepScreenOn(on));
    }

    public void showBookTextView() {
        myWidget.setView(BookTextView);
        myWidget.repaint();
    }

    /** Makes the text be laid out again (after a change of font, line space, boldness or margins). */
    public void clearTextCaches() {
        BookTextView.clearCaches();
    }

    /**
     * Reads the book (on the calling thread) and shows it at the position (its start when null); then
     * runs postAction on the main thread. A book that cannot be read leaves the view empty.
     */
    public void openBook(Book book, ZLTextFixedPosition position, Runnable postAction) {
        BookModel model;
        try {
            model = BookModel.createModel(book);
        } catch (BookReadingException e) {
            Log.w("FBReaderApp", "book not read", e);
            return;
        }
        Model = model;
        BookTextView.setModel(model.BookTextModel);
        if (position != null) {
            BookTextView.gotoPosition(position.ParagraphIndex, position.ElementIndex, position.CharIndex);
        }
        myWidget.repaint();
        if (postAction != null) {
            myWidget.post(postAction);
        }
    }

    /** The contents entry the current page is in: the last one starting at or before it, or null. */
    public TOCTree getCurrentTOCElement() {
        BookModel model = Model;
        if (model.Book == null) {
            return null;
        }
        int paragraph = BookTextView.getStartCursor().getParagraphIndex();
        TOCTree[] found = new TOCTree[1];
        findTOC(model.TOCTree, paragraph, found);
        return found[0];
    }

    private static void findTOC(TOCTree tree, int paragraph, TOCTree[] found) {
        for (TOCTree child : tree.subtrees()) {
            if (child.getReference() != null && child.getReference().ParagraphIndex <= paragraph) {
                found[0] = child;
            }
            findTOC(child, paragraph, found);
        }
    }

    /** A bookmark at the current page's start with up to maxLength characters of its text; null without a book. */
    public Bookmark createBookmark(int maxLength, boolean visible) {
        if (Model.Book == null) {
            return null;
        }
        ZLTextWordCursor cursor = BookTextView.getStartCursor();
        return new Bookmark(BookTextView.getTextFrom(cursor, maxLength), cursor, visible);
    }

    /** Goes to a link target inside the book ("archive:entry" or "archive:entry#id"); false when unknown. */
    public boolean tryOpenInternalLink(String target) {
        BookModel model = Model;
        Integer paragraph = model.BookTextModel.getAnchor(target);
        if (paragraph == null && target.indexOf('#') > 0) {
            paragraph = model.BookTextModel.getAnchor(target.substring(0, target.indexOf('#')));
        }
        if (paragraph == null) {
            return false;
        }
        BookTextView.gotoPosition(paragraph, 0, 0);
        showBookTextView();
        return true;
    }

    /** Closes the book: the view goes empty and the screen may turn off again. */
    public void closeWindow() {
        Model = new BookModel();
        BookTextView.setModel(null);
        switchWakeLock(false);
        myWidget.repaint();
    }
}
