package com.sylavo.lib.ble;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <code>BLEService</code> is the service class that manages the connection to BLE devices.
 * <p>
 * To connect to a BLE device, <code>MSG_CONNECT_DEVICE</code> message is sent to the service.
 * This message must provide 2 parameters :
 * <ul>
 *     <li>The device's address</li>
 *     <li>The name of the device's class</li>
 * </ul>
 * </p>
 * <p>
 * If a device with the same address is already known, <code>BLEService</code> reuses the
 * existing <code>BTDevice</code> object instead of creating a new one.
 * </p>
 * <p>
 * Once a BLE device is no longer used, a message <code>MSG_DISCONNECT_DEVICE</code> is sent
 * to <code>BLEService</code> to request disconnection.
 * </p>
 * <p>
 * After all the devices are disconnected, this service is terminated unless it is scanning
 * continuously.
 * </p>
 *
 */

public class BLEService extends Service implements BLEScanner.BLEScannerCallback {

    private static final String TAG = BLEService.class.getSimpleName();

    // Messages from client.
    public static final int MSG_SERVICE_BOUND               = 0x0101;
    public static final int MSG_INITIALIZE_BLE              = 0x0102;
    public static final int MSG_CONNECT_DEVICE              = 0x0103;
    public static final int MSG_CONNECT_DEVICE_BACKGROUND   = 0x0104;
    public static final int MSG_DISCONNECT_DEVICE           = 0x0105;
    public static final int MSG_DISCONNECT_ALL_FOREGROUND_DEVICE   = 0x0106;
    public static final int MSG_DISCONNECT_ALL_DEVICE       = 0x0107;
    public static final int MSG_GET_DEVICE_CONNECTED        = 0x0108;
    public static final int MSG_ACTIVATE_SCAN               = 0x0301;
    public static final int MSG_ACTIVATE_CONTINUOUS_SCAN    = 0X0302;
    public static final int MSG_STOP_SCAN                   = 0x0303;
    public static final int MSG_STOP_CONTINUOUS_SCAN        = 0x0304;

    // Messages send to client
    public static final int MSG_INITIALIZE_FAILURE          = 0x0201;
    public static final int MSG_CONNECT_FAILURE             = 0x0202;
    public static final int MSG_DEVICE_CONNECTED_LIST       = 0x0203;
    public static final int MSG_BLUETOOTH_ENABLED           = 0x0204;
    public static final int MSG_BLUETOOTH_DISABLED          = 0x0205;
    public static final int MSG_PERMISSION_DENIED           = 0x0206;

    public static final int MSG_REMOTE_DEVICE_FOUND         = 0x0401;
    public static final int MSG_DEVICE_DISAPPEAR            = 0x0402;

    // Bundle attributes
    public static final String BUNDLE_DEVICE_ADDRESS        = "BTDeviceAddress";
    public static final String BUNDLE_BTDEVICE_CLASS_NAME   = "BTDeviceClassName";
    public static final String BUNDLE_DEVICE_NAME           = "BTDeviceName";
    public static final String BUNDLE_TARGET_SERVICE_ARRAY  = "BLETargetedServiceArray";
    public static final String BUNDLE_DEVICE_ALIAS_NAME     = "BTDeviceAliasName";

    // Intent attribute
    public static final String EXTRA_MESSAGE = "ExtraMessage";
    public static final String EXTRA_DEVICE_ADDRESS         = "ExtraDeviceAddress";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BLEScanner mBLEScanner;

    private String[] mUUIDString;
    private String[] mScannerUUIDString;
    private boolean mScanContinuously = false;

    private final ScannedDeviceList mScannedDeviceList = new ScannedDeviceList();

    private ArrayList<BTDevice> mBTDeviceArray;

    /**
     * Tracks devices seen during the current scan session so that their disappearance can be
     * reported. Each entry's mFoundPreviously is set at the end of every scan window and cleared
     * by any new sighting. Entries still set at the next window end count as gone.
     */
    private class ScannedDeviceList {
        private final ArrayList<ScannedDeviceInfo> mScannedDevices = new ArrayList<>();

