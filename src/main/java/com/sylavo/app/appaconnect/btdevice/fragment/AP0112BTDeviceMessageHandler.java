/*
 * Routes service messages to the AP0112 callbacks by message.what, unpacking the values from the
 * message's data bundle under fixed keys. The callback is cast to AP0112BTDeviceHandlerCallback,
 * so it must be an object that implements that interface. Message codes not listed are ignored. A
 * key missing from the bundle gives Bundle's default value, 0 for numbers and null for the packet
 * bytes.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;

public class AP0112BTDeviceMessageHandler implements BTDeviceMessageHandler {
    @Override
    public void handleMessage(Message message, BTDeviceHandlerCallback callback) {
        AP0112BTDeviceHandlerCallback ap0112BTDeviceHandlerCallback = (AP0112BTDeviceHandlerCallback) callback;
        Bundle bundle = message.getData();

        switch (message.what) {
            case BTDevice.MSG_ON_PACKET_RECEIVED:
                ap0112BTDeviceHandlerCallback.onPacketReceived(bundle.getByteArray("PacketByte"));
                break;
            case BTDevice.MSG_ON_PACKET_SENT:
                ap0112BTDeviceHandlerCallback.onPacketSent(bundle.getByteArray("PacketByte"));
                break;
            case DMMDevice.MSG_ON_TRANSMISSION_ERROR:
                ap0112BTDeviceHandlerCallback.onTransmissionErrorOccurred();
                break;
            // The "RecordingRate" value is passed through as the callback's downloadRate argument.
            case DMMDevice.MSG_ON_DMM_LOG_INFO_DOWNLOADED:
                ap0112BTDeviceHandlerCallback.onDmmLogInfoDownloaded(bundle.getInt("RecordingType"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingRate")
                        );
                break;
            // Each new block of downloaded log data is reported as progress, with the count and
            // total used by the fragment to drive its bar and its completion check.
            case DMMDevice.MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED:
                ap0112BTDeviceHandlerCallback.onDownloadProgressUpdated(
                        bundle.getLong("RecordingID"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingCount"),
                        bundle.getInt("RecordingType"));
                break;
            case DMMDevice.MSG_ON_DOWNLOAD_ERROR:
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
