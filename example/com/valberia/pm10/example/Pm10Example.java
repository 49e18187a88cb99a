/*
 * Runs the SDK end to end under Robolectric. A recorder object holding two ECG records exposes a
 * Bluetooth device, and the SDK connects to it, downloads its records through a callback that
 * prints each one, then disconnects. Both steps are asynchronous, so two latches order them.
 * getData runs once the connect callback reports CONNECT_CONNECTED or ten seconds pass. disconnect
 * runs once a final download callback fires or thirty seconds pass.
 */
package com.valberia.pm10.example;

import android.bluetooth.BluetoothDevice;

import com.valberia.pm10.code.bean.EcgData;
import com.valberia.pm10.code.bean.SdkConstants;
import com.valberia.pm10.code.callback.CommunicateCallback;
import com.valberia.pm10.code.callback.ConnectCallback;
import com.valberia.pm10.code.connect.ValberiaSdk;
import com.valberia.pm10.stub.StandInRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's example: connect to a PM10 over Bluetooth, download its ECG records and print them. The recorder
 * here is the stand-in from stubs/, given two records; run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Pm10Example {

    @Test
    public void downloadRecords() throws Exception {
        StandInRecorder recorder = new StandInRecorder("PM10-0001");
        recorder.addRecord(false, wave(250, 8000));
        // The second record passes two sample arrays of 120 values with different baselines, where
        // the first passes one array of 250.
        recorder.addRecord(false, wave(120, 8000), wave(120, 9000));
        BluetoothDevice device = recorder.classicDevice("00:11:22:33:44:55");

        ValberiaSdk sdk = new ValberiaSdk(RuntimeEnvironment.getApplication());
        CountDownLatch connected = new CountDownLatch(1);
        sdk.connect(device, new ConnectCallback() {
            @Override
            public void onConnectStatus(int status) {
                // Only CONNECT_CONNECTED releases the latch; connecting or failure statuses are
                // ignored, so a failed connection shows up only as the await running out.
                if (status == SdkConstants.CONNECT_CONNECTED) connected.countDown();
            }

            @Override
            public void onOpenStatus(int status) {
            }
        });
        // The await result is not checked, so getData is called even after a timeout.
        connected.await(10, TimeUnit.SECONDS);

        CountDownLatch finished = new CountDownLatch(1);
        // Every callback that ends a download counts the latch down: complete, empty, failure and
        // either delete outcome; onProgress does not.
        sdk.getData(new CommunicateCallback() {
            // leadNumber is 0 or 1, so adding one prints the count of leads; Arrays.copyOf pads
            // with zeros when fewer than six values arrived.
            @Override
            public void onData(EcgData ecgData) {
                // one lead: its samples; two leads: leads I, II, III, aVR, aVL and aVF of each sample
                System.out.println("record " + ecgData.getOrderNumber() + ": " + ecgData.getSize() + " samples, "
                        + (ecgData.getLeadNumber() + 1) + " lead(s), first values "
                        + Arrays.toString(Arrays.copyOf(ecgData.getEcgDataBean(), 6)));
            }

            @Override
            public void onDataComplete() {
                System.out.println("all records downloaded");
                finished.countDown();
            }

            @Override
            public void onProgress(int size, int index, int num) {
            }

            @Override
            public void onDeleteSuccess() {
                finished.countDown();
            }

            @Override
            public void onDeleteFail() {
                finished.countDown();
            }

            @Override
            public void onDataEmpty() {
                System.out.println("no records");
                finished.countDown();
            }

            @Override
            public void onFail(int index) {
                System.out.println("failed: " + index);
                finished.countDown();
            }
        });
        finished.await(30, TimeUnit.SECONDS);
        sdk.disconnect();
    }

    /**
     * Samples a sine around base with amplitude 400 and a period of about 50 samples; for example,
     * i = 12 gives base + (int) (400 × 0.9975) = base + 398.
     */
    private static int[] wave(int size, int base) {
        int[] samples = new int[size];
        for (int i = 0; i < size; i++) {
            samples[i] = base + (int) (400 * Math.sin(i / 8.0));
        }
        return samples;
    }
}
