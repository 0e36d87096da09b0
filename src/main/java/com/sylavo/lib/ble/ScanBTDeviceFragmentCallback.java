/*
 * Reports a device chosen from the scan list, and the list's hiding.
 */
package com.sylavo.lib.ble;

public interface ScanBTDeviceFragmentCallback {

    void onBTDeviceSelected(BTDeviceInfo device);

    void onScanBTDeviceFragmentHidden();
}
