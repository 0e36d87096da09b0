/*
 * Abstract base for Bluetooth DMM devices on top of the BT module device. It handles renaming, app
 * recording of readings on a timer into an SQLite recording list with its notification, and a
 * repeated action at a fixed interval whose body subclasses supply. handleMessage serves the
 * rename and record-by-app request codes itself and passes every other code to the superclass;
 * results reach clients as MSG_ON_* messages with bundles keyed by the BUNDLE_* names.
 * connectBTDevice creates the SQLite DAO, so that call must come before any instrument or
 * recording method. Both timers post to the main looper, so their runnables and the state they
 * touch all run on the main thread.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.ActivityCompat;

import com.sylavo.app.appaconnect.MainActivity;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.app.appaconnect.SystemReference;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDeviceCallback;
import com.sylavo.lib.ble.btmodule.BTModuleCallback;
import com.sylavo.lib.ble.btmodule.BTModuleDevice;
import com.sylavo.lib.protocol.ReadingInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Subclasses supply the repeated action, the reading to record on each app tick, whether app
 * recording is allowed, whether background work is running, the default model name and how to stop
 * transfers. They may also replace the recording type, which is 0 by default.
 */
public abstract class DMMDevice extends BTModuleDevice implements BTModuleCallback {
    private final static String TAG = APPADMMDevice.class.getSimpleName();

    // Message to functions
    public static final int MSG_GET_DMM_INFORMATION = 0x3001;
    public static final int MSG_GET_READING = 0x3002;
    public static final int MSG_GET_READING_CONTINUOUSLY = 0x3003;
    public static final int MSG_STOP_READING_CONTINUOUSLY = 0x3004;
    public static final int MSG_GET_DATA_LOG = 0x3005;
    public static final int MSG_STOP_DOWNLOADING_RECORDING = 0x3006;
    public static final int MSG_SET_BLUETOOTH_NAME = 0x3008;
    public static final int MSG_START_RECORD_BY_APP = 0x3009;
    public static final int MSG_STOP_RECORDING_BY_APP = 0x300A;
    public static final int MSG_START_OTA_PROCEDURE = 0x300B;
    // End of Message to functions

    // Message from functions
    public static final int MSG_ON_DMM_INFORMATION = 0x4001;
    public static final int MSG_ON_DMM_READING = 0x4002;
    public static final int MSG_ON_WRONG_DEVICE = 0x4003;
    public static final int MSG_ON_DMM_NAME_CHANGED = 0x4004;
    public static final int MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED = 0x4005;
    public static final int MSG_ON_DMM_LOG_INFO_DOWNLOADED = 0x4006;
    public static final int MSG_ON_DMM_AUTO_SAVE = 0x400E;
    public static final int MSG_ON_DOWNLOAD_ERROR = 0x4007;
    public static final int MSG_ON_TRANSMISSION_ERROR = 0x4008;
    public static final int MSG_ON_RECORDING_NEW_READING_BY_APP = 0x4009;
    public static final int MSG_ON_STOP_RECORD_BY_APP = 0x400A;
    public static final int MSG_ON_DMM_HARMONICS = 0x400B;
    public static final int MSG_ON_START_UPGRADE = 0x400C;
    public static final int MSG_ON_AP6001_SPECIFIED_DATA_RECEIVED = 0x400D;
    // End of Message from functions

    // String Key in MessageData bundle
    public static final String BUNDLE_ERROR_CODE = "ErrorCode";

    public static final String BUNDLE_SERIAL_NUMBER = "SerialNumber";
    public static final String BUNDLE_MODEL_NAME = "ModelName";
    public static final String BUNDLE_MODEL_ID = "ModelID";
    public static final String BUNDLE_FIRMWARE_REVISION = "FirmwareRevision";
    public static final String BUNDLE_RECORDING_RATE = "RecordingRate";
    public static final String BUNDLE_RECORDING_COUNT = "RecordingCount";
    public static final String BUNDLE_BATTERY_LEVEL = "BatteryLevel";
    public static final String BUNDLE_SMART_OUTPUT_MODE = "SmartOutputMode";

