package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Bundle;
import android.os.Message;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;

/**
 * Turns service messages into AP0112 callback calls. The callback passed in must implement
 * AP0112BTDeviceHandlerCallback or the cast throws.
 */
public class AP0112BTDeviceMessageHandler implements BTDeviceMessageHandler {
    @Override
    public void handleMessage(Message message, BTDeviceHandlerCallback callback) {
        AP0112BTDeviceHandlerCallback ap0112BTDeviceHandlerCallback = (AP0112BTDeviceHandlerCallback) callback;
        Bundle bundle = message.getData();

        // Message codes not listed here are ignored without notice.
        switch (message.what) {
            case 4361:
                // The bundle keys must match the ones the sender uses. A missing byte array is
                // passed on as null.
                ap0112BTDeviceHandlerCallback.onPacketReceived(bundle.getByteArray("PacketByte"));
                break;
            case 4360:
                ap0112BTDeviceHandlerCallback.onPacketSent(bundle.getByteArray("PacketByte"));
                break;
            case 16392:
                ap0112BTDeviceHandlerCallback.onTransmissionErrorOccurred();
                break;
            case 16390:
                // A missing int key reads as 0. A type of 0 matches no row in the fragment.
                ap0112BTDeviceHandlerCallback.onDmmLogInfoDownloaded(bundle.getInt("RecordingType"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingRate")
                        );
                break;
            case 16389:
                ap0112BTDeviceHandlerCallback.onDownloadProgressUpdated(
                        bundle.getLong("RecordingID"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingCount"),
                        bundle.getInt("RecordingType"));
                break;
            case 16391:
                ap0112BTDeviceHandlerCallback.onDownloadErrorOccurred(
                        bundle.getLong("RecordingID"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingCount"),
                        bundle.getInt("RecordingType"),
                        bundle.getInt("ErrorCode"));
                break;
        }

    }
}
