package com.valberia.pm10;

import static org.junit.Assert.assertArrayEquals;

import com.valberia.pm10.code.bean.DeviceParameter;

import org.junit.Test;

/** The jobs on Pm10Device2 over USB, with a recorder that speaks the BLE dialect, and that dialect's rules. */
public class UsbBleJobsTest extends UsbJobsTest {

    @Override
    String name() {
        return "PM10-BLE";
    }

    @Override
    boolean bleDialect() {
        return true;
    }

    @Test
    public void unsupportedFirmwareFails() throws Exception {
        recorder.setFirmware(0, 0, 1);
        sdk.getDataInformation(DeviceParameter.DataType.ALL, events);
        events.expect("fail 255");
    }

    @Test
    public void packetOutOfSequenceIsAskedForAgain() throws Exception {
        recorder.skipNextPacket();
        sdk.getData(events);
        events.expect("complete");
        assertArrayEquals(LEAD, events.records.get(0).getEcgDataBean());
        // in a single read too, the group is asked for again and its first packet kept once
        recorder.skipNextPacket();
        sdk.getSingleData(1, events);
        events.expect("single");
        assertArrayEquals(LEAD, events.single.stream().mapToInt(Integer::intValue).toArray());
    }
}
