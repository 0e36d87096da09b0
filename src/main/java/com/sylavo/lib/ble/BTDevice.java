/*
 * Manages one GATT connection to a Bluetooth LE device and relays its events to a BTDeviceHandler
 * through a Messenger, plus an optional BTDeviceCallback that hears about disconnects.
 * connectBTDevice opens the connection with mGattCallback, whose methods dispatch to the protected
 * onGatt hooks; several hooks are empty here. Characteristic reads go through a queue: one read is
 * outstanding at a time, and each successful result starts the next. On Android 12 and later most
 * methods that touch the GATT first check the BLUETOOTH_CONNECT permission and do nothing, or
 * return false or null, when it is missing.
 */
package com.sylavo.lib.ble;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * The base class for Bluetooth devices. It controls the connection with the Bluetooth device
 * and handles the classical Event such as onServicesDiscovered or onCharacteristic...
 */
public class BTDevice {

    private static final String TAG = "BTDevice";

    /** For the connection state.
        STATE_DISCONNECTED: Default state and not connected.
        STATE_CONNECTING: A connection to the Bluetooth device has been requested.
        STATE_CONNECTED: Connected to the Bluetooth device.
    */
    protected static final int STATE_DISCONNECTED = 0;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2 ;

    /**
     * QUEUE_READING means a readCharacteristic request has been issued and its result not yet
     * handled; StartToReadCharacteristic issues a new read only in QUEUE_STOP.
     */
    protected static final int QUEUE_STOP = 0;
    protected static final int QUEUE_READING = 1;

    /**
     * Client Characteristic Configuration descriptor, whose written value turns notifications or
     * indications on or off.
     */
    public final static UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /*
     * Messenger of the BTDeviceHandler that receives the messages of this device.
     */
    protected Messenger mBTDeviceHandlerMessenger;

    /*
     * Message codes handled by handleMessage().
     */
    public static final int MSG_REPORT_SENT_PACKET = 4104;
    public static final int MSG_REPORT_RECEIVED_PACKET = 4105;

    /*
     * Message codes sent to BTDeviceHandler.
     */
    public static final int MSG_ON_DEVICE_CONNECTED = 4353;
    public static final int MSG_ON_DEVICE_DISCONNECTED = 4354;
    public static final int MSG_ON_SERVICE_DISCOVERED = 4355;
    public static final int MSG_ON_CHARACTERISTIC_READ = 4356;
    public static final int MSG_ON_CHARACTERISTIC_WRITE = 4357;
    public static final int MSG_ON_DESCRIPTOR_READ = 4358;
    public static final int MSG_ON_DESCRIPTOR_WRITE = 4359;
    public static final int MSG_ON_PACKET_SENT = 4360;
    public static final int MSG_ON_PACKET_RECEIVED = 4361;
    /**
     * Its Bundle carries BUNDLE_ERROR_MESSAGE as built by onGattErrorOccurred.
     */
    public static final int MSG_ON_ERROR_OCCURRED = 8193;

    /*
     * Constants for Bundle key values for communication with BTDeviceHandler
     */
    public static final String BUNDLE_PACKET_BYTE_ARRAY = "PacketByte";
    public static final String BUNDLE_ERROR_MESSAGE = "ErrorMessage";

    /**
     * Null before the first connect and after onGattDisconnected; on each new connection attempt
     * the previous one is closed and replaced.
     */
    protected BluetoothGatt mBluetoothGatt;

    /**
     * Reset to QUEUE_STOP on disconnect, in disconnectBTDevice and when a successful read result
     * arrives.
     */
    protected int mReadQueueState = QUEUE_STOP;

    /**
     * Set once a successful discovery has been reported; while true, further successful
     * discoveries are not reported again. Cleared on disconnect.
     */
    private boolean bServiceDiscovered = false;

    /**
     * Becomes CONNECTING in connectBTDevice, CONNECTED in onDeviceConnected and DISCONNECTED in
     * onGattDisconnected.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Characteristics waiting to be read, oldest first; cleared whenever the device disconnects.
     */
    private final Queue<BluetoothGattCharacteristic> readQueue = new ArrayDeque<>();

