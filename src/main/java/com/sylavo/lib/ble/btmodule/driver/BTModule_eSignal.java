/*
 * Driver for a module with service 0000fff0 (receive on 0000fff1, send on 0000fff2) that may also
 * have a setting characteristic 0000fff4 used for renaming. When the setting characteristic is
 * present, setup chains two subscriptions: the check subscribes to 0000fff4, and that confirmation
 * starts the 0000fff1 subscription, whose confirmation opens transmission. A rename takes one of
 * two paths, driven by GATT callbacks and bIsSettingBluetoothName. With a setting characteristic
 * it sends a password command, waits for the matching response and then writes the name. Without
 * one, it turns receive notifications off, writes the name on the send characteristic once that is
 * confirmed, and a confirmed name write ends the rename.
 */
package com.sylavo.lib.ble.btmodule.driver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.sylavo.lib.ble.btmodule.BTModule;
import com.sylavo.lib.ble.btmodule.BTModuleCallback;

import java.util.Arrays;
import java.util.UUID;

public class BTModule_eSignal extends BTModule {

    private static final String TAG = BTModule_eSignal.class.getSimpleName();

    /**
     * Two-byte prefix; startWriteBluetoothName appends the name's characters after it.
     */
    private static final byte[]  BLE_SET_BLUETOOTH_NAME_CMD = new byte[]{(byte)0x87, (byte)0x00};

    private static final byte[]  BLE_SETTING_PASSWORD_CMD = new byte[]{
            (byte)0x70,	(byte)0x30,	(byte)0x30,	(byte)0x30,	(byte)0x30
    };
    /**
     * Compared by content, using Arrays.equals, with values arriving on the setting
     * characteristic. A match is the signal to write the name.
     */
    private static final byte[]  BLE_SETTING_PASSWORD_RESPONSE = new byte[] {
            (byte)0x53,	(byte)0x75,	(byte)0x63,	(byte)0x63,	(byte)0x65,	(byte)0x73,
            (byte)0x73,	(byte)0x66, (byte)0x75,	(byte)0x6C,	(byte)0x21,	(byte)0x0D,
            (byte)0x0A
    };

    public static final UUID UUID_MODULE_CUSTOM_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Optional. When it is absent, renames use the notification-toggling path instead of the
     * password path.
     */
    protected UUID UUID_CUSTOM_SETTING_CHARACTERISTIC = UUID.fromString( "0000fff4-0000-1000-8000-00805f9b34fb");

    public BTModule_eSignal() {
        // UUIDs
        UUID_CUSTOM_SERVICE = UUID_MODULE_CUSTOM_SERVICE;

        UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
        UUID_CUSTOM_SETTING_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    }


    protected BluetoothGattCharacteristic customSettingCharacteristic;

    /**
     * Built by startWriteBluetoothName and kept so that later callbacks can send it. Nothing here
     * clears it after a rename.
     */
    private byte[] mSettingNameCmd;
    /**
     * Marks a rename in progress. On the notification path it is raised at the start. On the
     * password path it is raised only when the name is sent, so the write confirmation for the
     * password command, which uses the same characteristic, does not end the rename early.
     */
    private boolean bIsSettingBluetoothName = false;

