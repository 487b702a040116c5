/*
 * Stand-in for FBReader's ColorProfile (org.geometerplus.fbreader; not served by any registry): the
 * stored colour the plain renderer draws text with. Part of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.options.ZLColorOption;
import org.geometerplus.zlibrary.core.util.ZLColor;

public final class ColorProfile {
    public final ZLColorOption RegularTextOption = new ZLColorOption("Colors", "Text", new ZLColor(0xFF000000));
}
