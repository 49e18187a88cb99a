/*
 * Drives a PM10 recorder through a request-and-reply exchange. Each request method stores an
 * operation code (0–5), its callback and its arguments, then sends the start command and arms a
 * 5-second timeout. Further steps run on ReceiveThread: onDataReceived queues incoming bytes, and
 * the thread reads them as 64-byte frames whose first byte selects a handler. The 0xF1 reply's
 * 8-byte device name decides, for this and all later frames, whether the BLE handler set or the
 * other one is used, and each handler sends the next command for the stored operation. Each step
 * re-arms the timeout with a failCode naming that stage, and ending paths call finishOperation so
 * that new requests are accepted again.
 */
package com.valberia.pm10.code;

import android.text.TextUtils;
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
 * PM10设备的通信实现
 */
public class Pm10Device2 extends ValberiaDevice {

	/**
	 * 声明日志TAG
	 */
	private String tag = "PMHid";

	/**
	 * 设备名称
	 */
	private String deviceName = "";

	/**
	 * 设置设备参数时使用的设备参数
	 */
	private DeviceParameter parameterToSet = null;

	/**
	 * 接收数据处理线程
	 */
	public ReceiveThread receiveThread = null;

	/** 正在获取心电数据 / 正在获取单条数据 / 已收到记录的第一帧 */
	private boolean busy = false;
	private boolean singleBusy = false;
	/**
	 * frameStarted is set by a frame numbered 1 and cleared by the frame whose low seven bits are
	 * 0x7F. In the non-BLE data handlers, frames that arrive before it is set are ignored.
	 */
	private boolean frameStarted = false;

	/** 当前操作，0获取数据 1获取参数 2设置参数 3删除数据 4获取记录信息 5获取单条数据 */
	private int operation = 0;

	/** 超时时回调的错误码 */
	private int failCode = 0;

	/** 各操作的回调 */
	private CommunicateCallback dataCallback = null;
	private GetDeviceParameterCallback parameterCallback = null;
	private DeleteDataCallback deleteCallback = null;
	private DataInformationCallback dataInfoCallback = null;

	/** 删除的数据类型和编号 */
	private DeviceParameter.DataType deleteType = null;
	private int deleteIndex = 0;

	/** 传输速度和获取数据的记录类型，0全部 1未上传 */
	private int transSpeedIndex = 0;
	/**
	 * Used by the non-BLE settings frame. The BLE 0xE0 handler also uses it to choose the count
	 * field (bytes 2–3 for 0, bytes 4–5 for 1) and the info command argument (3 or 4).
	 */
	private int dataTypeIndex = 0;

	/** 获取记录信息的类型 */
	private DeviceParameter.DataType dataInfoType = null;

	/** 单条数据的编号和数据 */
	private int singleIndex = 0;
	/**
	 * Created fresh when the single-record request is sent (non-BLE 0xF1 or BLE 0xF2) and passed
	 * whole to onSingleData at the end.
	 */
	private ArrayList<Integer> singleDataList = null;

	/** 记录列表、记录条数、当前记录序号（从1开始）和当前记录 */
	private ArrayList<EcgData> ecgList = null;
	private int uploadCount = 0;
	/**
	 * currentCount is 1-based, so ecgList.get(currentCount - 1) is the record being transferred.
	 * uploadCount is decoded from the device's count frame.
	 */
	private int currentCount = 1;
	private EcgData currentEcg = null;

	/** 当前记录的数据缓存、已收到的帧数（包数）和由两路导联计算出的六路数据 */
	private int[] ecgBuffer = null;
	/**
	 * Counts frames or packets, not samples. The write offset in ecgBuffer is sampleIndex times
	 * the per-frame count: 25 for 0xD0, 24 for 0xD1 and 6 for BLE 0xE6.
	 */
	private int sampleIndex = 0;
	private int[] ecgSamples = null;

	/** 进度：每1%的采样点数和当前进度（从1开始） */
	private int blockSize = 0;
	/**
	 * blockSize is the record size divided by 100. A 2500-sample record gives 25, so progress
	 * fires after samples 25, 50 and so on, up to 100 times because blockIndex must stay at or
	 * below 100. Sizes under 100 give 0, and then no progress fires.
	 */
	private int blockIndex = 1;

	/**
	 * 操作结束，设备空闲，计数回到起点
	 */
	private void finishOperation() {
		// Resets the flags and counters a transfer advances, including the inherited sequence
		// counter. It leaves operation, callbacks, ecgList and ecgBuffer as they are. The timeout
		// task, empty results, unsupported versions and completed replies all call it.
		busy = false;
		singleBusy = false;
		frameStarted = false;
		currentCount = 1;
		sampleIndex = 0;
		blockIndex = 1;
		sequence = 0;
	}

	/**
	 * 通知没有数据
	 */
	private void notifyEmpty() {
		if (dataCallback != null) {
			dataCallback.onDataEmpty();
		}
	}

	/**
	 * 通知当前记录的进度
	 */
	private void onBlockReady() {
		if (dataCallback != null) {
			// Reports the 1-based block number, progressTotal and the samples per block. Callers
			// check blockIndex <= 100 first.
			dataCallback.onProgress(blockIndex, progressTotal, blockSize);
		}
	}

	/**
	 * 通知获取到了一条记录
	 */
	private void onEcgItemReady() {
		if (dataCallback != null) {
			dataCallback.onData(currentEcg);
		}
	}

	/**
	 * 通知全部记录获取完毕
	 */
	private void onComplete() {
		if (dataCallback != null) {
			dataCallback.onDataComplete();
		}
	}

