/*
 * Supplies the voltage memory-log layout to the AutoSaveReceiver_AP0112 base class: all data sits
 * in EEPROM 0, starting at 0x3E00 and spanning at most 150 steps. Each call of
 * increaseReadingCountIfCondition counts one reading, with no grouping into sets.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_AP0112_Voltage extends AutoSaveReceiver_AP0112 {
    private static final int AMOUNT_POINTER_ADDRESS = 14;
    private static final int MAX_STEPS = 150;

    private static final byte EEPROM_INDEX = 0;

    private static final int DATA_START_ADDRESS = 0x3E00;

    public AutoSaveReceiver_AP0112_Voltage(APPAProtocol protocol) {
        super(protocol,APPAProtocol.RECORDING_TYPE_MEMORY_LOG_VOLTAGE);
    }

    @Override
    void increaseReadingCountIfCondition() {
        mReadingCount++;
    }

    @Override
    int getAmountPointerAddress() {
        return AMOUNT_POINTER_ADDRESS;
    }

    /**
     * Any index other than 0 has zero steps, so no data is read beyond EEPROM 0.
     */
    @Override
    int getEEPROMMaxStep(int EEPROMIndex) {
        if (EEPROMIndex == 0) {
            return MAX_STEPS;
        } else {
            return 0;
        }
    }

    @Override
    int getFirstDataAddress(int EEPROMIndex) {
        if (EEPROMIndex == 0) {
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
