/*
 * Stand-in for FBReader's ZLTextView (org.geometerplus.zlibrary; not served by any registry): a plain
 * text layout, not FBReader's renderer. It breaks the model's paragraphs into lines of words (CJK
 * characters one by one, over-long words by characters) with the base style's font size, line space
 * and boldness, fits pictures to the page, cuts the lines into pages for the view's size less its
 * margins, keeps the reading position, draws the current page, and does word selection and link
 * hits. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.text.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.geometerplus.zlibrary.core.image.ZLFileImage;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.style.ZLTextBaseStyle;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ZLTextView extends ZLView {
    private static final int SELECTION_COLOR = 0x6633B5E5;
    private static final int LINK_COLOR = 0xFF1E5AA8;

    /** The current page (from 1) and the number of pages; both 0 while nothing is laid out. */
    public static final class PagePosition {
        public final int Current;
        public final int Total;

        PagePosition(int current, int total) {
            Current = current;
            Total = total;
        }
    }

    /** One laid-out line: parts of one paragraph's elements, or one picture. */
    private static final class Line {
        final int paragraph;
        final ZLTextFixedPosition start;
        final int[] element;
        final int[] charFrom;
        final int[] charTo;
        final float[] left;
        final float[] right;
        final float height;
        final ZLFileImage image;
        final float imageWidth;
        final boolean paragraphStart;
        float top;

        Line(int paragraph, ZLTextFixedPosition start, List<float[]> parts, float height,
                ZLFileImage image, float imageWidth, boolean paragraphStart) {
            this.paragraph = paragraph;
            this.start = start;
            int n = parts.size();
            element = new int[n];
            charFrom = new int[n];
            charTo = new int[n];
            left = new float[n];
            right = new float[n];
            for (int k = 0; k < n; k++) {
                float[] p = parts.get(k);
                element[k] = (int) p[0];
                charFrom[k] = (int) p[1];
                charTo[k] = (int) p[2];
                left[k] = p[3];
                right[k] = p[4];
            }
            this.height = height;
            this.image = image;
            this.imageWidth = imageWidth;
            this.paragraphStart = paragraphStart;
        }
    }

    private static final class Layout {
        final int[] key;
        final List<Line> lines = new ArrayList<Line>();
        /** Each page as {first line, end line}. */
        final List<int[]> pages = new ArrayList<int[]>();

        Layout(int[] key) {
            this.key = key;
        }

        ZLTextFixedPosition pageStart(int page) {
            return lines.get(pages.get(page)[0]).start;
        }
    }

    protected ZLTextModel myModel;
    private ZLTextPosition myPosition = new ZLTextFixedPosition(0, 0, 0);
    private Layout myLayout;
    private ZLTextFixedPosition mySelectionStart;
    private ZLTextFixedPosition mySelectionEnd;
    private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public abstract int getContextWidth();

    public abstract int getContextHeight();

    public abstract int getLeftMargin();

    public abstract int getRightMargin();

    public abstract int getTopMargin();

    public abstract int getBottomMargin();

    protected abstract int getTextColor();

    /** Height kept free under the text (for a footer). */
    protected int getFooterHeight() {
        return 0;
    }

    /** Called when the user lifts the finger after selecting words. */
    protected void onSelectionFinished() {
    }

    public synchronized void setModel(ZLTextModel model) {
        myModel = model;
        myLayout = null;
        myPosition = new ZLTextFixedPosition(0, 0, 0);
        mySelectionStart = mySelectionEnd = null;
    }

    public synchronized ZLTextModel getModel() {
        return myModel;
    }

    /** Drops the layout, so the next use lays the text out again with the current options. */
    public synchronized void clearCaches() {
        myLayout = null;
    }

    public synchronized PagePosition pagePosition() {
        Layout layout = layout();
        if (layout == null || layout.pages.isEmpty()) {
            return new PagePosition(0, 0);
        }
        return new PagePosition(currentPage(layout) + 1, layout.pages.size());
    }

    /** Goes to a page, counted from 1 (clamped to the book). */
    public synchronized void gotoPage(int page) {
        Layout layout = layout();
        if (layout == null || layout.pages.isEmpty()) {
            return;
        }
        int index = Math.max(0, Math.min(layout.pages.size() - 1, page - 1));
        myPosition = layout.pageStart(index);
    }

    public synchronized void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
        myPosition = new ZLTextFixedPosition(Math.max(0, paragraphIndex), Math.max(0, elementIndex),
                Math.max(0, charIndex));
    }

    /** Moves one page on or back; false at the book's end or start. */
    public synchronized boolean turnPage(boolean forward) {
        Layout layout = layout();
        if (layout == null || layout.pages.isEmpty()) {
            return false;
        }
        int index = currentPage(layout) + (forward ? 1 : -1);
        if (index < 0 || index >= layout.pages.size()) {
            return false;
        }
        myPosition = layout.pageStart(index);
        return true;
    }

    /** Where the current page starts (the reading position while nothing is laid out). */
    public synchronized ZLTextWordCursor getStartCursor() {
        Layout layout = layout();
        if (layout == null || layout.pages.isEmpty()) {
            return new ZLTextWordCursor(myPosition);
        }
        return new ZLTextWordCursor(layout.pageStart(currentPage(layout)));
    }

    /** Up to maxLength characters of text from the position on. */
    public synchronized String getTextFrom(ZLTextPosition from, int maxLength) {
        if (myModel == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int p = from.getParagraphIndex(); p < myModel.getParagraphsNumber() && sb.length() < maxLength; p++) {
            ZLTextModel.Paragraph para = myModel.getParagraph(p);
            if (para.getText() == null || para.getElementCount() == 0) {
                continue;
            }
            int offset = 0;
            if (p == from.getParagraphIndex() && from.getElementIndex() < para.getElementCount()) {
                offset = para.getElementStart(from.getElementIndex()) + from.getCharIndex();
            } else if (p == from.getParagraphIndex()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(para.getText(), Math.min(offset, para.getText().length()), para.getText().length());
        }
        return sb.length() > maxLength ? sb.substring(0, maxLength) : sb.toString();
    }

    // ---- selection and hits ----

    @Override
    public synchronized void onFingerLongPress(int x, int y) {
        ZLTextFixedPosition hit = hitElement(x, y);
        mySelectionStart = mySelectionEnd = hit;
    }

    @Override
    public synchronized void onFingerMoveAfterLongPress(int x, int y) {
        if (mySelectionStart != null) {
            ZLTextFixedPosition hit = hitElement(x, y);
            if (hit != null) {
                mySelectionEnd = hit;
            }
        }
    }

    @Override
    public void onFingerReleaseAfterLongPress(int x, int y) {
        boolean selected;
        synchronized (this) {
            onFingerMoveAfterLongPress(x, y);
            selected = mySelectionStart != null;
        }
        if (selected) {
            onSelectionFinished();
        }
    }

    public synchronized boolean hasSelection() {
        return mySelectionStart != null;
    }

    public synchronized void clearSelection() {
        mySelectionStart = mySelectionEnd = null;
    }

    /** The selected words, paragraphs on lines of their own; null when nothing is selected. */
    public synchronized String getSelectedText() {
        if (mySelectionStart == null || myModel == null) {
            return null;
        }
        ZLTextPosition from = selectionMin();
        ZLTextPosition to = selectionMax();
        StringBuilder sb = new StringBuilder();
        for (int p = from.getParagraphIndex(); p <= to.getParagraphIndex() && p < myModel.getParagraphsNumber(); p++) {
            ZLTextModel.Paragraph para = myModel.getParagraph(p);
            if (para.getText() == null) {
                continue;
            }
            int first = p == from.getParagraphIndex() ? from.getElementIndex() : 0;
            int last = p == to.getParagraphIndex() ? to.getElementIndex() : para.getElementCount() - 1;
            if (sb.length() > 0 && first <= last) {
                sb.append('\n');
            }
            for (int e = first; e <= last && e < para.getElementCount(); e++) {
                if (e > first && para.hasSpaceBefore(e)) {
                    sb.append(' ');
                }
                sb.append(para.getText(), para.getElementStart(e), para.getElementEnd(e));
            }
        }
        return sb.toString();
    }

    /** The top of the selection's first line on the page (the text top when it starts before the page). */
    public synchronized int getSelectionStartY() {
        Line line = selectionLine(true);
        return line != null ? Math.round(getTopMargin() + line.top) : getTopMargin();
    }

    /** The bottom of the selection's last line on the page (the text bottom when it goes on after it). */
    public synchronized int getSelectionEndY() {
        Line line = selectionLine(false);
        return line != null ? Math.round(getTopMargin() + line.top + line.height)
                : getContextHeight() - getBottomMargin() - getFooterHeight();
    }

    /** The target of a link drawn at this point, or null. */
    public synchronized String hyperlinkAt(int x, int y) {
        Object[] hit = hit(x, y, false);
        if (hit == null || (Integer) hit[1] < 0) {
            return null;
        }
        Line line = (Line) hit[0];
        int k = (Integer) hit[1];
        ZLTextModel.Paragraph para = myModel.getParagraph(line.paragraph);
        return para.getLinkAt(para.getElementStart(line.element[k]) + line.charFrom[k]);
    }

    private ZLTextPosition selectionMin() {
        return mySelectionStart.compareTo(mySelectionEnd) <= 0 ? mySelectionStart : mySelectionEnd;
    }

    private ZLTextPosition selectionMax() {
        return mySelectionStart.compareTo(mySelectionEnd) <= 0 ? mySelectionEnd : mySelectionStart;
    }

    private Line selectionLine(boolean first) {
        Layout layout = layout();
        if (mySelectionStart == null || layout == null || layout.pages.isEmpty()) {
            return null;
        }
        ZLTextPosition target = first ? selectionMin() : selectionMax();
        int[] page = layout.pages.get(currentPage(layout));
        for (int i = page[0]; i < page[1]; i++) {
            Line line = layout.lines.get(i);
            if (line.paragraph == target.getParagraphIndex() && (line.image != null || contains(line, target.getElementIndex()))) {
                return line;
            }
        }
        return null;
    }

    private static boolean contains(Line line, int element) {
        for (int e : line.element) {
            if (e == element) {
                return true;
            }
        }
        return false;
    }

    private ZLTextFixedPosition hitElement(int x, int y) {
        Object[] hit = hit(x, y, true);
        if (hit == null) {
            return null;
        }
        Line line = (Line) hit[0];
        int k = (Integer) hit[1];
        return new ZLTextFixedPosition(line.paragraph, k < 0 ? 0 : line.element[k], 0);
    }

    /** {line, part index (-1 for a picture)} under the point; nearest line and part when nearest is set. */
    private Object[] hit(int x, int y, boolean nearest) {
        Layout layout = layout();
        if (layout == null || layout.pages.isEmpty()) {
            return null;
        }
        float tx = x - getLeftMargin();
        float ty = y - getTopMargin();
        int[] page = layout.pages.get(currentPage(layout));
        Line best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = page[0]; i < page[1]; i++) {
            Line line = layout.lines.get(i);
            float d = ty < line.top ? line.top - ty : ty >= line.top + line.height ? ty - line.top - line.height : 0;
            if (d < bestDistance) {
                bestDistance = d;
                best = line;
            }
        }
        if (best == null || (!nearest && bestDistance > 0)) {
            return null;
        }
        if (best.image != null) {
            return new Object[] {best, -1};
        }
        int bestPart = -1;
        float bestX = Float.MAX_VALUE;
        for (int k = 0; k < best.element.length; k++) {
            float d = tx < best.left[k] ? best.left[k] - tx : tx > best.right[k] ? tx - best.right[k] : 0;
            if (d < bestX) {
                bestX = d;
                bestPart = k;
            }
        }
        if (bestPart < 0 || (!nearest && bestX > 0)) {
            return null;
        }
        return new Object[] {best, bestPart};
    }

    // ---- painting ----

    @Override
    public synchronized void paint(Canvas canvas, int width, int height) {
        Layout layout = layout();
        if (layout == null || layout.pages.isEmpty()) {
            return;
        }
        int[] page = layout.pages.get(currentPage(layout));
        int lm = getLeftMargin();
        int tm = getTopMargin();
        int textWidth = getContextWidth() - lm - getRightMargin();
        configurePaint();
        Paint.FontMetrics fm = myPaint.getFontMetrics();
        ZLTextPosition selFrom = mySelectionStart != null ? selectionMin() : null;
        ZLTextPosition selTo = mySelectionStart != null ? selectionMax() : null;
        for (int i = page[0]; i < page[1]; i++) {
            Line line = layout.lines.get(i);
            float top = tm + line.top;
            if (line.image != null) {
                ZLAndroidImageManager images = ZLAndroidImageManager.Instance();
                Bitmap bitmap = images == null ? null
                        : images.getBitmap(line.image, Math.round(line.imageWidth), Math.round(line.height));
                if (bitmap != null) {
                    float left = lm + (textWidth - line.imageWidth) / 2;
                    canvas.drawBitmap(bitmap, null, new RectF(left, top, left + line.imageWidth, top + line.height), null);
                }
                continue;
            }
            ZLTextModel.Paragraph para = myModel.getParagraph(line.paragraph);
            float baseline = top + (line.height - (fm.descent - fm.ascent)) / 2 - fm.ascent;
            for (int k = 0; k < line.element.length; k++) {
                int e = line.element[k];
                if (selFrom != null && inSelection(line.paragraph, e, selFrom, selTo)) {
                    int color = myPaint.getColor();
                    myPaint.setColor(SELECTION_COLOR);
                    canvas.drawRect(lm + line.left[k], top, lm + line.right[k], top + line.height, myPaint);
                    myPaint.setColor(color);
                }
                int from = para.getElementStart(e) + line.charFrom[k];
                int to = para.getElementStart(e) + line.charTo[k];
                boolean link = para.getLinkAt(from) != null;
                myPaint.setColor(link ? LINK_COLOR : getTextColor());
                myPaint.setUnderlineText(link);
                canvas.drawText(para.getText(), from, to, lm + line.left[k], baseline, myPaint);
            }
            myPaint.setUnderlineText(false);
        }
    }

    private static boolean inSelection(int paragraph, int element, ZLTextPosition from, ZLTextPosition to) {
        ZLTextFixedPosition p = new ZLTextFixedPosition(paragraph, element, 0);
        return p.compareTo(from) >= 0 && p.compareTo(to) <= 0;
    }

    // ---- layout ----

    private int currentPage(Layout layout) {
        int found = 0;
        for (int i = 0; i < layout.pages.size(); i++) {
            if (layout.pageStart(i).compareTo(myPosition) <= 0) {
                found = i;
            } else {
                break;
            }
        }
        return found;
    }

    private void configurePaint() {
        ZLTextBaseStyle style = ZLTextStyleCollection.Instance().getBaseStyle();
        myPaint.setTextSize(style.FontSizeOption.getValue());
        myPaint.setTypeface(style.BoldOption.getValue() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        myPaint.setColor(getTextColor());
    }

    /**
     * Lays out every paragraph with the base style's font size, line space and boldness, so all
     * text in this stub has one look, unlike FBReader, which applies each paragraph's own text
     * style (headings, emphasis and the like).
     */
    private Layout layout() {
        if (myModel == null) {
            return null;
        }
        ZLTextBaseStyle style = ZLTextStyleCollection.Instance().getBaseStyle();
        int[] key = {getContextWidth(), getContextHeight(), getLeftMargin(), getRightMargin(), getTopMargin(),
                getBottomMargin(), getFooterHeight(), style.FontSizeOption.getValue(),
                style.LineSpaceOption.getValue(), style.BoldOption.getValue() ? 1 : 0};
        if (myLayout != null && Arrays.equals(myLayout.key, key)) {
            return myLayout;
        }
        int textWidth = key[0] - key[2] - key[3];
        int textHeight = key[1] - key[4] - key[5] - key[6];
        int fontSize = key[7];
        float lineHeight = Math.max(fontSize * 0.5f, fontSize * key[8] / 10f);
        if (textWidth < fontSize || textHeight < lineHeight) {
            myLayout = null;
            return null;
        }
        configurePaint();
        Layout layout = new Layout(key);
        for (int p = 0; p < myModel.getParagraphsNumber(); p++) {
            ZLTextModel.Paragraph para = myModel.getParagraph(p);
            if (para.getImage() != null) {
                addImageLine(layout, p, para.getImage(), textWidth, textHeight);
            } else {
                breakParagraph(layout, p, para, textWidth, lineHeight);
            }
        }
        float gap = fontSize * 0.5f;
        float y = 0;
        int first = 0;
        for (int i = 0; i < layout.lines.size(); i++) {
            Line line = layout.lines.get(i);
            float before = line.paragraphStart && i > first ? gap : 0;
            boolean pageBreak = line.paragraphStart && myModel.isPageBreak(line.paragraph);
            if (i > first && (pageBreak || y + before + line.height > textHeight)) {
                layout.pages.add(new int[] {first, i});
                first = i;
                y = 0;
                before = 0;
            }
            line.top = y + before;
            y = line.top + line.height;
        }
        if (!layout.lines.isEmpty()) {
            layout.pages.add(new int[] {first, layout.lines.size()});
        }
        myLayout = layout;
        return layout;
    }

    private void addImageLine(Layout layout, int p, ZLFileImage image, int textWidth, int textHeight) {
        ZLAndroidImageManager images = ZLAndroidImageManager.Instance();
        int[] size = images == null ? null : images.getImageSize(image);
        if (size == null || size[0] <= 0 || size[1] <= 0) {
            return;
        }
        float scale = Math.min(1f, Math.min((float) textWidth / size[0], (float) textHeight / size[1]));
        layout.lines.add(new Line(p, new ZLTextFixedPosition(p, 0, 0), new ArrayList<float[]>(), size[1] * scale,
                image, size[0] * scale, true));
    }

    /**
     * A word wider than the line is cut at however many characters fit, with no hyphen added,
     * unlike FBReader, which can hyphenate words at line ends.
     */
    private void breakParagraph(Layout layout, int p, ZLTextModel.Paragraph para, int textWidth, float lineHeight) {
        int n = para.getElementCount();
        String text = para.getText();
        float spaceWidth = myPaint.measureText(" ");
        List<float[]> parts = new ArrayList<float[]>();
        float x = 0;
        int e = 0;
        int c = 0;
        boolean firstLine = true;
        while (e < n) {
            int elementStart = para.getElementStart(e);
            int elementLength = para.getElementEnd(e) - elementStart;
            String word = text.substring(elementStart + c, elementStart + elementLength);
            float gap = !parts.isEmpty() && c == 0 && para.hasSpaceBefore(e) ? spaceWidth : 0;
            float width = myPaint.measureText(word);
            if (x + gap + width <= textWidth) {
                parts.add(new float[] {e, c, elementLength, x + gap, x + gap + width});
                x += gap + width;
                e++;
                c = 0;
                continue;
            }
            if (parts.isEmpty()) {
                int fit = Math.max(1, myPaint.breakText(word, true, textWidth, null));
                parts.add(new float[] {e, c, c + fit, 0, myPaint.measureText(word, 0, fit)});
                c += fit;
                if (c >= elementLength) {
                    e++;
                    c = 0;
                }
            }
            layout.lines.add(newLine(p, parts, lineHeight, firstLine));
            firstLine = false;
            parts = new ArrayList<float[]>();
            x = 0;
        }
        if (!parts.isEmpty()) {
            layout.lines.add(newLine(p, parts, lineHeight, firstLine));
        }
    }

    private static Line newLine(int p, List<float[]> parts, float height, boolean first) {
        float[] head = parts.get(0);
        return new Line(p, new ZLTextFixedPosition(p, (int) head[0], (int) head[1]), parts, height, null, 0, first);
    }
}
