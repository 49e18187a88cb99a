package com.valberia.pm10.code.bean;

/**
 * No explicit values here, so ordinal() changes if the constants are reordered.
 */
public enum DeviceType {
    PM10, //pm10设备
    PM20 //pm20设备
};
