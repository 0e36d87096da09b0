/*
 * Notified about a BTDeviceHandler's device: connected with its Bundle, disconnected, and whether
 * it is supported.
 */
package com.sylavo.lib.ble;

import android.os.Bundle;

public interface BTDeviceHandlerConnectionCallback {
    void onBTDeviceConnected(BTDeviceHandler deviceHandler, Bundle bundle);
    void onBTDeviceDisconnected(BTDeviceHandler deviceHandler);
    void onBTDeviceSupported(BTDeviceHandler deviceHandler);
    void onBTDeviceNotSupported(BTDeviceHandler deviceHandler);
}
