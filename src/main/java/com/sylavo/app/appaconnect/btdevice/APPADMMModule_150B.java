package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver_150B;
import com.sylavo.lib.protocol.DataLogReceiver_150B;
import com.sylavo.lib.protocol.ReadingReceiver;

/**
 * Offers downloads of recording types 0 and 1.
 */
public class APPADMMModule_150B extends APPADMMModule {

    APPADMMModule_150B(APPADMMDevice appaDMMDevice, Context context, APPAProtocol appaProtocol) {
        super(appaDMMDevice, context, appaProtocol);
    }

    @Override
    ReadingReceiver createReadingReceiver(int recordingType) {
        // Must stay in step with isLogDataAvailable. A type that is accepted but has no receiver
        // ends in the download error.
        switch(recordingType) {
            case 0:
                return new DataLogReceiver_150B(mProtocol);
            case 1:
                return new AutoSaveReceiver_150B(mProtocol);
        }
        return null;
    }

    boolean isLogDataAvailable(int recordingType) {
        switch (recordingType) {
            case 0x00:
            case 0x01:
                return true;
        }
        return false;
    }

}
