/*
 * Passes a single String value to a listener.
 */
package com.valberia.pm10.code.callback;

public interface StringCallback {
    void onString(String value);
}
