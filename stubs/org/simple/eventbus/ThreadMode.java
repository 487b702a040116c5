/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: the thread a
 * @Subscriber method runs on. Part of the small working EventBus replacement in stubs/.
 */
package org.simple.eventbus;

public enum ThreadMode {
    /** On the main (UI) thread: directly when posted there, else through the main looper. */
    MAIN,
    /** On the thread that posts. */
    POST,
    /** On a background thread of the bus. */
    ASYNC
}
