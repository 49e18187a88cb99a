/*
 * Extends Pm10Device, adding a public modelName2 field set to "PM20".
 */
package com.valberia.pm10.code;

public class Pm20Model extends Pm10Device {
    public Pm20Model() {
    }
    public  String modelName2 = "PM20";

}
