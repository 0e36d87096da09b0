/*
 * BLE device that, after service discovery, keeps the first driver whose check accepts the GATT.
 * It then passes characteristic and descriptor callbacks to that driver before the base class
 * handles them. It is also the driver's callback target, and its callback methods and
 * onWrongDevice are empty hooks for subclasses. On disconnection it drops the driver, so nothing
 * is passed on until the next discovery picks one again.
 */
package com.sylavo.lib.ble.btmodule;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.btmodule.driver.BTModule_RYB080I_lite;
import com.sylavo.lib.ble.btmodule.driver.BTModule_bde;
import com.sylavo.lib.ble.btmodule.driver.BTModule_eSignal;

public class BTModuleDevice extends BTDevice implements BTModuleCallback {

    protected BTModule mBTModule;

    /**
     * Reached when none of the three driver checks matched the discovered services.
     */
    public void onWrongDevice() {

    }

    @Override
    protected void onGattDisconnected() {
        if (mBTModule != null) {
            mBTModule.onGattDisconnected();
            // Cleared after the driver is told, so that later callbacks do not reach a driver from
            // an earlier connection.
            mBTModule = null;
        }

        super.onGattDisconnected();
    }

    @Override
    protected void onGattServicesDiscovered() {
        // Order matters: eSignal and RYB080I_lite both look in service 0000fff0, using different
        // characteristic UUIDs and property masks. eSignal is tried first, and the first check
        // that returns true wins. A successful check has already started its descriptor write.
        BTModule_eSignal eSignalModule = new BTModule_eSignal();
        BTModule_RYB080I_lite ryb080iLiteModule = new BTModule_RYB080I_lite();
        BTModule_bde bdeModule = new BTModule_bde();

        if (eSignalModule.createBTModule(mBluetoothGatt, this)) {
            mBTModule = eSignalModule;
            eSignalModule.onGattServicesDiscovered();
        } else if (ryb080iLiteModule.createBTModule(mBluetoothGatt, this)) {
            mBTModule = ryb080iLiteModule;
            ryb080iLiteModule.onGattServicesDiscovered();
        } else if (bdeModule.createBTModule(mBluetoothGatt, this)) {
            mBTModule = bdeModule;
            bdeModule.onGattServicesDiscovered();
        } else {
            onWrongDevice();
        }
    }

    @Override
    protected void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // The driver sees each event before the base class handles it.
        if (mBTModule != null)
            mBTModule.onGattCharacteristicRead(characteristic);

        super.onGattCharacteristicRead(characteristic);
    }

    @Override
    protected void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (mBTModule != null)
            mBTModule.onGattCharacteristicChanged(characteristic);

        super.onGattCharacteristicChanged(characteristic);
    }

    @Override
    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        if (mBTModule != null)
            mBTModule.onGattCharacteristicWrite(characteristic);

        super.onGattCharacteristicWrite(characteristic);
    }

    @Override
    protected  void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (mBTModule != null)
            mBTModule.onGattDescriptorWrite(descriptor);

        super.onGattDescriptorWrite(descriptor);
    }


    // BTModuleCallback

    public void onReceivingData(byte[] data) {

    }

    public void onBluetoothNameChanged() {

    }

    public void finishBTModuleInitialization() {

    }

    public void onBTModuleErrorOccurred() {

    }

    public void processCharacteristic(final BluetoothGattCharacteristic characteristic) {

    }

}
