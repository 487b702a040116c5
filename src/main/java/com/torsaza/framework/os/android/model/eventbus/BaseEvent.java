package com.torsaza.framework.os.android.model.eventbus;

/**
 * An event posted on the EventBus; the tag it is posted with tells what happened.
 */
public class BaseEvent {
}
