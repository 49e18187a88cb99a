/*
 * Chooses the protocol object for a recorder from how it is attached and its declared type,
 * returning null for any combination it does not support.
 */
package com.valberia.pm10.code;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.valberia.pm10.code.base.ValberiaDevice;
import com.valberia.pm10.code.bean.DeviceType;

/**
 * 根据设备类型创建设备
 */
public class DeviceFactory {
    /**
     * USB心电图仪的PID
     */
    private static final int USB_PRODUCT_ID = 0x3458;
    private static final DeviceFactory instance = new DeviceFactory();

    public static DeviceFactory getInstance() {
        return instance;
    }

    /**
     * 只支持BLE的设备创建BLE设备，其他创建传统蓝牙设备，未知类型返回null
     */
    public ValberiaDevice createDevice(BluetoothDevice bluetoothDevice, DeviceType deviceType) {
        if (deviceType == null) return null;
        // LE-only links support PM10 alone; classic, dual and unknown links give Pm10Device for
        // PM10 and Pm20Model for every other non-null type.
        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            return deviceType == DeviceType.PM10 ? new Pm10BleDevice() : null;
        }
        return deviceType == DeviceType.PM10 ? new Pm10Device() : new Pm20Model();
    }

    /**
     * PID为3458的USB设备
     */
    public ValberiaDevice createDevice(UsbDevice usbDevice) {
        // Only the product ID is compared.
        return usbDevice.getProductId() == USB_PRODUCT_ID ? new Pm10Device2() : null;
    }
}
