/*
 * Runs the host side of a request and reply exchange with the device. Each public request sends
 * one command frame through sendData, records which operation is running and which error code a
 * timeout should report, and arms a 5 second timeout. Incoming bytes are queued by onDataReceived
 * and parsed by a ReceiveThread, which reads 64-byte frames keyed by their first byte and either
 * sends the next command and re-arms the timeout or, on the final reply, stops itself, cancels the
 * timer, resets state and calls the stored callback. A full download runs in this order: time
 * sync, setting frame, record count, one info frame per record, then sample frames for each
 * record, queried one record at a time. While a download or single-record read is flagged, most
 * other requests return without doing anything, and all progress lives in plain fields shared by
 * the caller's thread, the receive thread and the timer thread.
 */
package com.valberia.pm10.code;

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
import com.valberia.pm10.code.callback.ListenRemoteDeviceCallback;
import com.valberia.pm10.code.callback.SetDeviceParameterCallback;
import com.valberia.pm10.code.connect.ValberiaSdk;
import com.valberia.pm10.code.connect.ListenableConnection;
import com.valberia.pm10.code.tools.PacketCodec;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the state of the current exchange in fields, so only one operation can be in flight; a
 * request that is not blocked by the busy flags overwrites operationType, failCode and the timeout
 * of an earlier one still waiting for its reply.
 */
public class Pm10Device extends ValberiaDevice {
	private String modelName="PM10";
    /**
     * Created lazily by onDataReceived and set to null by cancelProcessThread, so a new thread is
     * started for the first bytes after each finished or failed exchange.
     */
    public ReceiveThread receiver = null;
    private ListenRemoteDeviceCallback listenCallback;
    private boolean isGettingData = false;//是否正在获取心电数据
    private boolean isSingleData = false;//是否正在获取单条数据
    /**
     * Routes the shared 0xC0, 0xE0, 0xE1 and 0xD0 replies to the right callback; getParameter and
     * setParameter leave it unchanged because their 0xF3 reply is told apart by its second byte.
     */
    private int operationType = 0;//当前操作，0获取数据 3删除数据 4获取记录信息 5获取单条数据
    /**
     * Read by the timeout task only when it fires, so the code reported is the one set by the
     * latest step; sample frames re-arm the timer without changing it.
     */
    private int failCode = 0;//超时时回调的错误码
    private int transSpeedCode = 0;//传输速度
    private int dataTypeCode = 0;//获取数据的记录类型，0全部 1未上传
    private DeviceParameter.DataType informationDataType;//获取记录信息的类型
    private ArrayList<Integer> singleData;//单条数据
    private int singleDataIndex;//单条数据的编号
    private int uploadCount = 0;//记录条数
    /**
     * Minus one, it indexes ecgDataList; as is, it is sent as the record number in query frames.
     */
    private int currentCount = 1;//当前记录序号，从1开始
    /**
     * Holds size ints for a record with lead number 0, and size*2 interleaved ints, two per
     * sample, for lead number 1.
     */
    private int[] rawEcgData;//当前记录的原始数据
    /**
     * Together with 24 ints per two-lead frame or 25 per single-lead frame, it gives the write
     * offset into rawEcgData.
     */
    private int packetIndex = 0;//当前记录已收到的帧数
    /**
     * Six ints per sample in the order I, II, III, aVR, aVL, aVF, built once the last two-lead
     * frame of a record arrives.
     */
    private int[] leadEcgData;//由两路导联计算出的六路导联数据


    /**
     * 操作结束，设备空闲
     */
    @Override
    protected void resetState() {
        // Runs on success, on timeout and at the start of getData; clearing the two flags here is
        // what lets the next getData or getSingleData pass their guards.
        super.resetState();
        isGettingData = false;
        isSingleData = false;
        currentCount = 1;
        packetIndex = 0;
        progressCurrent = 1;
    }

    /**
     * 监听其他设备接入
     */
    public void setListenCallback(ListenRemoteDeviceCallback listenCallback) {
        // A null callback keeps the previously stored one, which is still passed to startListening
        // below.
        if (listenCallback != null) {
            WeakReference<ListenRemoteDeviceCallback> weakCallback = new WeakReference<>(listenCallback);
            this.listenCallback = weakCallback.get();
        }
        if (communicationManager != null) {
            // Listening only starts for connections that implement ListenableConnection; otherwise
            // the call just stores the callback.
            if (communicationManager instanceof ListenableConnection) {
                ((ListenableConnection) communicationManager).startListening(this.listenCallback);
            }
        }
    }

