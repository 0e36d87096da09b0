package com.sylavo.lib.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * The class that is able to process Handler handling of the particular Bluetooth device.
 */

public abstract class BTDeviceHandler extends Handler {
    /**
     * Holds the class name, alias and address of this device under string keys.
     */
    protected final Bundle mBTBundle = new Bundle();

    protected WeakReference<BTDeviceHandlerCallback> mBTDeviceHandlerCallbackRef;
    protected WeakReference<BTDeviceHandlerConnectionCallback> mBTDeviceConnectionCallbackRef;
    protected BTDeviceMessageHandler mBTDeviceMessageHandler = null;

    protected final WeakReference<BTServiceFragment> mBTServiceFragmentRef;

    /**
     * Messages received while the fragment is detached, kept in arrival order.
     */
    private final LinkedList<Message> pendingMessageList = new LinkedList<>();

    public BTDeviceHandler(BTServiceFragment fragment, BTDeviceInfo deviceInfo) {
        mBTServiceFragmentRef = new WeakReference<>(fragment);

        mBTBundle.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, deviceInfo.mBtDeviceClassName);
        setDeviceAliasName(deviceInfo.mDeviceName);
        setDeviceAddress(deviceInfo.mDeviceAddress);
    }

    public void setBTDeviceHandlerConnectionCallback(BTDeviceHandlerConnectionCallback callback) {
        mBTDeviceConnectionCallbackRef = new WeakReference<>(callback);
    }

    public void setBTDeviceHandlerCallback(BTDeviceHandlerCallback callback) {
        mBTDeviceHandlerCallbackRef = new WeakReference<>(callback);
    }

    public void setBTDeviceMessageHandler(BTDeviceMessageHandler handler) {
        mBTDeviceMessageHandler = handler;
    }

    public String getDeviceAliasName() {
        return mBTBundle.getString(BLEService.BUNDLE_DEVICE_ALIAS_NAME);
    }

    public void setDeviceAliasName(String deviceAliasName) {
        mBTBundle.putString(BLEService.BUNDLE_DEVICE_ALIAS_NAME, deviceAliasName);
    }

    public String getDeviceAddress() {
        String address = mBTBundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
        // A missing address is returned as "" instead of null.
        return (address == null)? "" : address;
    }

    public void setDeviceAddress(String deviceAddress) {
        mBTBundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, deviceAddress);
    }

    public String getBTDeviceClassName() {
        return mBTBundle.getString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME);
    }

    public Bundle getBTBundle() {
        // Callers get a copy, so keys they put into it leave this handler's values unchanged.
        return new Bundle(mBTBundle);
    }

    /* Messages arriving while the fragment is detached are buffered until
       processPendingMessage() is called.
     */
    @Override
    public void handleMessage(Message msg) {
        BTServiceFragment f = mBTServiceFragmentRef.get();
        // If the fragment was collected, the message is dropped, not buffered.
        if (f == null) return;
        if (f.isDetached()) {
            // The Looper recycles msg after this call, so keep a copy.
            pendingMessageList.add(Message.obtain(msg));
        } else {
            if (msg.what == BTDevice.MSG_ON_DEVICE_DISCONNECTED) {
                /* Remove the disconnected device from the fragment. */
                f.removeDevice(this);
            }
            handleMessageWithBuffer(msg);
        }
    }

    /**
     * Replays buffered messages oldest first through handleMessage, so a disconnect removes the
     * device from the fragment, and empties the buffer.
     */
    public void processPendingMessage() {
        while (!pendingMessageList.isEmpty()) {
            handleMessage(pendingMessageList.poll());
        }
    }

    /**
     * Handles a message directly or after it has been buffered while the fragment was detached.
     */
    public void handleMessageWithBuffer(Message msg) {
        final Bundle bundle = msg.getData();
        // A collected callback drops the message. Codes other than connect and disconnect are
        // ignored here.
        BTDeviceHandlerConnectionCallback callback = mBTDeviceConnectionCallbackRef.get();
        if (callback == null) return;
        switch (msg.what) {
            case BTDevice.MSG_ON_DEVICE_CONNECTED:
                callback.onBTDeviceConnected(this, bundle);
                break;
            case BTDevice.MSG_ON_DEVICE_DISCONNECTED:
                callback.onBTDeviceDisconnected(this);
                break;
        }
    }
}
