/*
 * Distinguishes the two Bluetooth module types, FF and 49, that the connection failure codes refer
 * to.
 */
package com.valberia.pm10.code.bean;

public enum ValberiaBluetoothType {
    TYPE_FF, TYPE_49
}
