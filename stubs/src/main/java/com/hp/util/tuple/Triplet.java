// Stand-in for the SDN controller SDK: com.hp.util.tuple.Triplet.
package com.hp.util.tuple;

import java.util.Objects;

/**
 * Immutable triplet of values, compared by value.
 */
public final class Triplet<A, B, C> {

    private final A first;
    private final B second;
    private final C third;

    private Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triplet<A, B, C> valueOf(A first, B second, C third) {
        return new Triplet<>(first, second, third);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triplet)) {
            return false;
        }
        Triplet<?, ?, ?> t = (Triplet<?, ?, ?>) o;
        return Objects.equals(first, t.first) && Objects.equals(second, t.second)
                && Objects.equals(third, t.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
