package com.torsaza.framework.os.android.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, oldest first. Each screen pushes itself when it is built and removes
 * itself when it is destroyed; popAllActivityUntilCls goes back to a screen by closing the ones
 * above it.
 */
public final class ActivityStack {
    private static final ActivityStack INSTANCE = new ActivityStack();
    private final List<Activity> stack = new ArrayList<Activity>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void pushActivity(Activity act) {
        if (act != null) {
            stack.remove(act);
            stack.add(act);
        }
    }

    public synchronized void removeActivity(Activity act) {
        stack.remove(act);
    }

    /** The screen pushed last, or null. */
    public synchronized Activity currentActivity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Finishes every screen above the topmost one of class cls, which stays open. When no screen
     * of that class is open, every screen is finished.
     */
    public void popAllActivityUntilCls(Class<?> cls) {
        List<Activity> toClose = new ArrayList<Activity>();
        synchronized (this) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity act = stack.get(i);
                if (act.getClass().equals(cls)) {
                    break;
                }
                toClose.add(act);
            }
            stack.removeAll(toClose);
        }
        for (Activity act : toClose) {
            if (!act.isFinishing()) {
                act.finish();
            }
        }
    }

    public synchronized int size() {
        return stack.size();
    }
}
