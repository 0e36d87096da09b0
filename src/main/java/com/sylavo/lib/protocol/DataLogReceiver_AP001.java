/*
 * Downloads the data log of the AP001 family. Step -1 reads 16 bytes at 0x630 holding four
 * rate/amount pairs, then steps 0 upward read the log from 0x8000 in 64-byte blocks on EEPROM
 * index 3, at most 500 of them. getProtocolCMD builds each request and processEEPROMBuffer
 * consumes the reply and advances the step. The class's own popReadingFromBuffer drops three bytes
 * after each reading and stops at the log amount.
 */
package com.sylavo.lib.protocol;

public class DataLogReceiver_AP001 extends DataLogReceiver {
    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final int MAX_STEPS_ONE_EEPROM = 500;
    private static final int START_ADDRESS_EEPROM = 0x8000;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 64;

    public DataLogReceiver_AP001(APPAProtocol protocol) {
        super(protocol, APPAProtocol.RECORDING_TYPE_DATA_LOG);
    }

    @Override
    public void prepareReceiveEEPROM(enumReceivingMode receivingMode) {
        super.prepareReceiveEEPROM(receivingMode);

        this.mEEPROMIndex = 0;
        this.mEEPROMStep = -1;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        if (this.mEEPROMStep == -1) { //force to download data log information and record rate
            this.mEEPROMIndex = 0;
            this.mEEPROMAddress = 0x630;
            this.mReceivingLength = 16; //4 entries of record rate and data log amount

            return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            if (this.mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                this.mEEPROMAddress = this.mEEPROMStep * MAX_LENGTH_ONE_COMMAND + START_ADDRESS_EEPROM;
                // Both lengths are 64, so the last step reads a full block like the others.
                this.mReceivingLength = this.mEEPROMStep == (MAX_STEPS_ONE_EEPROM - 1) ? LAST_LENGTH_LAST_COMMAND : MAX_LENGTH_ONE_COMMAND;

                startReceiveEEPROM();

                return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
            } else {
                stopReceiveEEPROM();
            }
        }

        return null;
    }

    @Override
    public void processEEPROMBuffer() {
        if (this.mEEPROMStep == -1) { //force to download data log information and record rate
            // Each pair is a 2-byte rate followed by a 2-byte amount. Missing pairs and pairs with
            // -1 are skipped, and each valid pair overwrites the previous one, so the last valid
            // pair of the four wins. If none is valid, the rate stays 1 from prepareReceiveEEPROM.
            for (int i = 0; i < 4; i++) {
                Integer dataLogRate = mProtocol.popEEPROMBuffer_Integer(2);
                Integer logAmount = mProtocol.popEEPROMBuffer_Integer(2);

                if (dataLogRate == null || logAmount == null || dataLogRate == -1 || logAmount == -1)
                    continue;

                setDataLogRate(dataLogRate);
                setReadingAmount(logAmount);
            }

            this.mEEPROMStep = 0; //start download data log
            // The header was read from EEPROM 0, but the log blocks are requested from EEPROM 3.
            this.mEEPROMIndex = 3;
        } else {
            popReadingFromBuffer();

            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
            } else { //not yet complete
                this.mEEPROMStep++;

                // Reaching step 500 ends the download outright, with no next EEPROM to move to.
                if (this.mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
                    this.mEEPROMStep = 0;
                    stopReceiveEEPROM();
                }
            }
        }
    }

    @Override
    public void popReadingFromBuffer() {
        // The list holds only the readings taken from the current block.
        mReadingList.clear();

        while (true) {
            ReadingInfo readingInfo = mProtocol.popEEPROMBuffer();

            if(readingInfo == null)
                return;

            // The check comes after the pop, so once mReadingAmount readings are taken, the
            // reading just popped is discarded and nothing more is added.
            if (mReadingCount == mReadingAmount)
                return;

            mProtocol.popEEPROMBuffer(3);  //skip 3 trailing bytes

            mReadingList.add(readingInfo);
            this.mReadingCount++;
        }
    }

}
