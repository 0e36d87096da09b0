package com.sylavo.lib.ble.btmodule;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events a driver reports to its owner: received bytes, a finished rename, finished setup, each
 * characteristic it processes, and a setup failure.
 */
public interface BTModuleCallback {
    public void onReceivingData(byte[] data);
    public void onBluetoothNameChanged();
    public void finishBTModuleInitialization();
    public void processCharacteristic(BluetoothGattCharacteristic characteristic);
    public void onBTModuleErrorOccurred();
}
