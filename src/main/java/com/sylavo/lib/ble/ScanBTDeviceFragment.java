/*
 * Base for a fragment that lists scanned devices. Subclasses implement adding, removing and
 * clearing entries, and the callback set here is told when the fragment is hidden.
 */
package com.sylavo.lib.ble;

import androidx.fragment.app.Fragment;

abstract public class ScanBTDeviceFragment extends Fragment {

    protected ScanBTDeviceFragmentCallback mScanBTDeviceFragmentCallback;

    public void setScanBTDeviceFragmentCallback(ScanBTDeviceFragmentCallback scanBTDeviceFragmentCallback) {
        mScanBTDeviceFragmentCallback = scanBTDeviceFragmentCallback;
    }

    abstract public void addDevice(BTDeviceInfo device);

    abstract public void removeDevice(String deviceAddress);

    abstract public void removeAllDevice();

    /**
     * Only the hide transition is reported; showing the fragment again triggers no callback.
     * Nothing happens while no callback is set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (mScanBTDeviceFragmentCallback != null) {
                mScanBTDeviceFragmentCallback.onScanBTDeviceFragmentHidden();
            }
        }
    }

}
