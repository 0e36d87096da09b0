/*
 * Allows only data log downloads for the model group newInstance sends here. It builds one
 * receiver type and rejects all others.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.DataLogReceiver_AP001;
import com.sylavo.lib.protocol.ReadingReceiver;

public class APPADMMModule_AP001 extends APPADMMModule {

    APPADMMModule_AP001(APPADMMDevice appaDMMDevice, Context context, APPAProtocol appaProtocol) {
        super(appaDMMDevice, context, appaProtocol);
    }

    /**
     * Every other recording type yields null, which the base class turns into a download error.
     */
    @Override
    ReadingReceiver createReadingReceiver(int recordingType) {
        switch(recordingType) {
            case APPAProtocol.RECORDING_TYPE_DATA_LOG:
                return new DataLogReceiver_AP001(mProtocol);
            default:
                return null;
        }
    }

    /**
     * Accepts only the single type createReadingReceiver handles.
     */
    boolean isLogDataAvailable(int recordingType) {
        switch (recordingType) {
            case APPAProtocol.RECORDING_TYPE_DATA_LOG:
                return true;
        }
        return false;
    }
}
