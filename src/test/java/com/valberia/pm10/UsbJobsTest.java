package com.valberia.pm10;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/** The jobs on Pm10Device2 over USB, with a recorder that speaks the 64-byte dialect. */
public class UsbJobsTest extends DeviceJobsTest {

    @Override
    String name() {
        return "PM10-HID";
    }

    @Override
    boolean bleDialect() {
        return false;
    }

    @Override
    void connect() throws Exception {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        sdk.open(usbManager, recorder.plugUsb(0x3458), events);
        events.expect("open 5");
    }
}
