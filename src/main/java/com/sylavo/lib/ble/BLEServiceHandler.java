/*
 * Receives messages from the Bluetooth service and turns each message code into a call on the
 * callback of a BTServiceFragment. The fragment is held only through a weak reference, set in the
 * constructor and replaceable later, so a collected or detached fragment just stops receiving
 * events. Addresses, names and address lists travel in the message's data Bundle under BLEService
 * keys. A connect failure also looks up the device's handler in the fragment and removes it after
 * reporting. Unknown codes go to the base Handler.
 */
package com.sylavo.lib.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The Handler for receiving the information from Bluetooth service.
 */
public class BLEServiceHandler extends Handler {
    private static final String TAG = "BLEServiceHandler";
    /**
     * Weak so that queued messages do not keep the fragment alive; once it is collected, get()
     * returns null and handleMessage has nowhere to deliver.
     */
    WeakReference<BTServiceFragment> mBTServiceFragmentRef;

    BLEServiceHandler(BTServiceFragment f) {
        setBTServiceFragment(f);
    }

    /**
     * Messages still queued on this handler are delivered to whichever fragment was set last.
     */
    public void setBTServiceFragment(BTServiceFragment f) {
        mBTServiceFragmentRef = new WeakReference<>(f);
    }

    @Override
    public void handleMessage(Message msg) {
        final Bundle bundle = msg.getData();
        BTServiceFragment f = mBTServiceFragmentRef.get();

        if (f != null && f.isDetached()) {
            /*
              If the fragment has already been detached, stop passing messages to its callback.
             */
            return;
        }
        // A collected fragment and a fragment without a callback both end handling here, so no
        // case below sees a null callback.
        BTServiceFragmentCallback callback = (f != null)? f.getBTServiceFragmentCallback(): null;
        if (callback == null) return;

        switch (msg.what) {
            case BLEService.MSG_REMOTE_DEVICE_FOUND:
                callback.onRemoteDeviceFound(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS),
                        bundle.getString(BLEService.BUNDLE_DEVICE_NAME));
                break;
            case BLEService.MSG_DEVICE_DISAPPEAR:
                callback.onRemoteDeviceDisappear(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));
                break;
            case BLEService.MSG_BLUETOOTH_ENABLED:
                callback.onBluetoothEnabled();
                break;
            case BLEService.MSG_BLUETOOTH_DISABLED:
                callback.onBluetoothDisabled();
                break;
            case BLEService.MSG_DEVICE_CONNECTED_LIST:
                // The list is read under the same address key that the single-device messages use
                // for one string.
                callback.onGetConnectedDevice(bundle.getStringArrayList(BLEService.BUNDLE_DEVICE_ADDRESS));
                break;
            case BLEService.MSG_INITIALIZE_FAILURE:
                // Only logged; the fragment's callback is not told about this failure.
                Log.e(TAG, "Unable to initialize Bluetooth");
                break;
            case BLEService.MSG_CONNECT_FAILURE:
                if (f != null) {
                    BTDeviceHandler handler =
                            f.findBTHandlerByAddress(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));
                    callback.onFailToConnectDevice(handler.getDeviceAddress(),
                            handler.getDeviceAliasName());
                    // Removal comes after the callback, and the address and alias are read from
                    // the handler before it is removed.
                    f.removeDevice(handler);
                }
                break;
            case BLEService.MSG_PERMISSION_DENIED:
                callback.onBLERequiredPermissionDenied();
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
