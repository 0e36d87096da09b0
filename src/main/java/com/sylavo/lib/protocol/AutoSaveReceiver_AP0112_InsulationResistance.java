/*
 * Supplies the insulation-resistance memory-log layout to the AutoSaveReceiver_AP0112 base class:
 * where the amount pointer sits, how many steps each EEPROM holds, where the data begins and which
 * EEPROM comes first. Readings are counted in sets of three, so only every third call of
 * increaseReadingCountIfCondition adds one to mReadingCount.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_AP0112_InsulationResistance extends AutoSaveReceiver_AP0112 {
    private static final int AMOUNT_POINTER_ADDRESS = 23;
    private static final int EEPROM_0_MAX_STEPS = 326;
    private static final int EEPROM_1_MAX_STEPS = 124;

    private static final byte EEPROM_INDEX = 0;

    private static final int DATA_START_ADDRESS = 0xAE80;

    /**
     * Counts calls since the last completed set and stays between 0 and 2 between calls; for
     * example, the third call brings it to 3, adds one to mReadingCount and sets it back to 0.
     */
    private int mReadingSetCount = 0;

    public AutoSaveReceiver_AP0112_InsulationResistance(APPAProtocol protocol) {
        super(protocol,APPAProtocol.RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE);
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
     * EEPROM 0 starts at DATA_START_ADDRESS and EEPROM 1 at address 0. Any other index returns
     * 0xFFFF.
     */
    @Override
    int getFirstDataAddress(int EEPROMIndex) {
        if (EEPROMIndex == 0) {
            return DATA_START_ADDRESS;
        } else if (EEPROMIndex == 1) {
            return 0x0000;
        } else {
            return 0xFFFF;
        }
    }

    @Override
    byte getFirstDataEEPROMIndex() {
        return EEPROM_INDEX;
    }
}
