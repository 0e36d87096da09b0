/*
 * Downloads the 506B data log in three phases driven by mEEPROMStep: step -2 reads the 2-byte rate
 * at 0x0A, step -1 reads the 2-byte log amount at 0x0C, and steps 0 upward read the log from
 * 0x1000 in 64-byte blocks across four EEPROMs. getProtocolCMD issues the request for the current
 * step and processEEPROMBuffer consumes the reply and moves the step on, so they must alternate. A
 * rate above 1000 or an amount above 40000 makes the same header read repeat.
 */
package com.sylavo.lib.protocol;

public class DataLogReceiver_506B extends DataLogReceiver {
    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final byte EEPROM_AMOUNT = 4;
    private static final int MAX_STEPS_ONE_EEPROM = 782;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 16;
    private static final int START_ADDRESS_EEPROM = 0x1000;

    public DataLogReceiver_506B(APPAProtocol protocol) {
        super(protocol, APPAProtocol.RECORDING_TYPE_DATA_LOG);
    }

    @Override
    public void prepareReceiveEEPROM(enumReceivingMode receivingMode) {
        super.prepareReceiveEEPROM(receivingMode);

        this.mEEPROMIndex = 0;
        this.mEEPROMStep = -2;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        if (this.mEEPROMStep == -2) { //force to download data log rate
            this.mEEPROMAddress = 0x0A;
            this.mReceivingLength = 2;

            // mEEPROMIndex is still 0 from prepareReceiveEEPROM, so both header reads address
            // EEPROM 0.
            return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
        } else if (this.mEEPROMStep == -1) { //force to download data log amount
            this.mEEPROMAddress = 0x0C;
            this.mReceivingLength = 2;

            return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            if (this.mEEPROMIndex < EEPROM_AMOUNT && this.mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                // Addresses restart at 0x1000 on each EEPROM because the step resets to 0 when the
                // index moves on. For example, step 781 reads 16 bytes at 781 * 64 + 0x1000 =
                // 0xD340.
                this.mEEPROMAddress = this.mEEPROMStep * MAX_LENGTH_ONE_COMMAND + START_ADDRESS_EEPROM;
                this.mReceivingLength = this.mEEPROMStep == (MAX_STEPS_ONE_EEPROM - 1) ? LAST_LENGTH_LAST_COMMAND : MAX_LENGTH_ONE_COMMAND; //the last command reads a shorter length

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
        if (this.mEEPROMStep == -2) { //force to download data log rate
            setDataLogRate(mProtocol.popEEPROMBuffer_uint16_Reverse());

            if(getDataLogRate() > 1000 || getDataLogRate() < 0) //out of range, read the rate again
                this.mEEPROMStep = -2;
            else
                this.mEEPROMStep = -1; //continuous to download data log amount
        } else if (this.mEEPROMStep == -1) { //force to download data log amount
            setReadingAmount(mProtocol.popEEPROMBuffer_uint16_Reverse());

            // An out-of-range amount keeps the step at -1, so the amount is read again on the next
            // command.
            if(getReadingAmount() > 40000 || getReadingAmount() < 0)
                this.mEEPROMStep = -1;
            else
                this.mEEPROMStep = 0; //start download data log
        } else {
            popReadingFromBuffer();

            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
            } else {  //not yet complete
                this.mEEPROMStep++;
                // Step 782 moves on to the next EEPROM. After the fourth EEPROM (index 4) the
                // download stops even if readings remain.
                if (this.mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
                    this.mEEPROMIndex++;
                    this.mEEPROMStep = 0;
                    if (this.mEEPROMIndex == EEPROM_AMOUNT) { //get the specific EEPROM data
                        stopReceiveEEPROM();
                    }
                }
            }
        }
    }

    private boolean isVersionLessThan500() {
        return (Integer.valueOf(mProtocol.getFirmwareRevision()) < 500);
    }
}
