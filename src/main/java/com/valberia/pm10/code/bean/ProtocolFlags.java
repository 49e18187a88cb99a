/*
 * Groups three int constants with the consecutive values 0, 1 and 2.
 */
package com.valberia.pm10.code.bean;

public class ProtocolFlags {

    public static final int FIRST = 0x00;
    public static final int SECOND = 0x01;
    public static final int THIRD = 0x02;
}