    /**
     * 停止监听
     */
    public void stopListening() {
        if (communicationManager != null) {
            // Does nothing for connections without listening support.
            if (communicationManager instanceof ListenableConnection) {
                ((ListenableConnection) communicationManager).stopListening();
            }
        }
    }


    /**
     * 获得PM设备存储的数据信息
     */
    @Override
    public void getData(final CommunicateCallback callback) {
        // A request made during a download or single-record read is dropped with no callback.
        if (isGettingData) return;
        if (isSingleData) return;
        // Clears counters left by an earlier download, then marks the object busy until resetState
        // runs again.
        resetState();
        isGettingData = true;
        if (callback != null) {
            WeakReference<CommunicateCallback> weakCallback = new WeakReference<>(callback);
            this.communicateCallback = weakCallback.get();
        }
        operationType = 0;
        // Time sync is the first step; the 0xF2 reply to it makes the receive thread send the
        // setting frame, and the download continues from there.
        sendData(CommandFrame.buildTimeSyncFrame());
        failCode = SdkConstants.ERRORCODE_DUAL_SETTIME_TIMEOUT;
        // The timeout is bound to the argument, so with a null callback a timeout resets state but
        // reports to no one, even if an earlier callback is still stored.
        startTimeout(callback);
    }


    /**
     * 获得PM设备的配置参数
     */
    @Override
    public void getParameter(final GetDeviceParameterCallback callback) {
        // Unlike getData, this neither calls resetState nor sets operationType; the 0xF3 reply
        // with second byte 0 carries the parameters.
        if (isGettingData) return;
        if (isSingleData) return;
        if (callback != null) {
            WeakReference<GetDeviceParameterCallback> weakCallback = new WeakReference<>(callback);
            this.getParameterCallback = weakCallback.get();
        }
        sendData(CommandFrame.buildStartFrame());
        failCode = SdkConstants.ERRORCODE_DUAL_GET_PARAMETER_TIMEOUT;
        startTimeout(getParameterCallback);
    }

    /**
     * 设置PM设备的配置参数
     */
    @Override
    public void setParameter(DeviceParameter deviceParameter, SetDeviceParameterCallback callback) {
        if (isGettingData) return;
        if (isSingleData) return;
        if (callback != null) {
            WeakReference<SetDeviceParameterCallback> weakCallback = new WeakReference<>(callback);
            this.setParameterCallback = weakCallback.get();
        }
        // Sends only when the slow threshold is from 25 to 299 and below the hurry threshold: slow
        // 50 with hurry 120 is sent, while slow 130 with hurry 120, or slow 20, fails at once with
        // ERRORCODE_FAIL and no frame. deviceParameter must not be null.
        if (deviceParameter.getDeviceheartSlowThreshold() >= 25 && deviceParameter.getDeviceheartSlowThreshold() < 300) {
            if (deviceParameter.getDeviceheartSlowThreshold() < deviceParameter.getDeviceheartHurryThreshold()) {
                sendData(CommandFrame.buildParameterFrame(deviceParameter));
                failCode = SdkConstants.ERRORCODE_DUAL_SET_PARAMETER_TIMEOUT;
                // Success arrives as a 0xF3 frame whose second byte is 1.
                startTimeout(setParameterCallback);
            } else {
                if (setParameterCallback != null)
                    setParameterCallback.onFail(SdkConstants.ERRORCODE_FAIL);
            }
        } else {
            if (setParameterCallback != null)
                setParameterCallback.onFail(SdkConstants.ERRORCODE_FAIL);
        }
    }


    /**
     * 删除设备数据
     */
    @Override
    public void deleteData(DeviceParameter.DataType dataType, int orderNumber, final DeleteDataCallback callback) {
        if (isGettingData) return;
        if (isSingleData) return;
        if (callback != null) {
            WeakReference<DeleteDataCallback> weakCallback = new WeakReference<>(callback);
            this.deleteDataCallback = weakCallback.get();
        }
        // Type 3 makes the 0xC0 reply go to deleteDataCallback rather than to the download
        // callback.
        operationType = 3;
        sendData(CommandFrame.buildDataRequestFrame(dataType, orderNumber));
        failCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
        startTimeout(deleteDataCallback);
    }

