package com.torsaza.framework.model.viewer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listener list of a viewer. KJViewer extends it and fires its events through it; each fire
 * method calls the matching method of every listener, in the order they were added. A listener
 * may add or remove listeners while an event is delivered (a document that closes removes itself,
 * the next one adds itself); that change applies from the next event on.
 */
public class KJViewerEventSwitch {
    private final CopyOnWriteArrayList<IKJViewerEventListener> listeners = new CopyOnWriteArrayList<IKJViewerEventListener>();

    /**
     * A listener already in the list is not added twice.
     */
    public void addListener(IKJViewerEventListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(IKJViewerEventListener listener) {
        listeners.remove(listener);
    }

    public void fireChangeFileEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeFile(args);
        }
    }

    public void fireChangeInnerFile(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeInnerFile(args);
        }
    }

    public void fireChangeInfoEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeInfo(args);
        }
    }

    public void fireChangeBatteryInfoEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeBatteryInfo(args);
        }
    }

    public void fireNavigationFailedEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onNavigationFailed(args);
        }
    }

    public void fireChangeScreenModeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeScreenMode(args);
        }
    }

    public void fireChangeScrollModeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeScrollMode(args);
        }
    }

    public void fireChangeThemeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeTheme(args);
        }
    }

    public void fireChangeWorkAreaSizeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeWorkAreaSize(args);
        }
    }

    public void fireOpenFileFailedEvent(KJViewerOpenFileFailedEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onOpenFileFailed(args);
        }
    }

    public void fireEndOfFileEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onEndOfFile(args);
        }
    }

    public void fireBeginOfFileEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onBeginOfFile(args);
        }
    }

    public void fireQuickAdjustment(KJViewerQuickAdjustmentEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onQuickAdjustment(args);
        }
    }

    public void fireAniRefreshEvent(KJViewerAniRefreshEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onAniRefresh(args);
        }
    }
}
