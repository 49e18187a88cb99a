package com.valberia.pm10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.valberia.pm10.code.Pm10Device;
import com.valberia.pm10.code.Pm20Model;
import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.DeviceType;
import com.valberia.pm10.code.bean.ValberiaBluetoothType;
import com.valberia.pm10.code.connect.ValberiaSdk;
import com.valberia.pm10.stub.StandInRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Finding recorders, telling their type, and each way of reaching one, through ValberiaSdk. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Events events = new Events();
    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private ValberiaSdk sdk;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        sdk = new ValberiaSdk(context);
    }

    @After
    public void tearDown() {
        sdk.setConnectTimeout(0);
        sdk.disconnect();
    }

    @Test
    public void scanFindsRecordersUntilTheDurationEnds() throws Exception {
        StandInRecorder recorder = new StandInRecorder("PM10-BLE");
        BluetoothDevice device = recorder.bleDevice("00:11:22:33:44:10", ValberiaBluetoothType.TYPE_FF);
        recorder.advertise(device);
        sdk.startBluetoothSearch(events, 300);
        events.expect("scan");
        assertEquals(device, events.scanned.get(0).getDevice());
        events.expect("scanComplete");
    }

    @Test
    public void stopBluetoothSearchEndsAScanWithoutDuration() throws Exception {
        sdk.startBluetoothSearch(events, 0);
        sdk.stopBluetoothSearch();
        events.expect("scanComplete");
    }

    @Test
    public void scanReportsBluetoothOffOrMissing() throws Exception {
        shadowOf(adapter).setEnabled(false);
        sdk.startBluetoothSearch(events, 300);
        events.expect("scanError 1");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        new ValberiaSdk(context).startBluetoothSearch(events, 300);
        events.expect("scanError 0");
    }

    @Test
    public void scanStoppedWhileBluetoothIsOffStartsAgain() throws Exception {
        sdk.startBluetoothSearch(events, 300);
        shadowOf(adapter).setEnabled(false);
        events.expect("scanError 1");
        shadowOf(adapter).setEnabled(true);
        sdk.startBluetoothSearch(events, 300);
        events.expect("scanComplete");
    }

    @Test
    public void typeComesFromTheLongestNamePrefix() {
        assertTrue(sdk.defineBTPrefix(DeviceType.PM20, "PM10X"));
        assertTrue(sdk.defineBTPrefix(DeviceType.PM10, new String[] {"ECG1", "ECG2"}));
        assertFalse(sdk.defineBTPrefix(DeviceType.PM10, "PM20"));
        assertFalse(sdk.defineBTPrefix(DeviceType.PM10, new String[] {""}));
        assertNull(classicDeviceFor("HR-01"));
        assertEquals(Pm10Device.class, classicDeviceFor("NX-01").getClass());
        assertEquals(Pm10Device.class, classicDeviceFor("ECG2-01").getClass());
        assertEquals(Pm20Model.class, classicDeviceFor("PM20-01").getClass());
        assertEquals(Pm20Model.class, classicDeviceFor("PM10X-01").getClass());
    }

    @Test
    public void connectByTypeReachesBleAndClassicRecorders() throws Exception {
        sdk.connect(new StandInRecorder("PM10-BLE").bleDevice("00:11:22:33:44:11", ValberiaBluetoothType.TYPE_49), events);
        events.expect("connect 3");
        sdk.getParameter(events);
        events.expect("parameter");
        sdk.disconnect();
        events.expect("connect 4");
        sdk.connect(new StandInRecorder("PM20-0001").classicDevice("00:11:22:33:44:12"), events);
        events.expect("connect 3");
        assertEquals(Pm20Model.class, ReflectionHelpers.getField(sdk, "device").getClass());
        sdk.getParameter(events);
        events.expect("parameter");
    }

    @Test
    public void connectBleRefusesAPm20AfterAnotherRecorder() throws Exception {
        sdk.connectBle(new StandInRecorder("PM10-BLE").bleDevice("00:11:22:33:44:17", ValberiaBluetoothType.TYPE_FF), events);
        events.expect("connect 3");
        sdk.connectBle(new StandInRecorder("PM20-BLE").bleDevice("00:11:22:33:44:18", ValberiaBluetoothType.TYPE_FF), events);
        events.expect("connect 0");
    }

    @Test
    public void listenRemoteDeviceWaitsForTheRecorderToConnectBack() throws Exception {
        StandInRecorder recorder = new StandInRecorder("PM10-0001");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:13");
        shadowOf(device).setName("PM10-0001");
        sdk.listenRemoteDevice(device, events);
        recorder.connectBack(device);
        events.expect("listen 0");
        sdk.getParameter(events);
        events.expect("parameter");
        sdk.cancelListenRemoteDevice();
        events.expect("listen 2");
    }

    @Test
    public void bleDeviceWithoutEitherServiceIsDisconnected() throws Exception {
        sdk.connectBle(new StandInRecorder("PM10-BLE").bleDevice("00:11:22:33:44:14", null), events);
        events.expect("connect 5");
        sdk.getParameter(events);
        events.expect("fail 0");
    }

    @Test
    public void connectGivesUpAfterTheConnectTimeout() throws Exception {
        BluetoothDevice silent = adapter.getRemoteDevice("00:11:22:33:44:15");
        shadowOf(silent).setName("PM10-BLE");
        sdk.setConnectTimeout(300);
        sdk.connectBle(silent, events);
        events.expect("connect 4");
    }

    @Test
    public void openRefusesAUsbDeviceWithAnotherProductId() throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        sdk.open(usbManager, new StandInRecorder("PM10-HID").plugUsb(0x1234), events);
        events.expect("open 4");
    }

    @Test
    public void jobsNeedAConnectedRecorder() throws Exception {
        sdk.getData(events);
        sdk.getParameter(events);
        sdk.setParameter(new DeviceParameter(), events);
        sdk.deleteData(DeviceParameter.DataType.ALL, 0, events);
        sdk.getDataInformation(DeviceParameter.DataType.ALL, events);
        sdk.getSingleData(1, events);
        for (int i = 0; i < 6; i++) events.expect("fail 0");
    }

    /** The device class connectClassic makes for a recorder of that name, or null for none. */
    private Object classicDeviceFor(String name) {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:16");
        shadowOf(device).setName(name);
        sdk.connectClassic(device, events);
        return ReflectionHelpers.getField(sdk, "device");
    }
}
