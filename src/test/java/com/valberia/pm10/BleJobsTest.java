package com.valberia.pm10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.ValberiaBluetoothType;

import org.junit.Test;

/** The jobs on Pm10BleDevice over GATT, and the rules that only the BLE dialect has. */
public class BleJobsTest extends DeviceJobsTest {

    @Override
    String name() {
        return "PM10-BLE";
    }

    @Override
    boolean bleDialect() {
        return true;
    }

    @Override
    void connect() throws Exception {
        sdk.connectBle(recorder.bleDevice("00:11:22:33:44:01", ValberiaBluetoothType.TYPE_FF), events);
        events.expect("connect 3");
    }

    @Test
    public void refusesHeartRateThresholdsOutOfRange() throws Exception {
        assertThresholdsRefused();
    }

    @Test
    public void unsupportedFirmwareFails() throws Exception {
        recorder.setFirmware(0, 0, 1);
        sdk.deleteData(DeviceParameter.DataType.ALL, 0, events);
        events.expect("fail 255");
        assertEquals(2, recorder.recordCount());
    }

    @Test
    public void badChecksumFails() throws Exception {
        recorder.corruptNextChecksum(0xF3);
        sdk.getData(events);
        events.expect("fail 256");
        recorder.corruptNextChecksum(0xE0);
        Events information = new Events();
        sdk.getDataInformation(DeviceParameter.DataType.ALL, information);
        information.expect("fail 256");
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