        // Return true if the device is not in the list yet.
        boolean addScannedDevice(String addr) {
            boolean result = false;

            for (ScannedDeviceInfo devInfo : mScannedDevices) {
                if (devInfo.mDeviceAddress.equals(addr)) {
                    devInfo.mFoundPreviously = false;
                    return false;
                }
            }

            // Returns true for any unknown address, but records the address only while scanning. A
            // sighting outside a scan window is therefore reported as new every time.
            if (mBLEScanner.isScanning()) {
                ScannedDeviceInfo newDevice = new ScannedDeviceInfo(addr);
                mScannedDevices.add(newDevice);
            }
            result = true;

            return result;
        }

        /**
         * Removes and returns the addresses not seen since the last setFoundPreviouslyFlag call.
         * It must run before that call, or every entry would be treated as missing.
         */
        ArrayList<String> removeDeviceFoundPreviously() {
            ArrayList<String> deviceList = new ArrayList<>();
            Iterator<ScannedDeviceInfo> iterator = mScannedDevices.iterator();
            while (iterator.hasNext())
            {
                ScannedDeviceInfo info = iterator.next();
                if (info.mFoundPreviously) {
                    deviceList.add(info.mDeviceAddress);
                    iterator.remove();
                }
            }

            return deviceList;
        }

        void removeDevice(String addr) {
            Iterator<ScannedDeviceInfo> iterator = mScannedDevices.iterator();
            while (iterator.hasNext())
            {
                ScannedDeviceInfo info = iterator.next();
                if (info.mDeviceAddress.equals(addr)) {
                    iterator.remove();
                }
            }
        }

        void removeAll() {
            mScannedDevices.clear();
        }

        void setFoundPreviouslyFlag() {
            Iterator<ScannedDeviceInfo> iterator = mScannedDevices.iterator();
            while (iterator.hasNext())
            {
                ScannedDeviceInfo info = iterator.next();
                info.mFoundPreviously = true;
            }
        }

        private class ScannedDeviceInfo {
            String mDeviceAddress;
            boolean mFoundPreviously;

            ScannedDeviceInfo(String addr) {
                mDeviceAddress = addr;
                mFoundPreviously = false;
            }

            /**
             * Two entries are equal when their addresses match. A null argument or a null address
             * yields false through the caught NullPointerException.
             */
            @Override
            public boolean equals(Object obj) {
                try {
                    ScannedDeviceInfo objDevice = (ScannedDeviceInfo) obj;
                    return mDeviceAddress.equals(objDevice.mDeviceAddress);
                }
                catch (java.lang.NullPointerException nullPointerException) {
                    return false;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (mBTDeviceArray == null) {
            mBTDeviceArray = new ArrayList<>();
        }

        // The check reposts itself every 500 ms for the whole service lifetime, until onDestroy.
        startConnectionCheck();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateListener, filter);
    }

    /**
     * BLEService can be started by Activity to disconnect the specified device.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (null != intent) {
                // Get device's address from intent.
                String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
                // Only intents that carry a device address are forwarded. The parcelled Message
                // goes through mMessenger, so it is handled on the same handler, in order with
                // client messages.
                if (deviceAddress != null) {
                    // Get message that will be sent to service.
                    Message message = intent.getParcelableExtra(EXTRA_MESSAGE);

                    // Send the message to service.
                    mMessenger.send(message);
                }
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopConnectionCheck();
        // A running scan is stopped, so the scanner calls back into this service no more.
        if (mBLEScanner != null) mBLEScanner.stopScanningBLEDevice(true);

        if (mBTDeviceArray != null) {
            for (BTDevice btDevice : mBTDeviceArray) {
                // Invoke all disconnection anyway. If it isn't connected, no harm needs to be operated.
                btDevice.disconnectBTDevice();
            }
            // Nulled after every device is disconnected, so lookups by address find nothing during
            // teardown.
            mBTDeviceArray = null;
        }

        unregisterReceiver(mBluetoothStateListener);

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager and adapter are cached, so repeated calls are cheap. False means no
            // Bluetooth service or adapter is available.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device. A failure is reported to
     * the client with MSG_CONNECT_FAILURE.
     *
     * @param address           The device address of the destination device.
     * @param replyMessenger    The messenger that will receive reply from remote device.
     * @param btDeviceClassName The name of the BTDevice class to instantiate.
     */
    public void connect(String address, Messenger replyMessenger, String btDeviceClassName) {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter not initialized.");
            if (!initialize()) {
                sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
                return;
            }
        }

