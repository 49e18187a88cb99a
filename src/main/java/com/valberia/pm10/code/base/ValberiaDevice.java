/*
 * Abstract base for a device driver that talks through a CommunicationManager and turns replies
 * into ECG records and settings. connect, disconnect and sendData forward to the manager given to
 * setCommunicationManager, and do nothing until one is set. Subclasses implement each command and
 * onDataReceived, and share the protected state below: a byte queue, progress counters, sample
 * buffers, a timer with its ticket and timeout, and the callback for the command in progress. The
 * notify helpers pass progress, records and completion to the stored CommunicateCallback.
 * resetState returns the per-transfer counters to their defaults.
 */
package com.valberia.pm10.code.base;

import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.EcgData;
import com.valberia.pm10.code.callback.CommunicateCallback;
import com.valberia.pm10.code.callback.ConnectCallback;
import com.valberia.pm10.code.callback.DataInformationCallback;
import com.valberia.pm10.code.callback.DeleteDataCallback;
import com.valberia.pm10.code.callback.GetDeviceParameterCallback;
import com.valberia.pm10.code.callback.GetSingleDataCallback;
import com.valberia.pm10.code.callback.SetDeviceParameterCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ValberiaDevice {
    /**
     * A concurrent queue, so one thread can add received bytes while a parsing thread removes
     * them, with no extra locking.
     */
    protected ConcurrentLinkedQueue<Byte> receiveQueue = new ConcurrentLinkedQueue<>();
    protected CommunicationManager communicationManager;
    private String TAG = "ValberiaDevice";
    /**
     * Changed only through setConnectStatus and read by isConnected; it is separate from the
     * manager's own connected flag.
     */
    protected boolean connectStatus = false;
    protected int currentIndex =-1;
    protected boolean receiving = false;
    protected boolean finished = false;
    protected CommunicateCallback communicateCallback;//解析过程进度回调数据回调
    protected DataInformationCallback dataInformationCallback;
    protected GetSingleDataCallback singleDataCallback;
    protected GetDeviceParameterCallback getParameterCallback;
    protected SetDeviceParameterCallback setParameterCallback;
    protected DeleteDataCallback deleteDataCallback;
    protected int packetCount = 0;//当前包序号
    protected int progressCurrent = 0;//当前进度
    protected ArrayList<EcgData> ecgDataList = null;//保存数据用的List
    protected EcgData currentEcgData = null;//记录当前心电数据 EcgData对象
    protected int[] waveBuffer = null;//波形数据缓存
    protected int[] valueBuffer = null;//心率,置信度数据缓存
    protected int dataIndex = 0;//临时波形缓存数组的下标
    protected int progressTotal = 1;
    protected int sequence = 0;
    protected int progressStep = 1;
    protected int timeoutTicket = -1;//计时器启动票据
    protected Timer timer = null;//综合计时器
    protected int timeoutMillis = 10;//计时器设置时长，默认10
    protected int retryLimit = 1;
    protected int errorState = 0;//错误值，默认未连接
    protected boolean parsing = false;//标记解析线程是否正在运行
    protected DeviceParameter.DataType dataType;
    protected int dataOffset = 0;
    protected DeviceParameter.DataType previousDataType;
    protected int previousOffset = 0;
    protected ArrayList<Integer> pendingIndexes;

    /**
     * Resets only the per-transfer counters, flags and timeout fields; callbacks, buffers, the
     * record list, dataType and the offsets, currentIndex, errorState, retryLimit, the timer and
     * connectStatus keep their values, so a caller that needs those cleared must do it separately.
     */
    protected void resetState() {
        receiving = false;
        finished = false;
        packetCount = 0;
        progressCurrent = 0;
        dataIndex = 0;
        progressTotal = 1;
        sequence = 0;
        progressStep = 1;
        timeoutTicket = -1;
        timeoutMillis = 10;
        parsing = false;
    }

    /**
     * Forwards the callback unchanged; with no manager set, the callback is never invoked, so a
     * caller waiting on it gets no reply.
     */
    public void connect(ConnectCallback connectCallback) {
        if (communicationManager != null) {
            communicationManager.connect(connectCallback);
        }
    }

    public abstract void reset();

    public void disconnect() {
        if (communicationManager != null)
            communicationManager.disconnect();
    }

    /**
     * Passes the bytes straight through; with no manager set, the data is dropped without an
     * error.
     */
    public void sendData(byte[] data) {
        if (communicationManager != null)
            communicationManager.sendData(data);
    }

    //获取上传的心电数据
    public abstract void getData(CommunicateCallback communicateCallback);

    //获取参数
    public abstract void getParameter(GetDeviceParameterCallback getDeviceParameterCallback);

    //设置参数
    public abstract void setParameter(DeviceParameter deviceParameter, SetDeviceParameterCallback setDeviceParameterCallback);

    //删除数据
    public abstract void deleteData(DeviceParameter.DataType dataType, int orderNumber, DeleteDataCallback deleteDataCallback);

    public void setCommunicationManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public void setConnectStatus(boolean connectStatus) {
        this.connectStatus = connectStatus;
    }

    public boolean isConnected() {
        return connectStatus;
    }

    //处理接收到的数据，供解析用
    public abstract void onDataReceived(byte[] values);

    /**
     * Each notify helper reads the communicateCallback field at the moment it is called, so the
     * callback a subclass stored for the current transfer gets the event, and a null field makes
     * the call a no-op.
     */
    protected void notifyDataEmpty() {
        if (communicateCallback != null) {
            communicateCallback.onDataEmpty();
        }
    }

    //通知获取到了一条数据
    protected void notifyData() {
        if (communicateCallback != null) {
            communicateCallback.onData(currentEcgData);
        }
    }

    //通知进度
    protected void notifyProgress() {
        if (communicateCallback != null) {
            // Sends the three raw counters; for example progressCurrent 3, progressTotal 10 and
            // progressStep 1 arrive as those numbers, and any percentage is left to the receiver.
            communicateCallback.onProgress(progressCurrent, progressTotal, progressStep);
        }
    }

    protected void notifyDataComplete() {
        if (communicateCallback != null) {
            communicateCallback.onDataComplete();
        }
    }

    public void cancelProcessThread() {
    }

    /**
     * 计时器相关
     */
    public void cancelTimer() {
        // The field is set to null after cancel because a cancelled java.util.Timer cannot
        // schedule further tasks, so the next timeout needs a new Timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers further up see that the sleep was cut
            // short.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public abstract void setTransSpeed(DeviceParameter.TransSpeed transSpeed);

    public abstract void setDataType(DeviceParameter.DataType dataType);

    public abstract void getDataInformation(DeviceParameter.DataType dataType, DataInformationCallback callback);

    public abstract void getSingleData(int index, GetSingleDataCallback callback);
}
