package com.torsaza.framework.model.viewer;

/**
 * The surface a document is drawn on. The model draws nothing itself; each platform render casts
 * the display to its own kind (on Android, AndroidDisplay, which holds the Canvas).
 */
public interface IDisplay {
}