    public static final String BUNDLE_MAIN_READING = "MainReading";
    public static final String BUNDLE_SUB_READING = "SubReading";
    public static final String BUNDLE_HARMONICS = "Harmonics";
    public static final String BUNDLE_THD = "THD";

    public static final String BUNDLE_RECORDING_AMOUNT = "RecordingAmount";
    public static final String BUNDLE_RECORDING_NAME = "RecordName";
    public static final String BUNDLE_RECORD_INTERVAL = "RecordInterval";
    public static final String BUNDLE_RECORDING_ID = "RecordingID";

    public static final String BUNDLE_RECORDING_TYPE = "RecordingType";
    public static final String BUNDLE_NEW_NAME = "NewName";
    /**
     * Also serves as a marker value: a rename request whose new name equals "OEM_Name" writes the
     * default model name instead (see startWriteBluetoothName).
     */
    public static final String BUNDLE_USE_OEM_NAME = "OEM_Name";

    public static final String BUNDLE_OUTPUT_VOLTAGE = "OutputVoltage";
    public static final String BUNDLE_OUTPUT_CURRENT = "OutputCurrent";
    public static final String BUNDLE_MAX_OUTPUT_VOLTAGE = "MaxOutputVoltage";
    public static final String BUNDLE_MIN_OUTPUT_VOLTAGE = "MinOutputVoltage";
    public static final String BUNDLE_MAX_OUTPUT_CURRENT = "MaxOutputCurrent";
    public static final String BUNDLE_MIN_OUTPUT_CURRENT = "MinOutputCurrent";
    // End of String Key in MessageData bundle

    public static final String STR_BYTE_ARRAY = "ByteArray";

    // Error Code
    public static final int ERROR_CODE_ERROR = 0x9001;
    public static final int ERROR_CODE_DISCONNECTED = 0x9002;
    public static final int ERROR_CODE_NO_DATA = 0x9003;
    // End of Error Code

    private final int mRepeatedDeviceActionInterval = 100;
    /**
     * Non-null only while the repeated action is enabled. The runnable checks this field before
     * reposting itself at 100 ms intervals, so disabling stops the loop even from inside a run.
     */
    private Runnable mRepeatedDeviceActionRunnable;
    private final Handler mRepeatedDeviceActionHandler = new Handler(Looper.getMainLooper());
    private final Handler mRecordByAppHandler = new Handler(Looper.getMainLooper());

    /**
     * A change of mode ends any app recording that is running (see setMode).
     */
    private int mMode = 0;

    protected SQLiteDAO mSQLiteDAO = null;
    private String mRecordListName;
    /**
     * -1 means no recording list is open. isRecordListUpdating and the record-by-app runnable both
     * test for this value.
     */
    private long mRecordListID = -1;
    /**
     * Non-null only while recording by app is running, and this also blocks a second start.
     */
    private Runnable mRecordByAppRunnable;
    private int mRecordByAppCount;
    private String mRecordByAppStartTime;
    private String mBluetoothName = "";

