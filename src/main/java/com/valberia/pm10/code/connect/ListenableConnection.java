/*
 * Declares start and stop for transports that listen for a remote device connecting back.
 */
package com.valberia.pm10.code.connect;

import com.valberia.pm10.code.callback.ListenRemoteDeviceCallback;

/**
 * 可监听远程设备回连的通信方式
 */
public interface ListenableConnection {

    void startListening(ListenRemoteDeviceCallback callback);

    void stopListening();
}
