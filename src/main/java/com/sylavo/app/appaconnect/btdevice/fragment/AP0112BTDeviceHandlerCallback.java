/*
 * Callbacks an AP0112 fragment must implement: packet traffic, transmission errors, per-type log
 * counts, and download progress and errors keyed by recording ID.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;

public interface AP0112BTDeviceHandlerCallback extends BTDeviceHandlerCallback {
    void onPacketReceived(byte[] packet);
    void onPacketSent(byte[] packet);
    void onTransmissionErrorOccurred();
    void onDmmLogInfoDownloaded(int recordType, int recordAmount, int downloadRate);
    void onDownloadProgressUpdated(long recordingID, int recordingAmount, int recordingCount, int recordingType);
    void onDownloadErrorOccurred(long recordingID, int recordingAmount, int recordingCount, int recordingType, int errorCode);
}
