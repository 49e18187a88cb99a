/*
 * Confirms that setParameter succeeded; failures arrive through the inherited onFail.
 */
package com.valberia.pm10.code.callback;

public interface SetDeviceParameterCallback extends CommunicateFailCallback {


    void onSuccess();


}
