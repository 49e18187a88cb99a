package com.valberia.pm10.code.callback;

/**
 * Shared failure hook; ValberiaSdk calls it when a request is made without a connected device.
 */
public interface CommunicateFailCallback {


    /**
     * 通信失败回调
     *
     * @param index 0: 设备未连接
     */
    void onFail(int index);

}
