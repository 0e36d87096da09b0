/*
 * Driver for a module with service 0000ffb0, where one characteristic, 0000ffb2, is used both to
 * receive and to send. The check requires an exact property mask and starts the subscription. When
 * the descriptor write is reported for that characteristic, transmission opens and setup is
 * reported. Values from 0000ffb2 go to onReceivingData, and every read or changed characteristic
 * also goes to the callback's processCharacteristic. Renaming is not supported.
 */
package com.sylavo.lib.ble.btmodule.driver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.sylavo.lib.ble.btmodule.BTModule;
import com.sylavo.lib.ble.btmodule.BTModuleCallback;

import java.util.UUID;

public class BTModule_bde extends BTModule {

    public static final UUID UUID_MODULE_CUSTOM_SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");

    public BTModule_bde() {
        // UUIDs
        UUID_CUSTOM_SERVICE = UUID_MODULE_CUSTOM_SERVICE;

        // Read and write use the same UUID, so both fields receive the result of the same lookup.
        // writeData therefore sends on the characteristic that also notifies.
        UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
        UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public boolean createBTModule(BluetoothGatt btGatt, BTModuleCallback callback) {
        mBluetoothGatt = btGatt;
        mCallback = callback;

        BluetoothGattService service = btGatt.getService(UUID_CUSTOM_SERVICE);

        if (service == null)
            return false;

        customReadCharacteristic = service.getCharacteristic(UUID_CUSTOM_READ_CHARACTERISTIC);
        customWriteCharacteristic = service.getCharacteristic(UUID_CUSTOM_WRITE_CHARACTERISTIC);

        if (customReadCharacteristic == null || customWriteCharacteristic == null) {
            return false;
        }

        // Both tests check the same characteristic, so in effect its bitmask must equal exactly
        // 20.
        if (customReadCharacteristic.getProperties() == 20 &&
            customWriteCharacteristic.getProperties() == 20)
        {
            if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true))
                return true;
        }

        // A rejected check keeps no characteristics, so writeData refuses to send.
        customReadCharacteristic = null;
        customWriteCharacteristic = null;

        return false;
    }

    @Override
    public void onGattDisconnected() {
        mTransmissionAvailable = false;
    }

    @Override
    public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        processCharacteristic(characteristic);
    }

    @Override
    public void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        processCharacteristic(characteristic);
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        // Setup is reported here, after the descriptor write that createBTModule started has been
        // confirmed, not when the check returns.
        if (descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC) &&
            descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            mTransmissionAvailable = true;
            mCallback.finishBTModuleInitialization();
        }
    }

    @Override
    public void processCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Received bytes are kept in mReceivedData and also passed on. mCallback was assigned in
        // createBTModule.
        if (characteristic.getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            mReceivedData = characteristic.getValue();
            mCallback.onReceivingData(mReceivedData);
        }

        mCallback.processCharacteristic(characteristic);
    }

    @Override
    public boolean isDeviceNameModificationSupported() {
        return false;
    }

    @Override
    public boolean startWriteBluetoothName(String deviceName) {
        return false;
    }

    @Override
    public void onGattServicesDiscovered() {
    }
}
