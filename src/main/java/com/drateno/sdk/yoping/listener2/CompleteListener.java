/*
 * Callback with no arguments, signalling that an operation has completed.
 */
package com.drateno.sdk.yoping.listener2;

public interface CompleteListener {
    void onComplete();
}