    /**
     * 设置传输速度
     */
    @Override
    public void setTransSpeed(DeviceParameter.TransSpeed transSpeed) {
        // FAST maps to 0 and SLOW to 1; null keeps the previous code, which only takes effect with
        // the next setting frame sent.
        if (transSpeed != null) {
            switch (transSpeed) {
                case FAST:
                    transSpeedCode = 0;
                    break;
                case SLOW:
                    transSpeedCode = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置记录的类型
     */
    @Override
    public void setDataType(DeviceParameter.DataType dataType) {
        // ALL maps to 0 and UPLOAD to 1; null keeps the previous code, which getData sends in its
        // setting frame after the time sync reply.
        if (dataType != null) {
            switch (dataType) {
                case ALL:
                    dataTypeCode = 0;
                    break;
                case UPLOAD:
                    dataTypeCode = 1;
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 获取记录
     */
    @Override
    public void getDataInformation(DeviceParameter.DataType dataType, final DataInformationCallback callback) {
        if (isGettingData) return;
        if (isSingleData) return;
        if (callback != null) {
            WeakReference<DataInformationCallback> weakCallback = new WeakReference<>(callback);
            this.dataInformationCallback = weakCallback.get();
        }
        // Skips the time sync of getData and goes straight to the setting frame, then follows the
        // 0xE0 and 0xE1 replies until every record's info is collected.
        informationDataType = dataType;
        operationType = 4;
        // Defaults to 1, so a null dataType asks for the same records as UPLOAD.
        int cmndType = 1;
        if (informationDataType != null) {
            switch (informationDataType) {
                case ALL:
                    cmndType = 0;
                    break;
                case UPLOAD:
                    cmndType = 1;
                    break;
                default:
                    break;
            }
        }
        sendData(CommandFrame.buildSettingFrame(cmndType, transSpeedCode));
        failCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
        startTimeout(dataInformationCallback);
    }

    /**
     * 获取单条数据
     */
    @Override
    public void getSingleData(int index, final GetSingleDataCallback callback) {
        if (isGettingData) return;
        if (isSingleData) return;
        // Set before sending so that a second call or getData made before the reply is ignored;
        // unlike getData, resetState is not called first.
        isSingleData = true;
        if (callback != null) {
            WeakReference<GetSingleDataCallback> weakCallback = new WeakReference<>(callback);
            this.singleDataCallback = weakCallback.get();
        }
        // A fresh list per call, filled by every single-lead frame until the frame marked as last.
        singleData = new ArrayList<>();
        singleDataIndex = index;
        operationType = 5;
        sendData(CommandFrame.buildQueryFrame(singleDataIndex));
        failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
        startTimeout(singleDataCallback);
    }

    /**
     * 停止设备发送数据
     */
    @Override
    public void reset() {
        // Only sends the stop frame; busy flags, the timer and the receive thread are left as they
        // are, so a pending timeout still fires.
        sendData(CommandFrame.buildStopFrame());
    }

    /**
     * 数据处理
     */
    @Override
    public void onDataReceived(byte[] data) {
        // Bytes are queued one by one in arrival order, so frames split over several calls or
        // merged in one are rebuilt by the receive thread.
        if (receiveQueue != null) {
            for (int i = 0; i < data.length; i++) {
                receiveQueue.offer(data[i]);
            }
        }
        // Starts a reader on first data, and again after cancelProcessThread has dropped the
        // previous one.
        if (receiver == null) {
            receiver = new ReceiveThread(receiveQueue);
            receiver.start();
        }
    }

    /**
     * 清空所有数据，断开连接
     */
    @Override
    public void disconnect() {
        // The timer is cancelled first so a pending timeout cannot call back after the connection
        // is gone.
        cancelTimer();
        cancelProcessThread();
        super.disconnect();
    }


    /**
     * 清空队列
     */
    @Override
    public void cancelProcessThread() {
        if (receiveQueue != null) {
            // Dropping queued bytes keeps leftovers of a finished or timed-out exchange from being
            // parsed as the start of the next reply.
            receiveQueue.clear();
        }
        if (receiver != null) {
            // Only clears the flag; when called from the receive thread itself, the current frame
            // handling finishes and the loop then exits.
            receiver.requestStop();
            receiver = null;
        }
    }


    // 开启定时线程
    protected void startTimeout(final CommunicateFailCallback callback) {
        // Called after each command is sent and on each sample frame; the task below fires once,
        // 5000 ms after it is scheduled.
        cancelTimer();
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // On expiry the reader and busy flags are cleared before the callback, so a
                    // retry made inside onFail passes the guards; this runs on the Timer's own
                    // thread.
                    cancelProcessThread();
                    resetState();
                    if (callback != null)
                        callback.onFail(failCode);
                }
            }, 5000);
        }
    }


    /**
     * Parses queued bytes into frames of one header byte plus 63 payload bytes stored at buffer
     * positions 1 to 63, so only the first 64 of the 128 buffer bytes are used.
     */
    public class ReceiveThread extends Thread {
        private ConcurrentLinkedQueue<Byte> queue = null;
        /**
         * volatile because requestStop is called from the caller's thread, the timer thread and
         * this thread.
         */
        private volatile boolean running = false;
        private byte[] buffer = new byte[128];

        public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
            super();
            this.queue = queue;
            running = true;
        }

        @Override
        public void run() {
            // Polls the queue without sleeping while it is empty.
            while (running) {
                if (queue != null && !queue.isEmpty()) {
                    // 读取帧数据
                    fillBuffer(buffer, 0, 1);
                    // A stop request during the wait leaves the buffer partly filled, so the frame
                    // is discarded.
                    if (!running)
                        break;
                    // 解析数据
                    switch (buffer[0]) {
                        // A header byte with no case here is consumed on its own and the next byte
                        // is tried as a header, so stray bytes are skipped until a known frame
                        // start appears.
                        case (byte) 0xF3:
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            // Parameter replies end the exchange; a second byte other than 0 or 1
                            // ends it without any callback.
                            cancelProcessThread();
                            cancelTimer();
                            resetState();
                            if (buffer[1] == 0x00) {
                                DeviceParameter deviceParameter = PacketCodec.parseParameter(buffer);
                                if (getParameterCallback != null)
                                    getParameterCallback.onSuccess(deviceParameter);
                            } else if (buffer[1] == 0x01) {
                                if (setParameterCallback != null)
                                    setParameterCallback.onSuccess();
                            }
                            break;
                        case (byte) 0xC0:
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            cancelProcessThread();
                            cancelTimer();
                            resetState();
                            // Type 0 means this is the delete sent after a full download with
                            // ValberiaSdk.isDelete set, reported through the download callback;
                            // type 3 comes from deleteData.
                            if (operationType == 0) {
                                if (buffer[1] == 0x01) {
                                    if (communicateCallback != null)
                                        communicateCallback.onDeleteSuccess();
                                } else {
                                    if (communicateCallback != null)
                                        communicateCallback.onDeleteFail();
                                }
                            } else if (operationType == 3) {
                                if (buffer[1] == 0x01) {
                                    if (deleteDataCallback != null)
                                        deleteDataCallback.onSuccess();
                                } else {
                                    if (deleteDataCallback != null)
                                        deleteDataCallback.onFail(SdkConstants.ERRORCODE_FAIL);
                                }
                            }
                            break;
                        case (byte) 0xF2:
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            // Reply to the time sync of getData: asks for the record list with the
                            // codes from setDataType and setTransSpeed.
                            sendData(CommandFrame.buildSettingFrame(dataTypeCode, transSpeedCode));
                            failCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
                            startTimeout(communicateCallback);
                            break;
                        case (byte) 0xE0:
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            // The count is two 7-bit groups with the low group in the second byte:
                            // second byte 0x05 and third 0x02 give 5 + 2*128 = 261 records, at
                            // most 16383.
                            uploadCount = ((buffer[1] & 0x7F) | ((buffer[2] & 0x7F) << 7)) & 0xffff;
                            if (operationType == 0) {
                                // An empty device ends the download at once with notifyDataEmpty
                                // instead of notifyDataComplete.
                                if (uploadCount == 0) {
                                    cancelTimer();
                                    cancelProcessThread();
                                    notifyDataEmpty();
                                    resetState();
                                } else {
                                    // Each acknowledgement asks for the next record info frame.
                                    ecgDataList = new ArrayList<EcgData>();
                                    sendData(CommandFrame.buildAckFrame());
                                    failCode = SdkConstants.ERRORCODE_DUAL_RESPOND_TIMEOUT;
                                    startTimeout(communicateCallback);
                                }
                            } else if (operationType == 4) {
                                // Created before the zero check so an empty device yields an empty
                                // list rather than a null or stale one.
                                ecgDataList = new ArrayList<EcgData>();
                                if (uploadCount == 0) {
                                    cancelTimer();
                                    cancelProcessThread();
                                    resetState();
                                    if (dataInformationCallback != null)
                                        dataInformationCallback.onSuccess(ecgDataList);
                                } else {
                                    sendData(CommandFrame.buildAckFrame());
                                    failCode = SdkConstants.ERRORCODE_DUAL_RESPOND_TIMEOUT;
                                    startTimeout(dataInformationCallback);
                                }
                            }
                            break;
                        case (byte) 0xE1:
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            // 单条记录的信息
                            EcgData ecgInfo = PacketCodec.parseEcgInfo(buffer);
                            // Every info frame is appended; the list is complete once its size
                            // equals the count from the 0xE0 frame.
                            ecgInfo.setUploadCount(uploadCount);
                            ecgDataList.add(ecgInfo);
                            if (ecgDataList.size() == uploadCount) {
                                if (operationType == 0) {
                                    // Sizes the buffer for record 1 from its lead number; a lead
                                    // number other than 0 or 1 keeps the previous array.
                                    if (ecgDataList.get(currentCount - 1).getLeadNumber() == 0) {
                                        rawEcgData = new int[ecgDataList.get(currentCount - 1).getSize()];
                                    } else if (ecgDataList.get(currentCount - 1).getLeadNumber() == 1) {
                                        rawEcgData = new int[ecgDataList.get(currentCount - 1).getSize() * 2];
                                    }
                                    // progressStep is the sample count per one percent; a record
                                    // under 100 samples gives 0, and then no progress events are
                                    // sent for it.
                                    progressStep = ecgDataList.get(currentCount - 1).getSize() / 100;
                                    // Records are queried one at a time, starting with number 1.
                                    sendData(CommandFrame.buildQueryFrame(1));
                                    failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
                                    startTimeout(communicateCallback);
                                } else if (operationType == 4) {
                                    cancelProcessThread();
                                    cancelTimer();
                                    resetState();
                                    if (dataInformationCallback != null)
                                        dataInformationCallback.onSuccess(ecgDataList);
                                }
                            } else {
                                sendData(CommandFrame.buildAckFrame());
                                failCode = SdkConstants.ERRORCODE_DUAL_RESPOND_TIMEOUT;
                                // Acknowledges to get the next info frame, keeping the timeout on
                                // the callback of whichever operation is running.
                                startTimeout(operationType == 4 ? dataInformationCallback : communicateCallback);
                            }
                            break;
                        // 有两种数据的接收
                        case (byte) 0xD1:
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            // Re-armed on every sample frame with the failCode set when the record
                            // was queried.
                            startTimeout(communicateCallback);
                            // A two-lead frame gives 24 ints, that is 12 samples of two leads
                            // each, written from offset packetIndex*24.
                            int[] twoLeadSamples = PacketCodec.parseTwoLeadEcg(buffer);
                            // Full frames are copied whole; the last frame of a record is cut at
                            // the end of rawEcgData. Example: size 5000 gives 10000 ints, and the
                            // 417th frame (packetIndex 416) writes only offsets 9984 to 9999.
                            if (rawEcgData != null && (packetIndex + 1) * 24 < rawEcgData.length) {
                                for (int i = packetIndex * 24; i < (packetIndex + 1) * 24; i++) {
                                    rawEcgData[i] = twoLeadSamples[i - packetIndex * 24];
                                    // One progress event per percent: with size 5000, progressStep
                                    // is 50 and events fire after 100, 200, up to 10000 ints, 100
                                    // at most.
                                    if (i + 1 == progressCurrent * 2 * progressStep && progressCurrent <= 100) {
                                        notifyProgress();
                                        progressCurrent += 1;
                                    }
                                }
                            } else if (rawEcgData != null) {
                                for (int i = packetIndex * 24; i < rawEcgData.length; i++) {
                                    rawEcgData[i] = twoLeadSamples[i - packetIndex * 24];
                                    if (i + 1 == progressCurrent * 2 * progressStep && progressCurrent <= 100) {
                                        notifyProgress();
                                        progressCurrent += 1;
                                    }
                                }
                            }
                            packetIndex += 1;

                            // A record is done once the frames cover its size at 12 samples each
                            // and the last payload byte has its low seven bits set: size 5000
                            // needs 417 frames, since 417*12 = 5004.
                            if (ecgDataList.get(currentCount - 1).getSize() <= packetIndex * 12 && (buffer[62] & 0x7F) == 0x7F) {
                                packetIndex = 0;
                                progressCurrent = 1;
                                // 由两路导联计算出六路导联
                                leadEcgData = new int[ecgDataList.get(currentCount - 1).getSize() * 6];
                                for (int i = 0; i < ecgDataList.get(currentCount - 1).getSize(); i++) {
                                    // lead I
                                    leadEcgData[i * 6] = rawEcgData[i * 2];
                                    // lead II
                                    leadEcgData[i * 6 + 1] = rawEcgData[i * 2 + 1];
                                    // lead III
                                    leadEcgData[i * 6 + 2] = rawEcgData[i * 2 + 1] - rawEcgData[i * 2] + 16384;
                                    // lead AVR
                                    leadEcgData[i * 6 + 3] = 32768 - (rawEcgData[i * 2 + 1] + rawEcgData[i * 2]) / 2;
                                    // lead AVL
                                    leadEcgData[i * 6 + 4] = rawEcgData[i * 2] - (rawEcgData[i * 2 + 1] - 16384) / 2;
                                    // lead AVF
                                    leadEcgData[i * 6 + 5] = rawEcgData[i * 2 + 1] - (rawEcgData[i * 2] - 16384) / 2;
                                }
                                // The info object from the list is reused as the result: its
                                // counts and samples are set, and notifyData delivers it before
                                // the next record is asked for.
                                currentEcgData = ecgDataList.get(currentCount - 1);
                                currentEcgData.setUploadCount(uploadCount);
                                currentEcgData.setCurrentCount(currentCount);
                                currentEcgData.setEcgDataBean(leadEcgData);
                                notifyData();
                                // currentCount is 1-based, so the last record is reached when it
                                // equals uploadCount.
                                if (currentCount < uploadCount) {
                                    currentCount += 1;
                                    // 根据当前数据的导联数创建数组
                                    if (ecgDataList.get(currentCount - 1).getLeadNumber() == 0) {
                                        rawEcgData = new int[ecgDataList.get(currentCount - 1).getSize()];
                                    } else if (ecgDataList.get(currentCount - 1).getLeadNumber() == 1) {
                                        rawEcgData = new int[ecgDataList.get(currentCount - 1).getSize() * 2];
                                    }
                                    progressStep = ecgDataList.get(currentCount - 1).getSize() / 100;
                                    sendData(CommandFrame.buildQueryFrame(currentCount));
                                    failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
                                    startTimeout(communicateCallback);
                                } else {
                                    // With ValberiaSdk.isDelete set, all records are deleted and
                                    // the exchange finishes on the 0xC0 reply with operationType
                                    // still 0.
                                    if (ValberiaSdk.isDelete) {
                                        sendData(CommandFrame.buildDataRequestFrame(DeviceParameter.DataType.ALL, 0));
                                        failCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
                                        startTimeout(communicateCallback);
                                    } else {
                                        // The 500 ms pause blocks this thread and delays
                                        // resetState, so getData and getSingleData stay blocked
                                        // until just before notifyDataComplete.
                                        cancelProcessThread();
                                        cancelTimer();
                                        sendData(CommandFrame.buildResetFrame());
                                        sleepMillis(500);
                                        resetState();
                                        notifyDataComplete();
                                    }
                                }
                            }
                            break;
                        case (byte) 0xD0:
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            // 解析数据
                            startTimeout(communicateCallback);
                            // For a download, 25 ints per frame are copied from offset
                            // packetIndex*25.
                            int[] singleLeadSamples = PacketCodec.parseSingleLeadEcg(buffer);
                            if (operationType == 0) {
                                for (int i = packetIndex * 25; i < (packetIndex + 1) * 25; i++) {
                                    rawEcgData[i] = singleLeadSamples[i - packetIndex * 25];
                                    // Progress here counts single samples: size 2500 gives
                                    // progressStep 25 and an event after every 25 samples, that is
                                    // once per frame.
                                    if (i + 1 == progressCurrent * progressStep && progressCurrent <= 100) {
                                        notifyProgress();
                                        progressCurrent += 1;
                                    }
                                }
                                packetIndex += 1;
                                // Completion needs the frames to reach the size exactly: size 2500
                                // ends after frame 100, with no check of the last payload byte.
                                if (ecgDataList.get(currentCount - 1).getSize() == packetIndex * 25) {
                                    packetIndex = 0;
                                    progressCurrent = 1;
                                    currentEcgData = ecgDataList.get(currentCount - 1);
                                    currentEcgData.setUploadCount(uploadCount);
                                    currentEcgData.setCurrentCount(currentCount);
                                    // Single-lead samples are delivered as received, without the
                                    // six-lead derivation.
                                    currentEcgData.setEcgDataBean(rawEcgData);
                                    notifyData();
                                    // The next-record and final steps match the two-lead path.
                                    if (currentCount < uploadCount) {
                                        currentCount += 1;
                                        if (ecgDataList.get(currentCount - 1).getLeadNumber() == 0) {
                                            rawEcgData = new int[ecgDataList.get(currentCount - 1).getSize()];
                                        } else if (ecgDataList.get(currentCount - 1).getLeadNumber() == 1) {
                                            rawEcgData = new int[ecgDataList.get(currentCount - 1).getSize() * 2];
                                        }
                                        progressStep = ecgDataList.get(currentCount - 1).getSize() / 100;
                                        sendData(CommandFrame.buildQueryFrame(currentCount));
                                        failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
                                        startTimeout(communicateCallback);
                                    } else {
                                        if (ValberiaSdk.isDelete) {
                                            sendData(CommandFrame.buildDataRequestFrame(DeviceParameter.DataType.ALL, 0));
                                            failCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
                                            startTimeout(communicateCallback);
                                        } else {
                                            cancelProcessThread();
                                            cancelTimer();
                                            sendData(CommandFrame.buildResetFrame());
                                            sleepMillis(500);
                                            resetState();
                                            notifyDataComplete();
                                        }
                                    }
                                }
                            } else if (operationType == 5) {
                                // Copies every int parsed from the frame, so the list length
                                // depends on the parser, not on a record size.
                                for (int i = 0; i < singleLeadSamples.length; i++) {
                                    singleData.add(singleLeadSamples[i]);
                                }
                                // Unlike the two-lead end check, the whole last byte must equal
                                // 0x7F here.
                                if (buffer[62] == 0x7F) {
                                    cancelProcessThread();
                                    cancelTimer();
                                    resetState();
                                    if (singleDataCallback != null)
                                        singleDataCallback.onSingleData(singleData);
                                }
                            }
                            break;
                        case (byte) 0xF0:
                            // The frame is read and dropped, which keeps the reader aligned on the
                            // next header.
                            fillBuffer(buffer, 1, 63);
                            if (!running)
                                break;
                            break;
                    }
                }
            }
        }

        /**
         * 填充数据
         *
         * @param data  数组
         * @param start 开始位置
         * @param count 个数
         */
        public void fillBuffer(byte[] data, int start, int count) {
            // Blocks until count bytes are read or a stop is requested; an empty queue makes the
            // same slot be tried again, and on stop the method returns with the remaining slots
            // holding old data.
            for (int i = start; i < start + count; i++) {
                if (!running)
                    return;
                if (queue != null && !queue.isEmpty()) {
                    data[i] = queue.poll();
                } else {
                    i--;
                }
            }
        }


        public void requestStop() {
            // The thread notices the flag only at its next check, so a frame already being handled
            // still finishes.
            this.running = false;
        }
    }
}
