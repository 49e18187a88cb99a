/*
 * Picks the transport that will move a recorder's bytes: a Bluetooth device reporting LE-only type
 * gets a GATT-based BleCommunication, every other Bluetooth type a ClassicCommunication, and a USB
 * device a UsbCommunication. The ValberiaDevice given here goes into the transport, which in the
 * BLE and USB cases passes it each received packet.
 */
package com.valberia.pm10.code;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.valberia.pm10.code.base.CommunicationManager;
import com.valberia.pm10.code.base.ValberiaDevice;
import com.valberia.pm10.code.connect.BleCommunication;
import com.valberia.pm10.code.connect.ClassicCommunication;
import com.valberia.pm10.code.connect.UsbCommunication;

/**
 * 根据设备创建通信方式
 */
public class CommunicationFactory {
    /**
     * One shared instance, built at class load; the factory keeps no state.
     */
    private static final CommunicationFactory instance = new CommunicationFactory();

    public static CommunicationFactory getInstance() {
        return instance;
    }

    /**
     * 只支持BLE的设备用BLE通信，其他用传统蓝牙通信
     */
    public CommunicationManager createCommunicationManager(Context context, BluetoothDevice bluetoothDevice, ValberiaDevice device) {
        // DEVICE_TYPE_DUAL and DEVICE_TYPE_UNKNOWN fall through to classic.
        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            return new BleCommunication.CommunicationBuilder().setContext(context).setBluetoothDevice(bluetoothDevice).setDevice(device).build();
        }
        return new ClassicCommunication.ClassicCommunicationBuilder().setContext(context).setBluetoothDevice(bluetoothDevice).setDevice(device).build();
    }

    /**
     * USB通信
     */
    public CommunicationManager createCommunicationManager(UsbManager usbManager, UsbDevice usbDevice, ValberiaDevice device) {
        return new UsbCommunication(usbManager, usbDevice, device);
    }
}
