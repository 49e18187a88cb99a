/*
 * Builds the fixed 64-byte command frames a host sends to the device, with one static factory per
 * command. Each factory puts the command code in byte 0 and any arguments in the bytes after it.
 * No state is shared between calls; each call allocates a fresh array, and bytes it does not set
 * stay zero. Multi-byte numbers are split into 7-bit groups masked with 0x7f, so masked argument
 * bytes stay below 0x80, while every command code in byte 0 is 0x80 or above. Only
 * buildParameterFrame fills byte 63 through checksum, after all its other bytes are set.
 */
package com.valberia.pm10.code;

import com.valberia.pm10.code.bean.DeviceParameter;

import java.util.Calendar;

/**
 * 功能描述: 主控发指令功能类
 * @ClassName: CommandFrame
 */
public class CommandFrame {

    // 1、  校验checksum
    /**
     * 功能描述: checksum算法是除了checksum外的其他byte的总和,表示为&H7f
     * @param b
     * @return short
     */
    private static short checksum(byte b[]) {
        // Sums every byte except the last as an unsigned value 0..255, then keeps the low 7 bits;
        // the last slot is excluded because the result is written there. At most 63 bytes of 255
        // total 16065, so the short cannot overflow. Example: bytes 0x83, 0x01, 0x01 followed by
        // zeros sum to 0x85, giving 0x05.
        short checksum = 0;
        for(int i=0; i<b.length-1; i++){
            checksum += b[i]&0xff;
        }
        checksum = (short) (checksum & 0x7f);
        return checksum;
    }

    // 2、  Stop
    /**
     * 功能描述: 停止检测
     * @return byte[]
     */
    public static byte[] buildStopFrame() {
        // Only byte 0 is set; Java zero-fills the other 63 bytes, and no checksum is added.
        byte[] sendPackage = new byte[64];
        sendPackage[0] = (byte) 0x80;
        return sendPackage;
    }

    // 3、  查询状态
    /**
     * 功能描述: 查询状态
     * @return byte[]
     */
    public static byte[] buildStatusFrame() {
        byte sendPackage[] = new byte[64];
        sendPackage[0] = (byte) 0x81;
        for(int i=1; i<64; i++){
            sendPackage[i] = 0;  // 保留
        }
        return sendPackage;
    }

