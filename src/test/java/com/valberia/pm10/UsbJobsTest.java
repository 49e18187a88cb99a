package com.valberia.pm10;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.valberia.pm10.code.bean.DeviceParameter;

import org.junit.Test;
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

    @Test
    public void aSilentRecorderFailsEachRequestToItsCaller() throws Exception {
        recorder.silenceFrom(0);
        sdk.getParameter(events);
        events.expect("fail 8454400");
        sdk.setParameter(new DeviceParameter(), events);
        events.expect("fail 8454400");
        sdk.getDataInformation(DeviceParameter.DataType.ALL, events);
        events.expect("fail 8454400");
        sdk.getSingleData(1, events);
        events.expect("fail 8454400");
        if (bleDialect()) {
            recorder.silenceFrom(0x82);
            sdk.getSingleData(1, events);
            events.expect("fail 8519936");
        }
    }
}
