package com.sylavo.lib.ble;

/**
 * The callback of a BTDeviceHandler, passed to its BTDeviceMessageHandler.
 */
public interface BTDeviceHandlerCallback {
}
