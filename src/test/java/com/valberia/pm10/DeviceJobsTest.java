package com.valberia.pm10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.EcgData;
import com.valberia.pm10.code.connect.ValberiaSdk;
import com.valberia.pm10.stub.StandInRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Each job after connecting, through ValberiaSdk, against the stand-in recorder; one subclass for each device
 * class and link. The recorder holds an uploaded one-lead record and a two-lead record not yet uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceJobsTest {
    static final int[] LEAD = wave(250, 8000);
    static final int[] LEAD_I = wave(130, 7000);
    static final int[] LEAD_II = wave(130, 9000);

    final Events events = new Events();
    ValberiaSdk sdk;
    StandInRecorder recorder;

    /** The recorder's name on this link. */
    abstract String name();

    /** Connects the SDK to the recorder over this class's link. */
    abstract void connect() throws Exception;

    /** Whether the link speaks the BLE dialect, which sends a record as its first lead. */
    abstract boolean bleDialect();

    @Before
    public void setUp() throws Exception {
        sdk = new ValberiaSdk(RuntimeEnvironment.getApplication());
        recorder = new StandInRecorder(name());
        recorder.addRecord(true, LEAD);
        recorder.addRecord(false, LEAD_I, LEAD_II);
        connect();
    }

    @After
    public void tearDown() {
        sdk.init(false);
        sdk.disconnect();
    }

    @Test
    public void getDataDeliversEveryRecordWithRisingProgress() throws Exception {
        sdk.getData(events);
        events.expect("complete");
        assertEquals(2, events.records.size());
        assertArrayEquals(LEAD, events.records.get(0).getEcgDataBean());
        int[] second = events.records.get(1).getEcgDataBean();
        if (bleDialect()) {
            assertArrayEquals(LEAD_I, second);
        } else {
            for (int i = 0; i < LEAD_I.length; i++) {
                assertEquals(LEAD_I[i], second[i * 6]);
                assertEquals(LEAD_II[i], second[i * 6 + 1]);
                assertEquals(LEAD_II[i] - LEAD_I[i] + 16384, second[i * 6 + 2]);
            }
        }
        List<Integer> percents = new ArrayList<>();
        for (int record = 0; record < 2; record++) {
            for (int percent = 1; percent <= 100; percent++) percents.add(percent);
        }
        assertEquals(percents, events.progress);
        // the download stopped its receive thread, but over USB in the 64-byte dialect, whose last frame is answered
        if (bleDialect() || !(this instanceof UsbJobsTest)) assertFalse(receiveThreadRuns());
        // the download left the device free, its counters back at the start
        sdk.getData(events);
        events.expect("complete");
        assertEquals(4, events.records.size());
        assertArrayEquals(LEAD, events.records.get(2).getEcgDataBean());
    }

    @Test
    public void aSilentRecorderFailsTheJobToItsCallerAndLeavesTheDeviceFree() throws Exception {
        recorder.silenceFrom(0);
        sdk.getData(events);
        events.expectFail();
        // silent once the list has begun: past the count in the 64-byte dialect, at the handshake in the BLE one
        recorder.silenceFrom(bleDialect() ? 0x82 : 0xFE);
        Events information = new Events();
        sdk.getDataInformation(DeviceParameter.DataType.ALL, information);
        information.expectFail();
        recorder.silenceFrom(-1);
        sdk.getData(events);
        events.expect("complete");
        assertEquals(2, events.records.size());
    }

    @Test
    public void getDataDeletesTheRecordsWhenSoSet() throws Exception {
        sdk.init(true);
        sdk.getData(events);
        events.expect(bleDialect() ? "complete" : "deleteSuccess");
        assertEquals(2, events.records.size());
        assertEquals(0, recorder.recordCount());
    }

    @Test
    public void getDataInformationListsAllOrTheNotYetUploadedRecords() throws Exception {
        sdk.getDataInformation(DeviceParameter.DataType.ALL, events);
        events.expect("list");
        assertEquals(2, events.list.size());
        EcgData second = events.list.get(1);
        assertEquals(2, second.getOrderNumber());
        assertEquals(LEAD_I.length, second.getSize());
        assertEquals(1, second.getLeadNumber());
        sdk.getDataInformation(DeviceParameter.DataType.UPLOAD, events);
        events.expect("list");
        assertEquals(1, events.list.size());
        assertEquals(LEAD_I.length, events.list.get(0).getSize());
    }

    @Test
    public void getSingleDataReadsOneRecord() throws Exception {
        List<Integer> expected = new ArrayList<>();
        for (int sample : LEAD) expected.add(sample);
        for (int read = 0; read < 2; read++) {
            sdk.getSingleData(1, events);
            events.expect("single");
            assertEquals(expected, events.single);
        }
    }

    @Test
    public void setParameterIsReadBack() throws Exception {
        DeviceParameter parameter = new DeviceParameter();
        parameter.setDeviceDisplayLanguage(DeviceParameter.DeviceDisplayLanguage.GERMAN);
        parameter.setDeviceSaveDuration(DeviceParameter.DeviceSaveDuration.THIRTYSECONDS);
        parameter.setDeviceHeartbeatSound(DeviceParameter.DeviceHeartbeatSound.CLOSE);
        parameter.setDeviceShieldingAnalysis(DeviceParameter.DeviceShieldingAnalysis.YES);
        parameter.setDeviceOrientation(DeviceParameter.DeviceOrientation.LANDSCAPE_LEFT_SIDE);
        parameter.setDeviceheartSlowThreshold(45);
        parameter.setDeviceheartHurryThreshold(180);
        sdk.setParameter(parameter, events);
        events.expect("success");
        sdk.getParameter(events);
        events.expect("parameter");
        DeviceParameter read = events.parameter;
        assertEquals(DeviceParameter.DeviceDisplayLanguage.GERMAN, read.getDeviceDisplayLanguage());
        assertEquals(DeviceParameter.DeviceSaveDuration.THIRTYSECONDS, read.getDeviceSaveDuration());
        assertEquals(DeviceParameter.DeviceHeartbeatSound.CLOSE, read.getDeviceHeartbeatSound());
        assertEquals(DeviceParameter.DeviceShieldingAnalysis.YES, read.getDeviceShieldingAnalysis());
        assertEquals(DeviceParameter.DeviceOrientation.LANDSCAPE_LEFT_SIDE, read.getDeviceOrientation());
        assertEquals(45, read.getDeviceheartSlowThreshold());
        assertEquals(180, read.getDeviceheartHurryThreshold());
    }

    @Test
    public void deleteDataDeletesByOrderNumber() throws Exception {
        sdk.deleteData(DeviceParameter.DataType.ORDERNUMBER, 1, events);
        events.expect("success");
        assertEquals(1, recorder.recordCount());
        assertFalse(recorder.isUploaded(0));
    }

    @Test
    public void resetStopsTheRecorder() throws Exception {
        sdk.reset();
        for (int i = 0; i < 200 && !recorder.commandsReceived().contains(0x80); i++) Thread.sleep(10);
        assertTrue(recorder.commandsReceived().contains(0x80));
    }

    /** setParameter refuses a slow threshold outside 25..299, or not below the fast one. */
    void assertThresholdsRefused() throws Exception {
        DeviceParameter parameter = new DeviceParameter();
        parameter.setDeviceheartSlowThreshold(20);
        sdk.setParameter(parameter, events);
        events.expect("fail 1");
        parameter.setDeviceheartSlowThreshold(120);
        sdk.setParameter(parameter, events);
        events.expect("fail 1");
        assertFalse(recorder.commandsReceived().contains(bleDialect() ? 0x85 : 0x83));
    }

    /** Whether a receive thread of the SDK still runs after a second. */
    static boolean receiveThreadRuns() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getClass().getSimpleName().equals("ReceiveThread"))) return false;
            Thread.sleep(10);
        }
        return true;
    }

    static int[] wave(int size, int base) {
        int[] samples = new int[size];
        for (int i = 0; i < size; i++) {
            samples[i] = base + (int) (400 * Math.sin(i / 8.0));
        }
        return samples;
    }
}
