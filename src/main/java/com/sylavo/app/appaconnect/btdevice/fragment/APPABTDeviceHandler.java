/*
 * Adds meter-specific handling on top of BTDeviceHandler's message processing. After the base
 * class has handled a message, the two identification codes tell the connection callback whether
 * the device is supported. All other codes go to the installed BTDeviceMessageHandler together
 * with the current BTDeviceHandlerCallback.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.APPABTDeviceInfo;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceHandlerConnectionCallback;
import com.sylavo.lib.ble.BTServiceFragment;

public class APPABTDeviceHandler extends BTDeviceHandler {

    /**
     * Model ID from the last MSG_ON_DMM_INFORMATION; 0 until one arrives, and also 0 if that
     * message's Bundle lacked the key.
     */
    private int mModelID;

    public APPABTDeviceHandler(BTServiceFragment fragment, APPABTDeviceInfo appaBTDeviceInfo) {
        super(fragment, appaBTDeviceInfo);
    }

    @Override
    public void handleMessageWithBuffer(Message msg) {
        super.handleMessageWithBuffer(msg);
        Bundle data = msg.getData();
        BTServiceFragment fragment = mBTServiceFragmentRef.get();
        // These early returns come after super has run, so the base class still processes a
        // message even when no fragment or connection callback remains.
        if(fragment == null) return;
        BTDeviceHandlerConnectionCallback btDeviceConnectionCallback = mBTDeviceConnectionCallbackRef.get();

        if(btDeviceConnectionCallback == null) return;
        switch (msg.what){
            case DMMDevice.MSG_ON_WRONG_DEVICE: // device not supported
                btDeviceConnectionCallback.onBTDeviceNotSupported(this);
                break;
            case DMMDevice.MSG_ON_DMM_INFORMATION: // device supported
                // Stored before the callback so onBTDeviceSupported can already read it through
                // getModelID.
                mModelID = data.getInt("ModelID");
                btDeviceConnectionCallback.onBTDeviceSupported(this);
                break;
            default:
                // Any missing link (reference, callback or message handler) drops the message
                // silently.
                if (null != mBTDeviceHandlerCallbackRef){
                    BTDeviceHandlerCallback btDeviceHandlerCallback = mBTDeviceHandlerCallbackRef.get();
                    if(btDeviceHandlerCallback != null){
                        if(null != mBTDeviceMessageHandler){
                            mBTDeviceMessageHandler.handleMessage(msg, btDeviceHandlerCallback);
                        }
                    }
                }
                break;
        }
    }

    public int getModelID() {
        return mModelID;
    }
}
