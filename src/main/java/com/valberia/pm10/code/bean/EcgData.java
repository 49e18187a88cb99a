/*
 * Carries one downloaded ECG record, its header fields and samples, set field by field as frames
 * are decoded and read through getters in CommunicateCallback.onData.
 */
package com.valberia.pm10.code.bean;

public class EcgData {
    /**
     * PacketCodec reads it from two 7-bit bytes, so it lies in 0 to 16383.
     */
    private int orderNumber;//记录编号，列表中第一条为1
    /**
     * Read from three 7-bit bytes, so at most 2,097,151.
     */
    private int size;//每导联采样点数
    private int leadNumber;//导联数，0单导联，1双导联
    private int uploadCount;//本次获取的记录总条数
    private int currentCount;//当前是第几条记录
    private int[] ecgDataBean;//心电采样数据，双导联时每个采样点依次为I、II、III、aVR、aVL、aVF六路

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getLeadNumber() {
        return leadNumber;
    }

    public void setLeadNumber(int leadNumber) {
        this.leadNumber = leadNumber;
    }

    public int getUploadCount() {
        return uploadCount;
    }

    public void setUploadCount(int uploadCount) {
        this.uploadCount = uploadCount;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    /**
     * Returns the array itself, so changes made by a caller show in the record.
     */
    public int[] getEcgDataBean() {
        return ecgDataBean;
    }

    public void setEcgDataBean(int[] ecgDataBean) {
        this.ecgDataBean = ecgDataBean;
    }
}
