package com.valberia.pm10.code.callback;

/**
 * Connect and USB open outcomes are reported as integer codes rather than exceptions.
 */
public interface ConnectCallback {

    /**
     * 连接状态
     *
     * @param index 0: 创建设备失败 1: 创建通信方式失败
     */
    void onConnectStatus(int index);

    /**
     * 打开连接通道
     *
     * @param index 0: 设备已处于打开状态 1: UsbManager为空 2: USB设备为空 3: 回调为空 4: 创建设备或通信方式失败
     */
    void onOpenStatus(int index);

}
