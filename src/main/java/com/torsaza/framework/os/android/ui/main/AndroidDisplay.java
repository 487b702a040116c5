package com.torsaza.framework.os.android.ui.main;

import android.graphics.Canvas;
import android.view.View;

import com.torsaza.framework.model.viewer.IDisplay;

/**
 * The Android display a document is drawn on: the canvas of the view being painted. The view
 * sets it with init before each KJViewer.draw.
 */
public class AndroidDisplay implements IDisplay {
    public View view;
    public Canvas canvas;

    public void init(View view, Canvas canvas) {
        this.view = view;
        this.canvas = canvas;
    }
}
