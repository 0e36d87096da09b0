/*
 * Locates the earth bond log: the count pointer is at 0x14, and the data sits on EEPROM 0 from
 * 0x8900 in 150 blocks, the last at 0xAE40. Each reading counts once. Index 1's limit of 0 ends
 * the transfer after EEPROM 0.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_AP0112_EarthBondResistance extends AutoSaveReceiver_AP0112 {
	private static final int AMOUNT_POINTER_ADDRESS = 0x14;
	private static final byte EEPROM_INDEX = 0;
	private static final int MAX_STEPS = 0x96; // 150
	private static final int DATA_START_ADDRESS = 0x8900; // 35072

	public AutoSaveReceiver_AP0112_EarthBondResistance(APPAProtocol ap) {
		super(ap, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE);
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