        if (!mBluetoothAdapter.isEnabled()) {
            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
            return;
        }

        // Device try to connect will not be searched anymore.
        stopScan();
        // Removing the address keeps it from being reported as disappeared. With continuous
        // scanning, the stopScan above only pauses the cycle, and scanning resumes 1 s later.
        mScannedDeviceList.removeDevice(address);

        // Get device from the address.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_DEVICE_ADDRESS, address);
        BluetoothDevice bleDevice;

        try {
            // Throws IllegalArgumentException for a malformed address, including one with
            // lowercase hex digits. The bundle already holds the address for the failure reply.
            bleDevice = mBluetoothAdapter.getRemoteDevice(address);
        }
        catch (IllegalArgumentException e) {
            Log.e(BLEService.TAG, "Address is invalid.");
            sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
            return;
        }

        // Proceed the connection.
        BTDevice device = findBTDeviceByAddress(address);
        if (device == null) {
            // Create a new BTDevice object
            try {
                // The named class must extend BTDevice and have an accessible no-argument
                // constructor.
                Class<?> btDeviceClass = Class.forName(btDeviceClassName);
                device = (BTDevice) btDeviceClass.newInstance();
                mBTDeviceArray.add(device);
            }
            catch (ClassNotFoundException e) {
                Log.e(BLEService.TAG, "BTDevice Class is not found. Can't create BTDevice object.");
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            }
            catch (InstantiationException e) {
                e.printStackTrace();
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            }
        }

        // Notify the device of the upcoming connection operation.
        if (!device.connectBTDevice(this, bleDevice, replyMessenger, mBTDeviceCallback)) {
            // Forget the device and report the failure with its address.
            mBTDeviceArray.remove(device);
            // A failed connect also forgets a reused device, not only a newly created one.
            sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
        }
    }


    /**
     * Disconnect a device with the device address.
     *
     * @param address       The address of the device want to disconnect.
     */
    public void disconnect(String address) {
        BTDevice device = findBTDeviceByAddress(address);
        if (device != null) {
            Log.i(TAG, "Disconnecting BT Device.");
            device.disconnectBTDevice();
            mBTDeviceArray.remove(device);
        }

        // The service stays alive with no devices only while scanning continuously. This check
        // runs even when the address was not known.
        if ((mBTDeviceArray.size() == 0) && (!mScanContinuously)) {
            stopSelf();
        }
    }

    public void disconnectForeground() {
        Iterator<BTDevice> iterator = mBTDeviceArray.iterator();

        while (iterator.hasNext()) {
            BTDevice btDevice = iterator.next();
            if (!btDevice.isBackgroundDevice()) {
                // Removing through the iterator is what allows the list to change while it is
                // being walked. Background devices are kept.
                iterator.remove();
                btDevice.disconnectBTDevice();
            }
        }

        if ((mBTDeviceArray.size() == 0) && (!mScanContinuously)) {
            stopSelf();
        }
    }

    public void disconnectAll() {
        // Always takes the head, because each pass removes it. Afterwards the service stops unless
        // scanning continuously, even when no device was connected.
        while (mBTDeviceArray.size() != 0) {
            BTDevice btDevice = mBTDeviceArray.get(0);
            btDevice.disconnectBTDevice();
            mBTDeviceArray.remove(btDevice);
        }

        if (!mScanContinuously) {
            stopSelf();
        }
    }

