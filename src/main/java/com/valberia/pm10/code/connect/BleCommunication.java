/*
 * Connects to a recorder over GATT in steps driven by callbacks: connectGatt, then service
 * discovery once linked, then a lookup of one of two known service layouts, then a descriptor
 * write that turns on notifications. The link is reported connected only when that write succeeds.
 * A timer started in connect closes the link if the sequence does not finish within
 * ValberiaSdk.connectOverTime. Notifications go straight to the ValberiaDevice, sendData writes to
 * the characteristic found during discovery, and every failure or disconnect goes through close.
 */
package com.valberia.pm10.code.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.valberia.pm10.code.base.CommunicationManager;
import com.valberia.pm10.code.base.ValberiaDevice;
import com.valberia.pm10.code.bean.SdkConstants;
import com.valberia.pm10.code.bean.ValberiaBluetoothType;
import com.valberia.pm10.code.callback.ConnectCallback;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BLE通信：经GATT的通知特征接收数据，写特征发送数据
 */
public class BleCommunication extends CommunicationManager {
    /**
     * The fff0 service and its two characteristics are tried first; the 49535343 set below is the
     * fallback.
     */
    private static final UUID SERVICE_FF = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_FF = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_FF = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_49 = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID NOTIFY_49 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID WRITE_49 = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral send notifications, which setCharacteristicNotification only
     * enables on the phone side.
     */
    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private String tag = BleCommunication.class.getSimpleName();
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private ValberiaDevice device;
    private ConnectCallback connectCallback;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set during service discovery, so sendData needs a connection already reported as connected.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * 设备的蓝牙服务类型
     */
    private ValberiaBluetoothType bluetoothType;
    /**
     * 连接超时定时器
     */
    private Timer connectTimer;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A link-level connection is not yet usable; the connected status waits for discovery
            // and the descriptor write.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && bluetoothGatt != null) {
                close(SdkConstants.CONNECT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If neither service exists, bluetoothType is left as TYPE_49, but the link closes
            // with SERVICE_UNFOUND before it is used.
            BluetoothGattService service = gatt.getService(SERVICE_FF);
            bluetoothType = ValberiaBluetoothType.TYPE_FF;
            if (service == null) {
                service = gatt.getService(SERVICE_49);
                bluetoothType = ValberiaBluetoothType.TYPE_49;
            }
            if (service == null) {
                Log.e(tag, "未找到服务");
                close(SdkConstants.CONNECT_DISCONNECT_SERVICE_UNFOUND);
                return;
            }
            boolean typeFF = bluetoothType == ValberiaBluetoothType.TYPE_FF;
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(typeFF ? NOTIFY_FF : NOTIFY_49);
            writeCharacteristic = service.getCharacteristic(typeFF ? WRITE_FF : WRITE_49);
            // Checking the descriptor here guarantees the getDescriptor call below returns
            // non-null.
            if (notifyCharacteristic == null || writeCharacteristic == null || notifyCharacteristic.getDescriptor(NOTIFY_DESCRIPTOR) == null) {
                close(SdkConstants.CONNECT_DISCONNECT_EXCEPTION);
                return;
            }
            if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                close(SdkConstants.CONNECT_DISCONNECT_NOTIFY_FAIL);
                return;
            }
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(NOTIFY_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Its outcome arrives later in onDescriptorWrite.
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                close(SdkConstants.CONNECT_DISCONNECT_LISTEN);
                return;
            }
            // Cancelling first keeps a late timeout from closing a link that is about to be
            // reported connected.
            cancelConnectTimer();
            // connected comes from CommunicationManager.
            connected = true;
            device.setConnectStatus(true);
            notifyStatus(SdkConstants.CONNECT_CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Raw bytes of each notification pass on unchanged, with no buffering here.
            device.onDataReceived(characteristic.getValue());
        }
    };

    private BleCommunication(CommunicationBuilder builder) {
        this.context = builder.context;
        this.bluetoothDevice = builder.bluetoothDevice;
        this.device = builder.device;
    }

    @Override
    public void connect(ConnectCallback callback) {
        // Stored first so CONNECTING and every later status reach the caller.
        connectCallback = callback;
        notifyStatus(SdkConstants.CONNECT_CONNECTING);
        // The timer runs on its own thread, so a timeout close can run at the same time as GATT
        // callbacks.
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(tag, "连接超时");
                // A timeout reports plain CONNECT_DISCONNECTED, the same status as disconnect().
                close(SdkConstants.CONNECT_DISCONNECTED);
            }
        }, ValberiaSdk.connectOverTime);
        // autoConnect false makes one direct connection attempt.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    @Override
    public void disconnect() {
        close(SdkConstants.CONNECT_DISCONNECTED);
    }

    @Override
    public void sendData(byte[] data) {
        writeCharacteristic.setValue(data);
        // The write completes asynchronously; no write-completion callback is handled here.
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 断开并关闭GATT，通知连接状态
     */
    private void close(int status) {
        // Each call reports its status even when an earlier close already reported one, so
        // disconnect() after a timeout reports CONNECT_DISCONNECTED twice.
        cancelConnectTimer();
        connected = false;
        device.setConnectStatus(false);
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        notifyStatus(status);
    }

    private void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * Statuses before connect() are dropped because no callback is stored yet.
     */
    private void notifyStatus(int status) {
        if (connectCallback != null) {
            connectCallback.onConnectStatus(status);
        }
    }

    /**
     * The constructor is private, so build() is the only way in; fields left unset stay null.
     */
    public static class CommunicationBuilder {
        private Context context;
        private BluetoothDevice bluetoothDevice;
        private ValberiaDevice device;

        public CommunicationBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public CommunicationBuilder setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
            return this;
        }

        public CommunicationBuilder setDevice(ValberiaDevice device) {
            this.device = device;
            return this;
        }

        public BleCommunication build() {
            return new BleCommunication(this);
        }
    }
}
