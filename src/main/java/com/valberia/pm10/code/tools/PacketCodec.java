/*
 * Turns received frames into values: record headers into EcgData, sample frames into int arrays
 * and parameter replies into DeviceParameter. Every multi-byte number uses 7 bits per byte, so the
 * top bit of each byte is dropped. Callers pass the whole frame, and each method's fixed offset
 * skips the frame's leading byte or bytes.
 */
package com.valberia.pm10.code.tools;

import com.valberia.pm10.code.bean.DeviceParameter;
import com.valberia.pm10.code.bean.EcgData;

/**
 * 功能描述: 解析设备发来的帧（布局见 PROTOCOL.md）
 */
public class PacketCodec {

    /** 语言在协议中的编码，顺序同 DeviceDisplayLanguage */
    private static final int[] LANGUAGE_CODES = {0x00, 0x01, 0x02, 0x04, 0x07, 0x0D, 0x0E};

    /**
     * checksum算法是除了checksum外的其他byte的总和,表示为&H7f
     */
    public static short checksum(byte[] b) {
        // The short may wrap, but a multiple of 65536 leaves the low 7 bits intact; for example
        // 0x80 and 0x05 before the last byte give 133, and 133 & 0x7f = 5.
        short checksum = 0;
        // The last byte is left out as the checksum itself; an empty array gives 0.
        for (int i = 0; i < b.length - 1; i++) {
            checksum += b[i] & 0xff;
        }
        return (short) (checksum & 0x7f);
    }

    /**
     * 记录信息（E1、E5、E7）: [1..2] 编号, [3..5] 每导联采样点数, [6] 导联数
     */
    public static EcgData parseEcgInfo(byte[] b) {
        EcgData ecgData = new EcgData();
        // For example b[1] = 0x05 and b[2] = 0x01 give 1 << 7 | 5 = 133.
        ecgData.setOrderNumber(sevenBits(b, 1, 2));
        ecgData.setSize(sevenBits(b, 3, 3));
        ecgData.setLeadNumber(b[6] & 0x7f);
        return ecgData;
    }

    /**
     * 单导联数据帧 D0: 25个采样点
     */
    public static int[] parseSingleLeadEcg(byte[] b) {
        // Reads bytes 1 to 50, so the frame needs at least 51 bytes.
        return samples(b, 1, 25);
    }

    /**
     * 双导联数据帧 D1: 12对采样点 (I, II)
     */
    public static int[] parseTwoLeadEcg(byte[] b) {
        return samples(b, 1, 24);
    }

    /**
     * BLE数据包 E6、E8: 6个采样点
     */
    public static int[] parseEcgData(byte[] b) {
        // Reads bytes 2 to 13.
        return samples(b, 2, 6);
    }

    /**
     * 64字节协议的参数应答 F3
     */
    public static DeviceParameter parseParameter(byte[] b) {
        return parameter(b, 2);
    }

    /**
     * BLE协议的参数应答 F4
     */
    public static DeviceParameter parseDeviceParameter(byte[] b) {
        return parameter(b, 1);
    }

    /**
     * 从offset开始依次为: 语言, 滤波, 抗混叠, 导联类型, 存储时长, 心跳声, 工频干扰分析, 方向, 慢阈值高低字节, 快阈值高低字节
     */
    private static DeviceParameter parameter(byte[] b, int offset) {
        DeviceParameter dp = new DeviceParameter();
        // A code missing from the table leaves the language unset.
        int language = b[offset] & 0x7f;
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i] == language)
                dp.setDeviceDisplayLanguage(DeviceParameter.DeviceDisplayLanguage.values()[i]);
        }
        // Only exactly 0x01 means filter on, while heartbeat sound is on for 0x00 and shielding
        // analysis is YES only for 0x55.
        dp.setDeviceFilter(b[offset + 1] == 0x01 ? DeviceParameter.DeviceFilter.OPEN : DeviceParameter.DeviceFilter.CLOSE);
        dp.setDeviceAntialiasing(b[offset + 2] & 0x7f);
        dp.setDeviceMeatureType(b[offset + 3] & 0x7f);
        // An index outside the enum leaves the value unset instead of throwing; orientation below
        // does the same.
        if ((b[offset + 4] & 0x7f) < DeviceParameter.DeviceSaveDuration.values().length)
            dp.setDeviceSaveDuration(DeviceParameter.DeviceSaveDuration.values()[b[offset + 4] & 0x7f]);
        dp.setDeviceHeartbeatSound(b[offset + 5] == 0x00 ? DeviceParameter.DeviceHeartbeatSound.OPEN : DeviceParameter.DeviceHeartbeatSound.CLOSE);
        dp.setDeviceShieldingAnalysis(b[offset + 6] == 0x55 ? DeviceParameter.DeviceShieldingAnalysis.YES : DeviceParameter.DeviceShieldingAnalysis.NO);
        if ((b[offset + 7] & 0x7f) < DeviceParameter.DeviceOrientation.values().length)
            dp.setDeviceOrientation(DeviceParameter.DeviceOrientation.values()[b[offset + 7] & 0x7f]);
        // The high byte comes first here, unlike sevenBits; for example 0x01 then 0x10 give 128 +
        // 16 = 144.
        dp.setDeviceheartSlowThreshold(((b[offset + 8] & 0x7f) << 7) | (b[offset + 9] & 0x7f));
        dp.setDeviceheartHurryThreshold(((b[offset + 10] & 0x7f) << 7) | (b[offset + 11] & 0x7f));
        return dp;
    }

    /**
     * 每个采样点两个字节: 低7位, 高7位
     */
    private static int[] samples(byte[] b, int offset, int count) {
        int[] samples = new int[count];
        for (int i = 0; i < count; i++) {
            samples[i] = sevenBits(b, offset + 2 * i, 2);
        }
        return samples;
    }

    /**
     * 多字节数值，每字节7位，低位在前
     */
    private static int sevenBits(byte[] b, int offset, int count) {
        int value = 0;
        // Walking from the last byte puts the most significant group first; for example 0x7f then
        // 0x01 give 0x01 << 7 | 0x7f = 255.
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 7) | (b[offset + i] & 0x7f);
        }
        return value;
    }
}
