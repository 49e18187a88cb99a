/*
 * Delivers one data group's integer samples from getSingleData, or a failure.
 */
package com.valberia.pm10.code.callback;

import java.util.ArrayList;

public interface GetSingleDataCallback extends CommunicateFailCallback {

    void onSingleData(ArrayList<Integer> data);

}