	/**
	 * 获取心电波形数据
	 */
	@Override
	public void getData(CommunicateCallback callback) {
		// Checking both flags means a record transfer or single-record transfer in progress
		// rejects the request without notifying the callback.
		if (this.busy) {
			return;
		}
		if (this.singleBusy) {
			return;
		}
		if (callback != null) {
			// A WeakReference whose get() is called immediately returns the same object, so the
			// field ends up with a plain strong reference. A null callback keeps the previous one.
			dataCallback = new WeakReference<CommunicateCallback>(callback).get();
		}
		// Set before sending, so the data handlers (0xD0, 0xD1, 0xE5, 0xE6) accept frames for this
		// request.
		busy = true;
		frameStarted = false;

		this.operation = 0;

		// Each of the six request methods sends the same start command. The 0xF1 reply then picks
		// the next step from operation.
		sendData(ProtocolCommands.buildStartCommand());

		failCode = SdkConstants.ERRORCODE_CHECKID_TIMEOUT;
		scheduleTimeout(callback);
	}

	@Override
	public void getParameter(GetDeviceParameterCallback callback) {
		if (this.busy) {
			return;
		}
		if (this.singleBusy) {
			return;
		}
		if (callback != null) {
			parameterCallback = new WeakReference<GetDeviceParameterCallback>(callback).get();
		}

		// No busy flag is set here, so another request can still replace operation while this one
		// is pending.
		this.operation = 1;

		sendData(ProtocolCommands.buildStartCommand());

		failCode = SdkConstants.ERRORCODE_CHECKID_TIMEOUT;
		scheduleTimeout(parameterCallback);
	}

	@Override
	public void setParameter(DeviceParameter parameter, SetDeviceParameterCallback callback) {
		if (this.busy) {
			return;
		}
		if (this.singleBusy) {
			return;
		}
		if (callback != null) {
			setParameterCallback = new WeakReference<SetDeviceParameterCallback>(callback).get();
		}

		// Kept for the 0xF1 handler, which sends it through buildParameterFrame or
		// buildSetParameterCommand depending on the device name.
		this.parameterToSet = parameter;

		this.operation = 2;

		sendData(ProtocolCommands.buildStartCommand());

		failCode = SdkConstants.ERRORCODE_CHECKID_TIMEOUT;
		scheduleTimeout(setParameterCallback);
	}

	@Override
	public void deleteData(final DeviceParameter.DataType type, final int index, DeleteDataCallback callback) {
		if (this.busy) {
			return;
		}
		if (this.singleBusy) {
			return;
		}
		if (callback != null) {
			deleteCallback = new WeakReference<DeleteDataCallback>(callback).get();
		}
		deleteType = type;
		deleteIndex = index;
		this.operation = 3;

		sendData(ProtocolCommands.buildStartCommand());

		failCode = SdkConstants.ERRORCODE_CHECKID_TIMEOUT;
		scheduleTimeout(deleteCallback);
	}

	@Override
	public void reset() {
		// Sends the CommandFrame stop frame only. Flags, timer and thread are left unchanged.
		sendData(CommandFrame.buildStopFrame());
	}

	@Override
	public void onDataReceived(byte[] data) {
		// Bytes are queued one at a time in arrival order. The parsing thread is started on the
		// first data after cancelProcessThread has cleared receiveThread.
		if (receiveQueue != null) {
			for (int i = 0; i < data.length; i++) {
				receiveQueue.offer(data[i]);
			}
		}

		if (this.receiveThread == null) {
			this.receiveThread = new ReceiveThread(this.receiveQueue);
			this.receiveThread.start();
		}
	}

	@Override
	public void setTransSpeed(DeviceParameter.TransSpeed speed) {
		// A null speed keeps the previous index. The index is sent only in the non-BLE settings
		// frame.
		if (speed != null) {
			switch (speed) {
			case FAST:
				transSpeedIndex = 0;
				break;
			case SLOW:
				transSpeedIndex = 1;
				break;
			}
		}
	}

	@Override
	public void setDataType(DeviceParameter.DataType type) {
		// A null type keeps the previous index, which later decides both the settings frame and
		// the BLE count field.
		if (type != null) {
			switch (type) {
			case ALL:
				dataTypeIndex = 0;
				break;
			case UPLOAD:
				dataTypeIndex = 1;
				break;
			}
		}
	}

	@Override
	public void getDataInformation(DeviceParameter.DataType type, DataInformationCallback callback) {
		if (this.busy) {
			return;
		}
		if (this.singleBusy) {
			return;
		}
		if (callback != null) {
			dataInfoCallback = new WeakReference<DataInformationCallback>(callback).get();
		}
		dataInfoType = type;
		this.operation = 4;

		sendData(ProtocolCommands.buildStartCommand());

		failCode = SdkConstants.ERRORCODE_CHECKID_TIMEOUT;
		scheduleTimeout(dataInfoCallback);
	}

	@Override
	public void getSingleData(int index, GetSingleDataCallback callback) {

		if (this.busy) {
			return;
		}
		if (this.singleBusy) {
			return;
		}

		// singleBusy blocks every request method, including getData, until finishOperation clears
		// it.
		this.singleBusy = true;
		this.frameStarted = false;

		if (callback != null) {
			singleDataCallback = new WeakReference<GetSingleDataCallback>(callback).get();
		}
		singleIndex = index;

		this.operation = 5;
		sendData(ProtocolCommands.buildStartCommand());

		failCode = SdkConstants.ERRORCODE_CHECKID_TIMEOUT;
		scheduleTimeout(singleDataCallback);
	}