    private BTDevice findBTDeviceByAddress(String address) {
        if (address != null) {
            if (mBTDeviceArray != null) {
                for (BTDevice device : mBTDeviceArray) {
                    // Devices are matched by their GATT device address, using a case-sensitive
                    // comparison. Every tracked device must have a GATT object.
                    BluetoothDevice bleDevice = device.getBluetoothGatt().getDevice();
                    if (bleDevice.getAddress().equals(address)) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    private static final int DEFAULT_CHECK_RESPONSE_INTERVAL = 500;
    private Runnable mConnectionRunnable;
    private final Handler mConnectionHandler = new Handler();

    private void startConnectionCheck() {
        // The guard keeps a single self-reposting chain. stopConnectionCheck nulls the field so
        // the chain can be started again.
        if (mConnectionRunnable == null) {
            // Create the new runnable
            mConnectionRunnable = new ConnectionRunnable();

            // Post the runnable on handler
            mConnectionHandler.postDelayed(mConnectionRunnable,
                    DEFAULT_CHECK_RESPONSE_INTERVAL);
        }
    }

    class ConnectionRunnable implements Runnable {
        @Override
        public void run() {
            for (BTDevice btDevice: mBTDeviceArray) {
                if (btDevice.isResponseTimeout()) {
                    // Timed-out devices are disconnected through the message queue instead of
                    // directly. Calling disconnect() here would remove from mBTDeviceArray while
                    // this loop iterates it.
                    Message message = Message.obtain(null, BLEService.MSG_DISCONNECT_DEVICE, 0, 0);
                    String address = btDevice.getBluetoothGatt().getDevice().getAddress();
                    Bundle args = new Bundle();
                    args.putString(BUNDLE_DEVICE_ADDRESS, address);
                    message.setData(args);
                    message.replyTo = null;
                    try {
                        mMessenger.send(message);
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Re-post the connection check runnable
            mConnectionHandler.postDelayed(mConnectionRunnable,
                    DEFAULT_CHECK_RESPONSE_INTERVAL);

        }
    }

    private void stopConnectionCheck() {
        if (mConnectionRunnable != null) {
            // Remove the current runnable
            mConnectionHandler.removeCallbacks(mConnectionRunnable);

            mConnectionRunnable = null;
        }
    }


    private final BroadcastReceiver mBluetoothStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_ON and STATE_TURNING_OFF are acted on; all other states are ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // Activate scan again if Bluetooth is turned on.
                    if (mScanContinuously) {
                        // Restarts with the last requested UUIDs.
                        startScan(mUUIDString);
                    }
                    sendServiceMessage(MSG_BLUETOOTH_ENABLED, null);
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Stop scanning and release all devices.
                    try {
                        // Stopped with stopOnly true, so no restart is queued. mBLEScanner is null
                        // if no scan was ever requested, hence the catch.
                        mBLEScanner.stopScanningBLEDevice(true);
                    }
                    catch (NullPointerException e) {
                        Log.i(TAG, e.toString());
                    }
                    disconnectAll();

                    sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
                    break;
            }
        }
    };

    /**
     * Holds the service weakly so that the binder, which can outlive the service, does not keep it
     * alive. Messages that arrive after the service is destroyed (its device list nulled) or
     * collected are dropped. Runs on the main thread, where the service is constructed.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<BLEService> mBLEServiceRef;

        IncomingHandler(BLEService service) {
            mBLEServiceRef = new WeakReference<>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            Bundle args = msg.getData();

            BLEService parent = mBLEServiceRef.get();
            if (null == parent || null == parent.mBTDeviceArray) {
                return;
            }

            switch (msg.what) {
                case BLEService.MSG_SERVICE_BOUND:
                    // Only one client is tracked, and a later bind replaces it. Replies sent
                    // before this message are dropped.
                    parent.mClientMessenger = msg.replyTo;
                    break;

                case BLEService.MSG_INITIALIZE_BLE:
                    if (!parent.initialize()) {
                        parent.sendServiceMessage(MSG_INITIALIZE_FAILURE, null);
                    }
                    break;

                case BLEService.MSG_CONNECT_DEVICE:
                    parent.connect(args.getString(BUNDLE_DEVICE_ADDRESS), msg.replyTo,
                            args.getString(BUNDLE_BTDEVICE_CLASS_NAME));
                    break;

                case BLEService.MSG_CONNECT_DEVICE_BACKGROUND:
                    parent.connect(args.getString(BUNDLE_DEVICE_ADDRESS), null,
                            args.getString(BUNDLE_BTDEVICE_CLASS_NAME));
                    break;

                case BLEService.MSG_DISCONNECT_DEVICE:
                    parent.disconnect(args.getString(BUNDLE_DEVICE_ADDRESS));
                    break;

                case BLEService.MSG_DISCONNECT_ALL_FOREGROUND_DEVICE:
                    parent.disconnectForeground();
                    break;

                case BLEService.MSG_DISCONNECT_ALL_DEVICE:
                    parent.disconnectAll();
                    break;

                case BLEService.MSG_GET_DEVICE_CONNECTED:
                    // The reply reuses the request bundle and adds the address list under
                    // BUNDLE_DEVICE_ADDRESS.
                    args.putStringArrayList(BLEService.BUNDLE_DEVICE_ADDRESS,
                            parent.getDeviceAddressList());
                    parent.sendServiceMessage(BLEService.MSG_DEVICE_CONNECTED_LIST, args);
                    break;

                case BLEService.MSG_ACTIVATE_SCAN:
                    /* pass through */
                case BLEService.MSG_ACTIVATE_CONTINUOUS_SCAN:
                    boolean scanContinuously = (msg.what == BLEService.MSG_ACTIVATE_CONTINUOUS_SCAN);
                    // Continuous mode makes the scan cycle restart after stopScan and keeps the
                    // service alive with no devices. The flag is set even when no bundle arrives
                    // and no scan starts.
                    parent.mScanContinuously = scanContinuously;
                    if (args != null) {
                        parent.mUUIDString = args.getStringArray(BLEService.BUNDLE_TARGET_SERVICE_ARRAY);
                        parent.startScan(parent.mUUIDString);
                    }
                    break;

                case BLEService.MSG_STOP_SCAN:
                    /* pass through */
                case BLEService.MSG_STOP_CONTINUOUS_SCAN:
                    // Disable continuous scanning
                    if (msg.what == BLEService.MSG_STOP_CONTINUOUS_SCAN) {
                        parent.mScanContinuously = false;
                    }
                    parent.stopScan();
                    break;

                default:
                    // Just delegate the message to the device.
                    if (args != null) {
                        // Any other message goes to the device named by its address. Messages
                        // without a known address are dropped.
                        String address = args.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
                        if (address != null) {
                            BTDevice device = parent.findBTDeviceByAddress(address);
                            if (device != null) {
                                device.handleMessage(msg);
                            }
                        }
                    }
                    break;

            }
        }
    }

    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private Messenger mClientMessenger;

    private final BTDeviceCallback mBTDeviceCallback = new BTDeviceCallback() {
        @Override
        public void onDisconnected(BTDevice btDevice) {
            BluetoothDevice device = btDevice.getBluetoothGatt().getDevice();
            BTDevice disconnectedDevice = findBTDeviceByAddress(device.getAddress());
            if (disconnectedDevice != null) {
                Log.i(TAG, "Disconnecting BT Device.");
                mBTDeviceArray.remove(disconnectedDevice);
            }
            // As in disconnect(), the service stays alive with no devices while scanning
            // continuously.
            if (((mBTDeviceArray == null) || (mBTDeviceArray.size() == 0)) && (!mScanContinuously)) {
                BLEService.this.stopSelf();
            }
        }
    };

    protected void sendServiceMessage(int messageType, Bundle args) {
        // Messages are dropped until a client has sent MSG_SERVICE_BOUND.
        if (null == mClientMessenger) {
            return;
        }

        Message message = Message.obtain(null, messageType, 0, 0);

        if (args != null) {
            message.setData(args);
        }

        try {
            mClientMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    ArrayList<String> getDeviceAddressList() {
        ArrayList<String> deviceAddressList = new ArrayList<>();

        for (BTDevice device : mBTDeviceArray) {
            BluetoothDevice bleDevice = device.getBluetoothGatt().getDevice();
            deviceAddressList.add(bleDevice.getAddress());
        }
        return deviceAddressList;
    }

    /**
     * Request a BLE scan filtered by the given service UUIDs. Once this function is called, the
     * client should expect MSG_REMOTE_DEVICE_FOUND and MSG_DEVICE_DISAPPEAR messages. Remember
     * to call stopScan() to turn off the scanning operation.
     */
    private void startScan(String[] uuidStrings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, scanning here requires both fine location and BLUETOOTH_SCAN.
            if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) ||
            !(checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN ) == PackageManager.PERMISSION_GRANTED)) {
                sendServiceMessage(MSG_PERMISSION_DENIED, null);
                return;
            }
        }

