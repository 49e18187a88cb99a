package com.valberia.pm10.stub;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;

/**
 * STAND-IN, not product code: Robolectric's server socket, which also tells {@link StandInRecorder} that the SDK is
 * waiting for a recorder to connect back, so that the recorder can connect to it.
 */
@Implements(BluetoothServerSocket.class)
public class ShadowRecorderServerSocket extends ShadowBluetoothServerSocket {
    static volatile ShadowRecorderServerSocket listening;

    @Implementation
    @Override
    protected BluetoothSocket accept(int timeout) throws IOException {
        listening = this;
        return super.accept(timeout);
    }
}