    /**
     * Turned on by handleMessage and never turned off in this class; read through
     * isPacketSentReportActivated and isPacketReceivedReportActivated.
     */
    protected boolean mIsReportSentPacket = false;
    protected boolean mIsReportReceivedPacket = false;

    /**
     * Stored by each connectBTDevice that passes the permission check; later permission checks
     * treat a null context as no permission.
     */
    protected Context mContext;

    /**
     * Used here only to report disconnects; may be null.
     */
    protected BTDeviceCallback mBTDeviceCallback;

    /**
     * Initiates a connection to a GATT server hosted on the Bluetooth LE device.
     *
     * @param device The remote device to connect to.
     * @param bTDeviceCallback The implementation of BTDeviceCallback, which provides several
     *                         callback methods from BTDevice.
     * @param bTDeviceHandlerMessenger The BTDeviceHandler Messenger for communication of messages.
     */
    public boolean connectBTDevice(Context context, BluetoothDevice device,
                                   Messenger bTDeviceHandlerMessenger,
                                   BTDeviceCallback bTDeviceCallback) {
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // Without BLUETOOTH_CONNECT on Android 12 and later, nothing is stored and false is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        mContext = context;

        // Already connected: reuse the connection if it is the same device.
        if (mConnectionState == STATE_CONNECTED && mBluetoothGatt != null) {
            // The connected message is sent again, now to the new messenger, without opening a new
            // GATT.
            if (mBluetoothGatt.getDevice().getAddress().equals(device.getAddress())) {
                mBTDeviceCallback = bTDeviceCallback;
                mBTDeviceHandlerMessenger = bTDeviceHandlerMessenger;
                onDeviceConnected();
                return true;
            } else {
                Log.w(TAG, "The target address is different from the address that has " +
                        "been connected.");
                // A connection to the other device can start only after onGattDisconnected has set
                // the state to disconnected; until then repeated calls take this branch again.
                disconnectBTDevice();
                return false;
            }
        }

        // Callback and messenger are set before connectGatt because the GATT callbacks report
        // through them. A connection still being made is closed, so its callbacks end.
        mBTDeviceCallback = bTDeviceCallback;
        mBTDeviceHandlerMessenger = bTDeviceHandlerMessenger;
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        // autoConnect is false, so the platform makes a direct connection attempt; the outcome
        // arrives later in mGattCallback.onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.i(TAG, "Trying to create a new connection.");
        // Returning true means only that the attempt started, not that the device is connected.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnectBTDevice() {
        if (mBluetoothGatt != null) {

            // Without the permission or a context the disconnect is skipped, but the read queue is
            // still reset below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mContext != null && ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    mBluetoothGatt.disconnect();
                }
            } else {
                mBluetoothGatt.disconnect();
            }
        }
        // Reset at once rather than in onGattDisconnected, so a read result still in flight finds
        // an empty queue and issues nothing more.
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
    }

    /**
     * True only while the messenger is null, as before the first connectBTDevice or when null was
     * passed to it.
     */
    public boolean isUIClientUnbound() { return mBTDeviceHandlerMessenger == null; }

    public final BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Read by onServicesDiscovered so that the same discovery is not reported twice.
     */
    protected boolean isRequiredServiceDiscovered() {
        return bServiceDiscovered;
    }

    protected void setDiscoveredServiceFlag(boolean discoveredFlag) {
        bServiceDiscovered = discoveredFlag;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Queues one characteristic and starts reading if no read is outstanding; otherwise it waits
     * for the current read's result.
     */
    protected void pushReadCharacteristicQueue(BluetoothGattCharacteristic c) {
        readQueue.add(c);
        StartToReadCharacteristic();
    }

    /**
     * Appends all of q in its iteration order; q itself is left unchanged.
     */
    protected void pushReadCharacteristicQueue(Queue<BluetoothGattCharacteristic> q) {
        readQueue.addAll(q);
        StartToReadCharacteristic();
    }

    /**
     * Issues at most one read. A characteristic whose read cannot be started (readCharacteristic
     * returns false) is dropped and the next is tried: with queue [A, B] where A cannot be read, A
     * is discarded, B is requested and the state becomes QUEUE_READING. With an empty queue the
     * state stays QUEUE_STOP.
     */
    protected void StartToReadCharacteristic() {

        // Without permission the queue is kept as it is, to be tried again on the next push or
        // read result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null || ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // A read is already outstanding; its result calls this method again through
        // onGattCharacteristicRead.
        if (mReadQueueState != QUEUE_STOP) return;
        // Skip characteristics whose read request could not be started.
        do {
            if (readQueue.size() == 0) return;
        } while (!mBluetoothGatt.readCharacteristic(readQueue.poll()));
        mReadQueueState = QUEUE_READING;
    }

    protected void sendMessage(int msgWhat) {
        sendMessage(msgWhat, null);
    }

    /**
     * Does nothing when no messenger is set; a null bundle is passed to setData as is.
     */
    protected void sendMessage(int msgWhat, Bundle bundle) {
        if (mBTDeviceHandlerMessenger == null) return;
        // arg1 and arg2 are unused and set to 0; the payload travels only in the data Bundle.
        Message msg = Message.obtain(null, msgWhat, 0, 0);
        try {
            msg.setData(bundle);
            mBTDeviceHandlerMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each report code turns its flag on for good; other codes are ignored.
     */
    public void handleMessage(Message m) {
        switch (m.what) {
            case BTDevice.MSG_REPORT_SENT_PACKET:
                mIsReportSentPacket = true;
                break;
            case BTDevice.MSG_REPORT_RECEIVED_PACKET:
                mIsReportReceivedPacket = true;
                break;
        }
    }

    /**
     * Marks the device connected and sends MSG_ON_DEVICE_CONNECTED with the device name under
     * BUNDLE_DEVICE_NAME, both for a fresh GATT connection and when connectBTDevice reuses one.
     * Without permission the state stays as it was and nothing is sent.
     */
    protected void onDeviceConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null || ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        Bundle b = new Bundle();
        b.putString(BLEService.BUNDLE_DEVICE_NAME, mBluetoothGatt.getDevice().getName());
        mConnectionState = STATE_CONNECTED;
        sendMessage(MSG_ON_DEVICE_CONNECTED, b);
    }

    /**
     * The connected message goes out before service discovery starts, so the handler sees
     * MSG_ON_DEVICE_CONNECTED before MSG_ON_SERVICE_DISCOVERED.
     */
    protected void onGattConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null || ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onDeviceConnected();
        // Attempts to discover services after successful connection.
        mBluetoothGatt.discoverServices();
    }

    /**
     * The flag, state and read queue are reset before listeners are notified, so they see the
     * disconnected state; a read in flight never completes. GATT is closed only after the
     * callbacks, and the reference is then dropped so the next connect opens a new GATT.
     */
    protected void onGattDisconnected() {
        setDiscoveredServiceFlag(false);
        mConnectionState = STATE_DISCONNECTED;
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
        sendMessage(BTDevice.MSG_ON_DEVICE_DISCONNECTED);
        if (mBTDeviceCallback != null) mBTDeviceCallback.onDisconnected(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext != null && ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                mBluetoothGatt.close();
            }
        } else {
            mBluetoothGatt.close();
        }

        mBluetoothGatt = null;
    }

    /**
     * The flag is set here so that a later successful discovery result is filtered out in
     * onServicesDiscovered.
     */
    protected void onGattServicesDiscovered() {
        setDiscoveredServiceFlag(true);
        sendMessage(BTDevice.MSG_ON_SERVICE_DISCOVERED);
    }

    /**
     * An override that does not call this keeps mReadQueueState at QUEUE_READING, and no further
     * queued read is issued.
     */
    protected void onGattCharacteristicRead(BluetoothGattCharacteristic c) {
        mReadQueueState = QUEUE_STOP;
        StartToReadCharacteristic();
    }

    /**
     * Empty here, like the write and descriptor hooks below; a subclass overrides them to act on
     * the values.
     */
    protected void onGattCharacteristicChanged(BluetoothGattCharacteristic c) {
    }

    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic c) {
    }

    protected void onGattDescriptorRead(BluetoothGattDescriptor d) {
    }

    protected void onGattDescriptorWrite(BluetoothGattDescriptor d) {
    }

    /**
     * Example: a failed read of a characteristic with status 5 sends "onCharacteristicRead error:
     * <uuid>, error code: 5." and then disconnects, which leads to onGattDisconnected and its
     * cleanup. The message is sent even when the permission check stops the disconnect.
     */
    protected void onGattErrorOccurred(String target, int errorCode, String message) {
        Bundle b = new Bundle();
        b.putString(BTDevice.BUNDLE_ERROR_MESSAGE,
                String.format(Locale.getDefault(),"%s: %s, error code: %d.",
                message, target, errorCode));
        sendMessage(BTDevice.MSG_ON_ERROR_OCCURRED, b);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null || ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Get Bluetooth device address of the connected device.
     */
    public String getDeviceAddress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null || ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }

        if (mConnectionState == STATE_CONNECTED && mBluetoothGatt != null) {
            return mBluetoothGatt.getDevice().getAddress();
        }
        return null;
    }

    /**
     * Returns false here; a subclass may override it.
     */
    public boolean isResponseTimeout() {
        return false;
    }

    /**
     * Returns false here; a subclass may override it.
     */
    public boolean isBackgroundDevice() {
        return false;
    }

    public boolean isPacketSentReportActivated() {
        return mIsReportSentPacket;
    }

    public boolean isPacketReceivedReportActivated() {
        return mIsReportReceivedPacket;
    }

    /**
     * Sends the raw bytes under BUNDLE_PACKET_BYTE_ARRAY; it does not itself check whether
     * sent-packet reporting is on.
     */
    public void reportPacketSent(byte[] data) {
        Bundle b = new Bundle();
        b.putByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY, data);
        sendMessage(BTDevice.MSG_ON_PACKET_SENT, b);
    }

    public void reportPacketReceived(byte[] data) {
        Bundle b = new Bundle();
        b.putByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY, data);
        sendMessage(BTDevice.MSG_ON_PACKET_RECEIVED, b);
    }

    /**
     * Translates platform GATT callbacks into the onGatt hooks; each failing status goes to
     * onGattErrorOccurred, which reports it and disconnects.
     */
    protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status is not examined; only the new state decides, and intermediate states such
            // as connecting or disconnecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onGattConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onGattDisconnected();
                Log.i(TAG, "onConnectionStateChange, State: STATE_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A repeated successful discovery is ignored until a disconnect clears the flag.
                if (!bServiceDiscovered) {
                    onGattServicesDiscovered();
                }
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                onGattErrorOccurred(gatt.getDevice().getAddress(), status,
                        "onServicesDiscovered error");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic c, int status) {
            // A failed read does not advance the queue; mReadQueueState stays QUEUE_READING until
            // the disconnect that follows resets it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattCharacteristicRead(c);
            } else {
                Log.e(TAG, "onCharacteristicRead received: " + status);
                onGattErrorOccurred(c.getUuid().toString(), status,
                        "onCharacteristicRead error");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Carries no status, so every change is forwarded.
            onGattCharacteristicChanged(c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattCharacteristicWrite(c);
            } else {
                Log.e(TAG, "onCharacteristicWrite error: " + status);
                onGattErrorOccurred(c.getUuid().toString(), status,
                        "onCharacteristicWrite error");
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattDescriptorRead(d);
            } else {
                Log.e(TAG, "onDescriptorRead error: " + status);
                onGattErrorOccurred(d.getUuid().toString(), status,
                        "onDescriptorRead error");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The written value is compared with the three standard configuration values only
                // for logging; any other value is still passed on.
                final byte[] descriptorValue = d.getValue();
                if (Arrays.equals(descriptorValue,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Log.i(TAG, "The notification of Descriptor is enabled.");
                } else if (Arrays.equals(descriptorValue,
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    Log.i(TAG, "The indication of Descriptor is enabled.");
                } else if (Arrays.equals(descriptorValue,
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    Log.i(TAG, "The notification and indication are disabled.");
                }

                onGattDescriptorWrite(d);
            } else {
                Log.e(TAG, "onDescriptorWrite error: " + status);
                onGattErrorOccurred(d.getUuid().toString(), status,
                        "onDescriptorWrite error");
            }
        }
    };
}
