/*
 * Abstract transport that connects with a callback, disconnects and sends raw bytes, exposing
 * public connected and opened flags that both start false.
 */
package com.valberia.pm10.code.base;

import com.valberia.pm10.code.callback.ConnectCallback;

public abstract class CommunicationManager {
    public boolean connected = false;
    public boolean opened = false;

    public abstract void connect(ConnectCallback callback);

    public abstract void disconnect();

    public abstract void sendData(byte[] data);
}
