/*
 * Driver for a module with service 0000fff0 that receives on 0000fff4 and sends on 0000fff1. Its
 * check accepts only exact property masks and then subscribes to the receive characteristic. The
 * descriptor confirmation opens transmission and reports setup finished. Values from the receive
 * characteristic go to onReceivingData, and every read or changed characteristic is then passed to
 * the callback's processCharacteristic. Renaming is not supported.
 */
package com.sylavo.lib.ble.btmodule.driver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.sylavo.lib.ble.btmodule.BTModule;
import com.sylavo.lib.ble.btmodule.BTModuleCallback;

import java.util.UUID;

public class BTModule_RYB080I_lite extends BTModule {

    @SuppressWarnings("unused")
    private static final String TAG = BTModule_RYB080I_lite.class.getSimpleName();

    public static final UUID UUID_MODULE_CUSTOM_SERVICE = UUID.fromString( "0000fff0-0000-1000-8000-00805f9b34fb");

    public BTModule_RYB080I_lite() {
        // UUIDs
        UUID_CUSTOM_SERVICE = UUID_MODULE_CUSTOM_SERVICE;

        UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
        UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public boolean createBTModule(BluetoothGatt btGatt, BTModuleCallback callback) {
        // Stored before any lookup, because setCharacteristicNotification below uses
        // mBluetoothGatt and the later descriptor confirmation needs mCallback.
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

        // getProperties returns a bitmask, so this requires exactly 16 on the receive side and 10
        // on the send side. Any extra or missing flag rejects the device.
        if (customReadCharacteristic.getProperties() == 16 &&
            customWriteCharacteristic.getProperties() == 10)
        {
            if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true))
                return true;
        }

        // A rejected check keeps no characteristics, so writeData on this instance refuses to
        // send.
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
        // Only the receive characteristic's descriptor counts. Setup is reported from here rather
        // than from createBTModule, because the check only starts the descriptor write.
        if (descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC) &&
            descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            mTransmissionAvailable = true;
            mCallback.finishBTModuleInitialization();
        }
    }

    @Override
    public void processCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            mReceivedData = characteristic.getValue();
            mCallback.onReceivingData(mReceivedData);
        }

        // Called for every characteristic, including the receive one already passed to
        // onReceivingData.
        mCallback.processCharacteristic(characteristic);
    }

    @Override
    public boolean isDeviceNameModificationSupported() {
        return false;
    }

    @Override
    public void onGattServicesDiscovered() {
    }

    @Override
    public boolean startWriteBluetoothName(String deviceName) {
        return false;
    }

}
