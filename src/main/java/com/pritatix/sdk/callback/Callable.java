package com.pritatix.sdk.callback;

/**
 * One-method callback used throughout the SDK to hand a result back to the caller.
 *
 * @param <T> type of the result
 */
public interface Callable<T> {

    void call(T t);
}
