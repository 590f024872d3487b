package com.minozo.trackernew.bles.controllers.listeners;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙连接错误码&同步状态码状态码
 */
public interface IBleCmdCallback {
    /**
     * ===========================================<br>
     * 当前蓝牙连接状态
     * ===========================================<br>
     *
     * @param bleDevice <strong>bleDevice</strong> 对应的连接设备<br>
     * @param state     <strong>state</strong> 对应的连接状态值<br>
     */

    void connectState(final BluetoothDevice bleDevice, int state);

    /**
     * ===========================================<br>
     * 同步状态回调
     * ===========================================<br>
     *
     * @param state 同步状态<br>
     */

    void syncState(int state);

    /**
     * ===========================================<br>
     * 连接异常回调
     * ===========================================<br>
     *
     * @param bleDevice  <strong>bleDevice</strong> 对应的连接设备<br>
     * @param errorCode  错误码
     */

    void connectionError(final BluetoothDevice bleDevice, final int errorCode);

}
