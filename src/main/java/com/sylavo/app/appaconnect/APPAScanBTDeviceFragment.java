package com.sylavo.app.appaconnect;

/**
 * The scan list that APPABTDeviceFragmentController shows. SearchBLEFragment already is this
 * list; a tap reports the device through the ScanBTDeviceFragmentCallback that the controller sets.
 */
public class APPAScanBTDeviceFragment extends SearchBLEFragment {
}
