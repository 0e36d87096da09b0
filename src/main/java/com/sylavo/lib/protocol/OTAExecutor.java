package com.sylavo.lib.protocol;

import java.io.File;

/**
 * Drives a firmware update as a request/reply loop: getProtocolCMD builds the next command (null
 * when there is nothing to send), and processOTAResponse takes the meter's accept or reject of
 * it. Subclasses split mFirmwareFile into mPackageAmount packages and count the acknowledged ones
 * in mSentPackageCount.
 */
public abstract class OTAExecutor {

    protected File mFirmwareFile;

    /**
     * Set by the subclass constructor; 0 means there is no usable firmware image.
     */
    protected int mPackageAmount = 0;
    protected int mSentPackageCount = 0;

    /**
     * The protocol is taken for the subclasses' constructor form; the commands are built
     * statically.
     */
    public OTAExecutor(APPAProtocol protocol, File firmwareFile) {
        this.mFirmwareFile = firmwareFile;
    }

    public abstract byte[] getProtocolCMD();

    public abstract void processOTAResponse(boolean isSensorResponseOK);

    public abstract boolean isTransmissionCompleted();

    public int getPackageAmount() {
        return mPackageAmount;
    }
}
