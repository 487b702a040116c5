/*
 * Holds one int and one String, copied once from a Builder when the event is constructed, with no
 * setters afterwards; a value the Builder never set stays 0 or null. Each Builder setter returns
 * the same Builder, so calls chain before build().
 */
package com.torsaza.framework.os.android.model.eventbus;

/**
 * An event carrying a number and a text (e.g. tag "refreshBookshelf" with 1 and "preloadBooks"),
 * made with its Builder.
 */
public class BaseEventNew extends BaseEvent {

    private final int intValue;
    private final String stringValue;

    private BaseEventNew(Builder builder) {
        this.intValue = builder.intValue;
        this.stringValue = builder.stringValue;
    }

    public int getInt() {
        return intValue;
    }

    public String getString() {
        return stringValue;
    }

    public static class Builder {
        private int intValue;
        private String stringValue;

        public Builder withInt(int value) {
            this.intValue = value;
            return this;
        }

        public Builder withString(String value) {
            this.stringValue = value;
            return this;
        }

        /**
         * Each call makes a new event from the Builder's current values, so one Builder can
         * produce several events.
         */
        public BaseEventNew build() {
            return new BaseEventNew(this);
        }
    }
}
