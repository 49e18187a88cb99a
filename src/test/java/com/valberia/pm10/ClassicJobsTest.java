package com.valberia.pm10;

import org.junit.Test;

/** The jobs on Pm10Device over RFCOMM. */
public class ClassicJobsTest extends DeviceJobsTest {

    @Override
    String name() {
        return "PM10-0001";
    }

    @Override
    boolean bleDialect() {
        return false;
    }

    @Override
    void connect() throws Exception {
        sdk.connectClassic(recorder.classicDevice("00:11:22:33:44:02"), events);
        events.expect("connect 3");
    }

    @Test
    public void refusesHeartRateThresholdsOutOfRange() throws Exception {
        assertThresholdsRefused();
    }
}