        if ((null != mBluetoothAdapter) && mBluetoothAdapter.isEnabled()) {
            if (mBLEScanner == null || !Arrays.equals(uuidStrings, mScannerUUIDString)) {
                // A scanner keeps the UUID filters it was created with, so other UUIDs stop it
                // and take a new one; the same UUIDs reuse it.
                if (mBLEScanner != null) mBLEScanner.stopScanningBLEDevice(true);
                mBLEScanner = new BLEScanner_Oreo(mBluetoothAdapter, this, uuidStrings);
                mScannerUUIDString = uuidStrings;
            }
            mBLEScanner.scanBLEDevice();
        }
        else {
            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
        }
    }

    /**
     * Stop the scan.
     */
    private void stopScan() {
        if (mBLEScanner == null) return;

        // Without BLUETOOTH_SCAN, the scan is left running and the device list is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED) {
            sendServiceMessage(MSG_PERMISSION_DENIED, null);
            return;
        }
        // With continuous scanning this only pauses, and the next cycle starts 1 s later.
        mBLEScanner.stopScanningBLEDevice(!mScanContinuously);

        // Clear the device list since a new scan will be activated.
        mScannedDeviceList.removeAll();
    }

    /**
     * Runs at the end of each 6 s scan window. For example, a device last seen at second 2 of a
     * window is flagged at second 6. If it is missed in the next window (seconds 7 to 13), it is
     * reported gone at second 13. The delay is therefore 7 to 13 s after the last sighting.
     */
    private void checkIfScannedDeviceExist() {
        if (!mBLEScanner.isScanning()) return; // Scanning has been stopped. No action can be taken.

        ArrayList<String> deviceList = mScannedDeviceList.removeDeviceFoundPreviously();
        for (String deviceAddr : deviceList) {
            Log.i(TAG, deviceAddr);
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_DEVICE_ADDRESS, deviceAddr);
            sendServiceMessage(MSG_DEVICE_DISAPPEAR, bundle);
        }

        mScannedDeviceList.setFoundPreviouslyFlag();
    }

    @Override
    public void onBLEStartToScan() {

    }

    @Override
    public void onBLEStopScanning() {
        checkIfScannedDeviceExist();
    }

    @Override
    public void onBLEFailure(BLEScanner.BLEState state) {
        if (state == BLEScanner.BLEState.BLEState_Disabled) {
            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
        }
    }

    @Override
    public void onBLEScanResult(BluetoothDevice device, int rssi) {
        // On Android 12 and later, reading the device name requires BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED) {
            sendServiceMessage(MSG_PERMISSION_DENIED, null);
            return;
        }

        String name = device.getName();
        if (rssi != 127){
            // A device is reported only on its first sighting in a scan session. It is reported
            // again after it has disappeared or after stopScan has cleared the list.
            if (mScannedDeviceList.addScannedDevice(device.getAddress())) {
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_DEVICE_NAME, name);
                bundle.putString(BUNDLE_DEVICE_ADDRESS, device.getAddress());

                sendServiceMessage(MSG_REMOTE_DEVICE_FOUND, bundle);
            }
        }
    }

}
