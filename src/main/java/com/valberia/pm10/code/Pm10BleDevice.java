/*
 * Runs a request/response protocol with a PM10 device for parameter get/set, record counts and
 * information, deletion, full ECG download and single-record download. Each public request sends
 * one command, records the running step in `operation`, and arms a 5-second timeout that reports
 * `timeoutCode` to a callback. Bytes from onDataReceived are queued and parsed by ReceiveThread.
 * It reads one header byte, then the fixed-length frame for that header, checks it, and either
 * sends the next command of the sequence or ends the request. Each branch that ends a request
 * cancels the receive thread and timer and calls resetOperation.
 */
package com.valberia.pm10.code;

import android.util.Log;

import com.valberia.pm10.code.base.ValberiaDevice;
import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.EcgData;
import com.valberia.pm10.code.bean.SdkConstants;
import com.valberia.pm10.code.callback.CommunicateCallback;
import com.valberia.pm10.code.callback.CommunicateFailCallback;
import com.valberia.pm10.code.callback.DataInformationCallback;
import com.valberia.pm10.code.callback.DeleteDataCallback;
import com.valberia.pm10.code.callback.GetDeviceParameterCallback;
import com.valberia.pm10.code.callback.GetSingleDataCallback;
import com.valberia.pm10.code.callback.SetDeviceParameterCallback;
import com.valberia.pm10.code.connect.ValberiaSdk;
import com.valberia.pm10.code.tools.PacketCodec;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * All request state lives in plain fields shared by the calling thread, ReceiveThread and the
 * timer task; getData and getSingleData set busy flags that make every other request method except
 * setTransSpeed, setDataType and reset return at once.
 */
public class Pm10BleDevice extends ValberiaDevice {
    private String logTag = "PM10Ble";
    /** 数据接收线程 **/
    public ReceiveThread receiveThread = null;
    private boolean isGettingData = false;//是否正在获取心电数据
    private boolean isGettingSingleData = false;//是否正在获取单条数据
    /**
     * Beyond choosing the reply branch, operation 4 makes a failed 0xE0 checksum go to
     * informationCallback; any other value goes to communicateCallback. getParameter and
     * setParameter leave operation unchanged.
     */
    private int operation = 0;//当前操作，0获取数据 3删除数据 4获取记录信息 5获取单条数据
    /**
     * The timer task reads this field only when it fires, so each step sets it just before
     * startTimeout, and the code reported is the last one set.
     */
    private int timeoutCode = 0;//超时时回调的错误码
    private GetDeviceParameterCallback parameterGetCallback;
    private SetDeviceParameterCallback parameterSetCallback;
    private DeleteDataCallback deleteCallback;
    private DataInformationCallback informationCallback;
    private DeviceParameter.DataType deleteType;//删除的数据类型
    private int deleteIndex;//删除的记录编号
    private int dataTypeMode = 0;//获取数据的记录类型，0全部 1未上传
    private DeviceParameter.DataType informationType;//获取记录信息的类型
    private int singleDataIndex;//单条数据的编号
    /**
     * Decoded from the 0xE0 count reply; for getData it bounds currentCount, and it is stored into
     * every downloaded or listed record as its upload count.
     */
    private int dataCount = 0;//记录条数
    private ArrayList<Integer> singleData;//单条数据
    /**
     * Reallocated on every 0xE5 reply to the record's size; packet n writes slots n*6 to n*6+5.
     */
    private int[] ecgSamples;//当前记录的采样数据
    /**
     * Handlers turn a value of 10 back into 0 when the next packet arrives, so 10 marks a finished
     * group or the gap between records.
     */
    private int groupIndex = 0;//组内期望的包序号，每组10包
    private int packetIndex = 0;//当前记录已收到的包数
    /**
     * Compared with dataCount after each record; with dataCount 3 the records fetched are numbered
     * 1, 2 and 3.
     */
    private int currentCount = 1;//当前记录序号，从1开始

    /**
     * 协议执行完毕，操作标识为空闲，计数回到起点
     */
    protected void resetOperation() {
        // Clears the busy flags and counters only; operation, the callbacks, dataCount, the timer
        // and the receive thread are left untouched, so callers cancel those separately.
        isGettingData = false;
        isGettingSingleData = false;
        currentCount = 1;
        packetIndex = 0;
        groupIndex = 0;
        progressCurrent = 1;
    }

