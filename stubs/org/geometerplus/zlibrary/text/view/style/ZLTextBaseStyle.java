/*
 * Stand-in for FBReader's ZLTextBaseStyle (org.geometerplus.zlibrary; not served by any registry):
 * the stored font size (pixels), line space (tenths of the font size: 12 is 1.2 lines) and boldness
 * the plain renderer lays text out with. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLBooleanOption;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public final class ZLTextBaseStyle {
    public final ZLIntegerRangeOption FontSizeOption;
    public final ZLIntegerRangeOption LineSpaceOption;
    public final ZLBooleanOption BoldOption;

    ZLTextBaseStyle(int defaultFontSize) {
        FontSizeOption = new ZLIntegerRangeOption("Style", "Base:fontSize", 5, 200, defaultFontSize);
        LineSpaceOption = new ZLIntegerRangeOption("Style", "Base:lineSpacing", 5, 40, 12);
        BoldOption = new ZLBooleanOption("Style", "Base:bold", false);
    }
}
