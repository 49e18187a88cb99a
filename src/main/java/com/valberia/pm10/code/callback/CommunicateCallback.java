/*
 * Receives getData results: each EcgData record, progress, completion, empty storage, the delete
 * outcome and, through onFail, failures.
 */
package com.valberia.pm10.code.callback;

import com.valberia.pm10.code.bean.EcgData;

public interface CommunicateCallback extends CommunicateFailCallback {

    void onData(EcgData ecgData);

    void onDataComplete();

    void onProgress(int size, int index, int num);

    void onDeleteSuccess();

    void onDeleteFail();

    void onDataEmpty();

}
