package com.sylavo.app.appaconnect;

import androidx.fragment.app.Fragment;

import com.sylavo.lib.ble.BTDeviceHandler;

/**
 * Base of the per-device fragments. The controller tags each one with its device's MAC address,
 * gives it the device's handler and itself as the callback, and passes on the blink ticks and the
 * disconnect.
 */
public abstract class BTDeviceFragment extends Fragment {

    protected BTDeviceHandler mBTDeviceHandler;
    protected BTDeviceFragmentCallback mBTDeviceFragmentCallback;
    protected String mBTDeviceAliasName;
    protected String mBTDeviceAddress;

    public void setBTDeviceAddress(String btDeviceAddress) {
        mBTDeviceAddress = btDeviceAddress;
    }

    public void setBTDeviceAliasName(String btDeviceAliasName) {
        mBTDeviceAliasName = btDeviceAliasName;
    }

    /**
     * Subclasses register themselves as the handler's callback after this assignment.
     */
    public void setBTDeviceHandler(BTDeviceHandler btDeviceHandler) {
        mBTDeviceHandler = btDeviceHandler;
    }

    public void setBTDeviceFragmentCallback(BTDeviceFragmentCallback btDeviceFragmentCallback) {
        mBTDeviceFragmentCallback = btDeviceFragmentCallback;
    }

    /**
     * Called on every blink tick with View.VISIBLE or View.INVISIBLE, the same value for every
     * device fragment.
     */
    public abstract void triggerUIAction(int uiAction);

    /**
     * Called when the device has disconnected, before the controller removes this fragment.
     */
    public abstract void onBTDeviceDisconnected();
}
