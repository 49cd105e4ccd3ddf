package com.hp.sdn.app.sentinel.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A single-use iterator over a source iterator that can also be used in a for-each loop.
 *
 * @param <T> element type
 */
public class FuncIterator<T> implements Iterator<T>, Iterable<T> {

    private final Iterator<? extends T> source;

    public FuncIterator(Iterator<? extends T> source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public T next() {
        return source.next();
    }

    /** Returns this iterator itself: it can be traversed once only. */
    @Override
    public Iterator<T> iterator() {
        return this;
    }

    /**
     * Skips the first {@code start} elements and returns an iterator over at most {@code size}
     * of the following ones. Consumes this iterator.
     */
    public FuncIterator<T> slice(int start, int size) {
        if (start < 0 || size < 0) {
            throw new IllegalArgumentException("Parameter start and size must not be negative");
        }
        for (int i = 0; i < start && source.hasNext(); i++) {
            source.next();
        }
        return new FuncIterator<>(new Iterator<T>() {
            private int left = size;

            @Override
            public boolean hasNext() {
                return left > 0 && source.hasNext();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                left--;
                return source.next();
            }
        });
    }
}
