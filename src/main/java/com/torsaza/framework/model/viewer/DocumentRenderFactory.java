/*
 * Keeps a static registry from an int document type to a render instance. The registry is shared
 * by every caller in the process. createRender returns the registered instance itself, or null,
 * and never builds a new one. Registering a type again replaces the earlier render.
 */
package com.torsaza.framework.model.viewer;

import android.util.SparseArray;

public final class DocumentRenderFactory {
    private static SparseArray<IDocumentRender> renderMap = new SparseArray<IDocumentRender>();

    public DocumentRenderFactory() {
        super();
    }

    public static IDocumentRender createRender(int txtType) {
        IDocumentRender render = renderMap.get(txtType);
        if(render == null) {
            return null;
        }

        return render;
    }

    public static void registerRender(int txtType, IDocumentRender render) {
        if(renderMap != null) {
            renderMap.put(txtType, render);
        }
    }

    public static void unregisterRender(int txtType) {
        if(renderMap != null) {
            renderMap.remove(txtType);
        }
    }
}
