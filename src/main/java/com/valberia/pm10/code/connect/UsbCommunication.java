/*
 * Talks to a USB recorder by claiming interface 0, reading 64-byte reports from its IN endpoint on
 * a background thread and writing 64-byte reports to its OUT endpoint. connect reports through
 * onOpenStatus, not onConnectStatus. The reader thread loops while opened is true and hands every
 * report to the ValberiaDevice. disconnect clears that flag, then closes the request and releases
 * the interface.
 */
package com.valberia.pm10.code.connect;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.valberia.pm10.code.base.CommunicationManager;
import com.valberia.pm10.code.base.ValberiaDevice;
import com.valberia.pm10.code.bean.SdkConstants;
import com.valberia.pm10.code.callback.ConnectCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * USB HID通信：每帧一个64字节的报告，IN端点接收，OUT端点发送
 */
public class UsbCommunication extends CommunicationManager {
    /**
     * Every report is this size in both directions.
     */
    private static final int REPORT_SIZE = 64;
    private static final int SEND_TIMEOUT = 1000;

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private ValberiaDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest request;

    public UsbCommunication(UsbManager usbManager, UsbDevice usbDevice, ValberiaDevice device) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.device = device;
    }

    @Override
    public void connect(ConnectCallback callback) {
        connection = usbManager.openDevice(usbDevice);
        usbInterface = usbDevice.getInterface(0);
        // force=true detaches any kernel driver bound to the interface; on failure a connection
        // that did open is closed and only OPEN_FAIL is reported.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            if (connection != null) connection.close();
            callback.onOpenStatus(SdkConstants.OPEN_FAIL);
            return;
        }
        UsbEndpoint inEndpoint = null;
        // Every endpoint that is not IN counts as OUT; with several in one direction the last one
        // wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        // One UsbRequest is reused for every read.
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        opened = true;
        connected = true;
        device.setConnectStatus(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (opened) {
                    // A fresh buffer each pass keeps the array handed to the device from being
                    // overwritten by the next read.
                    ByteBuffer buffer = ByteBuffer.allocate(REPORT_SIZE);
                    // The loop ends when queueing fails or requestWait returns anything but this
                    // request, such as null.
                    if (!request.queue(buffer) || connection.requestWait() != request) break;
                    // The full 64-byte backing array is passed whatever number of bytes arrived.
                    device.onDataReceived(buffer.array());
                }
            }
        }).start();
        // Reported after the reader starts, so reports can reach the device before OPEN_SUCCESS
        // does.
        callback.onOpenStatus(SdkConstants.OPEN_SUCCESS);
    }

    @Override
    public void disconnect() {
        // Clearing opened first lets the reader exit after its current wait.
        opened = false;
        connected = false;
        device.setConnectStatus(false);
        if (request != null) request.close();
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    @Override
    public void sendData(byte[] data) {
        // copyOf pads shorter data with zeros to 64 bytes and cuts longer data to 64; the transfer
        // result is ignored and the timeout is one second.
        connection.bulkTransfer(outEndpoint, Arrays.copyOf(data, REPORT_SIZE), REPORT_SIZE, SEND_TIMEOUT);
    }
}
