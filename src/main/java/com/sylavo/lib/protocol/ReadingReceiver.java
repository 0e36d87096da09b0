/*
 * Collects readings from the protocol's EEPROM buffer into a list and tracks how many of an
 * expected total have arrived. prepareReceiveEEPROM resets the counters and list before a
 * transfer. popReadingFromBuffer then drains the buffer one batch per call, and
 * isTransmissionCompleted compares the running count with the expected amount.
 */
package com.sylavo.lib.protocol;

import java.util.ArrayList;

public abstract class ReadingReceiver extends EEPROMReceiver {

    @SuppressWarnings("unused")
    private static final String TAG = "ReadingReceiver";

    protected ArrayList<ReadingInfo> mReadingList = new ArrayList<>();

    protected int mReadingAmount;
    protected int mReadingCount;
    protected int mRecordingType;
    protected int mEEPROMStep;

    public ReadingReceiver(APPAProtocol protocol, int recordingType) {
        super(protocol);
        mRecordingType = recordingType;
        mReceivingMode = enumReceivingMode.RECEIVING_MODE_DOWNLOAD_LOG;
    }

    @Override
    public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode mode) {
        super.prepareReceiveEEPROM(mode);

        mReadingAmount = 0;
        mReadingCount = 0;
        // A step of -1 marks that no EEPROM step has started; isLogDownloadStarted and
        // isTransmissionCompleted both depend on it.
        mEEPROMStep = -1;
        mReadingList.clear();

    }

    public boolean isLogDownloadStarted() {
        return mEEPROMStep > -1;
    }

    public boolean isTransmissionCompleted() {
        boolean isCompleted;
        if(isLogDownloadMode()) {
            // In log mode, completion needs a started download and a nonzero expected amount, so
            // an amount of 0 never completes. In other modes, step 0 means done.
            isCompleted = (mEEPROMStep > -1 && mReadingAmount != 0) && mReadingAmount == mReadingCount;
        }else {
            isCompleted = mEEPROMStep == 0;
        }
        return isCompleted;
    }

    public final ArrayList<ReadingInfo> getReadings() {
        return mReadingList;
    }

    public int getReadingAmount() {
        return mReadingAmount;
    }

    public void setReadingAmount(int amount) {
        mReadingAmount = amount;
    }

    public int getReadingCount() {
        return mReadingCount;
    }

    public int getRecordingType() {
        return mRecordingType;
    }

    public void popReadingFromBuffer() {
        ReadingInfo info;
        // The list holds only the latest batch; mReadingCount keeps the running total across
        // calls.
        mReadingList.clear();
        while (true) {
            info = mProtocol.popEEPROMBuffer();
            // Stops at an empty buffer or once the expected amount is reached; an item popped at
            // that point is not added.
            if (info != null && (mReadingCount != mReadingAmount)) {
                mReadingList.add(info);
                mReadingCount += 1;
            }else {
                break;
            }
        }
    }
}
