/*
 * Listener for BLE events: devices found or gone, service bound, connected addresses, Bluetooth
 * switched on or off, permission denied, connection failed.
 */
package com.sylavo.lib.ble;

import java.util.ArrayList;

public interface BTServiceFragmentCallback {

    void onRemoteDeviceFound(String deviceAddress, String deviceName);

    void onRemoteDeviceDisappear(String deviceAddress);

    void onBLEServiceBind();

    void onGetConnectedDevice(ArrayList<String> address);

    void onBluetoothEnabled();

    void onBluetoothDisabled();

    void onBLERequiredPermissionDenied();

    void onFailToConnectDevice(String deviceAddress, String deviceName);
}
