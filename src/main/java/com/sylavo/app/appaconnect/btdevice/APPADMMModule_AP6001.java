/*
 * Adapts the shared DMM module logic to the AP6001 output device. While continuous reading is on,
 * it polls the device for AP6001 data. The smart-output flag parsed by the protocol decides the
 * recording type and which readings an app recording stores. Each AP6001 reply goes through
 * onDataReceived, which first brings the device mode in line with that flag and then picks a
 * handler by the last control code. Each handler packs the parsed values into a Bundle for the
 * device to send on.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.APPAProtocol;

public class APPADMMModule_AP6001 extends APPADMMModule{
    APPADMMModule_AP6001(APPADMMDevice device, Context context, APPAProtocol protocol) {
        super(device, context, protocol);
    }


    /**
     * No data-log recording type is offered for this model, whatever type is asked for.
     */
    @Override
    boolean isLogDataAvailable(int recordingType) {
        return false;
    }


    @Override
    void onExecuteRepeatedDeviceAction(){
        // Runs on each tick of the repeated device action and counts ticks only while continuous
        // reading is on. A read command goes out once the counter exceeds the maximum, and the
        // counter then restarts at zero. For example, with a maximum of 4, counting from zero
        // gives 1, 2, 3, 4, 5, so the fifth tick sends the command.
        if (isContinuousReadingReceivingMode()){
            mGetReadingCounter++;

            if (mGetReadingCounter > mGetReadingMaxCounter){
                mGetReadingCounter = 0;
                mAPPADMMDevice.sendProtocolCMD(APPAProtocol.getReadAP6001DataCMD());
            } // End of if (mGetReadingCounter > mGetReadingMaxCounter){
        }
    }

    @Override
    protected int getRecordingTypeOfRecordByApp() {
        int recordingType;

        // Smart output stores under the output recording type, whose readings also include current
        // (see onRecordNewReadingByApp); normal output uses the plain AP6001 type.
        if (mProtocol.isSmartOutputMode_AP6001()){
            recordingType = SQLiteDAO.RECORDING_TYPE_AP6001_OUTPUT;
        } else {
            recordingType = SQLiteDAO.RECORDING_TYPE_AP6001;
        } // End of if (mProtocol.isSmartOutputMode_AP6001() == true){

        return recordingType;
    }


    @Override
    void onRecordNewReadingByApp(APPAProtocol protocol) {
        // Output voltage is attached on every tick, and output current only in smart output mode,
        // so the stored readings match the type chosen by getRecordingTypeOfRecordByApp. The mode
        // test reads the module's mProtocol, while the values come from the protocol passed in.
        mAPPADMMDevice.attachRecordReading(protocol.getOutputVoltage_AP6001());

        if (mProtocol.isSmartOutputMode_AP6001()){
            mAPPADMMDevice.attachRecordReading(protocol.getOutputCurrent_AP6001());
        } // End of if (mProtocol.isSmartOutputMode_AP6001() == true){
    }


    @Override
    public void onDataReceived(){
        int currentMode;

        // Only the two AP6001 data replies carry the mode; the info reply also comes here, before
        // any AP6001 data exists.
        if (mProtocol.getLastControlCode() != APPAProtocol.APPACMD_CONTROL_CODE_READ_SPECIFIED_DATA && mProtocol.getLastControlCode() != APPAProtocol.APPACMD_CONTROL_CODE_READ_AP6001_DATA) return;

        // Mode 0: smart output, mode 1: normal output
        currentMode = mProtocol.isSmartOutputMode_AP6001()?0:1;

        // The mode is set only when it differs, so a run of replies in the same mode leaves the
        // device untouched.
        if (currentMode != mAPPADMMDevice.getMode()){
            mAPPADMMDevice.setMode(currentMode);
        } // End of if (currentMode != mAPPADMMDevice.getMode()){

        if (mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_READ_SPECIFIED_DATA){
            onAP6001SpecifiedDataReceived();
        } else if (mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_READ_AP6001_DATA){
            onAP6001DataReceived();
        } // End of if (mProtocol.getLastControlCode() == 32){
    }


    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }


    /**
     * Packs the output voltage, output current and both voltage limits from the specified-data
     * reply as Parcelable entries, keyed by the DMMDevice bundle names.
     */
    public void onAP6001SpecifiedDataReceived(){
        Bundle bundle;

        bundle = new Bundle();

        bundle.putParcelable(DMMDevice.BUNDLE_OUTPUT_VOLTAGE, mProtocol.getOutputVoltage_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_OUTPUT_CURRENT, mProtocol.getOutputCurrent_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_MAX_OUTPUT_VOLTAGE, mProtocol.getMaxOutputVoltage_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_MIN_OUTPUT_VOLTAGE, mProtocol.getMinOutputVoltage_AP6001());

        mAPPADMMDevice.sendMessage_OnAP6001SpecifiedDataReceived(bundle);
    }

    /**
     * Sends the same four values as the specified-data reply, plus the current limits, the battery
     * level as a byte and the smart-output flag, through the same device message.
     */
    public void onAP6001DataReceived(){
        Bundle bundle;

        bundle = new Bundle();

        bundle.putParcelable(DMMDevice.BUNDLE_OUTPUT_VOLTAGE, mProtocol.getOutputVoltage_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_OUTPUT_CURRENT, mProtocol.getOutputCurrent_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_MAX_OUTPUT_VOLTAGE, mProtocol.getMaxOutputVoltage_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_MIN_OUTPUT_VOLTAGE, mProtocol.getMinOutputVoltage_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_MAX_OUTPUT_CURRENT, mProtocol.getMaxOutputCurrent_AP6001());
        bundle.putParcelable(DMMDevice.BUNDLE_MIN_OUTPUT_CURRENT, mProtocol.getMinOutputCurrent_AP6001());
        bundle.putByte(DMMDevice.BUNDLE_BATTERY_LEVEL, mProtocol.getBatteryLevel_AP6001());
        bundle.putBoolean(DMMDevice.BUNDLE_SMART_OUTPUT_MODE, mProtocol.isSmartOutputMode_AP6001());

        mAPPADMMDevice.sendMessage_OnAP6001SpecifiedDataReceived(bundle);
    }
}
