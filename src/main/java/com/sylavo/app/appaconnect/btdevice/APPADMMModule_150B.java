/*
 * Gives this model two downloadable recording types, data log and memory log, each read by its own
 * receiver. The base class drives the transfer and calls these overrides to check the type and to
 * build the receiver.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver_150B;
import com.sylavo.lib.protocol.DataLogReceiver_150B;
import com.sylavo.lib.protocol.ReadingReceiver;

public class APPADMMModule_150B extends APPADMMModule {

    APPADMMModule_150B(APPADMMDevice appaDMMDevice, Context context, APPAProtocol appaProtocol) {
        super(appaDMMDevice, context, appaProtocol);
    }

    /**
     * Any other type yields null, which startDownloadLogData reports as a download error.
     */
    @Override
    ReadingReceiver createReadingReceiver(int recordingType) {
        switch(recordingType) {
            case APPAProtocol.RECORDING_TYPE_DATA_LOG:
                return new DataLogReceiver_150B(mProtocol);
            case APPAProtocol.RECORDING_TYPE_MEMORY_LOG:
                return new AutoSaveReceiver_150B(mProtocol);
        }
        return null;
    }

    /**
     * Accepts the same two types that createReadingReceiver builds, so a type that passes this
     * check always gets a receiver.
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
