/*
 * Scans for BLE devices and picks a device model from the Bluetooth name prefix. It pairs that
 * model with a BLE, classic Bluetooth or USB communication manager and forwards data, parameter
 * and delete requests to it. Search state (scanning, scanTimer, searchCallback) is shared by
 * startBluetoothSearch, stopBluetoothSearch and the timer thread, so both methods are
 * synchronized. One of connect, connectBle, connectClassic, open or listenRemoteDevice must run
 * first to set device and communicationManager. Each later request checks device.isConnected and
 * otherwise fails with ERRORCODE_UNCONNECT or does nothing. The prefix table deviceTypes can be
 * extended with defineBTPrefix and is read on every identification.
 */
package com.valberia.pm10.code.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import com.valberia.pm10.code.CommunicationFactory;
import com.valberia.pm10.code.DeviceFactory;
import com.valberia.pm10.code.Pm10BleDevice;
import com.valberia.pm10.code.Pm10Device;
import com.valberia.pm10.code.Pm20Model;
import com.valberia.pm10.code.base.CommunicationManager;
import com.valberia.pm10.code.base.ValberiaDevice;
import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.DeviceType;
import com.valberia.pm10.code.bean.SdkConstants;
import com.valberia.pm10.code.callback.BluetoothSearchCallback;
import com.valberia.pm10.code.callback.CommunicateCallback;
import com.valberia.pm10.code.callback.ConnectCallback;
import com.valberia.pm10.code.callback.DataInformationCallback;
import com.valberia.pm10.code.callback.DeleteDataCallback;
import com.valberia.pm10.code.callback.GetDeviceParameterCallback;
import com.valberia.pm10.code.callback.GetSingleDataCallback;
import com.valberia.pm10.code.callback.ListenRemoteDeviceCallback;
import com.valberia.pm10.code.callback.SetDeviceParameterCallback;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class ValberiaSdk {

    /**
     * Shared by every instance because it is static; setConnectTimeout writes it and falls back to
     * 20 * 1000 for non-positive input.
     */
    public static int connectOverTime = 20 * 1000;
    /**
     * Static, so calling init on any instance changes the value seen by all instances.
     */
    public static boolean isDelete = false;
    /**
     * 手机上下文对象
     */
    private Context context;
    /**
     * 手机蓝牙
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * 蓝牙LE扫描器
     */
    private BluetoothLeScanner bleScanner;
    /**
     * 蓝牙搜索回调
     */
    private BluetoothSearchCallback searchCallback = null;
    /**
     * 扫描时长
     */
    private int searchDuration = 0;
    /**
     * 是否正在扫描
     */
    private boolean scanning = false;
    /**
     * 蓝牙扫描设备回调
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results with no device name are dropped, because connect, connectBle and
            // connectClassic identify the model only from the name prefix.
            if (result.getDevice().getName() == null) {
                return;
            }
            if (searchCallback != null) {
                searchCallback.onScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Clearing the flag lets a later startBluetoothSearch start a new scan instead of
            // returning early at its scanning check.
            scanning = false;
            if (searchCallback != null)
                searchCallback.onScanError(errorCode);
        }
    };
    /**
     * 设备类型
     */
    private Map<String, DeviceType> deviceTypes;
    /**
     * 当前设备
     */
    private ValberiaDevice device;
    /**
     * 扫描时长定时器
     */
    private Timer scanTimer;
    /**
     * 统一日志输出头
     */
    private String tag = ValberiaSdk.class.getSimpleName();

    /**
     * 每个心电图仪不同通信方式，包含ble，classic，usb 通信
     */
    private CommunicationManager communicationManager;


    /**
     * Set only by open and kept between calls.
     */
    private UsbManager usbManager;

    public ValberiaSdk(Context context) {
        this.context = context;
        // getDefaultAdapter returns null on hardware without Bluetooth; both search methods check
        // for that and report SCAN_FAIL_BT_UNSUPPORT.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initDeviceTypes();
    }

    /**
     * Default prefix table in which both "PM10" and "NX-" names map to PM10; defineBTPrefix can
     * add entries but never replace these.
     */
    private void initDeviceTypes() {
        deviceTypes = new HashMap<>();
        deviceTypes.put("PM10", DeviceType.PM10);
        deviceTypes.put("NX-", DeviceType.PM10);
        deviceTypes.put("PM20", DeviceType.PM20);
    }

    /**
     * 识别设备类型
     *
     * @param name 设备名称
     * @return 识别的设备类型
     */
    private DeviceType identifyDeviceType(String name) {
        DeviceType type = null;
        // A null or empty name returns null without consulting the table.
        if (TextUtils.isEmpty(name)) return type;
        // Keys are ordered longest first, with ties broken alphabetically, so the first startsWith
        // hit is the longest matching prefix. For example, with an added "PM" prefix, the name
        // "PM10-A" tries "PM10" and "PM20" before "NX-" and "PM" and resolves to PM10.
        Map<String, DeviceType> sortedMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s1.length() > s2.length()) {
                    return -1;
                } else if (s1.length() < s2.length()) {
                    return 1;
                } else {
                    return s1.compareTo(s2);
                }
            }
        });
        // The sorted copy is rebuilt on every call, so prefixes added through defineBTPrefix take
        // effect on the next identification.
        sortedMap.putAll(deviceTypes);
        Set<String> keySets = sortedMap.keySet();
        for (String key : keySets) {
            if (name.startsWith(key)) {
                type = sortedMap.get(key);
                break;
            }
        }
        return type;
    }

    /**
     * @param isDelete 删除方式
     */
    public void init(boolean isDelete) {
        this.isDelete = isDelete;
    }

    /**
     * 停止蓝牙搜索
     */
    public synchronized void stopBluetoothSearch() {
        // Called both by users and from the scan timer's thread. The timer is cancelled first so
        // it cannot fire again after a manual stop.
        scanning = false;
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        // The adapter checks come after the flag and timer are cleared. A stop on a missing or
        // disabled adapter therefore still resets search state, but it reports an error instead of
        // onScanComplete.
        if (bluetoothAdapter == null) {
            if (searchCallback != null)
                searchCallback.onScanError(SdkConstants.SCAN_FAIL_BT_UNSUPPORT);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            if (searchCallback != null)
                searchCallback.onScanError(SdkConstants.SCAN_FAIL_BT_DISABLE);
            return;
        }
        // No scanner exists until a search has started once, so there is nothing to stop and no
        // completion is reported.
        if (bleScanner == null) {
            return;
        }
        bleScanner.stopScan(scanCallback);
        if (searchCallback != null)
            searchCallback.onScanComplete();
    }

    /**
     * 启动蓝牙设备搜索，到指定时长自动停止搜索，或者主动调用停止搜索方法
     *
     * @param searchCallback 蓝牙设备搜索回调
     * @param duration       扫描时长
     */
    public synchronized void startBluetoothSearch(BluetoothSearchCallback searchCallback, int duration) {
        // A null argument keeps the previously stored callback rather than clearing it.
        if (searchCallback != null) {
            WeakReference<BluetoothSearchCallback> mSearchCallback = new WeakReference<>(searchCallback);
            this.searchCallback = mSearchCallback.get();
        }
        // Stored even when the scan does not start; a duration of zero or below means no automatic
        // stop.
        this.searchDuration = duration;
        if (bluetoothAdapter == null) {
            if (this.searchCallback != null)
                this.searchCallback.onScanError(SdkConstants.SCAN_FAIL_BT_UNSUPPORT);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            if (this.searchCallback != null)
                this.searchCallback.onScanError(SdkConstants.SCAN_FAIL_BT_DISABLE);
            return;
        }
        // A second call during a search returns here, so it neither restarts the scan nor adds a
        // timer, although it has already replaced the callback and the duration.
        if (scanning) return;
        Log.e(tag, "启动BLE搜索");
        // The scanner is fetched once and reused, and stopBluetoothSearch stops scans through this
        // same instance.
        if (bleScanner == null) bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        bleScanner.startScan(scanCallback);
        scanning = true;
        // Example: a duration of 10000 schedules stopBluetoothSearch 10000 ms later on the Timer
        // thread, so onScanComplete arrives on that thread, not the caller's.
        if (searchDuration > 0) {
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopBluetoothSearch();
                }
            }, searchDuration);
        }
    }

    /**
     * 设置连接蓝牙超时
     *
     * @param overTime 连接超时时长
     */
    public void setConnectTimeout(int overTime) {
        // Values of zero or below restore the default rather than being rejected, and the new
        // timeout applies to all instances.
        if (overTime > 0) ValberiaSdk.connectOverTime = overTime;
        else ValberiaSdk.connectOverTime = 20 * 1000;
    }

    /**
     * 监听远程蓝牙设备回连数据
     */
    public void listenRemoteDevice(BluetoothDevice device, ListenRemoteDeviceCallback callback) {
        // The name prefix selects the model and the factories choose device and transport. This
        // replaces the current device and communicationManager even when listening turns out to be
        // unsupported.
        DeviceType deviceType = identifyDeviceType(device.getName());
        this.device = DeviceFactory.getInstance().createDevice(device, deviceType);
        if (this.device == null) {
            Log.e(tag, "创建设备失败");
            if (null != callback) {
                callback.onListenRemoteStatus(0);
            }
            return;
        }
        communicationManager = CommunicationFactory.getInstance().createCommunicationManager(context, device, this.device);
        if (communicationManager == null) {
            Log.e(tag, "创建通信方式失败");
            if (null != callback)
                callback.onListenRemoteStatus(1);
            return;
        }
        this.device.setCommunicationManager(communicationManager);
        // Only a Pm10Device accepts the listen callback; for any other model the case is only
        // logged and the callback is never invoked.
        if(this.device instanceof Pm10Device){
            ((Pm10Device)this.device).setListenCallback(callback);
        }else {
            Log.e(tag, "设备不支持监听回连功能");
        }

    }

    /**
     * 取消监听远程蓝牙回连
     */
    public void cancelListenRemoteDevice() {
        // Does nothing unless the current device is a Pm10Device, the only kind listenRemoteDevice
        // registers a listener on.
        if(device!=null){
            if(device instanceof Pm10Device){
                ((Pm10Device)device).stopListening();
            }
        }
    }

    /**
     * 连接蓝牙设备
     */
    public void connectBle(BluetoothDevice device, ConnectCallback callback) {
        // A null device or an unrecognized name returns without invoking the callback, so the
        // caller gets no status in those cases.
        if (device == null) {
            return;
        }
        DeviceType deviceType = identifyDeviceType(device.getName());
        if (deviceType == null) {
            return;
        }
        // Clearing first drops the previous device, so the null check below catches every model
        // the switch does not handle. A PM20 name, for instance, ends with
        // CONNECT_UNSUPPORT_DEVICETYPE because only PM10 gets a BLE device class here.
        this.device = null;
        switch (deviceType) {
            case PM10:
                this.device = new Pm10BleDevice();
                break;
        }
        if (this.device == null) {
            Log.e(tag, "创建设备失败");
            // These failure paths call the callback directly, so it must not be null once the name
            // is recognized.
            callback.onConnectStatus(SdkConstants.CONNECT_UNSUPPORT_DEVICETYPE);
            return;
        }
        communicationManager = new BleCommunication.CommunicationBuilder().setContext(context).setBluetoothDevice(device).setDevice(this.device).build();
        if (communicationManager == null) {
            Log.e(tag, "创建通信方式失败");
            callback.onConnectStatus(SdkConstants.CONNECT_UNSUPPORT_BLUETOOTHTYPE);
            return;
        }
        Log.e(tag, "创建通信方式成功");
        // setCommunicationManager precedes connect here, and the same order is used in every
        // connect path and in open.
        this.device.setCommunicationManager(communicationManager);
        this.device.connect(callback);
    }

    /**
     * 连接传统蓝牙设备
     */
    public void connectClassic(BluetoothDevice device, ConnectCallback callback) {
        if (device == null) {
            return;
        }
        DeviceType deviceType = identifyDeviceType(device.getName());
        if (deviceType == null) {
            return;
        }
        // PM10 maps to Pm10Device and PM20 to Pm20Model, both paired with the classic Bluetooth
        // transport below.
        switch (deviceType) {
            case PM10:
                this.device = new Pm10Device();
                break;
            case PM20:
                this.device = new Pm20Model();
                break;
        }
        if (this.device == null) {
            Log.e(tag, "创建设备失败");
            callback.onConnectStatus(SdkConstants.CONNECT_UNSUPPORT_DEVICETYPE);
            return;
        }
        communicationManager = new ClassicCommunication.ClassicCommunicationBuilder().setContext(context).setBluetoothDevice(device).setDevice(this.device).build();
        if (communicationManager == null) {
            Log.e(tag, "创建通信方式失败");
            callback.onConnectStatus(SdkConstants.CONNECT_UNSUPPORT_BLUETOOTHTYPE);
            return;
        }
        Log.e(tag, "创建通信方式成功");
        this.device.setCommunicationManager(communicationManager);
        this.device.connect(callback);
    }

    /**
     * 连接蓝牙设备
     */
    public void connect(BluetoothDevice device, ConnectCallback callback) {
        if (device == null) {
            return;
        }
        // Unlike connectBle and connectClassic, an unrecognized name is not rejected here. The
        // null type goes to DeviceFactory, and a null result is reported as
        // CONNECT_UNSUPPORT_DEVICETYPE.
        DeviceType deviceType = identifyDeviceType(device.getName());
        this.device = DeviceFactory.getInstance().createDevice(device, deviceType);
        if (this.device == null) {
            Log.e(tag, "创建设备失败");
            callback.onConnectStatus(SdkConstants.CONNECT_UNSUPPORT_DEVICETYPE);
            return;
        }
        // CommunicationFactory picks the transport for this BluetoothDevice; a null result is
        // reported as CONNECT_UNSUPPORT_BLUETOOTHTYPE.
        communicationManager = CommunicationFactory.getInstance().createCommunicationManager(context, device, this.device);
        if (communicationManager == null) {
            Log.e(tag, "创建通信方式失败");
            callback.onConnectStatus(SdkConstants.CONNECT_UNSUPPORT_BLUETOOTHTYPE);
            return;
        }
        Log.e(tag, "创建通信方式成功");
        this.device.setCommunicationManager(communicationManager);
        this.device.connect(callback);
    }

    /**
     * 主动断开蓝牙连接
     */
    public void disconnect() {
        // Acts on whichever device the last connect, open or listen call stored; if none is stored
        // it does nothing.
        if (device != null)
            device.disconnect();
    }


    /**
     * 获取心电图数据
     */
    public void getData(CommunicateCallback callback) {
        // Every callback-based request uses this guard. A stored, connected device gets the call;
        // otherwise onFail(ERRORCODE_UNCONNECT) is sent if the callback is not null.
        if (device != null && device.isConnected())
            device.getData(callback);
        else {
            if (callback != null)
                callback.onFail(SdkConstants.ERRORCODE_UNCONNECT);
        }
    }

    /**
     * 获取设备参数
     */
    public void getParameter(GetDeviceParameterCallback callback) {
        // The result comes back through GetDeviceParameterCallback.onSuccess, or through onFail
        // when no connected device is stored.
        if (device != null && device.isConnected())
            device.getParameter(callback);
        else {
            if (callback != null)
                callback.onFail(SdkConstants.ERRORCODE_UNCONNECT);
        }

    }

    /**
     * 设置设备参数
     */
    public void setParameter(DeviceParameter dp, SetDeviceParameterCallback callback) {
        if (device != null && device.isConnected())
            device.setParameter(dp, callback);
        else {
            if (callback != null)
                callback.onFail(SdkConstants.ERRORCODE_UNCONNECT);
        }
    }

    /**
     * 根据数据类型和编号删除数据
     */
    public void deleteData(DeviceParameter.DataType type, int number, DeleteDataCallback callback) {
        // Deletes the record selected by type and number; the outcome comes back through
        // DeleteDataCallback.
        if (device != null && device.isConnected())
            device.deleteData(type, number, callback);
        else {
            if (callback != null)
                callback.onFail(SdkConstants.ERRORCODE_UNCONNECT);
        }
    }

    /**
     * 重置设备
     */
    public void reset() {
        // Unlike the callback-based methods, reset, setTransSpeed and setDataType give no signal
        // when no connected device is stored.
        if (device != null && device.isConnected()) device.reset();
    }

    /**
     * 获取sdkversion
     */
    public String getSdkVersion() {
        // Returns the constant from SdkConstants; no device is needed.
        return SdkConstants.SDK_VERSION;
    }

    /**
     * 设置蓝牙传输速率
     *
     * @param speed 传输速率类型
     */
    public void setTransSpeed(DeviceParameter.TransSpeed speed) {
        if (device != null && device.isConnected()) {
            device.setTransSpeed(speed);
        }
    }

    /**
     * 设置数据传输类型
     *
     * @param dataType 数据类型
     */
    public void setDataType(DeviceParameter.DataType dataType) {
        if (device != null && device.isConnected()) {
            device.setDataType(dataType);
        }
    }


    /**
     * 定义蓝牙前缀方法
     *
     * @param deviceType 在DeviceType中定义的字符对应的设备，
     * @param symbol     蓝牙前缀
     */
    public boolean defineBTPrefix(DeviceType deviceType, String[] symbol) {
        // Entries are added one at a time, so a failure part way through leaves earlier ones
        // registered. Example: {"AB", "PM10"} adds "AB", then hits the existing "PM10" and returns
        // false with "AB" kept. {"X", "X"} fails on its second element.
        if (symbol == null || deviceType == null) return false;
        for (int i = 0; i < symbol.length; i++) {
            if (TextUtils.isEmpty(symbol[i]) || deviceTypes.containsKey(symbol[i])) {
                return false;
            }
            deviceTypes.put(symbol[i], deviceType);
        }
        return true;
    }

    /**
     * 定义蓝牙前缀方法
     *
     * @param deviceType 在DeviceType中定义的字符对应的设备，
     * @param symbol     蓝牙前缀
     */
    public boolean defineBTPrefix(DeviceType deviceType, String symbol) {
        // Rejects a null type, an empty symbol or a prefix already present, so existing mappings
        // such as "PM10" are never overwritten.
        if (deviceType == null || TextUtils.isEmpty(symbol))
            return false;
        else if (deviceTypes.containsKey(symbol))
            return false;
        deviceTypes.put(symbol, deviceType);
        return true;
    }

    /**
     * 打开USB设备通信
     */
    public void open(UsbManager usbManager, UsbDevice usbDevice, ConnectCallback callback) {
        // With no callback there is no way to report status, so the call is only logged.
        if (callback == null) {
            Log.e(tag, "回调为空");
            return;
        }
        // An already opened transport is reported as OPENED and left unchanged.
        if (communicationManager != null && communicationManager.opened) {
            Log.e(tag, "设备处于打开状态");
            callback.onOpenStatus(SdkConstants.OPENED);
            return;
        }
        // usbManager is stored before its null check, so a null argument also clears the stored
        // manager.
        this.usbManager = usbManager;
        if (this.usbManager == null) {
            callback.onOpenStatus(SdkConstants.FAIL_USBMANAGER_NULL);
            return;
        }
        if (usbDevice == null) {
            callback.onOpenStatus(SdkConstants.FAIL_USBDEVICE_NULL);
            return;
        }
        // A failure to create either the device or the transport reports code 4, the combined code
        // in ConnectCallback's list.
        device = DeviceFactory.getInstance().createDevice(usbDevice);
        if (device == null) {
            Log.i(tag, "创建设备失败");
            callback.onOpenStatus(4);
            return;
        }
        // The stored device has already been replaced at this point. If this step fails, device
        // holds a model with no manager and communicationManager is null.
        communicationManager = CommunicationFactory.getInstance().createCommunicationManager(usbManager, usbDevice, device);
        if (communicationManager == null) {
            Log.i(tag, "创建通信方式失败");
            callback.onOpenStatus(4);
            return;
        }
        // The manager is attached before connect, in the same order as the Bluetooth paths.
        device.setCommunicationManager(communicationManager);
        device.connect(callback);
    }

    /**
     * 获取当前数据集合
     */
    public void getDataInformation(DeviceParameter.DataType type, DataInformationCallback callback) {
        // Uses the connected-device guard; the record list arrives through
        // DataInformationCallback.onSuccess.
        if (device != null && device.isConnected()) {
            device.getDataInformation(type, callback);
        } else {
            if (callback != null)
                callback.onFail(SdkConstants.ERRORCODE_UNCONNECT);
        }
    }

    /**
     * 获取单组数据
     */
    public void getSingleData(int index, GetSingleDataCallback callback) {
        // index selects the data group to read; its samples arrive through
        // GetSingleDataCallback.onSingleData as Integer values.
        if (device != null && device.isConnected()) {
            device.getSingleData(index, callback);
        } else {
            if (callback != null)
                callback.onFail(SdkConstants.ERRORCODE_UNCONNECT);
        }
    }
}
