/*
 * Receives one SDK call's result, where the tests read 200 as success.
 */
package com.vellatia.sdk.external;

/**
 * Result of an SDK call: a code and a message.
 */
public interface Callback {
    void onResult(int code, String message);
}
