/*
 * Reads the 150B memory log in steps. prepareReceiveEEPROM resets to a header step, getProtocolCMD
 * builds the request for the current step, and processEEPROMBuffer consumes the reply and advances
 * the step. The header asks for 2 bytes at 0x31 holding the reading count, then data requests
 * follow from 0x40. Only processEEPROMBuffer moves the state, so getProtocolCMD repeats a request
 * until its reply is processed.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_150B extends AutoSaveReceiver {
	private static final int EEPROM_BUFFER_LENGTH = 128;

	private static final byte EEPROM_AMOUNT = 1;
	private static final int START_ADDRESS_EEPROM = 0x40;
	private static final byte MAX_LENGTH_ONE_COMMAND = 0x40; // 64

	/**
	 * 78 full 64-byte reads plus a final 8 bytes cover 5000 bytes, from 0x40 up to just before
	 * 0x13C8.
	 */
	private static final int MAX_STEPS_ONE_EEPROM = 79;
	private static final byte LAST_LENGTH_LAST_COMMAND = 0x08;

	public AutoSaveReceiver_150B(APPAProtocol ap) {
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
			mEEPROMAddress = 0x31;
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
			// Step 2, for example, reads 64 bytes at 0x40 + 128 = 0xC0.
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
			Integer value = mProtocol.popEEPROMBuffer_Integer(2);
			// A null count leaves the step at -1, so the next getProtocolCMD sends the header
			// request again.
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
