/*
 * Plain record of a Bluetooth device: address, name, support state and the name of the BTDevice
 * class used for it. The two-string constructor leaves the state unknown, while passing a class
 * name marks the device supported. The copy constructor copies each field, sharing the same
 * strings.
 */
package com.sylavo.lib.ble;

public class BTDeviceInfo {
    public static int STATE_UNKNOWN = 0;
    public static int STATE_SUPPORTED = 1;
    public static int STATE_NOT_SUPPORTED = 2;

    public String mDeviceAddress;
    public String mDeviceName;
    public int mState;
    public String mBtDeviceClassName;

    /**
     * Empty strings rather than nulls, so equals on a default instance does not hit a null field.
     */
    public BTDeviceInfo() {
        mDeviceAddress = "";
        mDeviceName = "";
        mState = STATE_UNKNOWN;
        mBtDeviceClassName = "";
    }

    public BTDeviceInfo(String deviceName, String deviceAddress) {
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        mState = STATE_UNKNOWN;
        mBtDeviceClassName = "";
    }

    public BTDeviceInfo(String deviceName, String deviceAddress, String btDeviceClassName){
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        mState = STATE_SUPPORTED;
        mBtDeviceClassName = btDeviceClassName;
    }

    public BTDeviceInfo(BTDeviceInfo deviceInfo) {
        this.mDeviceName = deviceInfo.mDeviceName;
        this.mDeviceAddress = deviceInfo.mDeviceAddress;
        this.mState = deviceInfo.mState;
        this.mBtDeviceClassName = deviceInfo.mBtDeviceClassName;
    }

    /**
     * Equal when name and address match; state and class name are ignored. A null field, a null
     * argument or one of another type gives false.
     */
    @Override
    public boolean equals(Object anObject) {
        boolean isEquals;
        try {
            // Example: ("Tag", "AA") and ("Tag", "BB") differ, while two ("Tag", "AA") records
            // with different states are equal.
            BTDeviceInfo anotherObj = (BTDeviceInfo)anObject;
            isEquals = mDeviceName.equals(anotherObj.mDeviceName) &&
                       mDeviceAddress.equals(anotherObj.mDeviceAddress);
        } catch (NullPointerException | ClassCastException ne) {
            isEquals = false;
        }
        return isEquals;
    }
}
