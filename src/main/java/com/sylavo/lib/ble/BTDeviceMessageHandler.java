package com.sylavo.lib.ble;

import android.os.Message;

/**
 * Handles a message of a BTDeviceHandler together with the callback of that handler.
 */
public interface BTDeviceMessageHandler {
    /**
     * Receives each message together with the handler's callback.
     */
    void handleMessage(Message m, BTDeviceHandlerCallback callback);
}
