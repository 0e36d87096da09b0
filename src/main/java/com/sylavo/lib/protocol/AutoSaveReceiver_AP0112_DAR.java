/*
 * Locates the DAR log: the count pointer is at 0x1D, and the data sits on EEPROM 1 from 0x8F80 in
 * 450 blocks. The last block is at 0xFFC0 and ends at 0x10000. Reading starts at index 1, so index
 * 0's limit is never consulted.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_AP0112_DAR extends AutoSaveReceiver_AP0112 {
	private static final int AMOUNT_POINTER_ADDRESS = 0x1D;
	private static final byte EEPROM_INDEX = 1;
	private static final int EEPROM_0_MAX_STEPS = 0x0;
	private static final int EEPROM_1_MAX_STEPS = 0x1C2; // 450
	private static final int DATA_START_ADDRESS = 0x8F80; // 36736

	private int mReadingSetCount = 0;

	public AutoSaveReceiver_AP0112_DAR(APPAProtocol ap) {
		super(ap, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_DAR);
	}

	@Override
	void increaseReadingCountIfCondition() {
		// Three readings form one counted record, so a count of 4 takes 12 readings; after
		// construction, mReadingSetCount returns to 0 only here.
		if (++mReadingSetCount == 3) {
			mReadingCount++;
			mReadingSetCount = 0;
		}
	}

	@Override
	int getAmountPointerAddress() {
		return AMOUNT_POINTER_ADDRESS;
	}

	@Override
	int getEEPROMMaxStep(int eeprom_index) {
		switch (eeprom_index) {
		case 0:
			return EEPROM_0_MAX_STEPS;
		default:
			return EEPROM_1_MAX_STEPS;
		}
	}

	@Override
	int getFirstDataAddress(int eeprom_index) {
		switch (eeprom_index) {
		case EEPROM_INDEX:
			return DATA_START_ADDRESS;
		default:
			return 0xFFFF;
		}
	}

	@Override
	byte getFirstDataEEPROMIndex() {
		return EEPROM_INDEX;
	}
}
