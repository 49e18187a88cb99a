/*
 * Receives ValberiaSdk BLE search events: named scan results, completion, and error codes.
 */
package com.valberia.pm10.code.callback;

import android.bluetooth.le.ScanResult;

public interface BluetoothSearchCallback {


    void onScanComplete();

    void onScanResult(ScanResult result);

    void onScanError(int index);




}
