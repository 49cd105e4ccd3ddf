package com.hp.sdn.app.sentinel.collections;

/**
 * An immutable pair of values.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public final class UniformPair<A, B> {

    private final A first;
    private final B second;

    private UniformPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> UniformPair<A, B> newInstance(A first, B second) {
        return new UniformPair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
