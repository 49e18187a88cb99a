package com.valberia.pm10.code;

import com.valberia.pm10.code.bean.DeviceParameter;

import java.util.Calendar;

/**
 * Utility class for building binary protocol byte arrays to send to the device.
 */
public class ProtocolCommands {

    /**
     * Calculates the checksum for a given command buffer.
     * @param buffer The byte array command.
     * @return The calculated checksum.
     */
    private static short checksum(byte[] buffer) {
        // Callers fill every byte but the last, then store this result there. Every command byte
        // has bit 7 set and every other byte keeps it clear.
        short sum = 0;
        // The checksum is calculated over all bytes EXCEPT the last one.
        for (int i = 0; i < buffer.length - 1; i++) {
            // Every byte is summed unsigned, so bit 7 of the command byte counts as 128. At most
            // 14 bytes of 255 each give 3570, which fits in a short.
            sum += (buffer[i] & 0xFF);
        }
        // The final checksum is the lower 7 bits of the sum.
        return (short) (sum & 0x7F);
    }

    /**
     * Builds the stop command.
     * @return byte array command.
     */
    public static byte[] buildStopCommand() {
        // The second byte equals the checksum of the first, since 0x80 & 0x7F is 0.
        return new byte[] { (byte) 0x80, 0x00 };
    }
    public static byte[] buildStartCommand() {
        // The second byte equals the checksum of the first, since 0x81 & 0x7F is 1.
        return new byte[] { (byte) 0x81, 0x01 };
    }

    /**
     * Builds the command for a handshake.
     * @return byte array command.
     */
    public static byte[] buildHandshakeCommand() {
        byte[] cmd = new byte[2];
        cmd[0] = (byte) 0x82;
        // 0x82 & 0x7F gives 0x02.
        cmd[1] = (byte) checksum(cmd);
        return cmd;
    }

    /**
     * Builds the command to synchronize the device time with the current system time.
     * @return byte array command.
     */
    public static byte[] buildTimeSyncCommand() {
        byte[] cmd = new byte[10];
        cmd[0] = (byte) 0x83;

        // Uses the default time zone, so the device receives local time.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar months start at 0, so January is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);

        // Only offsets 0 to 127 from 2000 survive the mask. Other years wrap modulo 128.
        cmd[1] = (byte) (year & 0x7F);
        cmd[2] = (byte) month;
        cmd[3] = (byte) day;
        cmd[4] = (byte) hour;
        cmd[5] = (byte) minute;
        cmd[6] = (byte) second;
        // Milliseconds 0 to 999 are split low 7 bits first. For example, 999 gives 0x67 then 7.
        cmd[7] = (byte) (millisecond & 0x7F);
        cmd[8] = (byte) ((millisecond >> 7) & 0x7F);
        cmd[9] = (byte) checksum(cmd);
        return cmd;
    }

    /**
     * Builds the command to query the number of records, all and not yet uploaded.
     * @return byte array command.
     */
    public static byte[] buildCountQueryCommand() {
        byte[] cmd = new byte[3];
        cmd[0] = (byte) 0x90;
        cmd[1] = (byte) 0x03;
        // 0x90 + 0x03 is 0x93, which masks to 0x13.
        cmd[2] = (byte) (checksum(cmd) & 0x7F); // Checksum is last byte here
        return cmd;
    }

    /**
     * Builds the command to request the information of a record to download.
     * @param step 3 the first of all records, 4 the first not yet uploaded, 1 the next one.
     * @return byte array command.
     */
    public static byte[] buildEcgInfoCommand(int step) {
        byte[] cmd = new byte[3];
        cmd[0] = (byte) 0x95;
        // The step is not masked, so it must stay within 0 to 0x7F to keep bit 7 clear.
        cmd[1] = (byte) step;
        cmd[2] = (byte) (checksum(cmd) & 0x7F); // Checksum is last byte here
        return cmd;
    }

