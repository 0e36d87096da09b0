/*
 * Listener for meter events, called by APPABTDeviceMessageHandler with values unpacked from each
 * message's Bundle.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.protocol.ReadingInfo;

public interface APPABTDeviceHandlerCallback extends BTDeviceHandlerCallback {

    void onBTDeviceNameChanged(String deviceName);
    void onNewMainReading(ReadingInfo reading);
    void onNewHarmonics(float THD, float[] harmonics);
    /**
     * Fed from the Bundle keys RecordingID, RecordingAmount, RecordingCount and RecordingType in
     * that order, so downloadedPacketAmount comes from RecordingAmount and totalPacketAmount from
     * RecordingCount.
     */
    void onDownloadProgressUpdated(
            long downloadID,
            int downloadedPacketAmount,
            int totalPacketAmount,
            int currentDownloadedPacketType);

    /**
     * Same four values as progress updates, plus the ErrorCode key.
     */
    void onDownloadErrorOccurred(
            long downloadID,
            int downloadedPacketAmount,
            int totalPacketAmount,
            int currentDownloadedPacketType,
            int errorCode);

    void onNewRecordOfRecordByApp(long recordingID);
    void onPacketReceived(byte[] packet);
    void onPacketSent(byte[] packet);
    void onStopRecordByApp(long recordingID);
    void onTransmissionErrorOccurred();
}
