/*
 * Downloads a data log whose amount sits at an address read from the device. Step -3 reads the
 * rate at 0x0A, step -2 reads a 2-byte pointer at 0xEF7A, and step -1 reads 8 bytes at that
 * pointer, taking the amount from the last 4. Steps 0 upward then read the log from 0x1000 in
 * 64-byte blocks across four EEPROMs. getProtocolCMD and processEEPROMBuffer alternate: the first
 * builds the request for the step and the second consumes the reply and moves the step.
 * mEEPROMAddress carries the pointer from step -2 into step -1.
 */
package com.sylavo.lib.protocol;

public class DataLogReceiver_506B_V600 extends DataLogReceiver {
    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final byte EEPROM_AMOUNT = 4;
    private static final int MAX_STEPS_ONE_EEPROM = 782;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 16;
    private static final int START_ADDRESS_EEPROM = 0x1000;

    public DataLogReceiver_506B_V600(APPAProtocol protocol) {
        super(protocol, APPAProtocol.RECORDING_TYPE_DATA_LOG);
    }

    @Override
    public void prepareReceiveEEPROM(enumReceivingMode receivingMode) {
        super.prepareReceiveEEPROM(receivingMode);

        this.mEEPROMIndex = 0;
        this.mEEPROMStep = -3;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        if (this.mEEPROMStep == -3) { // force to download data log rate
            this.mEEPROMAddress = 0x0A;
            this.mReceivingLength = 2;

            return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
        } else if (this.mEEPROMStep == -2) { // download the address of the data log information
            this.mEEPROMAddress = 0xEF7A;
            this.mReceivingLength = 2;

            return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
        } else if (this.mEEPROMStep == -1) { //set start address then read data
            this.mReceivingLength = 2 + 2 + 4; // 4 bytes skipped, then 4 bytes of data log amount

            return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            if (this.mEEPROMIndex < EEPROM_AMOUNT && this.mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                // As with the other layouts, step 781 reads 16 bytes at 781 * 64 + 0x1000 = 0xD340
                // on each EEPROM.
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
        if (this.mEEPROMStep == -3) {
            setDataLogRate(mProtocol.popEEPROMBuffer_uint16_Reverse());

            if(getDataLogRate() > 1000 || getDataLogRate() < 0) // out of range, read the rate again
                this.mEEPROMStep = -3;
            else
                this.mEEPROMStep = -2;
        } else if (this.mEEPROMStep == -2) {
            // The popped value becomes the address used by the step -1 request.
            this.mEEPROMAddress = mProtocol.popEEPROMBuffer_Integer(2);

            this.mEEPROMStep = -1;
        } else if (this.mEEPROMStep == -1) {
            mProtocol.popEEPROMBuffer_Integer(4); //skip the first 4 bytes

            setReadingAmount(mProtocol.popEEPROMBuffer_Integer(4));

            // An out-of-range amount returns to step -2, so both the pointer and the amount are
            // read again, not only the amount.
            if(getReadingAmount() > 40000 || getReadingAmount() < 0)
                this.mEEPROMStep = -2;
            else
                this.mEEPROMStep = 0; //start download data log
        } else {
            popReadingFromBuffer();

            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
            } else {  //not yet complete
                this.mEEPROMStep++;
                // After 782 steps on each of the four EEPROMs the index reaches 4 and the download
                // stops.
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
