/*
 * Stand-in for AndroidEventBus's EventBus (org.simple.eventbus), which no registry serves: a small
 * working replacement. register() finds the object's @Subscriber methods (one parameter, in its
 * class and superclasses) and files each as the tree's SubscriberMethod; post(event, tag) calls every
 * registered method whose parameter type accepts the event and whose tag equals the tag, on the
 * thread its ThreadMode names; unregister() drops the object's subscriptions.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every subscription lives in one copy-on-write list, so post() walks a snapshot without locking
 * while register() and unregister() change it under the bus's lock. A second register() of the
 * same object adds nothing. A call queued for the main or async thread checks again that its
 * subscription is still listed. A subscriber's RuntimeException or Error is rethrown on the thread
 * running the call, so under POST it reaches the poster and skips the remaining subscribers; other
 * failures are only logged.
 */
public final class EventBus {
    private static final String TAG = "EventBus";
    private static volatile EventBus sDefault;

    /** One registered object and one of its subscriber methods. */
    private static final class Subscription {
        final Object subscriber;
        final SubscriberMethod method;

        Subscription(Object subscriber, SubscriberMethod method) {
            this.subscriber = subscriber;
            this.method = method;
        }
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "EventBus-async");
        t.setDaemon(true);
        return t;
    });

    public static EventBus getDefault() {
        if (sDefault == null) {
            synchronized (EventBus.class) {
                if (sDefault == null) {
                    sDefault = new EventBus();
                }
            }
        }
        return sDefault;
    }

    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (this) {
            for (Subscription s : subscriptions) {
                if (s.subscriber == subscriber) {
                    return; // already registered
                }
            }
            for (SubscriberMethod m : findSubscriberMethods(subscriber.getClass())) {
                subscriptions.add(new Subscription(subscriber, m));
            }
        }
    }

    public void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (this) {
            List<Subscription> gone = new ArrayList<Subscription>();
            for (Subscription s : subscriptions) {
                if (s.subscriber == subscriber) {
                    gone.add(s);
                }
            }
            subscriptions.removeAll(gone);
        }
    }

    public void post(Object event, String tag) {
        if (event == null) {
            return;
        }
        String postTag = tag == null ? EventType.DEFAULT_TAG : tag;
        for (final Subscription s : subscriptions) {
            if (!s.method.eventType.accepts(event.getClass(), postTag)) {
                continue;
            }
            deliver(s, event);
        }
    }

    private void deliver(final Subscription s, final Object event) {
        Runnable call = () -> invoke(s, event);
        switch (s.method.threadMode) {
            case POST:
                call.run();
                break;
            case ASYNC:
                asyncExecutor.execute(call);
                break;
            case MAIN:
            default:
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    call.run();
                } else {
                    mainHandler.post(call);
                }
                break;
        }
    }

    private void invoke(Subscription s, Object event) {
        // An object unregistered after the post was queued gets nothing.
        if (!subscriptions.contains(s)) {
            return;
        }
        try {
            s.method.method.invoke(s.subscriber, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            Log.e(TAG, "subscriber " + s.method.method + " failed", cause);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "subscriber " + s.method.method + " not accessible", e);
        }
    }

    /** The @Subscriber methods of the class and its superclasses; an overriding method counts once. */
    private static Set<SubscriberMethod> findSubscriberMethods(Class<?> cls) {
        Set<SubscriberMethod> found = new LinkedHashSet<SubscriberMethod>();
        // Stops at java., javax. and android. classes, so only the app's own hierarchy is searched
        // for @Subscriber methods.
        for (Class<?> c = cls; c != null && !isPlatformClass(c); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Subscriber annotation = method.getAnnotation(Subscriber.class);
                if (annotation == null || Modifier.isStatic(method.getModifiers()) || method.isBridge()) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1) {
                    Log.w(TAG, method + " is a @Subscriber but does not take exactly one event");
                    continue;
                }
                EventType type = new EventType(boxed(params[0]), annotation.tag());
                found.add(new SubscriberMethod(method, type, annotation.mode()));
            }
        }
        return found;
    }

    private static boolean isPlatformClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }

    private static Class<?> boxed(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
