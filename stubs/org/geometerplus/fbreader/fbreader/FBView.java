/*
 * Stand-in for FBReader's FBView (org.geometerplus.fbreader; not served by any registry): the book's
 * text view of the plain renderer. Its size is the widget's, its margins and text colour the reader's
 * options; it draws a footer (battery level, page i/n); a tap on a link runs "processHyperlink", a tap
 * in the left / right third turns the page back / on, one in the middle runs "menu"; a swipe turns the
 * page; finishing a selection runs "selectionShowPanel", clearing it "selectionHidePanel". Part of
 * the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.fbreader;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public final class FBView extends ZLTextView {
    private final FBReaderApp myReader;
    private final Paint myFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile String myHitHyperlink;

    FBView(FBReaderApp reader) {
        myReader = reader;
    }

    @Override
    public int getContextWidth() {
        return myReader.getViewWidget().getWidth();
    }

    @Override
    public int getContextHeight() {
        return myReader.getViewWidget().getHeight();
    }

    @Override
    public int getLeftMargin() {
        return myReader.LeftMarginOption.getValue();
    }

    @Override
    public int getRightMargin() {
        return myReader.RightMarginOption.getValue();
    }

    @Override
    public int getTopMargin() {
        return myReader.TopMarginOption.getValue();
    }

    @Override
    public int getBottomMargin() {
        return myReader.BottomMarginOption.getValue();
    }

    @Override
    protected int getTextColor() {
        return myReader.getColorProfile().RegularTextOption.getValue().intValue();
    }

    private int footerTextSize() {
        return Math.max(10, ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue() * 3 / 5);
    }

    @Override
    protected int getFooterHeight() {
        return footerTextSize() * 3 / 2;
    }

    /** The link the last tap hit, for the "processHyperlink" action. */
    public String getHitHyperlink() {
        return myHitHyperlink;
    }

    @Override
    public void paint(Canvas canvas, int width, int height) {
        super.paint(canvas, width, height);
        PagePosition pos = pagePosition();
        if (pos.Total == 0) {
            return;
        }
        myFooterPaint.setTextSize(footerTextSize());
        myFooterPaint.setColor(getTextColor());
        myFooterPaint.setAlpha(160);
        float baseline = height - getBottomMargin() - myFooterPaint.descent();
        canvas.drawText(myReader.getBatteryLevel() + "%", getLeftMargin(), baseline, myFooterPaint);
        String pages = pos.Current + "/" + pos.Total;
        canvas.drawText(pages, width - getRightMargin() - myFooterPaint.measureText(pages), baseline, myFooterPaint);
    }

    @Override
    public void onFingerSingleTap(int x, int y) {
        if (hasSelection()) {
            clearSelection();
            myReader.getViewWidget().repaint();
            return;
        }
        String link = hyperlinkAt(x, y);
        if (link != null) {
            myHitHyperlink = link;
            myReader.runAction("processHyperlink");
            return;
        }
        int width = getContextWidth();
        if (x < width / 3) {
            myReader.runAction("previousPage");
        } else if (x > width * 2 / 3) {
            myReader.runAction("nextPage");
        } else {
            myReader.runAction("menu");
        }
    }

    @Override
    public void onFingerFling(boolean forward) {
        myReader.runAction(forward ? "nextPage" : "previousPage");
    }

    @Override
    protected void onSelectionFinished() {
        myReader.getViewWidget().repaint();
        myReader.runAction("selectionShowPanel");
    }

    @Override
    public void clearSelection() {
        boolean had = hasSelection();
        super.clearSelection();
        if (had) {
            myReader.runAction("selectionHidePanel");
        }
    }
}
