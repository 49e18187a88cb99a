/*
 * Delivers the DeviceParameter read by getParameter, or a failure through onFail.
 */
package com.valberia.pm10.code.callback;

import com.valberia.pm10.code.bean.DeviceParameter;

public interface GetDeviceParameterCallback extends CommunicateFailCallback {

    void onSuccess(DeviceParameter deviceParameter);

}