    @Override
    public void getData(CommunicateCallback communicateCallback) {
        // A repeated or overlapping call returns without calling any callback, so the caller gets
        // neither success nor failure.
        if (isGettingData == true) return;
        if (isGettingSingleData == true) return;
        // Counters are reset before the busy flag is set so the download starts at record 1, group
        // 0, packet 0.
        resetOperation();
        isGettingData = true;
        // A null argument keeps whatever callback an earlier getData stored.
        if (communicateCallback != null) this.communicateCallback = new WeakReference<CommunicateCallback>(communicateCallback).get();
        operation = 0;
        // Time sync opens the sequence: its 0xF3 acknowledgement triggers the count query, and the
        // 0xE0 count reply then starts record transfer.
        sendData(ProtocolCommands.buildTimeSyncCommand());
        timeoutCode = SdkConstants.ERRORCODE_SETTIME_TIMEOUT;
        startTimeout(communicateCallback);
    }

    @Override
    public void getParameter(GetDeviceParameterCallback getParameterCallback) {
        if (isGettingData == true) return;
        if (isGettingSingleData == true) return;
        if (getParameterCallback != null)
            parameterGetCallback = new WeakReference<GetDeviceParameterCallback>(getParameterCallback).get();
        sendData(ProtocolCommands.buildGetParameterCommand());
        timeoutCode = SdkConstants.ERRORCODE_GET_PARAMETER_TIMEOUT;
        // The field is passed rather than the argument, so a null argument arms the timeout for
        // the previously stored callback.
        startTimeout(parameterGetCallback);
    }

    @Override
    public void setParameter(DeviceParameter deviceParameter, SetDeviceParameterCallback setDeviceParameterCallback) {
        if (isGettingData == true) return;
        if (isGettingSingleData == true) return;
        if (setDeviceParameterCallback != null)
            parameterSetCallback = new WeakReference<SetDeviceParameterCallback>(setDeviceParameterCallback).get();
        // The slow threshold must lie in [25, 300) and be strictly below the hurry threshold; slow
        // 40 with hurry 120 is sent, while slow 20, or slow 130 with hurry 120, fails at once. A
        // null deviceParameter throws NullPointerException.
        if (deviceParameter.getDeviceheartSlowThreshold() >= 25 && deviceParameter.getDeviceheartSlowThreshold() < 300 && deviceParameter.getDeviceheartSlowThreshold() < deviceParameter.getDeviceheartHurryThreshold()) {
            sendData(ProtocolCommands.buildSetParameterCommand(deviceParameter));
            timeoutCode = SdkConstants.ERRORCODE_SET_PARAMETER_TIMEOUT;
            startTimeout(parameterSetCallback);
        } else {
            // A rejected value fails with ERRORCODE_FAIL at once, without sending anything or
            // arming a timeout.
            if (parameterSetCallback != null) parameterSetCallback.onFail(SdkConstants.ERRORCODE_FAIL);
        }
    }

    @Override
    public void deleteData(DeviceParameter.DataType dataType, int orderNumber, DeleteDataCallback deleteDataCallback) {
        if (isGettingData == true) return;
        if (isGettingSingleData == true) return;
        if (deleteDataCallback != null)
            deleteCallback = new WeakReference<DeleteDataCallback>(deleteDataCallback).get();
        deleteType = dataType;
        deleteIndex = orderNumber;
        operation = 3;
        sendData(ProtocolCommands.buildHandshakeCommand());
        timeoutCode = SdkConstants.ERRORCODE_GET_DEVICE_VERSION_TIMEOUT;
        startTimeout(deleteCallback);

    }

    @Override
    public void setTransSpeed(DeviceParameter.TransSpeed transSpeed) {

    }

    @Override
    public void setDataType(DeviceParameter.DataType dataType) {
        if (dataType != null) {
            switch (dataType) {
                case UPLOAD:
                    dataTypeMode = 1;
                    break;
                case ALL:
                    dataTypeMode = 0;
                    break;
            }
        }
    }

