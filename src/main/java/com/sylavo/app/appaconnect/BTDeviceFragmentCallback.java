package com.sylavo.app.appaconnect;

import android.os.Bundle;

/**
 * What a device fragment may ask of its controller. The controller is the callback, so the link
 * is set again whenever fragments are restored.
 */
public interface BTDeviceFragmentCallback {

    BTDeviceFragmentController getBTDeviceFragmentController();

    void disconnectBTDevice(String macAddress);

    void updateBTDeviceAliasName(String macAddress, String name);

    /**
     * Sends a message with the given code and the device's bundle to the BLE service.
     */
    void sendServiceMessage(int what, Bundle obj);
}
