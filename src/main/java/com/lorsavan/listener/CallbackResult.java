/*
 * Single-method callback that reports whether an operation succeeded, as true or false.
 */
package com.lorsavan.listener;

public interface CallbackResult {

    void onResult(boolean result);
}