    @Override
    public void getDataInformation(DeviceParameter.DataType dataType, DataInformationCallback dataInformationCallback) {
        if (isGettingData == true) return;
        if (isGettingSingleData == true) return;
        if (dataInformationCallback != null)
            informationCallback = new WeakReference<DataInformationCallback>(dataInformationCallback).get();
        informationType = dataType;
        operation = 4;
        sendData(ProtocolCommands.buildHandshakeCommand());
        timeoutCode = SdkConstants.ERRORCODE_GET_DEVICE_VERSION_TIMEOUT;
        startTimeout(informationCallback);

    }

    @Override
    public void getSingleData(int index, GetSingleDataCallback getSingleDataCallback) {
        if (isGettingData == true) return;
        if (isGettingSingleData == true) return;
        isGettingSingleData = true;
        if (getSingleDataCallback != null)
            singleDataCallback = new WeakReference<GetSingleDataCallback>(getSingleDataCallback).get();
        singleDataIndex = index;
        operation = 5;
        sendData(ProtocolCommands.buildHandshakeCommand());
        timeoutCode = SdkConstants.ERRORCODE_GET_DEVICE_VERSION_TIMEOUT;
        startTimeout(singleDataCallback);
    }

    @Override
    public void reset() {
        sendData(ProtocolCommands.buildStopCommand());
    }

    @Override
    public void onDataReceived(byte[] value) {
        if (receiveQueue != null) {
            for (int i = 0; i < value.length; i++) {
                receiveQueue.offer(value[i]);
            }
        }
        if (receiveThread == null) {
            receiveThread = new ReceiveThread(receiveQueue);
            receiveThread.start();
        }
    }

    /**
     * Returns true when major > 1, else when minor > 0, else when revision > 0; for example 2.0.0,
     * 1.3.0 and 1.0.1 pass, while 1.0.0 and 0.0.0 fail.
     */
    protected boolean isFirmwareSupported(int major, int minor, int revision) {
        if (major > 1) {
            return true;
        } else {
            if (minor > 0) {
                return true;
            } else {
                if (revision > 0) return true;
            }
        }

        return false;
    }

    @Override
    public void disconnect() {
        // State is reset and the receive thread stopped before the base class disconnects.
        resetOperation();
        cancelProcessThread();
        super.disconnect();
    }

    @Override
    public void cancelProcessThread() {

        // The queue is emptied before the thread is dropped; onDataReceived creates a new thread
        // on the next data.
        if (receiveQueue != null) receiveQueue.clear();
        if (receiveThread != null) {
            receiveThread.stopThread();
            receiveThread = null;
        }

    }

    /**
     * Frames the byte stream by header byte; each case knows its frame length and reads the rest
     * with readBytes before checking it.
     */
    public class ReceiveThread extends Thread {
        /** 接收队列 **/
        private ConcurrentLinkedQueue<Byte> queue = null;
        /** 运行状态 **/
        private volatile boolean running = false;
        /**
         * The longest frame read is 20 bytes (0xE7), so indices 0 to 19 are the only ones used.
         */
        private byte[] buffer = new byte[128];

        /**
         * 通过队列进行初使化
         */
        public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
            this.queue = queue;
            running = true;
        }

