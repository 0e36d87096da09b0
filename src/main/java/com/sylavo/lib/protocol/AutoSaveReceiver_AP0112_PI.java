/*
 * Supplies the PI memory-log layout to the AutoSaveReceiver_AP0112 base class; here the data
 * begins on EEPROM 1 and EEPROM 0 is given no steps. Readings are counted in sets of three, with
 * one reading added to mReadingCount on every third call of increaseReadingCountIfCondition.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_AP0112_PI extends AutoSaveReceiver_AP0112 {
    private static final int AMOUNT_POINTER_ADDRESS = 26;
    /**
     * Zero steps means EEPROM 0 holds none of this log; getFirstDataEEPROMIndex points to EEPROM 1
     * instead.
     */
    private static final int EEPROM_0_MAX_STEPS = 0;
    private static final int EEPROM_1_MAX_STEPS = 450;

    private static final byte EEPROM_INDEX = 1;

    private static final int DATA_START_ADDRESS = 0x1F00;

    private int mReadingSetCount = 0;

    public AutoSaveReceiver_AP0112_PI(APPAProtocol protocol) {
        super(protocol,APPAProtocol.RECORDING_TYPE_MEMORY_LOG_PI);
    }

    @Override
    void increaseReadingCountIfCondition() {
        mReadingSetCount++;

        if(mReadingSetCount == 3) {
            mReadingCount++;
            mReadingSetCount = 0;
        }
    }

    @Override
    int getAmountPointerAddress() {
        return AMOUNT_POINTER_ADDRESS;
    }

    @Override
    int getEEPROMMaxStep(int EEPROMIndex) {
        if (EEPROMIndex == 0) {
            return EEPROM_0_MAX_STEPS;
        } else {
            return EEPROM_1_MAX_STEPS;
        }
    }

    /**
     * Only EEPROM 1 has a start address; every other index returns 0xFFFF.
     */
    @Override
    int getFirstDataAddress(int EEPROMIndex) {
        if (EEPROMIndex == 1) {
            return DATA_START_ADDRESS;
        } else {
            return 0xFFFF;
        }
    }

    @Override
    byte getFirstDataEEPROMIndex() {
        return EEPROM_INDEX;
    }
}
