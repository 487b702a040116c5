/*
 * Stand-in for FBReader's FBAction (org.geometerplus.fbreader; not served by any registry): a named
 * action of the reader (turn page, show menu, selection panel, follow link), registered with
 * FBReaderApp.addAction and started by FBReaderApp.runAction. Part of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.fbreader;

public abstract class FBAction {
    protected final FBReaderApp Reader;

    public FBAction(FBReaderApp fbreader) {
        Reader = fbreader;
    }

    public boolean isEnabled() {
        return true;
    }

    protected abstract void run(Object... params);
}
