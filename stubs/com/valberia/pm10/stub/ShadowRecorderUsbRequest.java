package com.valberia.pm10.stub;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN, not product code: Robolectric's USB request, which hands the plugged-in {@link StandInRecorder} the
 * SDK's reports and the request's pipe once the SDK reads from the recorder. The recorder writes its reports into
 * that pipe itself, so that it can flush them: Robolectric's own writer does not, and its reader then waits a second.
 */
@Implements(UsbRequest.class)
public class ShadowRecorderUsbRequest extends ShadowUsbRequest {
    static volatile StandInRecorder recorder;

    @Implementation
    @Override
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        boolean initialized = super.initialize(connection, endpoint);
        if (recorder != null) {
            recorder.serveUsb(shadowOf(connection).getOutgoingDataStream(),
                    ReflectionHelpers.getField(this, "incomingDataPipedOutputStream"));
        }
        return initialized;
    }
}
