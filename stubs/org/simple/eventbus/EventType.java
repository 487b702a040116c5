/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: the key a
 * subscription is filed under, the event's parameter class and the tag. The tree's SubscriberMethod
 * holds one. Part of the EventBus replacement.
 */
package org.simple.eventbus;

public final class EventType {
    /** The tag of a @Subscriber that names none. */
    public static final String DEFAULT_TAG = "default_tag";

    public final Class<?> paramClass;
    public final String tag;

    public EventType(Class<?> paramClass, String tag) {
        this.paramClass = paramClass;
        this.tag = tag == null ? DEFAULT_TAG : tag;
    }

    /** True when an event of this class, posted with this tag, is for a subscription of this type. */
    boolean accepts(Class<?> eventClass, String postTag) {
        return tag.equals(postTag) && paramClass.isAssignableFrom(eventClass);
    }

    @Override
    public int hashCode() {
        return 31 * paramClass.hashCode() + tag.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EventType)) {
            return false;
        }
        EventType other = (EventType) obj;
        return paramClass.equals(other.paramClass) && tag.equals(other.tag);
    }

    @Override
    public String toString() {
        return "EventType [paramClass=" + paramClass.getName() + ", tag=" + tag + "]";
    }
}
