package com.hp.sdn.app.sentinel.data;

/**
 * Outcome of an operation on one item: the item and, when it failed, the reason.
 *
 * @param <T> type of the item
 */
public class Result<T> {

    private final T item;
    private final String failure;

    /** Creates a result; a null failure means success. */
    public Result(T item, String failure) {
        this.item = item;
        this.failure = failure;
    }

    public T getId() {
        return item;
    }

    public boolean isSuccess() {
        return failure == null;
    }

    /** Returns the failure reason, null on success. */
    public String failure() {
        return failure;
    }
}
