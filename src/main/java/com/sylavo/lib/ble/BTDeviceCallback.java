package com.sylavo.lib.ble;

/**
 * Implemented by the owner of the BTDevice objects (BLEService). BTDevice calls it from
 * onGattDisconnected, after the disconnected message has been sent and before GATT is closed, so
 * getBluetoothGatt() still returns the link that dropped.
 */
public interface BTDeviceCallback {

    void onDisconnected(BTDevice device);
}
