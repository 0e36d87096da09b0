/*
 * Reads the 506B memory log with the same header-then-data steps as the 150B receiver, but across
 * two EEPROMs. The header asks EEPROM 0 for 2 bytes at 0x0E and reads them through the reversed
 * uint16 reader to get the reading count. Each EEPROM is then read in 40 requests from 0x500.
 * After a chip's last step is processed, the index moves to the next chip and the step restarts at
 * 0.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_506B extends AutoSaveReceiver {
	private static final int EEPROM_BUFFER_LENGTH = 128;

	private static final byte EEPROM_AMOUNT = 2;
	private static final int START_ADDRESS_EEPROM = 0x500;
	private static final byte MAX_LENGTH_ONE_COMMAND = 0x40; // 64

	/**
	 * 39 full reads plus 4 bytes cover 2500 bytes per EEPROM; chip 1, step 3 reads 64 bytes at
	 * 0x500 + 192 = 0x5C0.
	 */
	private static final int MAX_STEPS_ONE_EEPROM = 40;
	private static final byte LAST_LENGTH_LAST_COMMAND = 0x04;

	public AutoSaveReceiver_506B(APPAProtocol ap) {
		super(ap, APPAProtocol.RECORDING_TYPE_MEMORY_LOG);
	}

	@Override
	public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode receivingMode) {
		super.prepareReceiveEEPROM(receivingMode);

		mEEPROMIndex = 0;
		mEEPROMStep = -1;

		mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
	}

	@Override
	public byte[] getProtocolCMD() {
		if (mEEPROMStep == -1) {
			mEEPROMIndex = 0;
			mEEPROMAddress = 0x0E;
			mReceivingLength = 2;
			return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress,
					mReceivingLength);
		}

		if (isTransmissionCompleted()) {
			return null;
		} else if (mEEPROMIndex >= EEPROM_AMOUNT
				|| mEEPROMStep >= MAX_STEPS_ONE_EEPROM) {
			stopReceiveEEPROM();
			return null;
		} else {
			mEEPROMAddress = START_ADDRESS_EEPROM
					+ (MAX_LENGTH_ONE_COMMAND * mEEPROMStep);
			mReceivingLength = mEEPROMStep == MAX_STEPS_ONE_EEPROM - 1 ? LAST_LENGTH_LAST_COMMAND
					: MAX_LENGTH_ONE_COMMAND;
			startReceiveEEPROM();
			return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress,
					mReceivingLength);
		}
	}

	@Override
	public void processEEPROMBuffer() {
		if (mEEPROMStep == -1) {
			Integer value = mProtocol.popEEPROMBuffer_uint16_Reverse();
			if (value == null)
				return;
			else
				setReadingAmount(value);
			mEEPROMStep = 0;

		} else {
			popReadingFromBuffer();

			if (isTransmissionCompleted()) {
				stopReceiveEEPROM();
			} else if (++mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
				mEEPROMIndex++;
				mEEPROMStep = 0;

				if (mEEPROMIndex == EEPROM_AMOUNT)
					stopReceiveEEPROM();
			}
		}
	}
}