    // 4、  同步时间
    /**
     * 功能描述: 同步时间
     * @return byte[]
     */
    public static byte[] buildTimeSyncFrame() {
        byte sendPackage[] = new byte[64];
        sendPackage[0] = (byte) 0x82;
        // Calendar.getInstance uses the default time zone and locale, so the device receives the
        // host's local time.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        sendPackage[1] = (byte) ((year - 2000) & 0x7f);   // 被下一行覆盖
        // The year is split into two 7-bit groups, high group first: 2024 gives 2024>>7 = 15
        // (0x0F) here and 2024 & 0x7f = 104 (0x68) in byte 2.
        sendPackage[1] = (byte) ((year>>7) & 0x7f);  //  year高字节
        sendPackage[2] = (byte) (year & 0x7f);   // year低字节
        // Calendar.MONTH is zero-based, so 1 is added to send January as 1.
        sendPackage[3] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0x7f);   // m
        sendPackage[4] = (byte) (calendar.get(Calendar.DATE) & 0x7f);  // d
        sendPackage[5] = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0x7f);  //hr
        sendPackage[6] = (byte) (calendar.get(Calendar.MINUTE) & 0x7f);  //min
        sendPackage[7] = (byte) (calendar.get(Calendar.SECOND) & 0x7f);  //sec
        return sendPackage;
    }

    // 5、   参数设置
    /**
     * 功能描述: set函数--参数设置,根据相应的type和状态值(state)把信息state设置到相应的字节中
     * @param type
     * @param state
     * @return byte[]
     */
    public static byte[] buildSettingFrame(int type, int state){
        byte sendPackage[] = new byte[64];
        sendPackage[0] = (byte) 0x90;
        // Both type and state are cast straight to byte, keeping their low 8 bits without the 0x7f
        // mask used elsewhere. Only byte 4 carries state, and this frame gets no checksum.
        sendPackage[1] = (byte) type;   // 设置项
        sendPackage[2] = (byte) 0x00;   // 参数1 低字节
        sendPackage[3] = (byte) 0x00;   // 参数1 高字节
        sendPackage[4] = (byte) state;   // 参数2 低字节
        sendPackage[5] = (byte) 0x00;   // 参数2 高字节
        sendPackage[6] = (byte) 0x00;   // 参数3 低字节
        sendPackage[7] = (byte) 0x00;   // 参数3 高字节

        return sendPackage;
    }

    // 6、   参数查询
    /**
     * 功能描述: get函数--查询设备信息
     * @param type
     * @return byte[]
     */
    public static byte[] buildQueryFrame(int type) {
        byte sendPackage[] = new byte[64];
        sendPackage[0] = (byte) 0xA0;
        // The type is cast to its low 8 bits; every parameter byte stays zero for a query.
        sendPackage[1] = (byte) type;
        sendPackage[2] = (byte) 0x00;   // 参数1 低字节
        sendPackage[3] = (byte) 0x00;   // 参数1 高字节
        sendPackage[4] = (byte) 0x00;   // 参数2 低字节
        sendPackage[5] = (byte) 0x00;   // 参数2 高字节
        sendPackage[6] = (byte) 0x00;   // 参数3 低字节
        sendPackage[7] = (byte) 0x00;   // 参数3 高字节
        return sendPackage;
    }


    // 7、    数据读取
    /**
     * 功能描述: 请求数据
     * @param type
     * @param orderNumber 读取index
     * @return byte[]
     */
    public static byte[] buildDataRequestFrame(DeviceParameter.DataType type, int orderNumber) {
        // A null type, or any constant not listed below, leaves state at 0x00, the same code as
        // ALL.
        int state = 0x00;
        if(type!=null){
            switch (type) {
                case ALL:
                    state = 0x00;
                    break;
                case UPLOADED:
                    state = 0x01;
                    break;
                case ORDERNUMBER:
                    state = 0x02;
                    break;
                case UPLOAD:
                    state = 0x03;
                    break;
                default:
                    break;
            }
        }
        byte sendPackage[] = new byte[64];
        sendPackage[0] = (byte) 0xB0;
        sendPackage[1] = (byte) state;  // 0 获取全部  1获取未读信息 2 按照index信息读取信息 3按照index上传
        // The orderNumber is only sent when the type is ORDERNUMBER, low 7-bit group first: 300
        // gives 44 in byte 2 and 2 in byte 3, and values above 16383 lose their upper bits.
        if (state == 0x02) {// byte2+byte3组成编号,这里读取index信息
            sendPackage[2] = (byte) (orderNumber & 0x7f);   //低字节
            sendPackage[3] = (byte) ((orderNumber >> 7) & 0x7f);   //高字节
        }else {
            sendPackage[2] = (byte) 0x00;
            sendPackage[3] = (byte) 0x00;
        }
        sendPackage[4] = (byte) 0x00;
        sendPackage[5] = (byte) 0x00;
        sendPackage[6] = (byte) 0x00;
        sendPackage[7] = (byte) 0x00;
        return sendPackage;
    }

    // 8、  0xFE 指令
    /**
     * 功能描述: 0xFE 指令
     * @return byte[]
     */
    public static byte[] buildAckFrame() {
        byte sendPackage[] = new byte[64];
        sendPackage[0] = (byte) 0xFE;
        return sendPackage;
    }

    // 9、  Reset Device
    /**
     * 功能描述: 软件复位
     * @return byte[]
     */
    public static byte[] buildResetFrame() {
        byte sendPackage[] = new byte[64];
        // Uses the same command code 0xA0 as buildQueryFrame, marked by 0x7f in both byte 1 and
        // byte 2.
        sendPackage[0] = (byte) 0xA0;
        sendPackage[1] = (byte)0x7f;
        sendPackage[2] = (byte)0x7f;
        return sendPackage;
    }
    // 10、  Start
    /**
     * 功能描述: 启动检测
     * @return byte[]
     */
    public static byte[] buildStartFrame() {
        byte[] sendPackage = new byte[64];
        // Only byte 0 is set; buildParameterFrame also begins with 0x83 but adds filled parameter
        // bytes and a checksum.
        sendPackage[0] = (byte) 0x83;
        return sendPackage;
    }

    /** 设置设备参数命令 */
    public static byte[] buildParameterFrame(DeviceParameter dp) {
        // These defaults are sent when dp is null or an enum getter returns null: language 0x00,
        // save duration 0x00, heartbeat sound on, orientation 0x00 and shielding off.
        int deviceLanguage = 0x00;
        int saveDuration = 0x00;
        boolean HeartBeatSound = true;
        int deviceorientation = 0x00;
        int heartSlowThreshold = 0x00;
        int heartHurryThreshold = 0x00;
        boolean shieldingAnalysis = false;

        if (dp != null) {
            if (dp.getDeviceDisplayLanguage() != null) {
                // The language codes are device values, not enum ordinals, so they skip numbers:
                // FRENCH maps to 0x04 and GERMAN to 0x0D.
                switch (dp.getDeviceDisplayLanguage()) {
                    case CHINESE:
                        deviceLanguage = 0x00;
                        break;
                    case ENGLISH:
                        deviceLanguage = 0x01;
                        break;
                    case ITALIAN:
                        deviceLanguage = 0x02;
                        break;
                    case FRENCH:
                        deviceLanguage = 0x04;
                        break;
                    case POLISH:
                        deviceLanguage = 0x07;
                        break;
                    case GERMAN:
                        deviceLanguage = 0x0D;
                        break;
                    case JAPANESE:
                        deviceLanguage = 0x0E;
                        break;
                    default:
                        break;
                }
            }
            if (dp.getDeviceSaveDuration() != null) {
                switch (dp.getDeviceSaveDuration()) {
                    case TENSECONDS:
                        saveDuration = 0x00;
                        break;
                    case FIFTEENSECONDS:
                        saveDuration = 0x01;
                        break;
                    case THIRTYSECONDS:
                        saveDuration = 0x02;
                        break;
                    default:
                        break;
                }
            }
            if (dp.getDeviceHeartbeatSound() != null) {
                switch (dp.getDeviceHeartbeatSound()) {
                    case CLOSE:
                        HeartBeatSound = false;
                        break;
                    case OPEN:
                        HeartBeatSound = true;
                        break;
                    default:
                        break;
                }
            }
            if (dp.getDeviceOrientation() != null) {
                switch (dp.getDeviceOrientation()) {
                    case PORTRAIT:
                        deviceorientation = 0x00;
                        break;
                    case LANDSCAPE_OFFSIDE:
                        deviceorientation = 0x01;
                        break;
                    case LANDSCAPE_LEFT_SIDE:
                        deviceorientation = 0x02;
                        break;
                    default:
                        break;
                }
            }
            // Both thresholds are read only when dp is non-null; otherwise they stay 0.
            heartSlowThreshold = dp.getDeviceheartSlowThreshold();
            heartHurryThreshold = dp.getDeviceheartHurryThreshold();
            if (dp.getDeviceShieldingAnalysis() != null) {
                switch (dp.getDeviceShieldingAnalysis()) {
                    case NO:
                        shieldingAnalysis = false;
                        break;
                    case YES:
                        shieldingAnalysis = true;
                        break;
                    default:
                        break;
                }
            }
        }
        byte[] sendPackage = new byte[64];
        sendPackage[0] = (byte) 0x83;// 指令

        // Bytes 1, 3, 4 and 5 are always 0x01 whatever dp holds.
        sendPackage[1] = (byte)0x01;// 参数1 低字节
        sendPackage[2] = (byte) (deviceLanguage & 0x7f);// 参数1 高字节,设置语言
        sendPackage[3] = (byte) 0x01;// 参数2 低字节
        sendPackage[4] = (byte) 0x01;// 参数2 高字节
        sendPackage[5] = (byte) 0x01;// 参数3 低字节
        sendPackage[6] = (byte) (saveDuration & 0x7f);// 参数3 高字节,存储时长

        // The flag is inverted on the wire: sound on is sent as 0x00 and sound off as 0x01.
        sendPackage[7] = (byte) (HeartBeatSound ? 0x00 : 0x01);

        // Shielding on is sent as the marker 0x55 rather than 0x01.
        sendPackage[8] = (byte) (shieldingAnalysis ? 0x55 : 0x00);// 运动虚警

        sendPackage[9] = (byte) (deviceorientation & 0x7f);// 方向// 参数6 高字节
        // Thresholds go high 7-bit group first, the reverse of the index order in
        // buildDataRequestFrame. A threshold of 150 gives 0x01 in byte 10 and 0x16 in byte 11, and
        // values above 16383 lose their upper bits.
        sendPackage[10] = (byte) ((heartSlowThreshold >> 7) & 0x7f);// 参数7 低字节
        sendPackage[11] = (byte) (heartSlowThreshold & 0x7f);// 参数7 高字节
        sendPackage[12] = (byte) ((heartHurryThreshold >> 7) & 0x7f);// 参数8 低字节
        sendPackage[13] = (byte) (heartHurryThreshold & 0x7f);// 参数8 高字节
        // This must stay the last write, since checksum sums bytes 0 to 62 as they are at this
        // moment.
        sendPackage[63] = (byte) checksum(sendPackage);
        return sendPackage;
    }

}
