// Stand-in for the SDN controller SDK: com.hp.util.Interval.
package com.hp.util;

/**
 * Interval of comparable values between two end points.
 */
public final class Interval<T extends Comparable<? super T>> {

    private final T start;
    private final T end;

    private Interval(T start, T end) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("Interval end points must not be null");
        }
        if (start.compareTo(end) > 0) {
            throw new IllegalArgumentException("Interval start " + start + " is after end " + end);
        }
        this.start = start;
        this.end = end;
    }

    /** Interval holding both end points. */
    public static <T extends Comparable<? super T>> Interval<T> valueOfClosed(T start, T end) {
        return new Interval<>(start, end);
    }

    public boolean contains(T value) {
        return value != null && start.compareTo(value) <= 0 && end.compareTo(value) >= 0;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
