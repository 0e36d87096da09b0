package com.sylavo.app.appaconnect;

import com.sylavo.app.appaconnect.btdevice.APPADMMDevice;
import com.sylavo.lib.ble.BTDeviceInfo;

/**
 * A device entry with the meter's model ID. A new entry names APPADMMDevice as its device class,
 * the class BLEService creates for every meter this app connects to.
 */
public class APPABTDeviceInfo extends BTDeviceInfo {

    /**
     * 0 until known from the meter or the stored instrument.
     */
    public int mModelID;

    /**
     * The state starts as unknown.
     */
    public APPABTDeviceInfo(String deviceName, String deviceAddress) {
        super(deviceName, deviceAddress);
        mBtDeviceClassName = APPADMMDevice.class.getName();
    }

    public APPABTDeviceInfo(String deviceName, String deviceAddress, int modelID) {
        this(deviceName, deviceAddress);
        mModelID = modelID;
    }
}
