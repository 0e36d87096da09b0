/*
 * Callbacks an AP6001 fragment must implement: packet traffic, transmission errors, start and stop
 * of app-driven records by ID, output voltage and current as three readings each, and load on/off
 * changes.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.protocol.ReadingInfo;

public interface AP6001BTDeviceHandlerCallback extends BTDeviceHandlerCallback {
    void onPacketReceived(byte[] packet);
    void onPacketSent(byte[] packet);
    void onTransmissionErrorOccurred();
    void onNewRecordOfRecordByApp(long recordID);
    void onStopRecordByApp(long recordID);
    void onOutputVoltageReceived(ReadingInfo readingFrequency, ReadingInfo readingMain, ReadingInfo readingUnit);
    void onOutputCurrentReceived(ReadingInfo readingFrequency, ReadingInfo readingMain, ReadingInfo readingUnit);
    void onModeChanged(boolean loadOn);
}
