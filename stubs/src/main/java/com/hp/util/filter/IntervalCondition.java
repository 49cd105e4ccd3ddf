// Stand-in for the SDN controller SDK: com.hp.util.filter.IntervalCondition.
package com.hp.util.filter;

import com.hp.util.Interval;

/**
 * Filter condition on a value with respect to an interval.
 */
public final class IntervalCondition<T extends Comparable<? super T>> {

    /** How a value must relate to the interval. */
    public enum Mode {
        /** The value lies in the interval. */
        IN
    }

    private final Interval<T> interval;
    private final Mode mode;

    public IntervalCondition(Interval<T> interval, Mode mode) {
        this.interval = interval;
        this.mode = mode;
    }

    /** Whether the value meets the condition. */
    public boolean matches(T value) {
        return mode == Mode.IN && interval.contains(value);
    }
}
