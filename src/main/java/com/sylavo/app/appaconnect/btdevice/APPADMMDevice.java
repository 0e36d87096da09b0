/*
 * Drives one APPA multimeter over a Bluetooth GATT link by queuing protocol commands and sending
 * them one at a time, each waiting for its reply. Commands go from sendProtocolCMD into the
 * pending list, and sendPendingCMD writes the head only when no transfer is in progress. A reply
 * arriving through onReceivingData clears the wait state and pulls the next command.
 * isResponseTimeout counts down the wait, resends the last packet up to three times and then gives
 * up. The reply to the information command creates the APPADMMModule, which then gets replies,
 * messages and recording calls; the device is also saved to the database and handlers are told it
 * is ready.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.sylavo.app.appaconnect.ModelNameList;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.APPAProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class APPADMMDevice extends DMMDevice {

    public static final int ERROR_CODE_ERROR = 0x9001;
    public static final int ERROR_CODE_DISCONNECTED = 0x9002;
    public static final int ERROR_CODE_NO_DATA = 0x9003;

    /**
     * Created on each information reply and null until the first one; many device calls are passed
     * on to it.
     */
    protected APPADMMModule mDMMModule;

    /**
     * Number of resends after the first send before a timeout is reported; with 3 the packet is
     * written four times in all.
     */
    private static final int DEFAULT_MAX_WAITING_RESPONSE_LOOP = 3;
    /**
     * Number of isResponseTimeout calls without a reply that make up one timeout.
     */
    private static final int DEFAULT_RESPONSE_TIMEOUT = 3;

    /**
     * Shared with the module: it holds the receive buffer, the waiting flag, the last control code
     * and the parsed device information.
     */
    private final APPAProtocol mProtocol = new APPAProtocol();

    // mWaitingResponse: 等待指令回復的倒數之計數，歸零後重新發送指令
    private int mWaitingResponse = 0;
    // 指令回覆逾時的重送指令次數之計數，重送超過預設指定次數後重置
    private int mWaitingResponseLoop = 0;
    private byte[] mLastSentPacket = null;

    /**
     * FIFO of packets waiting for the link; the head is sent next.
     */
    private final List<byte[]> mPendingCommandList = new ArrayList<>();
    private static final String TAG = APPADMMDevice.class.getSimpleName();

    /**
     * The module is notified first, then the shared protocol is reset, then the base class handles
     * the disconnect.
     */
    protected void onGattDisconnected() {
        if (mDMMModule != null) {
            // 切斷連線時，立即進行切斷連線後的收尾處理工作。
            mDMMModule.onDisconnected();
        }
        mProtocol.reset();
        super.onGattDisconnected();
    }

    @Override
    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        super.onGattCharacteristicWrite(characteristic);

        // Compares the written value with the last packet to log success or failure; byte 2 of a
        // packet is the control code, as sendAPPAProtocolCMD also uses it.
        if (!Arrays.equals(characteristic.getValue(), mLastSentPacket))
            Log.e(TAG, String.format("Error occurred when sending 0x%x", mLastSentPacket[2], mPendingCommandList.size()));
        else
            Log.i(TAG, String.format("0x%x is Sent, Pending Amount: %d", mLastSentPacket[2], mPendingCommandList.size()));

        if (isPacketSentReportActivated())
            reportPacketSent(characteristic.getValue());
    }

    // Returns true when 1) resending the command fails 2) exceed maximum loops of resending command
    @Override
    public boolean isResponseTimeout() {
        // mWaitingResponse is 3 right after a send, so three calls bring it to 0 and the third one
        // handles the timeout; 0 means nothing is awaited, so the pre-decrement is skipped and the
        // count never goes negative.
        if (mWaitingResponse != 0 && --mWaitingResponse == 0) {
            Log.e(TAG, "Time out: " + mWaitingResponseLoop + ", Last Control Code: " + mProtocol.getLastControlCode());

            // mWaitingResponseLoop counts resends: timeouts one to three raise it to 1, 2 and 3
            // and resend, and the fourth finds 3, resets it and reports the timeout, so with no
            // reply at all the twelfth call returns true.
            if (mWaitingResponseLoop != DEFAULT_MAX_WAITING_RESPONSE_LOOP) {
                mWaitingResponseLoop++;

                Log.e(TAG, "Resend command " + mProtocol.getModelName());

                // Both flags must be cleared first, because sendAPPAProtocolCMD refuses to send
                // while the protocol waits for a response; clearing the buffer drops any partial
                // reply to the lost packet.
                mBTModule.setDataTransferring(false);
                mProtocol.setWaitingForResponse(false);
                mProtocol.clearReceivingBuffer();

                // A successful resend sets the countdown back to 3 and the timeout is not
                // reported; a refused resend is reported at once.
                return !sendAPPAProtocolCMD(mLastSentPacket);
            } else {
                // mWaitingResponse is already 0 here, so nothing more is counted until the next
                // send.
                mWaitingResponseLoop = 0;
                // 0: information command
                if (mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION) {
                    // No reply to the information command after all resends means the peer is
                    // treated as the wrong device.
                    onWrongDevice();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The first command once the Bluetooth module is ready is the information request, whose reply
     * creates mDMMModule.
     */
    @Override
    public void finishBTModuleInitialization() {
        sendDmmInformationCMD();
    }

    /**
     * 處理已接收到的訊息封包，根據訊息封包的內容，決定是否發出回應訊息，或是執行特定動作。
     *
     * @param in 接收到的訊息封包。
     */
    @Override
    public void onReceivingData(byte[] in) {
        // Bytes may arrive in pieces; the protocol buffers them, and any status other than the
        // ones handled below only leads to another attempt to send a pending command.
        mProtocol.pushDataToReceivingBuffer(in);

        switch (mProtocol.analyzeReceivingBuffer()) {
            case APPAProtocol.STATUS_RECEIVED:
            case APPAProtocol.STATUS_GET_EXTRA_DATA:
                resetWaitingResponse();
                Log.i(TAG, String.format("OnReceivingData 0x%x", mProtocol.getLastControlCode()));

                if (isPacketReceivedReportActivated())
                    reportPacketReceived(mProtocol.getReceivedPacket());

                // The module is built from the protocol's parsed information, so every information
                // reply replaces any earlier module.
                if (mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION) {
                    mDMMModule = APPADMMModule.newInstance(this, mContext, mProtocol);

                    // 儲存裝置資訊，並向使用者發出裝置已就緒的訊息，裝置才可以進行交談。
                    saveAPPABTDeviceInfoIntoDatabase();
                    enableRepeatedDeviceAction();
                    sendMessage_OnDMMInformation();
                }
                // This call and those in the next two cases need mDMMModule, which exists only
                // after an information reply has been received.
                mDMMModule.onDataReceived();
                break;

            case APPAProtocol.STATUS_ACCEPTED:
                resetWaitingResponse();
                mDMMModule.onCommandAccepted();
                break;

            case APPAProtocol.STATUS_NOT_ACCEPTED:
                resetWaitingResponse();
                mDMMModule.onCommandRejected();
                break;
        }

        // Runs after every analysis, so a reply that cleared the transfer flag lets the next
        // queued command go out at once.
        sendPendingCMD();
    }

    /**
     * Clears both counters and the transfer flag so isResponseTimeout stops counting and
     * sendPendingCMD may send again.
     */
    void resetWaitingResponse() {
        mWaitingResponseLoop = 0;
        mWaitingResponse = 0;
        mBTModule.setDataTransferring(false);
    }

    /**
     * Handlers get the model name, serial number, firmware revision and model ID under these keys
     * once the information reply is parsed.
     */
    private void sendMessage_OnDMMInformation() {
        Bundle data = new Bundle();
        data.putString("ModelName", mProtocol.getModelName());
        data.putString("SerialNumber", mProtocol.getSerialNumber());
        data.putString("FirmwareRevision", mProtocol.getFirmwareRevision());
        data.putInt("ModelID", mProtocol.getModelID());
        sendMessage(MSG_ON_DMM_INFORMATION, data);
    }

    void sendMessage_OnDMMReading(Bundle data) {
        sendMessage(MSG_ON_DMM_READING, data);
    }

    void sendMessage_OnLogInfoDownloaded(int recordingType, int totalRecordingAmount, int recordingRate) {
        Bundle data = new Bundle();
        data.putInt("RecordingAmount", totalRecordingAmount);
        data.putInt("RecordingRate", recordingRate);
        data.putInt("RecordingType", recordingType);
        sendMessage(MSG_ON_DMM_LOG_INFO_DOWNLOADED, data);
    }

    void sendMessage_OnNewLogDataDownloaded(int recordingAmount, int recordingCount, int recordingType) {
        Bundle data = new Bundle();
        data.putLong("RecordingID", getRecordListID());
        data.putInt("RecordingAmount", recordingAmount);
        data.putInt("RecordingCount", recordingCount);
        data.putInt("RecordingType", recordingType);
        sendMessage(MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED, data);
    }

    void sendMessage_OnDownloadError(int errorCode, int recordingAmount, int recordingCount, int recordingType) {
        Bundle data = new Bundle();
        data.putLong("RecordingID", getRecordListID());
        data.putInt("RecordingAmount", recordingAmount);
        data.putInt("RecordingCount", recordingCount);
        data.putInt("ErrorCode", errorCode);
        data.putInt("RecordingType", recordingType);
        sendMessage(MSG_ON_DOWNLOAD_ERROR, data);
    }

    void sendMessage_OnDownHarmonics(float thd, float[] harmonics) {
        Bundle data = new Bundle();
        data.putFloat("THD", thd);
        data.putFloatArray("Harmonics", harmonics);
        sendMessage(MSG_ON_DMM_HARMONICS, data);
    }

    void sendMessage_OnAP6001SpecifiedDataReceived(Bundle data) {
        sendMessage(MSG_ON_AP6001_SPECIFIED_DATA_RECEIVED, data);
    }

    @Override
    public void handleMessage(Message msg) {
        // MSG_GET_DMM_INFORMATION asks for the information command again. Other messages go to the module first and
        // reach the base class only if the module does not handle them.
        if (msg.what == MSG_GET_DMM_INFORMATION)
            sendDmmInformationCMD();
        else if (mDMMModule == null || !mDMMModule.handleMessage(msg))
            super.handleMessage(msg);
    }

    @Override
    protected int getRecordingTypeOfRecordByApp() {
        // Before any information reply there is no module, so the app-recorded type is the
        // default.
        return mDMMModule != null ? mDMMModule.getRecordingTypeOfRecordByApp() : SQLiteDAO.RECORDING_TYPE_APP_RECORDED;
    }

    @Override
    protected void onRecordNewReadingByApp() {
        mDMMModule.onRecordNewReadingByApp(mProtocol);
    }

    @Override
    protected boolean isRecordByAppAvailable() {
        return mDMMModule.isReadingModeAvailable() && !mDMMModule.isLogDownloadMode();
    }

    @Override
    public boolean isBackgroundActionExecuting() {
        return mDMMModule.isBackgroundActionExecuting();
    }

    @Override
    public void stopTransferringData() {
        mDMMModule.stopTransferringData();
    }

    @Override
    protected String getDefaultModelName() {
        // The model ID from the information reply is used as an index into MODEL_NAME_LIST, so it
        // must lie within that array.
        return ModelNameList.MODEL_NAME_LIST[mProtocol.getModelID()];
    }

    @Override
    protected void onExecuteRepeatedDeviceAction() {
        if (mDMMModule != null)
            mDMMModule.onExecuteRepeatedDeviceAction();
    }

    /**
     * Commands are always queued first, even when the link is idle, so they go out in call order.
     */
    public void sendProtocolCMD(byte[] out) {
        mPendingCommandList.add(out);
        Log.i(TAG, String.format("Add 0x%x, Pending Amount: %d", out[2], mPendingCommandList.size()));
        sendPendingCMD();
    }

    public void sendPendingCMD() {
        // At most one command is sent per call; the rest wait for a reply or a later call.
        if (!mPendingCommandList.isEmpty() && !mBTModule.isDataTransferring()) {
            byte[] data = mPendingCommandList.remove(0);
            if (data != null && !sendAPPAProtocolCMD(data)) {
                // A refused packet goes back to the head, so order is kept and it is tried first
                // next time; null entries are dropped.
                mPendingCommandList.add(0, data);
                Log.i(TAG, String.format("Can't send 0x%x, Pending Amount: %d", data[2], mPendingCommandList.size()));
            }
        }
    }

    // 送出指令到DMM
    private boolean sendAPPAProtocolCMD(byte[] data) {
        // Sending needs a Bluetooth module that can transmit and no reply still awaited; otherwise
        // nothing changes and false is returned.
        if (mBTModule != null && mBTModule.isTransmissionAvailable() && !mProtocol.isWaitingForResponse()) {
            mProtocol.setLastControlCode(data[2]);
            // A copy is kept so isResponseTimeout can resend the same bytes and
            // onGattCharacteristicWrite can compare the written value.
            mLastSentPacket = data.clone();
            mBTModule.writeData(mLastSentPacket);
            mBTModule.setDataTransferring(true);
            mProtocol.setWaitingForResponse(true);
            // Starts the countdown of three isResponseTimeout calls; mWaitingResponseLoop is left
            // as is, so a resend keeps its count.
            mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
            Log.i(TAG, String.format("Send 0x%x, Pending Amount: %d", data[2], mPendingCommandList.size()));
            return true;
        } else {
            return false;
        }
    }

    private void sendDmmInformationCMD() {
        sendProtocolCMD(APPAProtocol.getReadInformationCMD());
    }

    void sendReadReadingCMD() {
        sendProtocolCMD(APPAProtocol.getReadReadingCMD());
    }

    void sendReadHarmonicsCMD() {
        sendProtocolCMD(APPAProtocol.getReadHarmonicsCMD());
    }

    void saveAPPABTDeviceInfoIntoDatabase() {
        // Saving goes ahead below Android 12, with no context, or when BLUETOOTH_CONNECT is not
        // denied, since reading the device name needs that permission from Android 12 on.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || mContext == null
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_DENIED) {
            SQLiteDAO.Instrument[] devices = mSQLiteDAO.getInstruments(getDeviceAddress());
            // A null result means no instrument is stored for this address, so a new one is added
            // with status 1.
            if (devices == null) {
                mSQLiteDAO.addInstrument(getDeviceAddress(), mBluetoothGatt.getDevice().getName(), mProtocol.getModelID(), 1, APPADMMDevice.class.getName());
            } else {
                // Only the first stored entry is checked; class name, status and model ID are each
                // updated only when they differ.
                if (!devices[0].mBTDeviceClass.equals(APPADMMDevice.class.getName()))
                    mSQLiteDAO.updateInstrumentBTDeviceClass(getDeviceAddress(), APPADMMDevice.class.getName());

                if (devices[0].mStatus != 1)
                    mSQLiteDAO.updateInstrumentStatus(getDeviceAddress(), 1);

                if (devices[0].mModel != mProtocol.getModelID())
                    mSQLiteDAO.updateInstrumentModelID(getDeviceAddress(), mProtocol.getModelID());
            }
        }
    }
}
