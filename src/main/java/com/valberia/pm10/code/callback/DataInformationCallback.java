/*
 * Receives the list of EcgData records requested through getDataInformation, or a failure.
 */
package com.valberia.pm10.code.callback;

import com.valberia.pm10.code.bean.EcgData;

import java.util.ArrayList;

public interface DataInformationCallback extends CommunicateFailCallback {

    void onSuccess(ArrayList<EcgData> ecgData);

}
