/*
 * Unpacks each incoming message's Bundle and calls the matching APPABTDeviceHandlerCallback
 * method, holding no state between calls. Bundle getters give 0, 0L, 0f or null for missing keys,
 * so callbacks can receive those values instead of an error.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Maps message codes to APPABTDeviceHandlerCallback methods. APPABTDeviceHandler consumes
 * MSG_ON_DMM_INFORMATION and MSG_ON_WRONG_DEVICE before they reach here, and other unlisted codes
 * are ignored.
 */
public class APPABTDeviceMessageHandler implements BTDeviceMessageHandler {

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback btDeviceHandlerCallback ){
        // A callback not implementing APPABTDeviceHandlerCallback causes ClassCastException here,
        // before any code is checked.
        APPABTDeviceHandlerCallback callback = (APPABTDeviceHandlerCallback) btDeviceHandlerCallback;
        Bundle data = msg.getData();
        switch (msg.what){
            case BTDevice.MSG_ON_PACKET_SENT: // packet sent
                callback.onPacketSent(data.getByteArray("PacketByte"));
                break;
            case BTDevice.MSG_ON_PACKET_RECEIVED: // packet received
                callback.onPacketReceived(data.getByteArray("PacketByte"));
                break;
            case DMMDevice.MSG_ON_DMM_READING: // new main reading
                // On API 33 and later the class-typed getParcelable is used; older releases fall
                // back to the untyped overload.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    callback.onNewMainReading(data.getParcelable("MainReading", ReadingInfo.class));
                }else{
                    callback.onNewMainReading(data.getParcelable("MainReading"));
                }
                break;
            case DMMDevice.MSG_ON_TRANSMISSION_ERROR: // transmission error
                callback.onTransmissionErrorOccurred();
                break;
            case DMMDevice.MSG_ON_DMM_NAME_CHANGED: // device name changed
                callback.onBTDeviceNameChanged(data.getString("NewName"));
                break;
            case DMMDevice.MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED: // download progress
                // Argument order matters: RecordingAmount fills downloadedPacketAmount and
                // RecordingCount fills totalPacketAmount, so swapping the keys would invert the
                // reported progress.
                callback.onDownloadProgressUpdated(
                        data.getLong("RecordingID"),
                        data.getInt("RecordingAmount"),
                        data.getInt("RecordingCount"),
                        data.getInt("RecordingType"));
                break;
            case DMMDevice.MSG_ON_DOWNLOAD_ERROR: // download error
                // Passes the same progress values as the case above, plus ErrorCode.
                callback.onDownloadErrorOccurred(
                        data.getLong("RecordingID"),
                        data.getInt("RecordingAmount"),
                        data.getInt("RecordingCount"),
                        data.getInt("RecordingType"),
                        data.getInt("ErrorCode"));
                break;
            case DMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP: // new record of recording by app
                // RecordingID is read with getLong; a missing key yields 0L.
                callback.onNewRecordOfRecordByApp(data.getLong("RecordingID"));
                break;
            case DMMDevice.MSG_ON_STOP_RECORD_BY_APP: // recording by app stopped
                callback.onStopRecordByApp(data.getLong("RecordingID"));
                break;
            case DMMDevice.MSG_ON_DMM_HARMONICS: // new harmonics
                // Harmonics is null if the key is absent, so callbacks must allow a null array.
                callback.onNewHarmonics(
                        data.getFloat("THD"),
                        data.getFloatArray("Harmonics"));
                break;
        }
    }

}
