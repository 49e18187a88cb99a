package com.valberia.pm10.code.callback;

/**
 * Only a Pm10Device gets this callback attached; creation failures still report 0 or 1.
 */
public interface ListenRemoteDeviceCallback {

    /**
     * 监听回连状态
     * @param index 0: 创建设备失败 1: 创建通信方式失败
     */
    void onListenRemoteStatus(int index);

}
