/*
 * Measures and paints text for the Android reader. Page layout calls getWidth for each character.
 * getWidth measures with the Paint that iniFontEnv set up and caches the result until the face,
 * size, column gap or weight changes. draw re-applies that font and clips to the text area. It
 * then paints either an advert or the lines, and after that the info strip. drawLines changes the
 * Paint's text size for each line and resets it at the end, because the same Paint is used for
 * later measuring.
 */
package com.torsaza.framework.os.android.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.HyperLinks;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.ITextDocumentRender;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.ui.main.AndroidDisplay;

/**
 * Draws the page of a TextDocument with the theme's font and colours: each line where the page
 * lays it out (TextPage.calcFirstLinePos, one font height per line, title lines one and a half),
 * each character at the advance stored in the line, the selection and annotations on their
 * background colours, links underlined, and the info line (title, percent, time, battery) under
 * the text. Page layout measures characters through getWidth with the font chosen by iniFontEnv.
 */
public class AndroidTextDocumentRender implements ITextDocumentRender {
	/**
	 * Shared by measuring and drawing, so its text size must be font.size whenever getWidth
	 * measures.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();
	private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point pt = new Point();
	private final char[] oneChar = new char[1];
	private final android.graphics.Rect clipRc = new android.graphics.Rect();

	/** Advances of the current font, by character; 0 = not measured yet. */
	private final byte[] widths = new byte[65536];
	private String fontKey = null;
	private int colGap = 0;

	@Override
	public void iniFontEnv(ViewerSetting setting) {
		TextFont font = setting.txtTheme.font;
		// Only what changes a character's advance goes into the key, so colour or shadow changes
		// keep the cached widths.
		String key = font.name + '|' + font.size + '|' + font.colGap + '|' + font.isBold;
		if (!key.equals(fontKey)) {
			fontKey = key;
			paint.setTypeface(createTypeface(font));
			paint.setTextSize(font.size);
			paint.setFakeBoldText(font.isBold);
			// The old font's widths are dropped, so every character gets measured again.
			java.util.Arrays.fill(widths, (byte) 0);
			colGap = font.colGap;
		}
	}

	@Override
	public void restoreFontEnv(ViewerSetting setting) {
		// The measuring font stays selected; drawing sets its own colours, so nothing is undone.
	}

	/**
	 * Advance of ch in pixels, including the column gap; at most 127, the range of a line's width
	 * entries.
	 */
	@Override
	public byte getWidth(char ch) {
		byte w = widths[ch];
		if (w == 0) {
			oneChar[0] = ch;
			// The width is rounded up and the gap added: 10.3 px with colGap 2 gives 11 + 2 = 13.
			// The floor of 1 keeps 0 free as the not-measured mark.
			int px = (int) Math.ceil(paint.measureText(oneChar, 0, 1)) + colGap;
			if (px < 1) {
				px = 1;
			} else if (px > 127) {
				px = 127;
			}
			w = (byte) px;
			widths[ch] = w;
		}
		return w;
	}

	@Override
	public void draw(IDisplay display, IDocument doc, Rect area, Rect clip) {
		if (!(display instanceof AndroidDisplay) || !(doc instanceof TextDocument) || !doc.isOpen()) {
			return;
		}
		Canvas canvas = ((AndroidDisplay) display).canvas;
		TextDocument txtDoc = (TextDocument) doc;
		ViewerSetting setting = doc.getViewer().setting;
		TextPage page = txtDoc.getPage();
		if (canvas == null || page == null) {
			return;
		}

		// The setting may have changed since layout, so this keeps the Paint in step with the
		// current font.
		iniFontEnv(setting);
		Theme theme = setting.txtTheme;
		TextFont font = theme.font;
		if (font.withShadow) {
			paint.setShadowLayer(1, 1, 1, 0x80000000);
		} else {
			paint.clearShadowLayer();
		}

		Rect txtArea = setting.getTextArea(false);
		// Lines are clipped to the text area. Restoring the canvas before the info strip lets the
		// strip draw outside that area.
		canvas.save();
		canvas.clipRect(txtArea.left, txtArea.top, txtArea.right, txtArea.bottom);
		// an advert page shows its advert instead of the text it keeps
		if (!page.isAdvertPage || !AdvertDisplayManager.getInstance().drawAdvertPage(canvas,
				new android.graphics.Rect(txtArea.left, txtArea.top, txtArea.right, txtArea.bottom))) {
			drawLines(canvas, page, setting, theme);
		}
		canvas.restore();

		if (setting.infoAreaIsVisible()) {
			drawInfo(canvas, setting);
		}
	}

