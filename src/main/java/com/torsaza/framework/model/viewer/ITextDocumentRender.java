package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.viewer.config.ViewerSetting;

/**
 * Render of text documents. Page layout measures characters through it: iniFontEnv selects the
 * setting's text font before a page is laid out, restoreFontEnv ends that, and getWidth gives a
 * character's advance in pixels.
 */
public interface ITextDocumentRender extends IDocumentRender {
    void iniFontEnv(ViewerSetting setting);

    void restoreFontEnv(ViewerSetting setting);

    byte getWidth(char ch);
}
