/*
 * Turns device messages into calls on an AP6001BTDeviceHandlerCallback. The callbacks cover
 * packets, transmission errors, app recording, output voltage and, in smart output mode, output
 * current. Each message's code picks the callback and its Bundle supplies the arguments, and codes
 * without a case are dropped. The only state is the last smart-mode flag seen. Each output-data
 * message compares against that flag to decide whether to announce a mode change and whether to
 * forward current readings, and the flag persists across calls on the same instance.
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

public class AP6001BTDeviceMessageHandler implements BTDeviceMessageHandler {

    /**
     * Last smart-output flag seen; starts false, so a device that first reports false never
     * triggers onModeChanged, while one that first reports true does.
     */
    boolean isSmartMode = false;

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback btDeviceHandlerCallback ){
        // Throws ClassCastException if the handler is given any other callback type.
        AP6001BTDeviceHandlerCallback callback = (AP6001BTDeviceHandlerCallback) btDeviceHandlerCallback;
        Bundle data = msg.getData();
        switch (msg.what){
            case BTDevice.MSG_ON_PACKET_SENT: // packet sent
                callback.onPacketSent(data.getByteArray("PacketByte"));
                break;
            case BTDevice.MSG_ON_PACKET_RECEIVED: // packet received
                callback.onPacketReceived(data.getByteArray("PacketByte"));
                break;
            case DMMDevice.MSG_ON_TRANSMISSION_ERROR: // transmission error
                callback.onTransmissionErrorOccurred();
                break;
            case DMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP: // new record of recording by app
                callback.onNewRecordOfRecordByApp(data.getLong("RecordingID"));
                break;
            case DMMDevice.MSG_ON_STOP_RECORD_BY_APP: // recording by app stopped
                callback.onStopRecordByApp(data.getLong("RecordingID"));
                break;
            case DMMDevice.MSG_ON_AP6001_SPECIFIED_DATA_RECEIVED: // output readings
                // A missing key reads as false. Example sequence false, true, true, false gives no
                // call, onModeChanged(true), no call, onModeChanged(false).
                boolean newSmartMode = data.getBoolean("SmartOutputMode");
                if(newSmartMode != isSmartMode){
                    callback.onModeChanged(newSmartMode);
                    // Updated after the callback but before the current check below, so the
                    // message that enters smart mode already forwards its current readings and the
                    // one that leaves it does not.
                    isSmartMode = newSmartMode;
                }

                // API 33 added the class-typed getParcelable overload; older releases only have
                // the untyped one.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    callback.onOutputVoltageReceived(data.getParcelable("OutputVoltage", ReadingInfo.class),
                            data.getParcelable("MaxOutputVoltage", ReadingInfo.class),
                            data.getParcelable("MinOutputVoltage", ReadingInfo.class));
                }else{
                    callback.onOutputVoltageReceived(data.getParcelable("OutputVoltage"),
                            data.getParcelable("MaxOutputVoltage"),
                            data.getParcelable("MinOutputVoltage"));
                }

                if (isSmartMode) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        callback.onOutputCurrentReceived(data.getParcelable("OutputCurrent", ReadingInfo.class),
                                data.getParcelable("MaxOutputCurrent", ReadingInfo.class),
                                data.getParcelable("MinOutputCurrent", ReadingInfo.class));
                    }else{
                        callback.onOutputCurrentReceived(data.getParcelable("OutputCurrent"),
                                data.getParcelable("MaxOutputCurrent"),
                                data.getParcelable("MinOutputCurrent"));
                    }
                }
                break;
        }
    }

}