    /**
     * Builds the command to request a record's entry in the list of records.
     * @param step 3 the first of all records, 4 the first not yet uploaded, 1 the next one.
     * @return byte array command.
     */
    public static byte[] buildDataInformationCommand(int step) {
        byte[] cmd = new byte[7];
        cmd[0] = (byte) 0x97;
        cmd[1] = (byte) (step & 0x7F);
        // Bytes 2 to 5 stay 0.
        cmd[6] = (byte) (checksum(cmd) & 0x7F); // Checksum is last byte here
        return cmd;
    }

    /**
     * Builds the command to request the samples of the record being downloaded, a group of packets at a time.
     * @param step 0 the first group, 1 the next group, 2 the same group again, 0x7E received, 0x7F received and delete it.
     * @return byte array command.
     */
    public static byte[] buildGetRecordCommand(int step) {
        byte[] cmd = new byte[3];
        cmd[0] = (byte) 0x96;
        // The step is not masked, so it must stay within 0 to 0x7F. This covers 0x7E and 0x7F.
        cmd[1] = (byte) step;
        cmd[2] = (byte) (checksum(cmd) & 0x7F); // Checksum is last byte here
        return cmd;
    }

    /**
     * Builds the command to request the samples of one record, a group of packets at a time.
     * @param index The record's 13-bit order number.
     * @param step As in buildGetRecordCommand.
     * @return byte array command.
     */
    public static byte[] buildSingleDataCommand(int index, int step) {
        byte[] cmd = new byte[7];
        cmd[0] = (byte) 0x98;
        // The index is sent low 7 bits first, then 6 more bits, so indexes above 8191 wrap. For
        // example, 1000 gives 0x68 then 7.
        cmd[1] = (byte) (index & 0x7F);
        cmd[2] = (byte) ((index >> 7) & 0x3F);
        // The step is not masked, so it must stay within 0 to 0x7F.
        cmd[3] = (byte) step;
        // Bytes 4 and 5 stay 0.
        cmd[6] = (byte) (checksum(cmd) & 0x7F); // Checksum is last byte here
        return cmd;
    }