	/**
	 * Returns false only when minor and revision are 0 and major is 0 or 1, since inputs are 7-bit
	 * non-negative values. So 1.0.0 fails, while 1.0.1, 0.2.0 and 2.0.0 pass.
	 */
	protected boolean isSupportedVersion(int major, int minor, int revision) {
		if (major > 1) {
			return true;
		}
		if (minor > 0) {
			return true;
		}
		if (revision > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void disconnect() {
		// Sends the stop command before the base disconnect, with a 50 ms pause on each side of
		// it. Only then are the timer and the parsing thread stopped.
		this.sendData(ProtocolCommands.buildStopCommand());
		this.sleepMillis(50);
		super.disconnect();
		this.sleepMillis(50);
		cancelTimer();
		cancelProcessThread();
	}

	@Override
	public void cancelProcessThread() {
		// Queued bytes are cleared first so that a new thread does not parse leftovers. terminate
		// only clears a flag. When this is called from inside ReceiveThread, the current handler
		// finishes and the loop then exits.
		if (receiveQueue != null) {
			receiveQueue.clear();
		}
		if (receiveThread != null) {
			receiveThread.terminate();
			receiveThread = null;
		}
	}

	/**
	 * cancelTimer runs first, and a task is scheduled only if timer is then null. The task runs on
	 * the Timer's thread: it stops the parser, resets state and reports failCode through the given
	 * callback.
	 */
	protected void scheduleTimeout(final CommunicateFailCallback callback) {
		cancelTimer();
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					cancelProcessThread();
					finishOperation();
					if (callback != null) {
						callback.onFail(failCode);
					}
				}
			}, 5000L);
		}
	}

	/**
	 * The thread class to process received data.
	 */
	public class ReceiveThread extends Thread {

		/**
		 * constructor.
		 * 
		 * @param queue queue of the received bytes
		 */
		public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
			this.byteQueue = queue;
			this.running = true;
		}

		/**
		 * 非蓝牙通道命令处理
		 * 
		 * @param command 命令类型
		 */
		private void handleCommand(byte command) {
			int frameNumber = 0;
			// Each handled byte first reads the other 63 frame bytes into frameBuffer[1..63]. The
			// handler returns if running was cleared, because readBytes may then have stopped part
			// way.
			switch (command) {
			case (byte) 0xC0: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// The operation is ended before the result is reported, and operation is still
				// readable because finishOperation keeps it. Byte 1 equal to 0x01 means success:
				// for getData this calls onDeleteSuccess or onDeleteFail, and for deleteData it
				// calls onSuccess or onFail(ERRORCODE_FAIL).
				cancelProcessThread();
				cancelTimer();
				finishOperation();

				if (operation == 0) {
					if (this.frameBuffer[1] == 0x01) {
						if (dataCallback != null) {
							dataCallback.onDeleteSuccess();
						}
					} else {
						if (dataCallback != null) {
							dataCallback.onDeleteFail();
						}
					}
				} else if (operation == 3) {
					if (this.frameBuffer[1] == 0x01) {
						if (deleteCallback != null) {
							deleteCallback.onSuccess();
						}
					} else {
						if (deleteCallback != null) {
							deleteCallback.onFail(SdkConstants.ERRORCODE_FAIL);
						}
					}
				}
				break;
			}
			case (byte) 0xD0: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}

				// Accepted only while getData or getSingleData is running. The frame number is the
				// low seven bits of byte 62: 0x01 starts a record and 0x7F ends it.
				if (busy || singleBusy) {
					frameNumber = this.frameBuffer[62] & 0x7F;
					if ((frameNumber == 0x01) && (!frameStarted)) {
						frameStarted = true;
					}

					if (frameStarted) {
						// Re-arming on each accepted frame means only a 5-second gap between
						// frames fails, not a long transfer.
						scheduleTimeout(dataCallback);
						// 解析该帧心电波形
						int[] samples = PacketCodec.parseSingleLeadEcg(this.frameBuffer);

						if (operation == 0) {
							// 将接收的数据放入缓存中
							if (ecgBuffer != null) {
								// Copies this frame's 25 samples to offset sampleIndex*25. The
								// third frame (sampleIndex 2) fills indexes 50–74. With blockSize
								// 25, progress fires at indexes 24, 49 and 74.
								for (int i = sampleIndex * 25; i < (sampleIndex + 1) * 25; i++) {
									ecgBuffer[i] = samples[i - sampleIndex * 25];
									if (i + 1 == blockSize * blockIndex) {
										if (blockIndex <= 100) {
											onBlockReady();
											blockIndex++;
										}
									}
								}
							}
							sampleIndex++;

							// 判断当前条目是否全部接收完毕
							boolean pieceEnded = false;

							// Completion needs the declared size to equal exactly sampleIndex*25,
							// so a 500-sample record completes after 20 frames.
							if ((ecgList != null) && (ecgList.size() > 0)
									&& (ecgList.get(currentCount - 1).getSize() == sampleIndex * 25)) {
								pieceEnded = true;
							}

							if (!pieceEnded) {
								break;
							}
							// A complete record is delivered only with the frame numbered 0x7F.
							// Otherwise counters are kept and the handler waits.
							if ((this.frameBuffer[62] & 0x7F) == 0x7F) { // 最后一帧
								frameStarted = false;
								sampleIndex = 0;
								blockIndex = 1;
								currentEcg = ecgList.get(currentCount - 1);
								currentEcg.setUploadCount(uploadCount);
								currentEcg.setCurrentCount(currentCount);
								currentEcg.setEcgDataBean(ecgBuffer);
								onEcgItemReady();

								// Moves to the next record. The buffer holds size entries for lead
								// number 0 and twice size for 1, and the query frame names the
								// record by its 1-based number.
								if (currentCount < uploadCount) {
									currentCount++;
									if (ecgList.get(currentCount - 1).getLeadNumber() == 0) {
										ecgBuffer = new int[ecgList.get(currentCount - 1).getSize()];
									} else if (ecgList.get(currentCount - 1).getLeadNumber() == 1) {
										ecgBuffer = new int[ecgList.get(currentCount - 1).getSize() * 2];
									}
									blockSize = ecgList.get(currentCount - 1).getSize() / 100;
									sendData(CommandFrame.buildQueryFrame(currentCount));
									failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
									scheduleTimeout(dataCallback);
								} else {
									// With ValberiaSdk.isDelete set, it requests the data frame
									// for ALL with index 0, and the 0xC0 reply then reports
									// onDeleteSuccess or onDeleteFail. Without it, it sends the
									// status frame, waits 100 ms and calls onComplete.
									if (ValberiaSdk.isDelete) {
										sendData(CommandFrame.buildDataRequestFrame(DeviceParameter.DataType.ALL, 0));
										failCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
										scheduleTimeout(dataCallback);
									} else {
										cancelTimer();
										sendData(CommandFrame.buildStatusFrame());
										sleepMillis(100);
										finishOperation();
										onComplete();
									}
								}
							}
						} else if (operation == 5) {
							// Appends every sample of each frame. The end test here compares all
							// of byte 62 with 0x7F, not just its low seven bits.
							for (int i = 0; i < samples.length; i++) {
								singleDataList.add(samples[i]);
							}
							if (this.frameBuffer[62] == 0x7F) {
								frameStarted = false;

								cancelProcessThread();
								cancelTimer();
								finishOperation();
								if (singleDataCallback != null) {
									singleDataCallback.onSingleData(singleDataList);
								}
							}
						}
					}
				}
				break;
			}
			case (byte) 0xD1: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// Two-lead frames are accepted only during getData. The timeout is re-armed for
				// each frame, including frames ignored before frame 1.
				if (busy) {
					frameNumber = this.frameBuffer[62] & 0x7F;
					if ((frameNumber == 0x01) && (!frameStarted)) {
						frameStarted = true;
					}
					scheduleTimeout(dataCallback);

					if (frameStarted) {
						// 解析该帧心电波形
						int[] samples = PacketCodec.parseTwoLeadEcg(this.frameBuffer);
						// 将接收的数据放入缓存中
						if (ecgBuffer != null) {
							// Each frame holds 24 interleaved values, 12 per lead, and the else
							// branch clips the final frame to the buffer. For size 30 (a 60-entry
							// buffer), frames 0 and 1 fill 0–47 and frame 2 copies 48–59. Progress
							// compares against blockSize*blockIndex*2 because each sample takes
							// two entries.
							if ((sampleIndex + 1) * 24 < ecgBuffer.length) {
								for (int i = sampleIndex * 24; i < (sampleIndex + 1) * 24; i++) {
									ecgBuffer[i] = samples[i - sampleIndex * 24];
									if (i + 1 == blockSize * blockIndex * 2) {
										if (blockIndex <= 100) {
											onBlockReady();
											blockIndex++;
										}
									}
								}
							} else {
								for (int i = sampleIndex * 24; i < ecgBuffer.length; i++) {
									ecgBuffer[i] = samples[i - sampleIndex * 24];
									if (i + 1 == blockSize * blockIndex * 2) {
										if (blockIndex <= 100) {
											onBlockReady();
											blockIndex++;
										}
									}
								}
							}
						}
						sampleIndex++;

						// 判断当前条目是否全部接收完毕
						boolean pieceEnded = false;

						// Uses <= because the last frame may be only partly used. Size 30
						// completes after 3 frames, since 36 >= 30.
						if ((ecgList != null) && (ecgList.size() > 0)
								&& (ecgList.get(currentCount - 1).getSize() <= sampleIndex * 12)) {
							pieceEnded = true;
						}

						if (!pieceEnded) {
							break;
						}
						if ((this.frameBuffer[62] & 0x7F) == 0x7F) {// 最后一帧
							sampleIndex = 0;
							blockIndex = 1;
							frameStarted = false;
							// 由两路数据推导出六路数据
							ecgSamples = new int[ecgList.get(currentCount - 1).getSize() * 6];
							for (int i = 0; i < ecgList.get(currentCount - 1).getSize(); i++) {
								ecgSamples[i * 6] = ecgBuffer[2 * i];
								ecgSamples[i * 6 + 1] = ecgBuffer[1 + 2 * i];
								ecgSamples[i * 6 + 2] = (ecgBuffer[1 + 2 * i] - ecgBuffer[2 * i]) + 16384;
								ecgSamples[i * 6 + 3] = (32768 - ((ecgBuffer[1 + 2 * i] + ecgBuffer[2 * i]) / 2));
								ecgSamples[i * 6 + 4] = (ecgBuffer[2 * i] - (ecgBuffer[1 + 2 * i] - 16384) / 2);
								ecgSamples[i * 6 + 5] = (ecgBuffer[1 + 2 * i] - (ecgBuffer[2 * i] - 16384) / 2);
							}
							currentEcg = ecgList.get(currentCount - 1);
							currentEcg.setUploadCount(uploadCount);
							currentEcg.setCurrentCount(currentCount);
							currentEcg.setEcgDataBean(ecgSamples);
							onEcgItemReady();

							if (currentCount < uploadCount) {
								currentCount++;
								if (ecgList.get(currentCount - 1).getLeadNumber() == 0) {
									ecgBuffer = new int[ecgList.get(currentCount - 1).getSize()];
								} else if (ecgList.get(currentCount - 1).getLeadNumber() == 1) {
									ecgBuffer = new int[ecgList.get(currentCount - 1).getSize() * 2];
								}
								blockSize = ecgList.get(currentCount - 1).getSize() / 100;
								sendData(CommandFrame.buildQueryFrame(currentCount));
								failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
								scheduleTimeout(dataCallback);
							} else {
								if (ValberiaSdk.isDelete) {
									sendData(CommandFrame.buildDataRequestFrame(DeviceParameter.DataType.ALL, 0));
									failCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
									scheduleTimeout(dataCallback);
								} else {
									cancelTimer();
									sendData(CommandFrame.buildStatusFrame());
									sleepMillis(500);
									finishOperation();
									onComplete();
								}
							}
						}
					}
				}
				break;
			}
			case (byte) 0xE0: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}

				// Two 7-bit halves, low in byte 1 and high in byte 2. Bytes 0x05 and 0x01 give 5 +
				// 1*128 = 133.
				uploadCount = ((this.frameBuffer[1] & 0x7F) | ((this.frameBuffer[2] & 0x7F) << 7)) & 0xFFFF;
				if (operation == 0) {
					// For getData, zero records ends with onDataEmpty. Otherwise a new list is
					// started, an ack is sent and 0xE1 info frames are collected.
					if (uploadCount == 0) {
						cancelTimer();
						cancelProcessThread();
						notifyEmpty();
						finishOperation();
					} else {

						ecgList = new ArrayList<EcgData>();
						sendData(CommandFrame.buildAckFrame());
						failCode = SdkConstants.ERRORCODE_DUAL_RESPOND_TIMEOUT;
						scheduleTimeout(dataCallback);
					}
				} else if (operation == 4) {
					// The list is created before the zero test, so an empty count gives onSuccess
					// an empty list rather than null.
					ecgList = new ArrayList<EcgData>();
					if (uploadCount == 0) {
						cancelTimer();
						cancelProcessThread();
						finishOperation();
						if (dataInfoCallback != null) {
							dataInfoCallback.onSuccess(ecgList);
						}
					} else {
						sendData(CommandFrame.buildAckFrame());
						failCode = SdkConstants.ERRORCODE_DUAL_RESPOND_TIMEOUT;
						scheduleTimeout(dataInfoCallback);
					}
				}
				break;
			}
			case (byte) 0xE1: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// Each info frame adds one parsed record. Once the list holds uploadCount entries,
				// getData sizes the buffer for record 1 and queries it, while getDataInformation
				// returns the list. Before that, each frame is acked and the timeout re-armed with
				// the matching callback.
				if (operation == 0 || operation == 4) {
					EcgData ecgData = PacketCodec.parseEcgInfo(this.frameBuffer);
					ecgData.setUploadCount(uploadCount);
					ecgList.add(ecgData);
					if (ecgList.size() == uploadCount) {
						if (operation == 0) {
							if (ecgList.get(currentCount - 1).getLeadNumber() == 0) {
								ecgBuffer = new int[ecgList.get(currentCount - 1).getSize()];
							} else if (ecgList.get(currentCount - 1).getLeadNumber() == 1) {
								ecgBuffer = new int[ecgList.get(currentCount - 1).getSize() * 2];
							}
							blockSize = ecgList.get(currentCount - 1).getSize() / 100;
							sendData(CommandFrame.buildQueryFrame(1));
							failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
							scheduleTimeout(dataCallback);
						} else if (operation == 4) {
							cancelProcessThread();
							cancelTimer();
							finishOperation();
							if (dataInfoCallback != null) {
								dataInfoCallback.onSuccess(ecgList);
							}
						}
					} else {
						sendData(CommandFrame.buildAckFrame());
						failCode = SdkConstants.ERRORCODE_DUAL_RESPOND_TIMEOUT;
						scheduleTimeout(operation == 4 ? dataInfoCallback : dataCallback);
					}
				}
				break;
			}
			case (byte) 0xF2: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// Replies with the settings frame built from the chosen record type and speed
				// indexes. The timeout reports through dataCallback.
				sendData(CommandFrame.buildSettingFrame(dataTypeIndex, transSpeedIndex));
				failCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
				scheduleTimeout(dataCallback);
				break;
			}
			case (byte) 0xF3: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// The operation ends first. If byte 1 is 0x00, the frame carries parameters
				// decoded by parseParameter; if it is 0x01, a set is confirmed. Other values end
				// without a callback.
				cancelProcessThread();
				cancelTimer();
				finishOperation();
				// 查询参数返回
				if (this.frameBuffer[1] == 0x00) {
					DeviceParameter parameter = PacketCodec.parseParameter(this.frameBuffer);
					if (parameterCallback != null) {
						parameterCallback.onSuccess(parameter);
					}
				} else if (this.frameBuffer[1] == 0x01 && setParameterCallback != null) {
					// 设置参数返回
					setParameterCallback.onSuccess();
				}
				break;
			}
			default:
				break;
			}
		}

		/**
		 * 蓝牙通道命令处理
		 * 
		 * @param command 命令类型
		 */
		private void handleBleCommand(byte command) {
			// Record data moves in groups of ten packets, numbered 0–9 in the low four bits of
			// byte 1. Bit 0x40 of byte 1 marks the last packet of a record.
			switch (command) {
			case (byte) 0xE0: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				if (operation == 0) {
					// For getData the count comes from bytes 2–3 (dataTypeIndex 0) or bytes 4–5
					// (dataTypeIndex 1), each as two 7-bit halves. A positive count sends info
					// command 3 or 4; zero ends with onDataEmpty.
					if (dataTypeIndex == 0) {// 工作数据
						uploadCount = ((this.frameBuffer[2] & 0x7F) | ((this.frameBuffer[3] & 0x7F) << 7)) & 0xFFFF;
					} else if (dataTypeIndex == 1) {// 历史数据
						uploadCount = ((this.frameBuffer[4] & 0x7F) | ((this.frameBuffer[5] & 0x7F) << 7)) & 0xFFFF;
					}

					if (uploadCount > 0) {
						ecgList = new ArrayList<EcgData>();
						if (dataTypeIndex == 0) {
							sendData(ProtocolCommands.buildEcgInfoCommand(3));
						} else if (dataTypeIndex == 1) {
							sendData(ProtocolCommands.buildEcgInfoCommand(4));
						}
						failCode = SdkConstants.ERRORCODE_ECG_INFO_TIMEOUT;
						scheduleTimeout(dataCallback);
					} else {
						cancelProcessThread();
						cancelTimer();
						finishOperation();
						notifyEmpty();
					}
				} else if (operation == 4) {
					// Read first from bytes 4–5, then read again by type: ALL maps to argument
					// 0x03 and bytes 2–3, while UPLOAD or null maps to 0x04 and bytes 4–5.
					uploadCount = ((this.frameBuffer[4] & 0x7F) | ((this.frameBuffer[5] & 0x7F) << 7)) & 0xFFFF;
					int dataType = 4;
					if (dataInfoType != null) {
						switch (dataInfoType) {
						case ALL:
							dataType = 0x03;
							break;
						case UPLOAD:
							dataType = 0x04;
							break;
						}
					}
					if (dataType == 0x03) {// 工作数据
						uploadCount = ((this.frameBuffer[2] & 0x7F) | ((this.frameBuffer[3] & 0x7F) << 7)) & 0xFFFF;
					} else if (dataType == 0x04) {// 历史数据
						uploadCount = ((this.frameBuffer[4] & 0x7F) | ((this.frameBuffer[5] & 0x7F) << 7)) & 0xFFFF;
					}
					ecgList = new ArrayList<EcgData>();
					if (uploadCount > 0) {
						sendData(ProtocolCommands.buildDataInformationCommand(dataType));
						failCode = SdkConstants.ERRORCODE_GET_DATA_INFO_EXPA_TIMEOUT;
						scheduleTimeout(dataInfoCallback);
					} else {
						cancelTimer();
						cancelProcessThread();
						finishOperation();
						if (dataInfoCallback != null) {
							dataInfoCallback.onSuccess(ecgList);
						}
					}
				}
				break;
			}
			case (byte) 0xE5: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// Parses the next record's description into currentEcg, sizes the buffer to its
				// sample count and requests the record with argument 0.
				if (busy) {
					currentEcg = PacketCodec.parseEcgInfo(this.frameBuffer);
					blockSize = currentEcg.getSize() / 100;
					ecgBuffer = new int[currentEcg.getSize()];
					sendData(ProtocolCommands.buildGetRecordCommand(0));
					failCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
					scheduleTimeout(dataCallback);
				}
				break;
			}
			case (byte) 0xE6: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				if (busy) {
					// The packet number must equal sequence. A sequence of 10 marks a finished
					// group or a requested resend, and it is turned into 0 here when the next
					// packet arrives.
					int packetNumber = this.frameBuffer[1] & 0x0F;

					if (sequence == 10) {
						sequence = 0;
					}
					// 解析该帧心电波形
					int[] samples = PacketCodec.parseEcgData(this.frameBuffer);

					// 将接收的数据放入缓存中
					if (ecgBuffer != null) {
						// Six samples go to offset sampleIndex*6, and the else branch clips the
						// last packet. Samples are written before the sequence check; after a
						// mismatch, rewinding sampleIndex lets the resent group write over the
						// same positions.
						if ((sampleIndex + 1) * 6 < ecgBuffer.length) {
							for (int i = sampleIndex * 6; i < (sampleIndex + 1) * 6; i++) {
								ecgBuffer[i] = samples[i - sampleIndex * 6];
								if (i + 1 == blockSize * blockIndex) {
									if (blockIndex <= 100) {
										onBlockReady();
										blockIndex++;
									}
								}
							}
						} else {
							for (int i = sampleIndex * 6; i < ecgBuffer.length; i++) {
								ecgBuffer[i] = samples[i - sampleIndex * 6];
								if (i + 1 == blockSize * blockIndex) {
									if (blockIndex <= 100) {
										onBlockReady();
										blockIndex++;
									}
								}
							}
						}
					}

					// On a mismatch, sampleIndex moves back by the packets already taken in this
					// group: 23 with sequence 3 returns to 20. Sequence becomes 10 so the next
					// packet restarts at 0, queued bytes are dropped, and argument 2 asks for the
					// group again.
					if (packetNumber == sequence) {
						sequence++;
						sampleIndex++;
					} else {
						// 序号不符时重发本组
						Log.e(tag, "重发本组");
						sleepMillis(200);
						sampleIndex = sampleIndex - sequence;
						sequence = 10;
						if (receiveQueue != null) {
							receiveQueue.clear();
						}
						sendData(ProtocolCommands.buildGetRecordCommand(2));
						failCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
						scheduleTimeout(dataCallback);
						break;
					}

					// Ten packets without the last-packet bit mean a full group, and argument 1
					// asks for the next one.
					if ((sequence == 10) && ((this.frameBuffer[1] & 0x40) == 0)) {
						sendData(ProtocolCommands.buildGetRecordCommand(1));
						failCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
						scheduleTimeout(dataCallback);
					} else if (((this.frameBuffer[1] & 0x40) != 0) && (sampleIndex * 6 >= currentEcg.getSize())) {
						// 一个完整的条目结束
						currentEcg.setUploadCount(uploadCount);
						currentEcg.setCurrentCount(currentCount);
						currentEcg.setEcgDataBean(ecgBuffer);

						sampleIndex = 0;
						blockIndex = 1;
						if (ValberiaSdk.isDelete) {
							sendData(ProtocolCommands.buildGetRecordCommand(0x7F));
						} else {
							sendData(ProtocolCommands.buildGetRecordCommand(0x7E));
						}
						sleepMillis(500);
						onEcgItemReady();

						// For the next record, sequence 10 makes its first packet start at 0, and
						// info command 1 asks for the description that 0xE5 parses.
						if (currentCount < uploadCount) {
							sequence = 10;
							currentCount++;
							sendData(ProtocolCommands.buildEcgInfoCommand(1));
							failCode = SdkConstants.ERRORCODE_ECG_INFO_TIMEOUT;
							scheduleTimeout(dataCallback);
						} else {
							cancelProcessThread();
							cancelTimer();
							finishOperation();
							onComplete();
						}
					}
				}
				break;
			}
			case (byte) 0xE7: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// Adds each description for getDataInformation. It asks again with argument 1
				// while the description's order number is below uploadCount, and a description
				// whose number reaches uploadCount ends with onSuccess.
				EcgData ecgData = PacketCodec.parseEcgInfo(this.frameBuffer);
				ecgData.setUploadCount(uploadCount);
				ecgList.add(ecgData);
				if (uploadCount > ecgData.getOrderNumber()) {
					sendData(ProtocolCommands.buildDataInformationCommand(1));
					failCode = SdkConstants.ERRORCODE_GET_DATA_INFO_EXPA_TIMEOUT;
					scheduleTimeout(dataInfoCallback);
				} else {

					cancelProcessThread();
					cancelTimer();
					finishOperation();
					if (dataInfoCallback != null) {
						dataInfoCallback.onSuccess(ecgList);
					}
				}
				break;
			}
			case (byte) 0xE8: { // 单条数据返回
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				if (sequence == 10) {
					sequence = 0;
				}
				if (sequence == (this.frameBuffer[1] & 0x0F)) {
					// 解析该帧心电波形
					int[] samples = PacketCodec.parseEcgData(this.frameBuffer);

					// Zero samples are dropped only from the packet that carries the last-packet
					// bit.
					if ((this.frameBuffer[1] & 0x40) == 0) {
						for (int i = 0; i < samples.length; i++) {
							singleDataList.add(samples[i]);
						}
					} else {
						// 最后一组只保留非零数据
						for (int i = 0; i < samples.length; i++) {
							if (samples[i] != 0) {
								singleDataList.add(samples[i]);
							}
						}
					}

					sequence++;
					sampleIndex++;
					// After ten packets without the last-packet bit, it asks for the next group of
					// this record with argument 1.
					if ((sequence == 10) && ((this.frameBuffer[1] & 0x40) == 0)) {
						sendData(ProtocolCommands.buildSingleDataCommand(singleIndex, 1));
						failCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
						scheduleTimeout(singleDataCallback);
						break;
					}
					if ((this.frameBuffer[1] & 0x40) != 0) {
						sampleIndex = 0;
						blockIndex = 1;
						if (ValberiaSdk.isDelete) {
							sendData(ProtocolCommands.buildSingleDataCommand(singleIndex, 0x7F));
						} else {
							sendData(ProtocolCommands.buildSingleDataCommand(singleIndex, 0x7E));
						}
						sleepMillis(500);
						cancelProcessThread();
						cancelTimer();
						finishOperation();
						if (singleDataCallback != null) {
							singleDataCallback.onSingleData(singleDataList);
						}
					}
					break;
				}
				// 序号不符时重发本组
				Log.e(tag, "重发本组");
				sleepMillis(200);
				sampleIndex = sampleIndex - sequence;
				// Removes this group's samples, six per accepted packet, so sequence 4 removes the
				// last 24. Sequence then restarts at 0 and argument 2 asks for the group again.
				singleDataList.subList(singleDataList.size() - sequence * 6, singleDataList.size()).clear();
				sequence = 0;
				if (receiveQueue != null) {
					receiveQueue.clear();
				}
				sendData(ProtocolCommands.buildSingleDataCommand(singleIndex, 2));
				failCode = SdkConstants.ERRORCODE_ECG_DATA_BLE_TIMEOUT;
				scheduleTimeout(singleDataCallback);
				break;
			}
			case (byte) 0xE9: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}

				cancelProcessThread();
				cancelTimer();
				finishOperation();

				// Byte 1 equal to 0x01 reports success. Any other value reports ERRORCODE_FAIL.
				if (this.frameBuffer[1] == 0x01) {
					if (deleteCallback != null) {
						deleteCallback.onSuccess();
					}
				} else {
					if (deleteCallback != null) {
						deleteCallback.onFail(SdkConstants.ERRORCODE_FAIL);
					}
				}
				break;
			}
			case (byte) 0xF2: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// 解析版本号
				int revision = this.frameBuffer[1] & 0x7F;
				int minor = this.frameBuffer[2] & 0x7F;
				int major = this.frameBuffer[3] & 0x7F;
				Log.e(tag, "设备硬件版本 = " + major + "." + minor + "." + revision);

				if (isSupportedVersion(major, minor, revision)) {

					// On a supported version, the next command depends on the operation: the count
					// query, the first single-data request with a fresh list, or the delete
					// command. Other operations send nothing here.
					if (operation == 4) {
						sendData(ProtocolCommands.buildCountQueryCommand());
						failCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
						scheduleTimeout(dataInfoCallback);
					} else if (operation == 5) {
						singleDataList = new ArrayList<Integer>();

						sendData(ProtocolCommands.buildSingleDataCommand(singleIndex, 0));
						failCode = SdkConstants.ERRORCODE_GET_SINGLE_DATA_TIMEOUT;
						scheduleTimeout(singleDataCallback);
					} else if (operation == 3) {
						sendData(ProtocolCommands.buildDeleteCommand(deleteType, deleteIndex));
						failCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
						scheduleTimeout(deleteCallback);
					}
				} else {
					// On an older version, the three operations that sent the handshake end with
					// ERRORCODE_OPERATION_NO_SUPPORT.
					switch (operation) {
					case 4:
						cancelProcessThread();
						cancelTimer();
						finishOperation();
						if (dataInfoCallback != null) {
							dataInfoCallback.onFail(SdkConstants.ERRORCODE_OPERATION_NO_SUPPORT);
						}
						break;
					case 5:
						cancelProcessThread();
						cancelTimer();
						finishOperation();
						if (singleDataCallback != null) {
							singleDataCallback.onFail(SdkConstants.ERRORCODE_OPERATION_NO_SUPPORT);
						}
						break;
					case 3:
						cancelProcessThread();
						cancelTimer();
						finishOperation();
						if (deleteCallback != null) {
							deleteCallback.onFail(SdkConstants.ERRORCODE_OPERATION_NO_SUPPORT);
						}
						break;
					default:
						break;
					}
				}
				break;
			}
			case (byte) 0xF3: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}
				// Replies with the count query, and its timeout reports through dataCallback.
				sendData(ProtocolCommands.buildCountQueryCommand());
				failCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
				scheduleTimeout(dataCallback);
				break;
			}
			case (byte) 0xF4: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}

				// The callback runs before the operation is reset here, which is the reverse of
				// the non-BLE parameter reply.
				DeviceParameter parameter = PacketCodec.parseDeviceParameter(this.frameBuffer);
				if (parameterCallback != null) {
					parameterCallback.onSuccess(parameter);
				}

				cancelProcessThread();
				cancelTimer();
				finishOperation();

				break;
			}
			case (byte) 0xF5: {
				readBytes(this.frameBuffer, 1, 63);
				if (!this.running) {
					return;
				}

				if (setParameterCallback != null) {
					setParameterCallback.onSuccess();
				}

				cancelProcessThread();
				cancelTimer();
				finishOperation();

				break;
			}
			default:
				break;
			}
		}

		/**
		 * main Loop to process received data, implemented by extending Thread
		 */
		@Override
		public void run() {
			// Spins without sleeping while the queue is empty, then takes one byte as the command.
			// Bytes with no case in either handler set consume only that one byte.
			while (this.running) {
				if ((this.byteQueue == null) || (this.byteQueue.isEmpty())) {
					continue;
				}
				readBytes(this.frameBuffer, 0, 1);
				if (!this.running) {
					return;
				}
				switch (this.frameBuffer[0]) {
				case (byte) 0xF1: {
					readBytes(this.frameBuffer, 1, 63);
					if (!this.running) {
						return;
					}
					// The name is the 8 bytes after the command, decoded with the platform default
					// charset. It stays in deviceName and chooses the handler set for later
					// frames.
					byte[] nameByte = new byte[8];
					for (int i = 0; i < nameByte.length; i++) {
						nameByte[i] = this.frameBuffer[i + 1];
					}
					deviceName = new String(nameByte);
					// Without BLE in the name, the CommandFrame step for the operation is sent.
					// With it, the ProtocolCommands step is sent; delete, data information and
					// single data send the handshake first, and the BLE 0xF2 handler then checks
					// the version.
					if (TextUtils.isEmpty(deviceName) || (!deviceName.contains("BLE"))) {
						if (operation == 0) {
							sendData(CommandFrame.buildResetFrame());
							failCode = SdkConstants.ERRORCODE_DUAL_SETTIME_TIMEOUT;
							scheduleTimeout(dataCallback);
						} else if (operation == 3) {
							sendData(CommandFrame.buildDataRequestFrame(deleteType, deleteIndex));
							failCode = SdkConstants.ERRORCODE_DUAL_DELETE_TIMEOUT;
							scheduleTimeout(deleteCallback);
						} else if (operation == 1) {
							sendData(CommandFrame.buildStartFrame());
							failCode = SdkConstants.ERRORCODE_DUAL_GET_PARAMETER_TIMEOUT;
							scheduleTimeout(parameterCallback);
						} else if (operation == 2) {
							sendData(CommandFrame.buildParameterFrame(parameterToSet));
							failCode = SdkConstants.ERRORCODE_DUAL_SET_PARAMETER_TIMEOUT;
							scheduleTimeout(setParameterCallback);
						} else if (operation == 4) {
							// ALL maps to 0, and UPLOAD or null maps to 1.
							int dataType = 1;
							if (dataInfoType != null) {
								switch (dataInfoType) {
								case ALL:
									dataType = 0;
									break;
								case UPLOAD:
									dataType = 1;
									break;
								}
							}

							sendData(CommandFrame.buildSettingFrame(dataType, transSpeedIndex));
							failCode = SdkConstants.ERRORCODE_PIECE_INFO_TIMEOUT;
							scheduleTimeout(dataInfoCallback);
						} else if (operation == 5) {
							singleDataList = new ArrayList<Integer>();
							sendData(CommandFrame.buildQueryFrame(singleIndex));
							failCode = SdkConstants.ERRORCODE_DUAL_ECG_DATA_TIMEOUT;
							scheduleTimeout(singleDataCallback);
						}
					} else {
						if (operation == 0) {
							sendData(ProtocolCommands.buildTimeSyncCommand());
							failCode = SdkConstants.ERRORCODE_SETTIME_TIMEOUT;
							scheduleTimeout(dataCallback);
						} else if (operation == 3) {
							sendData(ProtocolCommands.buildHandshakeCommand());
							failCode = SdkConstants.ERRORCODE_GET_DEVICE_VERSION_TIMEOUT;
							scheduleTimeout(deleteCallback);
						} else if (operation == 1) {
							sendData(ProtocolCommands.buildGetParameterCommand());
							failCode = SdkConstants.ERRORCODE_GET_PARAMETER_TIMEOUT;
							scheduleTimeout(parameterCallback);
						} else if (operation == 2) {
							sendData(ProtocolCommands.buildSetParameterCommand(parameterToSet));
							failCode = SdkConstants.ERRORCODE_SET_PARAMETER_TIMEOUT;
							scheduleTimeout(setParameterCallback);
						} else if (operation == 4) {
							sendData(ProtocolCommands.buildHandshakeCommand());
							failCode = SdkConstants.ERRORCODE_GET_DEVICE_VERSION_TIMEOUT;
							scheduleTimeout(dataInfoCallback);
						} else if (operation == 5) {
							sendData(ProtocolCommands.buildHandshakeCommand());
							failCode = SdkConstants.ERRORCODE_GET_DEVICE_VERSION_TIMEOUT;
							scheduleTimeout(singleDataCallback);
						}
					}
					break;
				}
				case (byte) 0xF0: {
					readBytes(this.frameBuffer, 1, 63);
					if (!this.running) {
						return;
					}
					break;
				}
				default:
					break;
				}
				// 0xF1 and 0xF0 are also passed on here after being read, but neither handler set
				// has a case for them, so they stop there.
				if (!TextUtils.isEmpty(deviceName) && (deviceName.contains("BLE"))) {
					handleBleCommand(this.frameBuffer[0]);
				} else {
					handleCommand(this.frameBuffer[0]);
				}
			}
		}

		/**
		 * Block read from the queue, until the required number of bytes are read
		 * 
		 * @param buffer data buffer
		 * @param offset offset.
		 * @param count the number of bytes to process
		 */
		public void readBytes(byte[] buffer, int offset, int count) {
			// Busy-waits on the queue, and decrementing i keeps an empty poll from advancing. If
			// running becomes false it returns with the buffer only partly filled, which is why
			// callers check running after each call.
			for (int i = offset; (i < (count + offset)) && this.running; i++) {
				if ((byteQueue == null) || byteQueue.isEmpty()) {
					i--;
					continue;
				}
				buffer[i] = byteQueue.poll();
			}
		}

		/**
		 * terminate the thread.
		 */
		public void terminate() {
			// Only clears the flag. The loop and readBytes exit at their next check of running.
			this.running = false;
		}

		private ConcurrentLinkedQueue<Byte> byteQueue = null;
		/**
		 * volatile, so that terminate called from another thread, such as the timer task, is seen
		 * by this loop.
		 */
		private volatile boolean running = false;
		/**
		 * Reused for each frame. Only indexes 0–63 are written.
		 */
		private byte[] frameBuffer = new byte[128];

	} // End of Class ReceiveThread
}
