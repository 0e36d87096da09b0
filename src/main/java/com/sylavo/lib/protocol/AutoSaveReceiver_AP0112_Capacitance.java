/*
 * Locates the capacitance log: the count pointer is at 0x11, and the data sits on EEPROM 0 from
 * 0x6380 in 150 blocks. Those 9600 bytes end at 0x8900, where the earth bond data starts. Every
 * reading counts once. Index 1 has a limit of 0, so the transfer stops once EEPROM 0 is done.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_AP0112_Capacitance extends AutoSaveReceiver_AP0112 {
	private static final int AMOUNT_POINTER_ADDRESS = 0x11;
	private static final byte EEPROM_INDEX = 0;
	private static final int MAX_STEPS = 0x96; // 150
	private static final int DATA_START_ADDRESS = 0x6380; // 25472

	public AutoSaveReceiver_AP0112_Capacitance(APPAProtocol ap) {
		super(ap, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_CAPACITANCE);
	}

	@Override
	void increaseReadingCountIfCondition() {
		mReadingCount++;
	}

	@Override
	int getAmountPointerAddress() {
		return AMOUNT_POINTER_ADDRESS;
	}

	@Override
	int getEEPROMMaxStep(int eeprom_index) {
		switch (eeprom_index) {
		case EEPROM_INDEX:
			return MAX_STEPS;
		default:
			return 0;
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
