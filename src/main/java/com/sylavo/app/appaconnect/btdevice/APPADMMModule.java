/*
 * Connects a meter's protocol replies and the app's control messages to the device object.
 * newInstance picks a model-specific subclass by model ID. onDataReceived routes live readings and
 * harmonics to listeners and passes EEPROM replies to processReadEEPROMCMD. handleMessage starts
 * and stops reading polls and log downloads. The shared mReadingReceiver field holds the transfer
 * state: it is non-null while a log or info transfer runs, and is set back to null on completion,
 * cancel, error or disconnect. Subclasses declare their downloadable recording types through
 * isLogDataAvailable and createReadingReceiver; here both refuse every type.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.DataLogReceiver;
import com.sylavo.lib.protocol.EEPROMReceiver;
import com.sylavo.lib.protocol.OTAExecutor;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.ReadingReceiver;

import java.util.ArrayList;

public class APPADMMModule {

    private static final String TAG = APPADMMModule.class.getSimpleName();

    private final int MAX_BACKGROUND_ACTION_STEP = 0;
    protected APPADMMDevice mAPPADMMDevice = null;
    protected Context mContext = null;
    protected APPAProtocol mProtocol = null;
    /**
     * True while readings are polled in a loop. It is cleared by the stop message, by starting a
     * log download, by stopTransferringData and by a disconnect.
     */
    private boolean bGetReadingContinuously = false;
    /**
     * Receiver of the transfer in progress. Null means no transfer, which also makes
     * isLogDownloadMode false and makes processReadEEPROMCMD ignore EEPROM replies.
     */
    protected ReadingReceiver mReadingReceiver = null;
    /**
     * Tick counter used by onExecuteRepeatedDeviceAction and compared against
     * mGetReadingMaxCounter.
     */
    protected int mGetReadingCounter = 0;
    protected int mGetReadingMaxCounter = (3);
    private OTAExecutor mOTAExecutor = null;

    /**
     * startDownloadLogData indexes this by the protocol recording type to get the type stored with
     * the new record list, so recordingType must be 0 to 7 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int SQLITEDAO_RECORDING_TYPE_CONVERTER[] = { 0x01, 0x02, 0x02, 0x02, 0x02, 0x03, 0x04, 0x05 };

    APPADMMModule(APPADMMDevice appaDMMDevice, Context context,
                  APPAProtocol appaProtocol) {
        super();
        mContext = context;
        mAPPADMMDevice = appaDMMDevice;
        mProtocol = appaProtocol;
    }

    /**
     * Several model IDs share one subclass. An ID with no case gets this base class, which allows
     * readings but rejects every log download.
     */
    public static APPADMMModule newInstance(APPADMMDevice appaDMMDevice, Context context,
                                            APPAProtocol appaProtocol) {
        switch(appaProtocol.getModelID()) {
            case APPAProtocol.MODELID_APPA_150B:
                return new APPADMMModule_150B(appaDMMDevice, context, appaProtocol);
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
                return new APPADMMModule_506B(appaDMMDevice, context, appaProtocol);
            case APPAProtocol.MODELID_APPA_AP0025:
            case APPAProtocol.MODELID_APPA_AP0026:
            case APPAProtocol.MODELID_APPA_AP0011:
            case APPAProtocol.MODELID_APPA_AP0012:
            case APPAProtocol.MODELID_APPA_AP0013:
            case APPAProtocol.MODELID_APPA_AP0021:
            case APPAProtocol.MODELID_APPA_AP0022:
            case APPAProtocol.MODELID_APPA_AP0023:
            case APPAProtocol.MODELID_APPA_AP0024:
                return new APPADMMModule_AP001(appaDMMDevice, context, appaProtocol);
            case APPAProtocol.MODELID_APPA_AP0112:
                return new APPADMMModule_AP0112(appaDMMDevice, context, appaProtocol);
            case APPAProtocol.MODELID_AP6001:
                return new APPADMMModule_AP6001(appaDMMDevice, context, appaProtocol);
            default:
                return new APPADMMModule(appaDMMDevice, context, appaProtocol);
        }
    }

    /**
     * Stops the polling loop. If a log download is running, stopDownloadingLogData drops the
     * receiver and closes the record list.
     */
    public void stopTransferringData() {
        bGetReadingContinuously = false;
        if(isLogDownloadMode()) stopDownloadingLogData();
    }

    /**
     * Only the four OTA control codes are acted on: an acknowledgement passes true to
     * processOTAProcedure, and every other code is ignored.
     */
    public void onCommandAccepted() {
        switch(mProtocol.getLastControlCode()) {
            case APPAProtocol.APPACMD_CONTROL_CODE_ENTER_OTA_MODE:
            case APPAProtocol.APPACMD_CONTROL_CODE_SEND_OTA_INFO:
            case APPAProtocol.APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE:
            case APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE:
                processOTAProcedure(true);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors onCommandAccepted but passes false, so the OTA executor learns of the rejection.
     */
    public void onCommandRejected() {
        switch(mProtocol.getLastControlCode()) {
            case APPAProtocol.APPACMD_CONTROL_CODE_ENTER_OTA_MODE:
            case APPAProtocol.APPACMD_CONTROL_CODE_SEND_OTA_INFO:
            case APPAProtocol.APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE:
            case APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE:
                processOTAProcedure(false);
                break;
            default:
                break;
        }
    }

    /**
     * Busy only while a log download runs, as reported by the current receiver.
     */
    public boolean isBackgroundActionExecuting() {
        return isLogDownloadMode();
    }

    public boolean isContinuousReadingReceivingMode() {
        return bGetReadingContinuously;
    }

    /**
     * Takes the protocol's latest main reading and appends it to the device's record list.
     */
    void onRecordNewReadingByApp(APPAProtocol appaProtocol) {
        ReadingInfo readingInfo = appaProtocol.getMainReadingInfo();
        mAPPADMMDevice.attachRecordReading(readingInfo);
    }

    /**
     * Dispatches on the last control code. During a log download only EEPROM replies are handled
     * and every other reply is dropped. Otherwise readings, EEPROM replies and harmonics each have
     * their own branch.
     */
    public void onDataReceived() {
        if (isLogDownloadMode()) {
            if (mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM) {
                processReadEEPROMCMD();
            }
        } else {
            switch (mProtocol.getLastControlCode()) {
                case APPAProtocol.APPACMD_CONTROL_CODE_READING:
                    onNewReadingReceived();
                    break;
                case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM:
                    processReadEEPROMCMD();
                    break;
                case APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS:
                    float thd = mProtocol.getTHD();
                    float[] harmonics = mProtocol.getHarmonics();
                    // A THD of -1 or null harmonics means no data. In that case the harmonics loop
                    // ends and, if continuous reading is on, a reading request resumes the poll.
                    // With valid data the values are sent and the next harmonics read is requested
                    // at once, so harmonics keep polling.
                    if ((thd != -1) && (harmonics != null)) {
                        mAPPADMMDevice.sendMessage_OnDownHarmonics(thd, harmonics);
                        mAPPADMMDevice.sendReadHarmonicsCMD();
                    } else if (bGetReadingContinuously) {
                        mAPPADMMDevice.sendReadReadingCMD();
                    }
                    break;
            }
        }
    }

    boolean isLogDownloadMode() {
        // The null check comes first so that "no receiver" counts as not downloading.
        return (mReadingReceiver != null) && (mReadingReceiver.isLogDownloadMode());
    }

    /**
     * Does nothing to a transfer that has already completed. An unfinished one is reported as a
     * disconnect error and in the notification. If no reading had arrived (count 0), the empty
     * record list is removed; otherwise the partial list is kept. The polling flag is cleared in
     * every case.
     */
    protected void onDisconnected() {
        if (mReadingReceiver != null) {
            if (!mReadingReceiver.isTransmissionCompleted()) {
                mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_DISCONNECTED,
                        mReadingReceiver.getReadingAmount(),
                        mReadingReceiver.getReadingCount(),
                        mReadingReceiver.getRecordingType());
                mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.the_instrument_disconnected),
                        mReadingReceiver.getReadingAmount(),
                        mReadingReceiver.getReadingCount());
                if (mReadingReceiver.getReadingCount() == 0) {
                    mAPPADMMDevice.removeRecordList();
                }
            }
            mReadingReceiver = null;
        }
        bGetReadingContinuously = false;
    }

    void stopDownloadingLogData() {
        // The record list is closed only if a receiver existed, so a second call does nothing.
        if (mReadingReceiver != null) {
            mReadingReceiver = null;
            mAPPADMMDevice.finishRecordList();
        }
    }

    void resendDownloadLogDataCMD() {
        mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
    }

    private void processOTAProcedure(boolean isCommandAccepted) {
        // Does nothing while no OTA executor is set.
        if (mOTAExecutor != null) {
            mOTAExecutor.processOTAResponse(isCommandAccepted);
            mOTAExecutor.getPackageAmount();
        }
    }

    /**
     * Each tick increments the counter only in continuous mode. With the max at 3 the counter goes
     * 1, 2, 3, 4, and the fourth tick resets it to 0 and sends a read-reading command, so a
     * reading is requested every fourth tick.
     */
    void onExecuteRepeatedDeviceAction() {
        if (isContinuousReadingReceivingMode()) {
            mGetReadingCounter++;
            if (mGetReadingCounter > mGetReadingMaxCounter) {
                mGetReadingCounter = 0;
                mAPPADMMDevice.sendProtocolCMD(APPAProtocol.getReadReadingCMD());
            }
        }
    }

    /**
     * Returns true for each of the five message types it handles, even when it did nothing (for
     * example when reading mode is unavailable), and false for any other what value.
     */
    public boolean handleMessage(Message msg) {
        final Bundle bundle = msg.getData();
        int recordingType = 0;
        String recordName = "";

        switch (msg.what) {
            case DMMDevice.MSG_GET_READING:
                if (isReadingModeAvailable()) {
                    // Dropping the receiver makes processReadEEPROMCMD ignore any further EEPROM
                    // replies from an earlier transfer.
                    if (mReadingReceiver != null) {
                        mReadingReceiver = null;
                    }
                    mAPPADMMDevice.sendReadReadingCMD();
                }
                return true;
            // Only sets the flag. The read commands then come from onExecuteRepeatedDeviceAction
            // and from the harmonics branch of onDataReceived.
            case DMMDevice.MSG_GET_READING_CONTINUOUSLY:
                if (isReadingModeAvailable()) {
                    if (mReadingReceiver != null) {
                        mReadingReceiver = null;
                    }
                    bGetReadingContinuously = true;
                }
                return true;
            case DMMDevice.MSG_STOP_READING_CONTINUOUSLY:
                bGetReadingContinuously = false;
                return true;
            case DMMDevice.MSG_GET_DATA_LOG:
                // Bundle.getInt returns 0 when the key is absent, so a message without
                // RecordingType is checked as type 0.
                recordingType = bundle.getInt("RecordingType");
                if (isLogDataAvailable(recordingType)) {
                    recordName = bundle.getString("RecordName");
                    startDownloadLogData(recordName, recordingType);
                } else {
                    // This rejection reports an amount of -1, while the failures inside
                    // startDownloadLogData report 0.
                    mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR,
                            -1, 0, recordingType);
                }
                return true;
            case DMMDevice.MSG_STOP_DOWNLOADING_RECORDING:
                // Clearing the receiver makes later EEPROM replies be ignored; the download
                // notification is then removed.
                mReadingReceiver = null;
                mAPPADMMDevice.cancelNotification();
                return true;
        }
        return false;
    }

    /**
     * Updates the device mode only when the meter's function index differs, then sends the main
     * and sub readings to listeners in one bundle.
     */
    public void onNewReadingReceived() {
        ReadingInfo mainReading = mProtocol.getMainReadingInfo();
        if(mAPPADMMDevice.getMode() != mainReading.getFunctionIndex()) {
            mAPPADMMDevice.setMode(mainReading.getFunctionIndex());
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("MainReading", mProtocol.getMainReadingInfo());
        bundle.putParcelable("SubReading", mProtocol.getSubReadingInfo());
        mAPPADMMDevice.sendMessage_OnDMMReading(bundle);
    }

    /**
     * Called once for each EEPROM reply, after the receiver has taken in the buffer. In info mode
     * the request is repeated until the transmission completes, and then type, amount and rate are
     * reported and the receiver is cleared. In log mode the command is resent until the receiver
     * reports that the download has started; an amount of 0 ends it with a no-data error;
     * otherwise each reply's readings are stored and the next request is sent until the transfer
     * is complete.
     */
    protected void processReadEEPROMCMD() {
        if(mReadingReceiver != null) {
            mReadingReceiver.processEEPROMBuffer();

            if (mReadingReceiver.isInfoDownloadMode()) {
                if (mReadingReceiver.isTransmissionCompleted()) {
                    int rate = 0;
                    // The rate is only known for data log receivers and stays 0 for any other
                    // kind.
                    if (mReadingReceiver instanceof DataLogReceiver) {
                        rate = ((DataLogReceiver)mReadingReceiver).getDataLogRate();
                    }
                    mAPPADMMDevice.sendMessage_OnLogInfoDownloaded(
                            mReadingReceiver.getRecordingType(),
                            mReadingReceiver.getReadingAmount(),
                            rate);
                    Log.i(TAG, String.format("OnLogInfoDownloaded, type: %d, amount: %d, rate: %d",
                            mReadingReceiver.getRecordingType(),
                            mReadingReceiver.getReadingAmount(), rate));
                    mReadingReceiver = null;
                } else {
                    // The receiver builds the command for its current position, so each reply
                    // triggers the next request and keeps the transfer going.
                    mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
                }
            } else {
                if (!mReadingReceiver.isLogDownloadStarted()) {
                    mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
                } else if (mReadingReceiver.getReadingAmount() == 0) {		//NO MEM
                    mAPPADMMDevice.notifyDownloadNotification(
                            mContext.getString(R.string.no_recording_download_process_is_terminated), -1, 0);
                    mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_NO_DATA,
                            mReadingReceiver.getReadingAmount(),
                            mReadingReceiver.getReadingCount(),
                            mReadingReceiver.getRecordingType());
                    mReadingReceiver = null;
                    mAPPADMMDevice.removeRecordList();
                    if (mAPPADMMDevice.isUIClientUnbound()) {
                        mAPPADMMDevice.disconnectBTDevice();
                    }
                } else {
                    ArrayList<ReadingInfo> readingInfoArray = mReadingReceiver.getReadings();
                    // An empty first batch means only the header has arrived so far. This is where
                    // the record time offset is set from the data log rate and the cancel action
                    // with MSG_STOP_DOWNLOADING_RECORDING is added.
                    if (readingInfoArray.size() == 0) {
                        if (mReadingReceiver instanceof DataLogReceiver) {
                            DataLogReceiver d = (DataLogReceiver)mReadingReceiver;
                            mAPPADMMDevice.updateRecordTimeOffset(d.getDataLogRate());
                        }
                        mAPPADMMDevice.addCancelButtonToNotification(DMMDevice.MSG_STOP_DOWNLOADING_RECORDING);
                    } else {
                        mAPPADMMDevice.attachRecordReading(readingInfoArray);
                    }
                    mAPPADMMDevice.sendMessage_OnNewLogDataDownloaded(
                            mReadingReceiver.getReadingAmount(),
                            mReadingReceiver.getReadingCount(),
                            mReadingReceiver.getRecordingType());
                    // On completion the receiver is cleared before a background device
                    // disconnects. If not complete, progress is shown and the next request is
                    // sent, and its reply re-enters this method.
                    if (mReadingReceiver.isTransmissionCompleted()) {
                        mAPPADMMDevice.notifyDownloadNotification(
                                mContext.getString(R.string.download_completely),
                                mReadingReceiver.getReadingAmount(),
                                mReadingReceiver.getReadingCount());

                        mReadingReceiver = null;
                        if (mAPPADMMDevice.isBackgroundDevice()) {
                            mAPPADMMDevice.disconnectBTDevice();
                        }
                    } else {
                        mAPPADMMDevice.notifyDownloadNotification(null,
                                mReadingReceiver.getReadingAmount(),
                                mReadingReceiver.getReadingCount());
                        mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
                    }
                }
            }
        }
    }

    /**
     * Returning null makes startDownloadLogData end with a download error. Subclasses return a
     * receiver for each recording type they support.
     */
    ReadingReceiver createReadingReceiver(int recordingType) {
        return null;
    }

    protected int getRecordingTypeOfRecordByApp() {
        return SQLiteDAO.RECORDING_TYPE_APP_RECORDED;
    }

    /**
     * Readings are allowed by default, and none of the subclasses here override this.
     */
    boolean isReadingModeAvailable() {
        return true;
    }

    /**
     * Rejects every type, so a data-log request to the base class gets an error reply.
     */
    boolean isLogDataAvailable(int recordingType) {
        return false;
    }

    /**
     * Polling and app recording stop first. The record list is then named and created before the
     * receiver starts, so readings from the first reply have a list to attach to. A failed list
     * creation or a null receiver ends with an error notification. An existing receiver is reused
     * rather than replaced.
     */
    private void startDownloadLogData(String recordName, int recordingType) {
        if (!isLogDataAvailable(recordingType)) {
            mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR,
                    0, 0, recordingType);
            return;
        }

        int msgStringID;
        bGetReadingContinuously = false;
        mAPPADMMDevice.stopRecordByApp();
        // A null or empty name becomes "NoName".
        if (recordName == null || recordName.equals("")) {
            mAPPADMMDevice.setRecordListName("NoName");
        } else {
            mAPPADMMDevice.setRecordListName(recordName);
        }

        msgStringID = getDownloadingMessageStringID(mProtocol.getModelID(), recordingType);
        mAPPADMMDevice.createNotificationBuilder(mContext.getString(msgStringID));

        if (!mAPPADMMDevice.createNewRecordList(mAPPADMMDevice.getRecordListName(),
                SQLITEDAO_RECORDING_TYPE_CONVERTER[recordingType], 0)) {
            mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.download_process_is_terminated), -1, 0);
            mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR,
                    0, 0, recordingType);
            return;
        }

        if(mReadingReceiver == null) {
            mReadingReceiver = createReadingReceiver(recordingType);
        }
        if(mReadingReceiver == null) {
            mAPPADMMDevice.notifyDownloadNotification(mContext.getString(R.string.download_process_is_terminated), -1, 0);
            mAPPADMMDevice.sendMessage_OnDownloadError(DMMDevice.ERROR_CODE_ERROR,
                    0, 0, recordingType);
        } else {
            // Prepares the receiver for a log download, shows an empty progress notification and
            // sends the first request; the replies continue in processReadEEPROMCMD.
            mReadingReceiver.prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode.RECEIVING_MODE_DOWNLOAD_LOG);
            mAPPADMMDevice.notifyDownloadNotification("", -1, 0);
            mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
        }
    }

    /**
     * Returns the notification title resource for a model and recording type, or 0 when either has
     * no match. For example, a memory log on the model group that only has data logs returns 0.
     */
    public static int getDownloadingMessageStringID(int modelID, int recordingType) {
        switch(modelID) {
            case APPAProtocol.MODELID_APPA_150B:
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
                switch(recordingType) {
                    case APPAProtocol.RECORDING_TYPE_DATA_LOG:
                        return R.string.downloading_data_log;
                    case APPAProtocol.RECORDING_TYPE_MEMORY_LOG:
                        return R.string.downloading_auto_save;
                    default:
                        return 0;
                }
            case APPAProtocol.MODELID_APPA_AP0025:
            case APPAProtocol.MODELID_APPA_AP0026:
            case APPAProtocol.MODELID_APPA_AP0011:
            case APPAProtocol.MODELID_APPA_AP0012:
            case APPAProtocol.MODELID_APPA_AP0013:
            case APPAProtocol.MODELID_APPA_AP0021:
            case APPAProtocol.MODELID_APPA_AP0022:
            case APPAProtocol.MODELID_APPA_AP0023:
            case APPAProtocol.MODELID_APPA_AP0024:
                switch(recordingType) {
                    case APPAProtocol.RECORDING_TYPE_DATA_LOG:
                        return R.string.downloading_data_log;
                    default:
                        return 0;
                }
            case APPAProtocol.MODELID_APPA_AP0112:
                switch(recordingType) {
                    case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_VOLTAGE:
                    case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_CAPACITANCE:
                    case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE:
                    case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE:
                    case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_PI:
                    case APPAProtocol.RECORDING_TYPE_MEMORY_LOG_DAR:
                        return R.string.downloading_saved_data;
                    default:
                        return 0;
                }
        }
        return 0;
    }

    /**
     * Maps a stored record's type to its label. The three app-recorded types share one label and
     * the memory and insulation types share another; every other value falls through to the data
     * log label.
     */
    public static int getRecordingTypeStringID(int recordingType) {
        switch (recordingType) {
            case SQLiteDAO.RECORDING_TYPE_APP_RECORDED:
            case SQLiteDAO.RECORDING_TYPE_AP6001:
            case SQLiteDAO.RECORDING_TYPE_AP6001_OUTPUT:
                return R.string.recorded_by_app;
            case SQLiteDAO.RECORDING_TYPE_DMM_MEMORY:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_RESISTANCE:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_PI:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_DAR:
                return R.string.MEMORY;
            default:
                return R.string.data_log;
        }
    }

    /**
     * Lists the same model IDs that newInstance sends to the 150B, 506B and AP001 subclasses.
     */
    public static boolean isDataLogSupported(int modelID) {
        switch (modelID) {
            case APPAProtocol.MODELID_APPA_150B:
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
            case APPAProtocol.MODELID_APPA_AP0025:
            case APPAProtocol.MODELID_APPA_AP0026:
            case APPAProtocol.MODELID_APPA_AP0011:
            case APPAProtocol.MODELID_APPA_AP0012:
            case APPAProtocol.MODELID_APPA_AP0013:
            case APPAProtocol.MODELID_APPA_AP0021:
            case APPAProtocol.MODELID_APPA_AP0022:
            case APPAProtocol.MODELID_APPA_AP0023:
            case APPAProtocol.MODELID_APPA_AP0024:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the four IDs that newInstance sends to the 150B and 506B subclasses, which are the only
     * modules here that accept a memory log.
     */
    public static boolean isMemoryLogSupported(int modelID) {
        switch (modelID) {
            case APPAProtocol.MODELID_APPA_150B:
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
                return true;
            default:
                return false;
        }
    }
}