    @Override
    public boolean createBTModule(BluetoothGatt btGatt, BTModuleCallback callback) {
        mBluetoothGatt = btGatt;
        mCallback = callback;

        BluetoothGattService service = btGatt.getService(UUID_CUSTOM_SERVICE);

        if (service == null)
            return false;

        customReadCharacteristic = service.getCharacteristic(UUID_CUSTOM_READ_CHARACTERISTIC);
        customWriteCharacteristic = service.getCharacteristic(UUID_CUSTOM_WRITE_CHARACTERISTIC);
        customSettingCharacteristic = service.getCharacteristic(UUID_CUSTOM_SETTING_CHARACTERISTIC);

        if (customReadCharacteristic == null || customWriteCharacteristic == null) {
            return false;
        }

        // Exact bitmask match: 20 on receive and 40 on send. Any other combination rejects the
        // module, so BTModuleDevice goes on to the next driver.
        if (customReadCharacteristic.getProperties() == 20 &&
            customWriteCharacteristic.getProperties() == 40)
        {
            // The two descriptor writes are chained rather than started together: the setting
            // subscription comes first, and the receive subscription follows in
            // onGattDescriptorWrite.
            if(customSettingCharacteristic != null) {
                if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_SETTING_CHARACTERISTIC, true)) {
                    return true;
                }
            } else if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
                return true;
            }
        }

        customReadCharacteristic = null;
        customWriteCharacteristic = null;
        customSettingCharacteristic = null;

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
        // A write confirmation from the send or setting characteristic ends a rename only while
        // the flag is up, so ordinary writeData confirmations are ignored.
        if ((characteristic.getUuid().equals(UUID_CUSTOM_WRITE_CHARACTERISTIC) ||
             characteristic.getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)) &&
            bIsSettingBluetoothName)
        {
            endWriteBluetoothName();
        }
    }

    @Override
    public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)) {
            // Second setup step. If it fails, the module keeps no characteristics and the owner is
            // told through onBTModuleErrorOccurred, because createBTModule has already returned
            // true.
            if (!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
                customReadCharacteristic = null;
                customWriteCharacteristic = null;
                customSettingCharacteristic = null;

                mCallback.onBTModuleErrorOccurred();
            }
        } else if (descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            byte[] val = descriptor.getValue();
            // Enabled again after a rename, transmission is already open and initialization is
            // not reported twice.
            if (val.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && !mTransmissionAvailable) {
                mTransmissionAvailable = true;
                mCallback.finishBTModuleInitialization();
            } else if (val.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)){
                if (bIsSettingBluetoothName)
                    writeBluetoothName();
            }
        }
    }

    @Override
    public void processCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Values from the setting characteristic stop here and never reach the owner's
        // processCharacteristic. The flag test keeps a repeated password response from sending the
        // name twice.
        if (customSettingCharacteristic != null &&
            characteristic.getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)) {
            if (Arrays.equals(characteristic.getValue(), BLE_SETTING_PASSWORD_RESPONSE) &&
                !bIsSettingBluetoothName) {
                writeBluetoothName();
            }
            return;
        } else if (characteristic.getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            mReceivedData = characteristic.getValue();
            mCallback.onReceivingData(mReceivedData);
        }
        mCallback.processCharacteristic(characteristic);
    }

    @Override
    public boolean startWriteBluetoothName(String deviceName) {
        if (customReadCharacteristic != null) {
            // Example: the name "AB" gives a 4-byte command, the two prefix bytes followed by 'A'
            // and 'B'. The cast keeps only the low 8 bits of each char.
            mSettingNameCmd = new byte[BLE_SET_BLUETOOTH_NAME_CMD.length + deviceName.length()];
            mSettingNameCmd[0] = BLE_SET_BLUETOOTH_NAME_CMD[0];
            mSettingNameCmd[1] = BLE_SET_BLUETOOTH_NAME_CMD[1];
            for (int i = 0; i < deviceName.length(); i++)
                mSettingNameCmd[BLE_SET_BLUETOOTH_NAME_CMD.length + i] = (byte) deviceName.charAt(i);

            // Path without a setting characteristic: turning receive notifications off closes
            // transmission. The name is written once that descriptor write is reported in
            // onGattDescriptorWrite.
            if (customSettingCharacteristic == null) {
                bIsSettingBluetoothName = true;
                if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, false)) {
                    Log.i(TAG, "Set Characteristic Notification disabled successfully.");
                    mTransmissionAvailable = false;
                } else {
                    bIsSettingBluetoothName = false;
                    return false;
                }
            } else {
                // Requires open transmission and no transfer in progress; if refused, the change
                // is abandoned and false returned.
                if (!writeSettingPasswordCMD()) {
                    Log.i(TAG, "Cannot write Bluetooth Name.....");
                    bIsSettingBluetoothName = false;
                    return false;
                }
            }
        } else {
            return false;
        }

        // True only means the first step was started; completion is reported through
        // onBluetoothNameChanged.
        return true;
    }

    /**
     * Sends the prepared command on the setting characteristic if there is one, otherwise on the
     * send characteristic. Raising the flag here is what lets onGattCharacteristicWrite finish the
     * rename.
     */
    private void writeBluetoothName()
    {
        if (mSettingNameCmd != null)
        {
            bIsSettingBluetoothName = true;

            if (customSettingCharacteristic == null) {
                customWriteCharacteristic.setValue(mSettingNameCmd);
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
            }
            else {
                customSettingCharacteristic.setValue(mSettingNameCmd);
                mBluetoothGatt.writeCharacteristic(customSettingCharacteristic);
            }

            Log.i(TAG, "Set Bluetooth Name...");
        }
    }

    private void endWriteBluetoothName()
    {
        // Reopens transmission, which was closed when the password was sent or notifications were
        // disabled; disabled notifications are enabled again.
        bIsSettingBluetoothName = false;
        mTransmissionAvailable = true;
        if (customSettingCharacteristic == null)
            setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true);

        mCallback.onBluetoothNameChanged();
    }

    private boolean writeSettingPasswordCMD()
    {
        if (customSettingCharacteristic != null && mTransmissionAvailable && !mDataTransferring) {
            customSettingCharacteristic.setValue(BLE_SETTING_PASSWORD_CMD);
            mBluetoothGatt.writeCharacteristic(customSettingCharacteristic);
            // Closing transmission stops writeData from sending until endWriteBluetoothName
            // reopens it.
            mTransmissionAvailable = false;

            return true;
        }

        return false;
    }

    @Override
    public boolean isDeviceNameModificationSupported() {
        // Of the three drivers, only this one returns true. startWriteBluetoothName still fails
        // when no receive characteristic was kept.
        return true;
    }

    @Override
    public void onGattServicesDiscovered() {
    }
}
