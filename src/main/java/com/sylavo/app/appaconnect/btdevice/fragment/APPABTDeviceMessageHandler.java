package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Maps message codes to APPABTDeviceHandlerCallback methods. APPABTDeviceHandler consumes 16385
 * and 16387 before they reach here, and other unlisted codes are ignored.
 */
public class APPABTDeviceMessageHandler implements BTDeviceMessageHandler {

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback btDeviceHandlerCallback ){
        // A callback of any other type makes this cast throw ClassCastException.
        APPABTDeviceHandlerCallback APPABTDeviceHandlerCallback = (APPABTDeviceHandlerCallback) btDeviceHandlerCallback;
        Bundle data = msg.getData();
        switch (msg.what){
            case 4360: // packet sent
                APPABTDeviceHandlerCallback.onPacketSent(data.getByteArray("PacketByte"));
                break;
            case 4361: // packet received
                APPABTDeviceHandlerCallback.onPacketReceived(data.getByteArray("PacketByte"));
                break;
            case 16386: // new main reading
                // The typed getParcelable exists only from API 33. Both branches pass null when
                // "MainReading" is absent.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    APPABTDeviceHandlerCallback.onNewMainReading(data.getParcelable("MainReading", ReadingInfo.class));
                }else{
                    APPABTDeviceHandlerCallback.onNewMainReading(data.getParcelable("MainReading"));
                }
                break;
            case 16392: // transmission error
                APPABTDeviceHandlerCallback.onTransmissionErrorOccurred();
                break;
            case 16388: // device name changed
                APPABTDeviceHandlerCallback.onBTDeviceNameChanged(data.getString("NewName"));
                break;
            case 16389: // download progress
                // Argument order matters here. RecordingAmount is the downloaded count,
                // RecordingCount the total, and RecordingType the packet type.
                APPABTDeviceHandlerCallback.onDownloadProgressUpdated(
                        data.getLong("RecordingID"),
                        data.getInt("RecordingAmount"),
                        data.getInt("RecordingCount"),
                        data.getInt("RecordingType"));
                break;
            case 16391: // download error
                APPABTDeviceHandlerCallback.onDownloadErrorOccurred(
                        data.getLong("RecordingID"),
                        data.getInt("RecordingAmount"),
                        data.getInt("RecordingCount"),
                        data.getInt("RecordingType"),
                        data.getInt("ErrorCode"));
                break;
            case 16393: // new record of recording by app
                APPABTDeviceHandlerCallback.onNewRecordOfRecordByApp(data.getLong("RecordingID"));
                break;
            case 16394: // recording by app stopped
                APPABTDeviceHandlerCallback.onStopRecordByApp(data.getLong("RecordingID"));
                break;
            case 16395: // new harmonics
                // A missing THD reads as 0, and a missing Harmonics array arrives as null.
                APPABTDeviceHandlerCallback.onNewHarmonics(
                        data.getFloat("THD"),
                        data.getFloatArray("Harmonics"));
                break;
        }
    }

}
