/*
 * Base for BLE serial-module drivers. Each subclass sets the service and read/write characteristic
 * UUIDs, checks a connected BluetoothGatt in createBTModule, and then receives the GATT callbacks
 * that its owner forwards. The shared flags control sending: writeData only writes while
 * mTransmissionAvailable is true, which subclasses set once notification setup is confirmed, and
 * it raises mDataTransferring. setCharacteristicNotification is the two-step subscription that all
 * three drivers call from their check.
 */
package com.sylavo.lib.ble.btmodule;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public abstract class BTModule {
    /**
     * Client Characteristic Configuration descriptor. Writing it makes the remote side start or
     * stop sending notifications for its characteristic.
     */
    public static final UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Defaults only. Each driver constructor overwrites the service, read and write UUIDs before
     * createBTModule looks them up.
     */
    public UUID UUID_CUSTOM_SERVICE =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    protected UUID UUID_CUSTOM_READ_CHARACTERISTIC  = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    protected UUID UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Subclasses set this once the receive subscription is confirmed. writeData refuses to send
     * while it is false.
     */
    protected boolean mTransmissionAvailable = false;
    /**
     * writeData raises this, and within this class only setDataTransferring lowers it.
     */
    protected boolean mDataTransferring = false;

    protected BluetoothGatt mBluetoothGatt;
    protected BluetoothGattCharacteristic customReadCharacteristic;
    protected BluetoothGattCharacteristic customWriteCharacteristic;

    protected BTModuleCallback mCallback;
    protected byte[] mReceivedData;

    public void setCallback(BTModuleCallback callback) {
        mCallback = callback;
    }

    public boolean isTransmissionAvailable() {
        return mTransmissionAvailable;
    }

    public boolean isDataTransferring() {
        return mDataTransferring;
    }

    public void setDataTransferring(boolean dataTransferring) {
        mDataTransferring = dataTransferring;
    }

    /**
     * Returns false without writing when no write characteristic was kept or transmission is
     * closed. A true result means the write was handed to the GATT, not that it completed.
     */
    public boolean writeData(byte[] data) {
        if (customWriteCharacteristic != null && mTransmissionAvailable) {
            customWriteCharacteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
            setDataTransferring(true);

            return true;
        }

        return false;
    }

    /**
     * Subscribing takes two steps: first the local flag on the GATT, then a write of the CCC
     * descriptor with the enable or disable value. The return value only says whether the
     * descriptor write was started. Its completion arrives later through onGattDescriptorWrite,
     * and that is where drivers react.
     */
    public boolean setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        BluetoothGattCharacteristic characteristic =
                mBluetoothGatt.getService(serviceUUID).getCharacteristic(characteristicUUID);

        if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled) == false)
            return false;

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    public abstract boolean isDeviceNameModificationSupported();
    public abstract boolean createBTModule(BluetoothGatt btGatt, BTModuleCallback callback);
    public abstract boolean startWriteBluetoothName(String deviceName);
    public abstract void onGattDisconnected();
    public abstract void onGattServicesDiscovered();
    public abstract void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic);
    public abstract void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    public abstract void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic);
    public abstract void onGattDescriptorWrite(BluetoothGattDescriptor descriptor);
    public abstract void processCharacteristic(BluetoothGattCharacteristic characteristic);
}
