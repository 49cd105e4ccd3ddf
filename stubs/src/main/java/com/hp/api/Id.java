// Stand-in for the SDN controller SDK: com.hp.api.Id, a typed identifier of an entity.
package com.hp.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifier of an entity of type {@code T} holding a value of type {@code V}; compared by value.
 */
public final class Id<T, V extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final V value;

    private Id(V value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public static <T, V extends Serializable> Id<T, V> valueOf(V value) {
        return new Id<>(value);
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && value.equals(((Id<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
