/*
 * Downloads the 150B data log in two phases driven by mEEPROMStep: step -1 reads a 4-byte header
 * at 0x33 holding the log amount and the data-log rate, then steps 0 upward read the log from
 * 0x1400 in 64-byte blocks. getProtocolCMD builds the request for the current step and
 * processEEPROMBuffer consumes the reply and advances the step, so the two must alternate. The
 * download stops when all readings have arrived or the 782 steps of the single EEPROM are used up.
 */
package com.sylavo.lib.protocol;

public class DataLogReceiver_150B extends DataLogReceiver {
    private static final int EEPROM_BUFFER_LENGTH = 192;
    private static final byte EEPROM_AMOUNT = 1;
    private static final int MAX_STEPS_ONE_EEPROM = 782;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 11;
    private static final int START_ADDRESS_EEPROM = 0x1400;

    public DataLogReceiver_150B(APPAProtocol protocol) {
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
        if (this.mEEPROMStep == -1) { //force to download data log amount
            this.mEEPROMIndex = 0;
            this.mEEPROMAddress = 0x33;
            this.mReceivingLength = 4;

            return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            if (this.mEEPROMIndex < EEPROM_AMOUNT && this.mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                // The block address grows linearly with the step: step 2 reads at 2 * 64 + 0x1400
                // = 0x1480.
                this.mEEPROMAddress = this.mEEPROMStep * MAX_LENGTH_ONE_COMMAND + START_ADDRESS_EEPROM;
                this.mReceivingLength = this.mEEPROMStep == (MAX_STEPS_ONE_EEPROM - 1) ? LAST_LENGTH_LAST_COMMAND : MAX_LENGTH_ONE_COMMAND; //the last command reads a shorter length

                startReceiveEEPROM();

                return APPAProtocol.createEEPROMCMD(this.mEEPROMIndex, this.mEEPROMAddress, this.mReceivingLength);
            } else {
                stopReceiveEEPROM();
            }
        }


        // Null means there is nothing to send, because the log is complete or the EEPROM range is
        // exhausted.
        return null;
    }

    @Override
    public void processEEPROMBuffer() {
        if (this.mEEPROMStep == -1) { //force to download data log amount
            // The header is popped as the amount and then the rate, matching the 4 requested
            // bytes. If either value is missing, the step stays at -1 and the header is requested
            // again.
            Integer logAmount = mProtocol.popEEPROMBuffer_Integer(2);
            Integer dataLogRate = mProtocol.popEEPROMBuffer_Integer(2);

            if(dataLogRate == null || logAmount == null)
                return ;

            setDataLogRate(dataLogRate);
            setReadingAmount(logAmount);

            this.mEEPROMStep = 0; //start download data log
        } else {
            popReadingFromBuffer();

            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
            } else { //not yet completed
                this.mEEPROMStep++;
                // After step 781 the index moves to 1, which equals EEPROM_AMOUNT, so the download
                // ends.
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
}
