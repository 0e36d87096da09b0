/*
 * Supports data log and memory log for the model IDs newInstance sends here. The data log receiver
 * is chosen by the meter's firmware revision, and everything else comes from the base class.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver_506B;
import com.sylavo.lib.protocol.DataLogReceiver_506B;
import com.sylavo.lib.protocol.DataLogReceiver_506B_V600;
import com.sylavo.lib.protocol.ReadingReceiver;

public class APPADMMModule_506B extends APPADMMModule {

    protected int mBackgroundActionStep = 0;

    APPADMMModule_506B(APPADMMDevice appaDMMDevice, Context context,
                       APPAProtocol appaProtocol) {
        super(appaDMMDevice, context, appaProtocol);
    }

    @Override
    ReadingReceiver createReadingReceiver(int recordingType) {
        switch(recordingType) {
            case APPAProtocol.RECORDING_TYPE_DATA_LOG:
                // The revision string is parsed as an integer, and a non-numeric value throws
                // NumberFormatException. Only revisions above 600 get the V600 receiver, so
                // exactly 600 still uses the older one.
                int fw = Integer.valueOf(mProtocol.getFirmwareRevision());
                if(fw > 600) {
                    return new DataLogReceiver_506B_V600(mProtocol);
                } else {
                    return new DataLogReceiver_506B(mProtocol);
                }
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG:
                return new AutoSaveReceiver_506B(mProtocol);
            default:
                return null;
        }

    }

    void onExecuteRepeatedDeviceAction() {
        super.onExecuteRepeatedDeviceAction();
    }

	/**
	 * Matches the two types createReadingReceiver builds.
	 */
	boolean isLogDataAvailable(int recordingType) {
		switch (recordingType) {
		case APPAProtocol.RECORDING_TYPE_DATA_LOG:
		case APPAProtocol.RECORDING_TYPE_MEMORY_LOG:
			return true;
		}
		return false;
	}
}
