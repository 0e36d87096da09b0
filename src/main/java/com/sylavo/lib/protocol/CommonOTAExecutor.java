/*
 * Drives a firmware upgrade as a step machine in which getProtocolCMD builds the command for the
 * current step and processOTAResponse advances the step only when the device answers OK, so the
 * two must alternate. The order is: enter OTA mode, send the upgrade info (file size, package size
 * 64 and package count), send the file package by package, then send the start-upgrade command
 * once every package is acknowledged. A failed response, a read error or a zero package count
 * resets the state and closes the file. After that, getProtocolCMD returns null.
 */
package com.sylavo.lib.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CommonOTAExecutor extends OTAExecutor {
    /**
     * The two negative values are the setup phases. From 0 upward, mOTAStep counts acknowledged
     * firmware packages.
     */
    private final int ENTERING_OTA = -2;
    private final int SENDING_UPGRADE_INFO = -1;
    private int mOTAStep = ENTERING_OTA;
    private FileInputStream mFileStream;

    public CommonOTAExecutor(APPAProtocol protocol, File firmwareFile) {
        super(protocol, firmwareFile);

        try {
            mFileStream = new FileInputStream(mFirmwareFile);

            long length = mFirmwareFile.length();  //file size

            if (length < 10) { //too small to be a firmware image
                closeFirmwareFile();
                mFileStream = null;
                this.mPackageAmount = 0;
            } else {
                // The count rounds up: a 130-byte file gives ceil(130 / 64.0) = 3 packages. The
                // floating-point division keeps the last partial package from being dropped.
                this.mPackageAmount = (int) Math.ceil(length / 64.0);
            }
        } catch (FileNotFoundException e) {
            mFileStream = null;
            this.mPackageAmount = 0;
        }
    }

    @Override
    public byte[] getProtocolCMD() {
        if (this.mOTAStep == ENTERING_OTA) {
            if (this.mPackageAmount == 0) {
                resetOTAProcedure();
                return null;
            }

            return APPAProtocol.getEnterOTAModeCMD();
        } else if (this.mOTAStep == SENDING_UPGRADE_INFO) {
            long length = mFirmwareFile.length();  //file size;
            if (this.mPackageAmount == 0) {
                resetOTAProcedure();
                return null;
            }

            return APPAProtocol.createOTAInfoCMD(APPAProtocol.OTA_TARGET_MCU, (int) length, 64, this.mPackageAmount);
        } else if (this.mOTAStep >= 0 && this.mSentPackageCount < this.mPackageAmount) {
            try {
                byte[] firmwarePackage = new byte[APPAProtocol.APPACMD_MAX_OTA_PACKAGE_LENGTH];
                int result = mFileStream.read(firmwarePackage);

                // Hitting the end of the stream is accepted only for the last package, which is
                // then sent as the zero-filled buffer. Any earlier end of stream aborts the
                // upgrade.
                if(result == -1 && this.mSentPackageCount != this.mPackageAmount - 1){
                    resetOTAProcedure();
                    return null;
                }

                // Package numbers sent to the device start at 1, one above the zero-based sent
                // count.
                return APPAProtocol.createSendFirmwarePackageCMD(APPAProtocol.OTA_TARGET_MCU, this.mSentPackageCount + 1, firmwarePackage);
            } catch (IOException e) {
                resetOTAProcedure();
                return null;
            }
        } else {
            // This branch is reached once mSentPackageCount equals mPackageAmount. The stream is
            // closed before the start command because nothing more is read from it.
            if (mSentPackageCount == this.mPackageAmount) {
                closeFirmwareFile();
                return APPAProtocol.getStartUpgradeCMD();
            } else {
                resetOTAProcedure();
                return null;
            }
        }
    }

    @Override
    public void processOTAResponse(boolean isSensorResponseOK) {
        if (!isSensorResponseOK) {
            resetOTAProcedure();
        } else {
            if (this.mOTAStep == ENTERING_OTA) {
                this.mOTAStep = SENDING_UPGRADE_INFO;
            } else if (this.mOTAStep == SENDING_UPGRADE_INFO) {
                this.mOTAStep = 0;
            } else if (this.mOTAStep >= 0) {
                this.mOTAStep++;

                // The guard keeps the counter from passing mPackageAmount, so
                // isTransmissionCompleted stays true after the last acknowledgement.
                if (this.mSentPackageCount != this.mPackageAmount)
                    this.mSentPackageCount++;
            }
        }
    }

    @Override
    public boolean isTransmissionCompleted() {
        return this.mSentPackageCount == this.mPackageAmount;
    }

    /**
     * Returns to the entering step with zero packages. Later getProtocolCMD calls therefore return
     * null instead of starting over.
     */
    private void resetOTAProcedure() {
        this.mOTAStep = ENTERING_OTA;
        this.mPackageAmount = 0;
        this.mSentPackageCount = 0;
        closeFirmwareFile();
    }

    /** For when no more packages are read: file too small, all of them sent, or the upgrade reset. */
    private void closeFirmwareFile() {
        try {
            if (mFileStream != null) mFileStream.close();
        } catch (IOException e) {
            // Nothing more is read from it either way.
        }
    }
}