        @Override
        public void run() {
            // The loop polls the queue without sleeping while running is true.
            while (running) {
                if (queue != null && !queue.isEmpty()) {
                    // Index 0 of buffer always holds the header byte of the current frame.
                    readBytes(buffer, 0, 1);
                    switch (buffer[0]) {
                        // 数据数量应答
                        case (byte) 0xE0:
                            // 0xE0 frames are 7 bytes; the copy given to PacketCodec.checksum is
                            // the whole frame, with the received check byte at index 6.
                            readBytes(buffer, 1, 6);
                            // readBytes returns early when stopped, leaving buffer partly filled,
                            // so the frame is abandoned here.
                            if (!running) return;
                            byte[] handshake = new byte[7];
                            for (int i = 0; i < handshake.length; i++) {
                                handshake[i] = buffer[i];
                            }
                            if (PacketCodec.checksum(handshake) == buffer[6]) {
                                if (operation == 0) {
                                    if (dataTypeMode == 0) {
                                        // Each count is two 7-bit bytes, low part first: bytes 2
                                        // and 3 hold the all-records count, bytes 4 and 5 the
                                        // not-uploaded count. With 0x05 and 0x01 the count is 5 |
                                        // (1 << 7) = 133; the largest is 16383, which the 0xFFFF
                                        // mask keeps unchanged.
                                        dataCount = (buffer[2] & 0x7F) | ((buffer[3] & 0x7F) << 7);
                                        dataCount = dataCount & 0xFFFF;
                                    } else if (dataTypeMode == 1) {
                                        dataCount = (buffer[4] & 0x7F) | ((buffer[5] & 0x7F) << 7);
                                        dataCount = dataCount & 0xFFFF;
                                    }
                                    // No records: the run ends through notifyDataEmpty instead of
                                    // a failure callback.
                                    if (dataCount <= 0) {
                                        cancelProcessThread();
                                        cancelTimer();
                                        // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                        resetOperation();
                                        notifyDataEmpty();
                                    } else {
                                        // A new list is created for each download run.
                                        ecgDataList = new ArrayList<EcgData>();
                                        if (dataTypeMode == 0) {
                                            // The first record's information is requested with 0x3
                                            // for all records or 0x4 for not-uploaded ones; later
                                            // records use 0x01.
                                            sendData(ProtocolCommands.buildEcgInfoCommand(0x3));
                                        } else if (dataTypeMode == 1) {
                                            sendData(ProtocolCommands.buildEcgInfoCommand(0x4));
                                        }
                                        timeoutCode = SdkConstants.ERRORCODE_ECG_INFO_TIMEOUT;
                                        startTimeout(communicateCallback);
                                    }
                                } else if (operation == 4) {
                                    dataCount = (buffer[4] & 0x7F) | ((buffer[5] & 0x7F) << 7);
                                    dataCount = dataCount & 0xFFFF;
                                    // Command type 0x03 selects the all-records count and 0x04 the
                                    // not-uploaded count, matching the byte pairs decoded below.
                                    int type = 0x04;// 默认只请求上传心电数量
                                    if (informationType != null) {
                                        switch (informationType) {
                                            case ALL:
                                                type = 0x03;
                                                break;
                                            case UPLOAD:
                                                type = 0x04;
                                                break;
                                        }
                                    }
                                    if (type == 0x03) {
                                        dataCount = (buffer[2] & 0x7F) | ((buffer[3] & 0x7F) << 7);
                                        dataCount = dataCount & 0xFFFF;
                                    } else if (type == 0x04) {
                                        dataCount = (buffer[4] & 0x7F) | ((buffer[5] & 0x7F) << 7);
                                        dataCount = dataCount & 0xFFFF;
                                    }
                                    // Created even when the count is zero, so onSuccess receives
                                    // an empty list rather than null.
                                    ecgDataList = new ArrayList<EcgData>();
                                    if (dataCount > 0) {
                                        sendData(ProtocolCommands.buildDataInformationCommand(type));
                                        timeoutCode = SdkConstants.ERRORCODE_GET_DATA_INFO_EXPA_TIMEOUT;
                                        startTimeout(informationCallback);
                                    } else {
                                        // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                        cancelTimer();
                                        cancelProcessThread();
                                        resetOperation();
                                        if (informationCallback != null) informationCallback.onSuccess(ecgDataList);
                                    }
                                }
                            } else {
                                cancelProcessThread();
                                cancelTimer();
                                // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                resetOperation();
                                // A bad count frame ends the request through informationCallback
                                // for operation 4 and through communicateCallback otherwise.
                                CommunicateFailCallback countCallback = operation == 4 ? informationCallback : communicateCallback;
                                if (countCallback != null) countCallback.onFail(SdkConstants.ERRORCODE_CHECK);
                            }
                            break;
                        // 设备版本应答
                        case (byte) 0xF2:
                            // 0xF2 frames are 8 bytes and carry no verified checksum; bytes 1, 2
                            // and 3 give revision, minor and major, 7 bits each.
                            readBytes(buffer, 1, 7);
                            if (!running) return;
                            int revision = buffer[1] & 0x7F;
                            int minor = buffer[2] & 0x7F;
                            int major = buffer[3] & 0x7F;
                            Log.e(logTag, "设备硬件版本 = " + major + "." + minor + "." + revision);
                            boolean isSupport = isFirmwareSupported(major, minor, revision);
                            // For operation 0 no branch matches, so the reply is consumed and the
                            // armed timeout keeps running.
                            if (isSupport) {// 版本支持
                                if (operation == 4) {
                                    sendData(ProtocolCommands.buildCountQueryCommand());
                                    timeoutCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
                                    startTimeout(informationCallback);
                                } else if (operation == 5) {
                                    // Each single-record request collects into a new list, so
                                    // earlier lists handed to callbacks are not modified.
                                    singleData = new ArrayList<Integer>();
                                    // Sub-code 0x0 asks for the first group; 0x1 later asks for
                                    // the next group and 0x2 asks for the same group again.
                                    sendData(ProtocolCommands.buildSingleDataCommand(singleDataIndex, 0x0));
                                    timeoutCode = SdkConstants.ERRORCODE_GET_SINGLE_DATA_TIMEOUT;
                                    startTimeout(singleDataCallback);
                                } else if (operation == 3) {
                                    sendData(ProtocolCommands.buildDeleteCommand(deleteType, deleteIndex));
                                    timeoutCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
                                    startTimeout(deleteCallback);
                                }
                            } else {
                                if (operation == 4) {
                                    cancelProcessThread();
                                    cancelTimer();
                                    // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                    resetOperation();
                                    if (informationCallback != null) informationCallback.onFail(SdkConstants.ERRORCODE_OPERATION_NO_SUPPORT);
                                } else if (operation == 5) {
                                    cancelProcessThread();
                                    cancelTimer();
                                    // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                    resetOperation();
                                    if (singleDataCallback != null) singleDataCallback.onFail(SdkConstants.ERRORCODE_OPERATION_NO_SUPPORT);
                                } else if (operation == 3) {
                                    cancelProcessThread();
                                    cancelTimer();
                                    // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                    resetOperation();
                                    if (deleteCallback != null) deleteCallback.onFail(SdkConstants.ERRORCODE_OPERATION_NO_SUPPORT);
                                }
                            }
                            break;
                        // 设备参数
                        case (byte) 0xF4:
                            // 0xF4 frames are 18 bytes and are decoded whole by PacketCodec
                            // without a checksum check. The callback runs on this thread before
                            // cleanup.
                            readBytes(buffer, 1, 17);
                            if (!running) return;
                            DeviceParameter deviceParameter = PacketCodec.parseDeviceParameter(buffer);
                            if (parameterGetCallback != null) parameterGetCallback.onSuccess(deviceParameter);
                            // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                            cancelProcessThread();
                            cancelTimer();
                            resetOperation();
                            break;
                        // 参数设置应答
                        case (byte) 0xF5:
                            // Any 3-byte 0xF5 frame counts as success; its contents are not
                            // examined.
                            readBytes(buffer, 1, 2);
                            if (!running) return;
                            if (parameterSetCallback != null) parameterSetCallback.onSuccess();
                            // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                            cancelProcessThread();
                            cancelTimer();
                            resetOperation();
                            break;
                        // 心电数据信息
                        case (byte) 0xE5:
                            // 0xF4 and 0xE5 frames are both 18 bytes, and here the check byte is
                            // at index 17.
                            readBytes(buffer, 1, 17);
                            if (!running) return;
                            byte[] info = new byte[18];
                            for (int i = 0; i < info.length; i++) {
                                info[i] = buffer[i];
                            }
                            if (PacketCodec.checksum(info) == buffer[17]) {
                                currentEcgData = PacketCodec.parseEcgInfo(buffer);
                                // Progress fires every progressStep samples: a size of 7500 gives
                                // a step of 75, so it fires at samples 75, 150 and so on up to
                                // 7500. A size below 100 gives a step of 0, and then no progress
                                // is reported.
                                progressStep = currentEcgData.getSize() / 100;
                                ecgSamples = new int[currentEcgData.getSize()];
                                // Sub-code 0x0 starts the record at its first group; 0x1 asks for
                                // the next group and 0x2 resends the current one.
                                sendData(ProtocolCommands.buildGetRecordCommand(0x0));
                                timeoutCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
                                startTimeout(communicateCallback);
                            } else {
                                cancelProcessThread();
                                cancelTimer();
                                // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                resetOperation();
                                if (communicateCallback != null) communicateCallback.onFail(SdkConstants.ERRORCODE_CHECK);
                            }
                            break;
                        // 心电数据包
                        case (byte) 0xE6:
                            // 0xE6 frames are 17 bytes with the check byte at 16; in byte 1 the
                            // low four bits give the packet's number within its group, and bit
                            // 0x40 marks the final group.
                            readBytes(buffer, 1, 16);
                            if (!running) return;
                            // A group holds ten packets numbered 0 to 9, so a count left at 10
                            // starts a new group here.
                            if (groupIndex == 10) {
                                groupIndex = 0;
                            }
                            byte[] packet = new byte[17];
                            for (int i = 0; i < packet.length; i++) {
                                packet[i] = buffer[i];
                            }
                            int packetNumber = buffer[1] & 0x0F;
                            // A packet is accepted only if its checksum holds and its number
                            // equals the expected one; otherwise the whole group is requested
                            // again.
                            if (PacketCodec.checksum(packet) == buffer[16] && groupIndex == packetNumber) {
                                int[] samples = PacketCodec.parseEcgData(buffer);
                                // The full six samples are copied only when they end before the
                                // array's end; otherwise only the remaining tail is copied. With
                                // size 100, packet 15 fills slots 90 to 95 and packet 16 fills 96
                                // to 99.
                                if (ecgSamples != null && (packetIndex + 1) * 6 < ecgSamples.length) {
                                    for (int i = packetIndex * 6; i < (packetIndex + 1) * 6; i++) {
                                        ecgSamples[i] = samples[i - packetIndex * 6];
                                        // 上报进度
                                        if (i + 1 == progressStep * progressCurrent) {
                                            // Limits progress reports to 100 per record.
                                            if (progressCurrent <= 100) {
                                                notifyProgress();
                                                progressCurrent++;
                                            }
                                        }
                                    }

                                } else if (ecgSamples != null) {
                                    for (int i = packetIndex * 6; i < ecgSamples.length; i++) {
                                        ecgSamples[i] = samples[i - packetIndex * 6];
                                        // 上报进度
                                        if (i + 1 == progressStep * progressCurrent) {
                                            if (progressCurrent <= 100) {
                                                notifyProgress();
                                                progressCurrent++;
                                            }
                                        }
                                    }
                                }
                                groupIndex++;
                                packetIndex++;
                                //发请求上传下一组数据
                                if (groupIndex == 10 && (buffer[1] & 0x40) == 0) {
                                    sendData(ProtocolCommands.buildGetRecordCommand(0x1));
                                    timeoutCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
                                    startTimeout(communicateCallback);
                                } else if ((buffer[1] & 0x40) != 0) {//最后一组数据
                                    // The record completes only once enough packets cover its
                                    // size; until then final-group packets are stored, and nothing
                                    // new is sent.
                                    if (packetIndex * 6 >= currentEcgData.getSize()) {
                                        currentEcgData.setUploadCount(dataCount);
                                        currentEcgData.setCurrentCount(currentCount);
                                        currentEcgData.setEcgDataBean(ecgSamples);
                                        packetIndex = 0;
                                        progressCurrent = 1;
                                        // Whether the closing sub-code is 0x7F or 0x7E depends on
                                        // the global ValberiaSdk.isDelete flag.
                                        if (ValberiaSdk.isDelete) {
                                            sendData(ProtocolCommands.buildGetRecordCommand(0x7F));
                                        } else {
                                            sendData(ProtocolCommands.buildGetRecordCommand(0x7E));
                                        }
                                        // This thread pauses 500 ms after the closing command and
                                        // before notifyData.
                                        sleepMillis(500);
                                        notifyData();
                                        // With dataCount 3, records 1 and 2 lead here to the next
                                        // info request, and record 3 ends the run.
                                        if (currentCount < dataCount) {
                                            // Set to 10 so that the next record's first packet
                                            // turns it back to 0; packetIndex was already zeroed
                                            // above.
                                            groupIndex = 10;
                                            currentCount = currentCount + 1;
                                            sendData(ProtocolCommands.buildEcgInfoCommand(0x01));
                                            timeoutCode = SdkConstants.ERRORCODE_ECG_INFO_TIMEOUT;
                                            startTimeout(communicateCallback);
                                        } else {
                                            cancelProcessThread();
                                            cancelTimer();
                                            // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                            resetOperation();
                                            notifyDataComplete();
                                        }
                                    }
                                }
                            } else {
                                // 数据不符重发本组
                                Log.e(logTag, "重发本组");
                                sleepMillis(200);
                                // Moves back by the packets accepted in this group so that the
                                // resent group overwrites the same slots; with packetIndex 23 and
                                // groupIndex 3 the group restarts at packet 20.
                                packetIndex = packetIndex - groupIndex;
                                groupIndex = 0;
                                if (receiveQueue != null) {
                                    // Drops the rest of the bad group's bytes already queued, so
                                    // parsing resumes with the resent group.
                                    receiveQueue.clear();
                                }
                                sendData(ProtocolCommands.buildGetRecordCommand(0x2));
                                timeoutCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
                                startTimeout(communicateCallback);
                            }
                            break;
                        // 心电记录信息
                        case (byte) 0xE7:
                            // 0xE7 frames are 20 bytes with the check byte at 19, decoded by the
                            // same parser as 0xE5.
                            readBytes(buffer, 1, 19);
                            if (!running) return;
                            byte[] record = new byte[20];
                            for (int i = 0; i < record.length; i++) {
                                record[i] = buffer[i];
                            }
                            if (PacketCodec.checksum(record) == buffer[19]) {
                                EcgData ecgData = PacketCodec.parseEcgInfo(buffer);
                                ecgData.setUploadCount(dataCount);
                                ecgDataList.add(ecgData);
                                // Another record is requested until a record's order number
                                // reaches dataCount; with dataCount 3, records 1 and 2 ask for
                                // more and record 3 ends the listing.
                                if (dataCount > ecgData.getOrderNumber()) {
                                    sendData(ProtocolCommands.buildDataInformationCommand(0x1));
                                    timeoutCode = SdkConstants.ERRORCODE_GET_DATA_INFO_EXPA_TIMEOUT;
                                    startTimeout(informationCallback);
                                } else {
                                    cancelProcessThread();
                                    cancelTimer();
                                    // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                    resetOperation();
                                    if (informationCallback != null) informationCallback.onSuccess(ecgDataList);
                                }
                            } else {
                                cancelProcessThread();
                                cancelTimer();
                                // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                resetOperation();
                                if (informationCallback != null) informationCallback.onFail(SdkConstants.ERRORCODE_CHECK);
                            }
                            break;
                        // 删除应答
                        case (byte) 0xE9:
                            // 0xE9 frames are 5 bytes without a checksum check; only a byte 1
                            // equal to 0x01 counts as success.
                            readBytes(buffer, 1, 4);
                            if (!running) return;
                            // Cleanup happens before the callback, so a callback that starts a new
                            // request finds the state idle.
                            cancelProcessThread();
                            cancelTimer();
                            // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                            resetOperation();
                            if (buffer[1] == 0x01) {
                                if (deleteCallback != null) deleteCallback.onSuccess();
                            } else {
                                if (deleteCallback != null) deleteCallback.onFail(SdkConstants.ERRORCODE_FAIL);
                            }
                            break;
                        // 单次数据包
                        case (byte) 0xE8:
                            // 0xE8 uses the same 17-byte layout, group numbering and final-group
                            // bit as 0xE6.
                            readBytes(buffer, 1, 16);
                            if (!running) return;
                            if (groupIndex == 10) groupIndex = 0;
                            byte[] singlePacket = new byte[17];
                            for (int i = 0; i < singlePacket.length; i++) {
                                singlePacket[i] = buffer[i];
                            }
                            int singlePacketNumber = buffer[1] & 0x0F;
                            if (PacketCodec.checksum(singlePacket) == buffer[16] && groupIndex == singlePacketNumber) {
                                int[] singleSamples = PacketCodec.parseEcgData(buffer);
                                // Zero samples are dropped only in packets of the final group; in
                                // every other group all samples are kept.
                                boolean maybeEnd = (buffer[1] & 0x40) != 0;
                                if (!maybeEnd) {
                                    for (int i = 0; i < singleSamples.length; i++) {
                                        singleData.add(singleSamples[i]);
                                    }
                                } else {
                                    for (int i = 0; i < singleSamples.length; i++) {
                                        if (singleSamples[i] != 0) singleData.add(singleSamples[i]);
                                    }

                                }
                                groupIndex++;
                                packetIndex++;
                                // Same group flow as the full download: after ten packets of a
                                // group that is not final, the next group is requested with
                                // sub-code 0x1.
                                if (groupIndex == 10 && (buffer[1] & 0x40) == 0) {
                                    sendData(ProtocolCommands.buildSingleDataCommand(singleDataIndex, 0x1));
                                    timeoutCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
                                    startTimeout(singleDataCallback);
                                } else if ((buffer[1] & 0x40) != 0) {//最后一组数据

                                    // These counters are cleared again by resetOperation below.
                                    packetIndex = 0;
                                    progressCurrent = 1;
                                    if (ValberiaSdk.isDelete) {
                                        sendData(ProtocolCommands.buildSingleDataCommand(singleDataIndex, 0x7F));
                                    } else {
                                        sendData(ProtocolCommands.buildSingleDataCommand(singleDataIndex, 0x7E));
                                    }
                                    sleepMillis(500);
                                    cancelProcessThread();
                                    cancelTimer();
                                    resetOperation();
                                    // The callback receives the list itself; the next
                                    // getSingleData replaces the field with a new list.
                                    if (singleDataCallback != null) singleDataCallback.onSingleData(singleData);
                                }
                            } else {
                                // 数据不符重发本组
                                Log.e(logTag, "重发本组");
                                sleepMillis(200);
                                packetIndex = packetIndex - groupIndex;
                                // Removes the samples this group added, six per accepted packet;
                                // with groupIndex 4 the last 24 entries are removed.
                                singleData.subList(singleData.size() - groupIndex * 6, singleData.size()).clear();
                                groupIndex = 0;
                                if (receiveQueue != null) {
                                    receiveQueue.clear();
                                }
                                sendData(ProtocolCommands.buildSingleDataCommand(singleDataIndex, 0x2));
                                timeoutCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
                                startTimeout(singleDataCallback);
                            }
                            break;
                        // 应答后查询状态
                        case (byte) 0xF3:
                            // 0xF3 frames are 3 bytes with the check byte at index 2.
                            readBytes(buffer, 1, 2);
                            if (!running) return;
                            byte[] ack = new byte[3];
                            for (int i = 0; i < ack.length; i++) {
                                ack[i] = buffer[i];
                            }
                            if (PacketCodec.checksum(ack) == buffer[2]) {
                                // The count query's 0xE0 reply is then handled according to
                                // operation.
                                sendData(ProtocolCommands.buildCountQueryCommand());
                                timeoutCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
                                startTimeout(communicateCallback);
                            } else {
                                cancelProcessThread();
                                cancelTimer();
                                // 协议执行完毕后都要恐防回调对象，操作标识为空闲
                                resetOperation();
                                if (communicateCallback != null) communicateCallback.onFail(SdkConstants.ERRORCODE_CHECK);
                            }
                            break;
                        // Unknown header bytes are dropped one at a time, so parsing resumes at
                        // the next known header.
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * 接收读取
         */
        public void readBytes(byte[] buffer, int off, int len) {
            // Waits by spinning: when the queue is empty, i-- retries the same index until a byte
            // arrives. If running goes false it returns with the rest of the range unfilled.
            for (int i = off; i < len + off; i++) {
                if (running) {
                    if (queue != null && !queue.isEmpty()) {
                        buffer[i] = queue.poll();
                    } else {
                        i--;
                        continue;
                    }
                } else {
                    return;
                }
            }
        }

        /**
         * 终止线程
         */
        public void stopThread() {
            // running is volatile so the run and readBytes loops on the receive thread see this
            // write.
            running = false;
        }

    }

    /**
     * Re-arms a single 5-second timeout: the previous one is cancelled first, and a new Timer is
     * scheduled only if timer is null afterwards. The task stops the receive thread, resets state
     * and reports the timeoutCode current at firing time, on the Timer's thread.
     */
    protected void startTimeout(CommunicateFailCallback failCallback) {
        cancelTimer();
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelProcessThread();
                    resetOperation();
                    if (failCallback != null) failCallback.onFail(timeoutCode);
                }
            }, 5000);
        }
    }
}
