/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: marks a method of a
 * registered object that takes one parameter, the event. It receives posts whose event is an
 * instance of that parameter type and whose tag equals tag(). Part of the EventBus replacement.
 */
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
    String tag() default EventType.DEFAULT_TAG;

    ThreadMode mode() default ThreadMode.MAIN;
}
