/*
 * Reports that deleteData succeeded; failures arrive through the inherited onFail.
 */
package com.valberia.pm10.code.callback;

public interface DeleteDataCallback extends CommunicateFailCallback {
    void onSuccess();
}