    private Notification.Builder mNotificationBuilder = null;
    /**
     * Also serves as the request code of the notification's PendingIntents. It is set from the
     * recording list ID whenever a list is open.
     */
    private int mNotificationID = 0;
    /**
     * Milliseconds between app readings: the requested seconds times 1000, replacing this initial
     * value at start.
     */
    private int mRecordByAppInterval = 1;

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        // If the mode changes while recording by app is running, the recording is stopped first,
        // so no recording continues across a mode change. Setting the same mode again does
        // nothing.
        if (mMode != mode) {
            if (isRecordByAppExecuting()){
                stopRecordByApp();
            } // End of if (isRecordByAppExecuting()){

            mMode = mode;
        } // End of if (mMode != mode){
    }

    abstract protected boolean isRecordByAppAvailable();

    public abstract boolean isBackgroundActionExecuting();

    @Override
    public void onWrongDevice() {
        super.onWrongDevice();

        // On Android 12 (S) and later, without the BLUETOOTH_CONNECT permission the device name
        // can't be read. In that case the instrument table stays as it is and no wrong-device
        // message is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext != null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                return;
            }
        } // End of if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

        SQLiteDAO.Instrument[] instruments;
        instruments = mSQLiteDAO.getInstruments(getDeviceAddress());

        // An address not found in the table is added with status 0 and 0 as its fourth argument. A
        // known address has only its status and device class corrected, and only the first entry
        // returned is checked.
        if (instruments == null){
            mSQLiteDAO.addInstrument(getDeviceAddress(), mBluetoothGatt.getDevice().getName(), 0, 0, getClass().getName());
        } else {
            if (instruments[0].mStatus != 0){
                mSQLiteDAO.updateInstrumentStatus(instruments[0].mBTAddress, 0);
            }

            if (!instruments[0].mBTDeviceClass.equals(getClass().getName())){
                mSQLiteDAO.updateInstrumentBTDeviceClass(getDeviceAddress(), getClass().getName());
            }
        } // End of if (instruments == null){

        sendMessage(MSG_ON_WRONG_DEVICE);
    }

    @Override
    public boolean connectBTDevice(Context context, BluetoothDevice btDevice, Messenger clientMessenger, BTDeviceCallback btDeviceCallback) {
        // The DAO is created before the superclass connects, because onDeviceConnected and the
        // later steps use it.
        mSQLiteDAO = new SQLiteDAO(context);

        return super.connectBTDevice(context, btDevice, clientMessenger, btDeviceCallback);
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // An unknown instrument is added with -1 where onWrongDevice passes 0. It is added only
        // when the name can be read: always below Android 12, otherwise only with
        // BLUETOOTH_CONNECT granted. Known instruments are not touched.
        if (mSQLiteDAO.getInstruments(getDeviceAddress()) == null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || mContext != null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            mSQLiteDAO.addInstrument(getDeviceAddress(), mBluetoothGatt.getDevice().getName(), 0, -1, getClass().getName());
        }

    }

    @Override
    protected void onGattDisconnected(){
        // Both timers stop before the superclass handles the disconnect. Stopping the recording
        // also notifies clients and removes its notification.
        disableRepeatedDeviceAction();
        stopRecordByApp();
        super.onGattDisconnected();
    }

    @Override
    public boolean isBackgroundDevice(){
        // The device counts as background only when no UI client is bound and either subclass
        // background work or app recording is running.
        return isUIClientUnbound() && (isBackgroundActionExecuting() || isRecordByAppExecuting());
    }

    @Override
    public void onBTModuleErrorOccurred(){
        sendMessage(MSG_ON_TRANSMISSION_ERROR);
    }


    @Override
    public void onReceivingData(byte[] data){

    }

    @Override
    public void finishBTModuleInitialization() {

    }

    abstract public void stopTransferringData();

    @Override
    public void onBluetoothNameChanged(){
        Bundle bundle;

        bundle = new Bundle();
        bundle.putString(DMMDevice.BUNDLE_NEW_NAME, mBluetoothName);

        sendMessage(MSG_ON_DMM_NAME_CHANGED, bundle);
    }

    @Override
    public void handleMessage(Message msg) {
        int whatValue = msg.what;
        Bundle data = msg.getData();

        switch (whatValue) {
            case MSG_SET_BLUETOOTH_NAME:
                // A rename is tried only when the module supports it. Transfers and app recording
                // stop first, and startWriteBluetoothName then waits out any transfer that is
                // still in progress.
                if (mBTModule != null && mBTModule.isDeviceNameModificationSupported()) {
                    stopTransferringData();

                    stopRecordByApp();

                    String newName = data.getString(DMMDevice.BUNDLE_NEW_NAME);
                    startWriteBluetoothName(newName);
                }
                break;

            case MSG_START_RECORD_BY_APP:
                // The interval arrives in seconds; startRecordByApp turns it into milliseconds.
                startRecordByApp(data.getString(DMMDevice.BUNDLE_RECORDING_NAME), data.getInt(DMMDevice.BUNDLE_RECORD_INTERVAL));
                break;

            case MSG_STOP_RECORDING_BY_APP:
                stopRecordByApp();
                break;

            default:
                super.handleMessage(msg);
                break;
        } // End of switch(whatValue){
    }

    boolean createNewRecordList(String recordListName, int recordListType, int sampleRate) {
        // Creates the recording row stamped with the current time. A result of -1 means creation
        // failed, and it also leaves no list open.
        mRecordListID = mSQLiteDAO.createNewRecording(recordListName, recordListType, sampleRate, Calendar.getInstance().getTime());

        return (mRecordListID != -1);
    }

    void removeRecordList() {
        mSQLiteDAO.removeRecording(mRecordListID);
        finishRecordList();
    }

    void finishRecordList() {
        mRecordListID = -1;
    }

    boolean isRecordListUpdating() {
        return mRecordListID != -1;
    }

    long getRecordListID() {
        return mRecordListID;
    }

    void updateRecordTimeOffset(int timeOffset) {
        mSQLiteDAO.updateRecordingTimeOffset(mRecordListID, timeOffset);
    }

    /**
     * Readings are stored under mRecordListID, so a list has to be open before they are attached.
     */
    void attachRecordReading(ReadingInfo readingInfo) {
        mSQLiteDAO.attachRecordReading(mRecordListID, readingInfo);
    }

    void attachRecordReading(ArrayList<ReadingInfo> readings) {
        mSQLiteDAO.attachRecordReading(mRecordListID, readings);
    }

    public String getRecordListName() {
        return mRecordListName;
    }

    public void setRecordListName(String recordListName){
        mRecordListName = recordListName;
    }

    private void startRecordByApp(String recordListName, int recordInterval){
        // The call is ignored while a recording is already running or when the subclass does not
        // allow app recording.
        if (mRecordByAppRunnable == null && isRecordByAppAvailable()) {
            Calendar calendar = Calendar.getInstance();

            // Start time shown in every recording notification, formatted with the app's SQLite
            // locale.
            mRecordByAppStartTime = new SimpleDateFormat("HH:mm:ss", SystemReference.SQLITE_DATE_LOCALE).format(calendar.getTime());

            createNotificationBuilder(mContext.getString(R.string.recording_readings));

            // For example, an interval of 5 s becomes 5000 ms here, while the recording row keeps
            // 5 as its sample rate.
            mRecordByAppInterval = recordInterval * 1000;
            mRecordListName = recordListName;
            mRecordByAppCount = 0;

            // On failure, the stop message carries ID -1 so clients learn that the start did not
            // happen. No runnable is set, so recording does not count as running.
            if (createNewRecordList(recordListName, getRecordingTypeOfRecordByApp(), recordInterval) == false) {
                Bundle bundle;

                bundle = new Bundle();
                bundle.putLong(DMMDevice.BUNDLE_RECORDING_ID, mRecordListID);
                sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);

                return;
            }

            // The notification ID is taken from the new list ID, so the list must exist before
            // this call. The first notification shows 0 readings.
            createRecordByAppNotification();
            notifyRecordByAppNotification("", mRecordByAppCount);

            mRecordByAppRunnable = new RecordByAppRunnable();
            // The first reading is taken one interval after the start, not straight away.
            mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
        }
    }

    void stopRecordByApp(){
        // Does nothing unless a recording is running. The stop message carries the list ID before
        // finishRecordList resets it to -1.
        if (mRecordByAppRunnable != null){
            mRecordByAppHandler.removeCallbacks(mRecordByAppRunnable);
            mRecordByAppRunnable = null;

            Bundle bundle;

            bundle = new Bundle();
            bundle.putLong(DMMDevice.BUNDLE_RECORDING_ID, mRecordListID);

            sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);

            cancelNotification();

            finishRecordList();
        }
    }

    private class RecordByAppRunnable implements Runnable{
        public void run(){
            // Once the list has been closed, the runnable neither records nor reposts itself,
            // which ends the loop.
            if (mRecordListID != -1){

                onRecordNewReadingByApp();

                mRecordByAppCount++;
                notifyRecordByAppNotification("", mRecordByAppCount);

                Bundle bundle;

                bundle = new Bundle();
                bundle.putLong(DMMDevice.BUNDLE_RECORDING_ID, mRecordListID);

                sendMessage(MSG_ON_RECORDING_NEW_READING_BY_APP, bundle);

                // Reposts the same runnable, so each run schedules the next one. For example, at
                // 2000 ms, readings come about 2 s, 4 s and 6 s after the start.
                mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
            }
        }
    }

    protected int getRecordingTypeOfRecordByApp(){
        return 0;
    }

    abstract protected void onRecordNewReadingByApp();

    private boolean isRecordByAppExecuting(){
        return mRecordByAppRunnable != null;
    }


    private class RepeatedDeviceActionRunnable implements Runnable{
        public void run(){
            onExecuteRepeatedDeviceAction();

            // Reposts only while the action is enabled, so calling disableRepeatedDeviceAction
            // from inside onExecuteRepeatedDeviceAction ends the loop.
            if (mRepeatedDeviceActionRunnable != null) {
                mRepeatedDeviceActionHandler.postDelayed(mRepeatedDeviceActionRunnable, mRepeatedDeviceActionInterval);
            }
        }
    }

    private void startWriteBluetoothName(final String bluetoothName){
        mBluetoothName = bluetoothName;

        // While the module is still transferring data, the call retries itself every 100 ms on the
        // main thread until the transfer ends. Meanwhile mBluetoothName holds the requested name.
        if (mBTModule.isDataTransferring()){
            Handler handler;

            handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(() -> startWriteBluetoothName(bluetoothName), 100);
        } else {
            // The OEM marker is swapped for the model's default name, and onBluetoothNameChanged
            // later reports that name.
            if (bluetoothName.equals(BUNDLE_USE_OEM_NAME)){
                mBluetoothName = getDefaultModelName();
            }

            mBTModule.startWriteBluetoothName(mBluetoothName);
        }
    }


    abstract protected String getDefaultModelName();


    void createNotificationBuilder(String notificationTitle) {
        // Notifications use the "DownloadID" channel. Each call builds a fresh builder, so actions
        // added to an earlier one are gone.
        mNotificationBuilder = new Notification.Builder(mContext, "DownloadID");

        mNotificationBuilder.setSmallIcon(R.mipmap.app_icon).setAutoCancel(false);

        makeNotificationOpenMainActivity();

        mNotificationBuilder.setContentTitle(notificationTitle);
    }

    private void makeNotificationOpenMainActivity(){
        if (mNotificationBuilder == null){
            return;
        } // End of if (mNotificationBuilder == null){

        Intent activityIntent;
        PendingIntent activityPendingIntent;

        activityIntent = new Intent(mContext, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags;

        // Android 12 and later require a mutability flag on every PendingIntent, so FLAG_IMMUTABLE
        // is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        } // End of if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

        // With FLAG_UPDATE_CURRENT, a later notification using the same ID replaces the extras of
        // this intent.
        activityPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, activityIntent, flags);

        mNotificationBuilder.setContentIntent(activityPendingIntent);
    }

    void addCancelButtonToNotification(int cancelMsg) {
        if (mNotificationBuilder == null){
            return;
        } // End of if (mNotificationBuilder == null){

        String deviceAddress;
        Message message;
        Bundle bundle;

        // The Cancel action sends BLEService a Message carrying cancelMsg and the device address
        // through a service PendingIntent. mBluetoothGatt must be set, because its device supplies
        // the address.
        deviceAddress = mBluetoothGatt.getDevice().getAddress();

        message = Message.obtain(null, cancelMsg, 0, 0);

        bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, deviceAddress);

        message.setData(bundle);

        Intent serviceIntent;

        serviceIntent = new Intent(mContext, BLEService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        serviceIntent.putExtra("ExtraDeviceAddress", deviceAddress);
        serviceIntent.putExtra("ExtraMessage", message);

        int flags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        } // End of if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

        PendingIntent servicePendingIntent = PendingIntent.getService(mContext, mNotificationID, serviceIntent, flags);
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(mContext, android.R.drawable.ic_notification_clear_all), mContext.getString(android.R.string.cancel), servicePendingIntent).build();

        mNotificationBuilder.addAction(action);
    }

    void notifyDownloadNotification(String message, int max, int progress){
        if (mNotificationBuilder == null){
            return;
        } // End of if (mNotificationBuilder == null){

        String notificationText = mRecordListName;

        if (mRecordListID != -1) {
            // The ID follows the open list, so updates replace that list's own notification.
            mNotificationID = (int) mRecordListID;
        } // End of if (mRecordListID != -1){

        if (message != null && message.length() > 0) {
            notificationText += ("\n" + message);
        } // End of if (message != null && message.length() > 0){

        // For example, max 200 and progress 50 add a "50 / 200" line. Without a list name, message
        // or max, the text is just the list name.
        if (max > 0) {
            notificationText += ("\n" + progress + " / " + max);
        } // if (max > 0){

        mNotificationBuilder.setContentText(notificationText);

        // max chooses the bar: -1 only sets auto-cancel; 0 shows an indeterminate bar that
        // auto-cancels; above 0 shows a determinate bar that stays. Values below -1 change only
        // the text.
        if (max == -1){
            mNotificationBuilder.setAutoCancel(true);
        } else{
            if (max == 0) {
                mNotificationBuilder.setProgress(0, 0, true).setAutoCancel(true);
            } else if (max > 0) {
                mNotificationBuilder.setProgress(max, progress, false).setAutoCancel(false);
            }
        } // End of if (max == -1){

        NotificationManager notificationManager;
        notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(mNotificationID, mNotificationBuilder.build());
    }

    protected void createRecordByAppNotification() {
        // The new list's ID is this notification's ID and the request code of its intents, so
        // another device's recording notification does not replace their extras.
        mNotificationID = (int) mRecordListID;
        createNotificationBuilder(mContext.getString(R.string.recording_readings));

        makeNotificationOpenMainActivity();

        // The Cancel button sends MSG_STOP_RECORDING_BY_APP, which handleMessage routes to
        // stopRecordByApp.
        addCancelButtonToNotification(DMMDevice.MSG_STOP_RECORDING_BY_APP);
    }

    protected void notifyRecordByAppNotification(String message, int readingCount) {
        if (mNotificationBuilder == null){
            return;
        } // End of if (mNotificationBuilder == null){

        String notificationMsg = "";

        if (mRecordListID != -1) {
            mNotificationID = (int) mRecordListID;
        } // End of if (mRecordListID != -1){

        if (message != null && message.length() > 0) {
            notificationMsg = message + "\n";
        } // End of if (message != null && message.length() > 0){

        // The format string takes the start time and then the reading count; the list name goes on
        // its own last line.
        notificationMsg += String.format(mContext.getString(R.string.record_by_app_notification_msg), mRecordByAppStartTime, readingCount);
        notificationMsg += ("\n" + mRecordListName);

        mNotificationBuilder.setContentText(notificationMsg);

        NotificationManager notificationManager;
        notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(mNotificationID, mNotificationBuilder.build());
    }

    void cancelNotification(){
        NotificationManager notificationManager;

        notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification under the current ID and drops the builder, so later notify
        // calls return early until a new builder is made.
        notificationManager.cancel(mNotificationID);

        mNotificationBuilder = null;
    }

    abstract protected void onExecuteRepeatedDeviceAction();

    protected void enableRepeatedDeviceAction(){
        if (mRepeatedDeviceActionRunnable == null) {
            mRepeatedDeviceActionRunnable = new RepeatedDeviceActionRunnable();
        } // End of if (mRepeatedDeviceActionRunnable == null) {

        // Each call posts the runnable again, and every posted copy reposts itself, so calls
        // should alternate with disableRepeatedDeviceAction.
        mRepeatedDeviceActionHandler.postDelayed(mRepeatedDeviceActionRunnable, mRepeatedDeviceActionInterval);
    }

    protected void disableRepeatedDeviceAction(){
        if (mRepeatedDeviceActionRunnable != null) {
            // removeCallbacks drops every pending post of the runnable, and clearing the field
            // stops a run already in progress from reposting.
            mRepeatedDeviceActionHandler.removeCallbacks(mRepeatedDeviceActionRunnable);
            mRepeatedDeviceActionRunnable = null;
        } // End of if (mRepeatedDeviceActionRunnable != null) {
    }

}
