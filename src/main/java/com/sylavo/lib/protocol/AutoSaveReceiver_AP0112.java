/*
 * Reads an AP0112 memory log in three phases driven by getProtocolCMD and processEEPROMBuffer.
 * Step -2 reads a 2-byte pointer at the subclass's amount pointer address, and its absolute value
 * plus 2 becomes the address read at step -1, which yields the reading count; both reads go to
 * EEPROM 0. From step 0, the data region is read in 64-byte blocks, starting on the subclass's
 * first EEPROM. When a chip reaches its step limit, reading moves to the next index and stops at
 * index 2.
 */
package com.sylavo.lib.protocol;

public abstract class AutoSaveReceiver_AP0112 extends AutoSaveReceiver {
	private static final int EEPROM_BUFFER_LENGTH = 128;

	private static final byte EEPROM_AMOUNT = 2;

	private static final byte MAX_LENGTH_ONE_COMMAND = 0x40; // 64

	public static final int READING_FORMAT_LENGTH = 6;

	protected int mReadingStep;

	public AutoSaveReceiver_AP0112(APPAProtocol ap, int recordingType) {
		super(ap, recordingType);
	}

	@Override
	public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode receivingMode) {
		super.prepareReceiveEEPROM(receivingMode);
		mEEPROMStep = -2;
		mReadingStep = 0;
		mEEPROMIndex = getFirstDataEEPROMIndex();

		mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
	}

	@Override
	public byte[] getProtocolCMD() {
		if (mEEPROMStep == -2) {
			mEEPROMAddress = getAmountPointerAddress();
			mReceivingLength = 2;
			return APPAProtocol.createEEPROMCMD((byte) 0, mEEPROMAddress,
					mReceivingLength);
		}
		if (mEEPROMStep == -1) {
			mReceivingLength = 2;
			return APPAProtocol.createEEPROMCMD((byte) 0, mEEPROMAddress,
					mReceivingLength);
		}

		if (isTransmissionCompleted()) {
			return null;
		} else if (mEEPROMIndex >= EEPROM_AMOUNT
				|| mEEPROMStep >= getEEPROMMaxStep(mEEPROMIndex)) {
			stopReceiveEEPROM();
			return null;
		} else {
			mEEPROMAddress = getFirstDataAddress(mEEPROMIndex)
					+ (MAX_LENGTH_ONE_COMMAND * mEEPROMStep);
			mReceivingLength = MAX_LENGTH_ONE_COMMAND;
			startReceiveEEPROM();
			return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress,
					mReceivingLength);
		}
	}

	@Override
	public void processEEPROMBuffer() {
		if (mEEPROMStep == -2) {
			Integer value = mProtocol.popEEPROMBuffer_Integer(2);
			if (value == null)
				return;
			else
				mEEPROMAddress = Math.abs(value) + 2;
			mEEPROMStep = -1;
		} else if (mEEPROMStep == -1) {
			Integer value = mProtocol.popEEPROMBuffer_Integer(2);
			if (value == null)
				return;
			else
				setReadingAmount(Math.abs(value));
			mEEPROMStep = 0;
		} else {
			popReadingFromBuffer();
			if (isTransmissionCompleted()) {
				stopReceiveEEPROM();
			} else if (++mEEPROMStep == getEEPROMMaxStep(mEEPROMIndex)) {
				mEEPROMIndex++;
				mEEPROMStep = 0;

				if (mEEPROMIndex == EEPROM_AMOUNT)
					stopReceiveEEPROM();
			}
		}
	}

	@Override
	public void popReadingFromBuffer() {
		mReadingList.clear();

		ReadingInfo ri;
		while ((ri = mProtocol
				.popEEPROMBuffer_AP0112(mRecordingType)) != null
				&& mReadingCount != mReadingAmount) {
			// mReadingStep carries across calls, and every tenth reading is followed by 4 skipped
			// bytes. With readings of READING_FORMAT_LENGTH bytes, 10 × 6 + 4 = 64, exactly one
			// block.
			if (++mReadingStep >= 10) {
				mProtocol.popEEPROMBuffer(4);
				mReadingStep = 0;
			}

			mReadingList.add(ri);
			increaseReadingCountIfCondition();
		}
	}

	abstract int getAmountPointerAddress();

	abstract int getEEPROMMaxStep(int eeprom_index);

	abstract int getFirstDataAddress(int eeprom_index);

	abstract byte getFirstDataEEPROMIndex();

	abstract void increaseReadingCountIfCondition();
}
