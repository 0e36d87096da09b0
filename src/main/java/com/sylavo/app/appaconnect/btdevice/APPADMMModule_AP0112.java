/*
 * Handles six memory-log types and, when idle, queries the meter's saved-record info for each of
 * them in the background. onExecuteRepeatedDeviceAction starts the chain at step 0. Each later
 * EEPROM reply that leaves no receiver advances mBackgroundActionStep in processReadEEPROMCMD and
 * queries the next type, until all six steps are done. mReadingReceiver is shared with the base
 * class and acts as the busy flag, so a query never starts while another transfer holds it. The
 * step only grows, so each step's query is sent at most once per module instance.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver_AP0112_Capacitance;
import com.sylavo.lib.protocol.AutoSaveReceiver_AP0112_DAR;
import com.sylavo.lib.protocol.AutoSaveReceiver_AP0112_EarthBondResistance;
import com.sylavo.lib.protocol.AutoSaveReceiver_AP0112_InsulationResistance;
import com.sylavo.lib.protocol.AutoSaveReceiver_AP0112_PI;
import com.sylavo.lib.protocol.AutoSaveReceiver_AP0112_Voltage;
import com.sylavo.lib.protocol.EEPROMReceiver;
import com.sylavo.lib.protocol.ReadingReceiver;

public class APPADMMModule_AP0112 extends APPADMMModule {

    /**
     * Number of background query steps, one for each recording type that getLogAmountBackground
     * can create.
     */
    private static final int RECORDING_TYPE_COUNT = 6;

    /**
     * Current position in the background query chain. It starts at 0 and is only incremented.
     */
    protected int mBackgroundActionStep = 0;

    APPADMMModule_AP0112(APPADMMDevice appaDMMDevice, Context context, APPAProtocol appaProtocol) {
        super(appaDMMDevice, context, appaProtocol);
    }

    @Override
    ReadingReceiver createReadingReceiver(int recordingType) {
        switch(recordingType) {
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_VOLTAGE:
                return new AutoSaveReceiver_AP0112_Voltage(mProtocol);
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE:
                return new AutoSaveReceiver_AP0112_EarthBondResistance(mProtocol);
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_CAPACITANCE:
                return new AutoSaveReceiver_AP0112_Capacitance(mProtocol);
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE:
                return new AutoSaveReceiver_AP0112_InsulationResistance(mProtocol);
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_PI:
                return new AutoSaveReceiver_AP0112_PI(mProtocol);
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_DAR:
                return new AutoSaveReceiver_AP0112_DAR(mProtocol);
            default:
                return null;
        }
    }

    boolean isLogDataAvailable(int recordingType) {
        switch (recordingType) {
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_VOLTAGE:
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_CAPACITANCE:
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_DAR:
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE:
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE:
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_PI:
                return true;
        }
        return false;
    }

    /**
     * The base polling runs first. A tick can only start the chain, and only at step 0 with no
     * transfer active; later steps are driven by processReadEEPROMCMD.
     */
    void onExecuteRepeatedDeviceAction() {
        super.onExecuteRepeatedDeviceAction();
        if((!isLogDownloadMode()) && (mReadingReceiver == null)) {
            if(mBackgroundActionStep == 0) {
                getLogAmountBackground();
            }
        }
    }

    @Override
    protected void processReadEEPROMCMD() {
        // Runs after the base class so that a completed info query has already cleared
        // mReadingReceiver before the step check.
        super.processReadEEPROMCMD();
        if(!isLogDownloadMode()) {
            if(mReadingReceiver == null) {
                // Any reply that leaves no receiver outside log mode advances the step, including
                // the end of a user download. For example, after the step-0 reply the step becomes
                // 1 and the next type is queried; after step 5 it becomes 6 and the chain stops.
                ++mBackgroundActionStep;
                if(mBackgroundActionStep < RECORDING_TYPE_COUNT)	getLogAmountBackground();
            }
        }
    }

    // Queries the saved-record info of each recording type in turn, one per step
    private void getLogAmountBackground() {
        // Both guards keep a background query from replacing a receiver that is already in use.
        if(isLogDownloadMode()) return;
        if(mReadingReceiver != null) return;
        // Steps map to fixed recording-type numbers in the order 2, 4, 3, 5, 6, 7. A step of 6 or
        // more creates no receiver, so nothing is sent.
        if(mBackgroundActionStep == 0) {
            mReadingReceiver = createReadingReceiver(2);
        } else if(mBackgroundActionStep == 1) {
            mReadingReceiver = createReadingReceiver(4);
        } else if(mBackgroundActionStep == 2) {
            mReadingReceiver = createReadingReceiver(3);
        } else if(mBackgroundActionStep == 3) {
            mReadingReceiver = createReadingReceiver(5);
        } else if(mBackgroundActionStep == 4) {
            mReadingReceiver = createReadingReceiver(6);
        } else if(mBackgroundActionStep == 5) {
            mReadingReceiver = createReadingReceiver(7);
        }
        if(mReadingReceiver != null) {
            // Info mode sends the reply into the info branch of processReadEEPROMCMD. There the
            // amount is reported and the receiver is cleared, and no readings are stored.
            mReadingReceiver.prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode.RECEIVING_MODE_DOWNLOAD_INFO);
            mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
        }
    }
}