	private void drawLines(Canvas canvas, TextPage page, ViewerSetting setting, Theme theme) {
		TextFont font = theme.font;
		TextRange sel = page.getSelection();
		HyperLinks links = page.getLinks();
		Annotations notes = page.getAnnotations();
		// Android's ascent is negative. With size 18, ascent -17 and descent 4, the baseline sits
		// (18 + 13) / 2 = 15.5 px below the line top.
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The glyph box (ascent to descent) is centred in the font size.
		float baseOffset = (font.size - (fm.ascent + fm.descent)) / 2;

		// pt receives the left edge and the top of the first line, as the page laid them out.
		page.calcFirstLinePos(pt, page.lines.size(), setting);
		float y = pt.y;
		boolean firstPage = page.isFirstPage();
		for (int i = 0; i < page.lines.size(); i++) {
			TextLine line = page.lines.get(i);
			// Titles are enlarged only on the first page, only for lines marked as titles before
			// titleLineEnd, and not while TextDocument.scrollToNextChapter is set.
			boolean isTitle = firstPage && i < page.titleLineEnd && line.isTitleLine && !TextDocument.scrollToNextChapter;
			float scale = isTitle ? 1.5f : 1.0f;
			// Size 18 with rowGap 6 gives 24 px per line, and 36 px for a title line.
			float lineHeight = font.getHeight() * scale;
			float x = pt.x;
			float textSize = font.size * scale;
			paint.setTextSize(textSize);
			float baseline = y + baseOffset * scale;
			for (int j = 0; j < line.size; j++) {
				// Stored advances are for the normal size, so title characters are widened by the
				// same factor.
				float w = line.charWidth[j] * scale;
				long pos = line.textPos[j];
				int color = font.color;
				boolean selected = sel != null && sel.in(pos);
				// Selection wins over annotation, and the highlight spans the advance plus
				// wordGap, one text size high.
				if (selected) {
					fillPaint.setColor(theme.selTheme.bkgColor);
					canvas.drawRect(x, y, x + w + line.wordGap, y + textSize, fillPaint);
					color = theme.selTheme.txtColor;
				} else if (notes != null && notes.intersect(pos) != null) {
					fillPaint.setColor(theme.selTheme.annoBkgColor);
					canvas.drawRect(x, y, x + w + line.wordGap, y + textSize, fillPaint);
				}
				char ch = line.text[j];
				// Plain and ideographic spaces are not drawn, but they still move x on.
				if (ch != ' ' && ch != '\u3000') {
					paint.setColor(color);
					canvas.drawText(line.text, j, 1, x, baseline, paint);
				}
				if (links != null && links.intersect(pos) != null) {
					paint.setColor(color);
					// Links are underlined 2 px below the baseline, in the character's colour.
					canvas.drawLine(x, baseline + 2, x + w + line.wordGap, baseline + 2, paint);
				}
				x += w + line.wordGap;
			}
			y += lineHeight;
		}
		// The size goes back to normal so that later getWidth calls measure the same way as the
		// cached ones.
		paint.setTextSize(font.size);
	}

	/** Title on the left; reading percent, time and battery on the right. */
	private void drawInfo(Canvas canvas, ViewerSetting setting) {
		InfoArea info = setting.infoArea;
		Rect rc = setting.getTextArea(true);
		int bottom = rc.bottom;
		int top = bottom - info.height();
		// Nothing is drawn when the clip lies wholly above or below the info strip.
		if (canvas.getClipBounds(clipRc) && (clipRc.bottom < top || clipRc.top > bottom)) {
			return;
		}
		Paint p = infoPaint;
		p.setTextSize(info.infoFontSize);
		p.setColor(setting.txtTheme.font.color);
		// Alpha is set after setColor, because setColor replaces it.
		p.setAlpha(0xB0);
		float baseline = bottom - info.infoAreaRowGap / 2f - p.getFontMetrics().descent;

		String right = info.getPercentString() + "  " + info.getTimeString();
		float rightWidth = p.measureText(right);
		int batteryWidth = 0;
		if (info.showBatteryIcon) {
			// The icon is twice the font size wide, and its fill level is clamped to 0..100. With
			// size 12 at 50 percent, the fill is (24 - 5) * 0.5 = 9.5 px.
			batteryWidth = info.infoFontSize * 2;
			int h = info.infoFontSize;
			float bx = rc.right - batteryWidth;
			float by = baseline - h * 0.8f;
			p.setStyle(Paint.Style.STROKE);
			canvas.drawRect(bx, by, bx + batteryWidth - 3, by + h * 0.8f, p);
			canvas.drawRect(bx + batteryWidth - 3, by + h * 0.25f, bx + batteryWidth, by + h * 0.55f, p);
			p.setStyle(Paint.Style.FILL);
			float level = Math.max(0, Math.min(100, info.getBatteryLifePercent())) / 100f;
			canvas.drawRect(bx + 1, by + 1, bx + 1 + (batteryWidth - 5) * level, by + h * 0.8f - 1, p);
			batteryWidth += info.infoFontSize / 2;
		}
		canvas.drawText(right, rc.right - batteryWidth - rightWidth, baseline, p);

		String title = info.getBookTitle();
		if (title != null && title.length() > 0) {
			// The title gets the width the right side leaves, less one font size of space.
			// breakText counts the characters that fit, and a negative room becomes 0.
			float room = rc.width() - rightWidth - batteryWidth - info.infoFontSize;
			int n = p.breakText(title, true, Math.max(0, room), null);
			canvas.drawText(title, 0, n, rc.left, baseline, p);
		}
	}

	private static Typeface createTypeface(TextFont font) {
		Typeface tf = Typeface.DEFAULT;
		try {
			if (!font.isSystemFont()) {
				tf = Typeface.createFromFile(font.name.substring(7));
			} else if ("Serif".equalsIgnoreCase(font.name)) {
				tf = Typeface.SERIF;
			} else if ("Sans".equalsIgnoreCase(font.name) || "Sans Serif".equalsIgnoreCase(font.name)) {
				tf = Typeface.SANS_SERIF;
			} else if ("Monospace".equalsIgnoreCase(font.name)) {
				tf = Typeface.MONOSPACE;
			}
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}
}
