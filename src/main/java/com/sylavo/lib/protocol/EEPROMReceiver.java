/*
 * Base state for reading blocks from a device's EEPROM. Subclasses keep the index, address and
 * length of the current request, build that request in getProtocolCMD and consume the reply in
 * processEEPROMBuffer. A receiving flag marks whether a block read is under way, and the mode
 * tells an info download from a log download.
 */
package com.sylavo.lib.protocol;

public abstract class EEPROMReceiver {
    public enum enumReceivingMode {
        RECEIVING_MODE_DOWNLOAD_INFO,
        RECEIVING_MODE_DOWNLOAD_LOG
    }

    protected enumReceivingMode mReceivingMode;
    protected byte mEEPROMIndex;
    protected int mEEPROMAddress;
    protected byte mReceivingLength;
    protected APPAProtocol mProtocol;

    private boolean mReceiving;

    /**
     * Clears the receiving flag and stores the mode. Subclasses call this first and then set their
     * own starting step and buffer.
     */
    public void prepareReceiveEEPROM(enumReceivingMode receivingMode) {
        this.mReceiving = false;
        this.mReceivingMode = receivingMode;
    }

    public EEPROMReceiver(APPAProtocol protocol) {
        this.mProtocol = protocol;
    }

    public boolean isLogDownloadMode() {
        return this.mReceivingMode == enumReceivingMode.RECEIVING_MODE_DOWNLOAD_LOG;
    }

    public void startReceiveEEPROM() {
        this.mReceiving = true;
    }

    public void stopReceiveEEPROM() {
        this.mReceiving = false;
    }

    public boolean isReceiving() {
        return this.mReceiving;
    }

    public boolean isInfoDownloadMode() {
        return this.mReceivingMode == enumReceivingMode.RECEIVING_MODE_DOWNLOAD_INFO;
    }

    public abstract byte[] getProtocolCMD();

    public abstract void processEEPROMBuffer();
}
