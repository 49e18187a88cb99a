/*
 * Holds the int codes the SDK reports to the app: scan failures, connection and listen states,
 * serial-port open results, operation kinds for timeout handling and error codes, plus the version
 * string. Groups reuse small numbers such as 0 and 1, so a code has meaning only together with the
 * callback or group it arrives with.
 */
package com.valberia.pm10.code.bean;

public class SdkConstants {
	//蓝牙扫描失败状态
	public final static int SCAN_FAIL_BT_UNSUPPORT = 0;//不支持BLE
	public final static int SCAN_FAIL_BT_DISABLE = 1;//蓝牙未开启

	//BLE 连接失败类型拓展
	public final static int CONNECT_UNSUPPORT_DEVICETYPE = 0;//蓝牙只能连接 PM10 PM20设备
	public final static int CONNECT_UNSUPPORT_BLUETOOTHTYPE = 1;//设备不支持49或FF类型的蓝牙

	/**
	 * Connection states carry on the numbering after the two connection failure codes, so values 0
	 * to 8 in this group are all distinct.
	 */
	public final static int CONNECT_CONNECTING = 2;//连接中（包含了搜到服务、设置特征的过程）
	public final static int CONNECT_CONNECTED = 3;//设备已连接

	public final static int CONNECT_DISCONNECTED = 4;//设备连接断开
	public final static int CONNECT_DISCONNECT_SERVICE_UNFOUND = 5;//连接后断开，未找到对应服务，一般遇到此情况会断开连接
	public final static int CONNECT_DISCONNECT_NOTIFY_FAIL = 6;//连接后断开，设置特征通道失败，一般遇到此情况会断开连接
	public final static int CONNECT_DISCONNECT_EXCEPTION = 7;//连接后断开，设置notify/read特征值时遇到异常，一般遇到此情况会断开连接
	public final static int CONNECT_DISCONNECT_LISTEN = 8;//连接后断开，设置read特征值时监听失败，一般遇到此情况会断开连接

	//监听状态
	public final static int LISTEN_SUCCESS = 0;
	public final static int LISTEN_FAIL = 1;
	public final static int LISTEN_CANCEL = 2;
	public final static int LISTE_FAIL_CONNECT = 3;

	//串口打开状态
	public final static int OPENED = 0;//已打开状态
	/**
	 * Codes 0 to 6 in this group are distinct; OPENED and OPEN_SUCCESS are separate values, 0 and
	 * 5.
	 */
	public final static int FAIL_USBMANAGER_NULL = 1;//connect方法 usbManager为null（一般是传入的参数出错）
	public final static int FAIL_USBDEVICE_NULL = 2;//connect方法 usbDevice为null（一般是传入的参数出错）
	public final static int FAIL_CONNECTCALLBACK_NULL = 3;//connect方法 connectCallback为null（一般是传入的参数出错）
	public final static int FAIL_PID = 4;//当前USB的PID不是3458设备
	public final static int OPEN_SUCCESS = 5;//打开串口成功
	public final static int OPEN_FAIL = 6;//打开串口失败（一般是USB被占用，或驱动出错等）

	//操作状态，通知App层进行超时处理
	public final static int OPERATE_GET_DATA = 0;//获取数据操作
	/**
	 * Operation kinds run from 0 to 5 with no gaps.
	 */
	public final static int OPERATE_GET_PARAMERS = 1;//获取参数操作
	public final static int OPERATE_SET_PARAMERS = 2;//设置参数操作
	public final static int OPERATE_DELETE_DATA = 3;//删除数据操作
	public final static int OPERATE_GET_DATAINFORMATION_EXPANSION = 4;//获取参数操作(拓展)
	public final static int OPERATE_GET_SINGLE_DATA = 5;//获取单个心电数据操作

	//错误代码，通知App层进行错误问题处理
	public final static int ERRORCODE_UNCONNECT = 0;
	/**
	 * The value 0 of ERRORCODE_UNCONNECT above is also the default of ValberiaDevice.errorState.
	 */
	public final static int ERRORCODE_FAIL = 1;
	public final static int ERRORCODE_TIMEOUT = 2;
	public final static int ERRORCODE_RESET_TIMEOUT = 8388864;
	public final static int ERRORCODE_GET_DEVICE_VERSION_TIMEOUT = 8519936;
	public final static int ERRORCODE_CHECKID_TIMEOUT = 8454400;
	public final static int ERRORCODE_SETTIME_TIMEOUT = 8585472;
	public final static int ERRORCODE_PIECE_INFO_TIMEOUT = 9437440;
	public final static int ERRORCODE_ECG_INFO_TIMEOUT = 9765120;
	public final static int ERRORCODE_ECG_DATA_BLE_TIMEOUT = 9830656;
	public final static int ERRORCODE_GET_PARAMETER_TIMEOUT = 8651008;
	public final static int ERRORCODE_SET_PARAMETER_TIMEOUT = 8716544;
	public final static int ERRORCODE_GET_DATA_INFO_EXPA_TIMEOUT = 9896192;
	public final static int ERRORCODE_GET_SINGLE_DATA_TIMEOUT = 9961728;

	//双模错误码
	public final static int ERRORCODE_DUAL_SETTIME_TIMEOUT = 8519936;//双模设置时间超时
	public final static int ERRORCODE_DUAL_ECG_DATA_TIMEOUT = 10486016;//双模新获取数据超时
	/**
	 * Has the same value as ERRORCODE_SETTIME_TIMEOUT, just as ERRORCODE_DUAL_SETTIME_TIMEOUT
	 * equals ERRORCODE_GET_DEVICE_VERSION_TIMEOUT, so a single switch cannot list both names of
	 * either pair as separate cases.
	 */
	public final static int ERRORCODE_DUAL_GET_PARAMETER_TIMEOUT = 8585472;//双模获取参数超时
	public final static int ERRORCODE_DUAL_SET_PARAMETER_TIMEOUT = 8585473;//双模设置参数超时
	public final static int ERRORCODE_DUAL_RESPOND_TIMEOUT = 0x01FE;//双模回复错误
	public final static int ERRORCODE_DUAL_DELETE_TIMEOUT = 11534592;//双模删除数据超时

	/**
	 * Its value differs from every other error code in this class, so it can be handled in its own
	 * case.
	 */
	public final static int ERRORCODE_OPERATION_NO_SUPPORT = 255;//操作不支持

	public final static int ERRORCODE_CHECK = 256; //设备校验码错误


	//sdk版本号
	public static String SDK_VERSION = "1.2.3";
}
