package com.valberia.pm10;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.bluetooth.le.ScanResult;

import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.EcgData;
import com.valberia.pm10.code.callback.BluetoothSearchCallback;
import com.valberia.pm10.code.callback.CommunicateCallback;
import com.valberia.pm10.code.callback.ConnectCallback;
import com.valberia.pm10.code.callback.DataInformationCallback;
import com.valberia.pm10.code.callback.DeleteDataCallback;
import com.valberia.pm10.code.callback.GetDeviceParameterCallback;
import com.valberia.pm10.code.callback.GetSingleDataCallback;
import com.valberia.pm10.code.callback.ListenRemoteDeviceCallback;
import com.valberia.pm10.code.callback.SetDeviceParameterCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Every callback of the SDK, recorded for a test to wait on. */
class Events implements CommunicateCallback, DataInformationCallback, GetSingleDataCallback, GetDeviceParameterCallback,
        SetDeviceParameterCallback, DeleteDataCallback, ConnectCallback, ListenRemoteDeviceCallback, BluetoothSearchCallback {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final List<EcgData> records = new CopyOnWriteArrayList<>();
    final List<Integer> progress = new CopyOnWriteArrayList<>();
    final List<ScanResult> scanned = new CopyOnWriteArrayList<>();
    volatile ArrayList<EcgData> list;
    volatile ArrayList<Integer> single;
    volatile DeviceParameter parameter;

    /** Waits for the event, skipping others; fails on another failure or after 15 s. */
    void expect(String event) throws InterruptedException {
        while (true) {
            String next = events.poll(15, TimeUnit.SECONDS);
            assertNotNull("timed out waiting for " + event, next);
            if (next.equals(event)) return;
            if (next.startsWith("fail")) fail(next + " while waiting for " + event);
        }
    }

    /** Waits for a failure of any code, skipping other events; fails after 15 s. */
    void expectFail() throws InterruptedException {
        String next;
        do {
            next = events.poll(15, TimeUnit.SECONDS);
            assertNotNull("timed out waiting for a failure", next);
        } while (!next.startsWith("fail"));
    }

    @Override
    public void onData(EcgData ecgData) {
        records.add(ecgData);
    }

    @Override
    public void onDataComplete() {
        events.add("complete");
    }

    @Override
    public void onProgress(int size, int index, int num) {
        progress.add(size);
    }

    @Override
    public void onDeleteSuccess() {
        events.add("deleteSuccess");
    }

    @Override
    public void onDeleteFail() {
        events.add("fail delete");
    }

    @Override
    public void onDataEmpty() {
        events.add("empty");
    }

    @Override
    public void onFail(int index) {
        events.add("fail " + index);
    }

    @Override
    public void onSuccess(ArrayList<EcgData> ecgData) {
        list = ecgData;
        events.add("list");
    }

    @Override
    public void onSingleData(ArrayList<Integer> data) {
        single = data;
        events.add("single");
    }

    @Override
    public void onSuccess(DeviceParameter deviceParameter) {
        parameter = deviceParameter;
        events.add("parameter");
    }

    @Override
    public void onSuccess() {
        events.add("success");
    }

    @Override
    public void onConnectStatus(int index) {
        events.add("connect " + index);
    }

    @Override
    public void onOpenStatus(int index) {
        events.add("open " + index);
    }

    @Override
    public void onListenRemoteStatus(int index) {
        events.add("listen " + index);
    }

    @Override
    public void onScanComplete() {
        events.add("scanComplete");
    }

    @Override
    public void onScanResult(ScanResult result) {
        scanned.add(result);
        events.add("scan");
    }

    @Override
    public void onScanError(int index) {
        events.add("scanError " + index);
    }
}