    /**
     * Builds the command to set device parameters.
     * @return byte array command.
     */
    public static byte[] buildSetParameterCommand(DeviceParameter deviceParameter) {
        // A null parameter, a null field or an unlisted enum value leaves its field at 0.
        int language=0,
                heartSlowThreshold=0,
                heartFastThreshold=0,
                saveWaveSec=0,
                shieldingAnalysis=0,
                heartMelody=0,
                filter=0,
                screenOrientation=0;

        if (deviceParameter!=null) {

            if (deviceParameter.getDeviceDisplayLanguage()!=null)
            {
                switch (deviceParameter.getDeviceDisplayLanguage())
                {
                    // The language codes are not contiguous. Keep each value as the device expects
                    // it.
                    case CHINESE:
                        language=0;
                        break;
                    case ENGLISH:
                        language=1;
                        break;
                    case ITALIAN:
                        language=2;
                        break;
                    case FRENCH:
                        language=4;
                        break;
                    case POLISH:
                        language=7;
                        break;
                    case GERMAN:
                        language=13;
                        break;
                    case JAPANESE:
                        language=14;
                        break;
                    default:break;
                }
            }

            if (deviceParameter.getDeviceSaveDuration()!=null)
            {
                switch (deviceParameter.getDeviceSaveDuration())
                {
                    case TENSECONDS:
                        saveWaveSec=0x00;
                        break;
                    case FIFTEENSECONDS:
                        saveWaveSec=0x01;
                        break;
                    case THIRTYSECONDS:
                        saveWaveSec=0x02;
                        break;
                    default:break;
                }
            }

            if (deviceParameter.getDeviceHeartbeatSound()!=null)
            {
                switch (deviceParameter.getDeviceHeartbeatSound())
                {
                    case OPEN:
                        heartMelody=0;
                        break;
                    case CLOSE:
                        heartMelody=1;
                        break;
                    default:
                        break;
                }
            }

            if (deviceParameter.getDeviceOrientation()!=null)
            {
                switch (deviceParameter.getDeviceOrientation())
                {
                    case PORTRAIT:
                        screenOrientation=0;
                        break;
                    case LANDSCAPE_OFFSIDE:
                        screenOrientation=1;
                        break;
                    case LANDSCAPE_LEFT_SIDE:
                        screenOrientation=2;
                        break;
                    default:break;
                }
            }
            heartSlowThreshold=deviceParameter.getDeviceheartSlowThreshold();
            heartFastThreshold=deviceParameter.getDeviceheartHurryThreshold();

            // The filter setting is read but not written into the command.
            if (deviceParameter.getDeviceFilter()!=null)
            {
                switch (deviceParameter.getDeviceFilter())
                {
                    case OPEN:
                        filter=0x00;
                        break;
                    case CLOSE:
                        filter=0x00;
                        break;
                    default:break;
                }
            }

            if (deviceParameter.getDeviceShieldingAnalysis()!=null)
            {
                switch (deviceParameter.getDeviceShieldingAnalysis())
                {
                    case YES:
                        // 0x55 is below 0x80, so it needs no mask.
                        shieldingAnalysis=0x55;
                        break;
                    case NO:
                        shieldingAnalysis=0;
                        break;
                    default:break;
                }
            }


        }
        byte[] cmd = new byte[14];
        cmd[0] = (byte) 0x85;
        cmd[1] = (byte) (language & 0x7F);
        // These three bytes are always 1, whatever the parameters say.
        cmd[2] = 1;
        cmd[3] = 1;
        cmd[4] = 1;
        cmd[5] = (byte) (saveWaveSec & 0x7F);
        cmd[6] = (byte) (heartMelody & 0x7F);
        cmd[7] = (byte) shieldingAnalysis;
        cmd[8] = (byte) (screenOrientation & 0x7F);
        // Thresholds are sent high 7 bits first, unlike the time and index fields. For example,
        // 150 gives 1 then 22. Values above 16383 wrap.
        cmd[9] = (byte) ((heartSlowThreshold >> 7) & 0x7F);
        cmd[10] = (byte) (heartSlowThreshold & 0x7F);
        cmd[11] = (byte) ((heartFastThreshold >> 7) & 0x7F);
        cmd[12] = (byte) (heartFastThreshold & 0x7F);
        cmd[13] = (byte) (checksum(cmd) & 0x7F);
        return cmd;
    }

    /**
     * Builds the command to query the device parameters.
     * @return byte array command.
     */
    public static byte[] buildGetParameterCommand() {
        byte[] cmd = new byte[2];
        cmd[0] = (byte) 0x84;
        cmd[1] = (byte) (checksum(cmd) & 0x7F); // Checksum is last byte here
        return cmd;
    }

    /**
     * Builds the command to delete records.
     * @param requestType Which records to delete.
     * @param orderNumber Order number, used only for ORDERNUMBER requests.
     * @return byte array command.
     */
    public static byte[] buildDeleteCommand(DeviceParameter.DataType requestType, int orderNumber) {
        byte[] cmd = new byte[7];
        int requestTypeValue = 0;
        // A null requestType makes this switch throw NullPointerException. Unlisted values send
        // type 0.
        switch (requestType)
        {
            case ALL:
                requestTypeValue=0x00;
                break;
            case UPLOADED:
                requestTypeValue=0x01;
                break;
            case ORDERNUMBER:
                requestTypeValue=0x02;
                break;
            case UPLOAD:
                requestTypeValue=0x03;
                break;
            default:break;
        }
        cmd[0] = (byte) 0x99;
        cmd[1] = (byte) requestTypeValue;

        // Only an order number request carries the parameter
        if (requestTypeValue == 2) {
            // The order number is sent low 7 bits first, then 7 more bits, so 0 to 16383 fit.
            cmd[2] = (byte) (orderNumber & 0x7F);
            cmd[3] = (byte) ((orderNumber >> 7) & 0x7F);
        } else {
            cmd[2] = 0;
            cmd[3] = 0;
        }

        cmd[4] = (byte) 0; // Reserved
        cmd[5] = (byte) 0; // Reserved
        cmd[6] = (byte) (checksum(cmd) & 0x7F); // Checksum is last byte here
        return cmd;
    }
}
