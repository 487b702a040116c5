/*
 * Stand-in for FBReader's PageTurningOptions (org.geometerplus.fbreader; not served by any
 * registry): the stored page-turn effect. The plain renderer keeps the choice but turns pages
 * without an effect. Part of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.options.ZLEnumOption;
import org.geometerplus.zlibrary.core.view.ZLView;

public final class PageTurningOptions {
    public final ZLEnumOption<ZLView.Animation> Animation_2 =
            new ZLEnumOption<ZLView.Animation>("Options", "Animation", ZLView.Animation.slide);
}
