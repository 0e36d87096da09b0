/*
 * STAND-IN: a plain stand-in for a Bluetooth LE meter, the far side of the app's GATT link. The
 * meters are devices that a build machine lacks; Robolectric's Bluetooth shadows play the phone.
 * It advertises service ffb0 (the app's BTModule_bde driver), serves characteristic ffb2 with its
 * 0x2902 descriptor, and answers each request frame that the app writes from its own state: model
 * id and name, the reading a run sets, a memory image for downloads and the AP6001 output data.
 * Callbacks are posted to the main looper, as a phone delivers them later on another thread.
 */
package com.sylavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInMeter {
    private static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_PAYLOAD = 20;

    public final String address;
    public final String name;
    public final int modelId;
    /** False: the GATT service lacks the meter's characteristic, as a device of another kind. */
    public boolean meterService = true;
    /** False: the meter never answers a request, as a device that does not speak the meter's protocol. */
    public boolean answers = true;
    /** EEPROM reads it answers before it is switched off in the middle of a download (-1: never). */
    public int eepromRepliesBeforeSwitchOff = -1;
    public String serialNumber = "SN0001";
    public int firmware = 100;

    /** Main reading: function, range, value, unit, scale, flags (OL 0x80, hold 0x40, relative 0x20, type). */
    public final int[] main = {2, 0, 0, 1, 3, 0};
    /** Sub reading: value, unit, scale, flags; type 30 is no sub reading. */
    public final int[] sub = {0, 0, 0, 30};
    /** EEPROM blocks, read by code 1A. */
    public final Map<Integer, byte[]> memory = new HashMap<>();
    /** AP6001 data (reply B6), 15 bytes. */
    public final byte[] ap6001 = new byte[15];

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    public StandInMeter(String address, String name, int modelId) {
        this.address = address;
        this.name = name;
        this.modelId = modelId;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            mMain.post(this::connect);
        });
    }

    /** Sets the main reading. */
    public void setReading(int function, int value, int unit, int scale, int flags) {
        main[0] = function;
        main[2] = value;
        main[3] = unit;
        main[4] = scale;
        main[5] = flags;
    }

    /** Sets the AP6001 output: big-endian 16-bit voltage (10 mV steps) at 4 and current (mA) at 2. */
    public void setAP6001Output(int centiVolts, int milliAmps, boolean smartOutput) {
        ap6001[0] = (byte) (smartOutput ? 1 : 0);
        putInt16BE(ap6001, 2, milliAmps);
        putInt16BE(ap6001, 4, centiVolts);
    }

    public byte[] memoryBlock(int block) {
        return memory.computeIfAbsent(block, b -> new byte[0x10000]);
    }

    /** Lets the next scans find this meter. */
    public void advertise() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xB0, (byte) 0xFF}, 0, 7);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** Drops the link from the meter's side, as a meter switched off. */
    public void dropLink() {
        if (mGatt != null)
            shadowOf(mGatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    private void connect() {
        ShadowBluetoothGatt gatt = shadowOf(mGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                meterService ? CHARACTERISTIC : UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(characteristic);
        mApp = gatt.getGattCallback();
        gatt.setGattCallback(new Link());
        gatt.notifyConnection(address);
    }

    /** Sits between the shadow GATT and the app's callback: sees each write, posts each callback. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mMain.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMain.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mMain.post(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] reply = answers ? answer(c.getValue()) : null;
            mMain.post(() -> mApp.onCharacteristicWrite(gatt, c, status));
            // A reply goes out in notifications of at most 20 bytes (the default ATT MTU of 23,
            // which the app never raises), as a meter sends a long frame.
            for (int at = 0; reply != null && at < reply.length; at += NOTIFY_PAYLOAD) {
                byte[] piece = Arrays.copyOfRange(reply, at, Math.min(reply.length, at + NOTIFY_PAYLOAD));
                mMain.post(() -> {
                    c.setValue(piece);
                    mApp.onCharacteristicChanged(gatt, c);
                });
            }
            if (reply != null && reply[2] == 0x1A && eepromRepliesBeforeSwitchOff > 0 && --eepromRepliesBeforeSwitchOff == 0) {
                answers = false;
                mMain.post(StandInMeter.this::dropLink);
            }
        }
    }

    /** The reply to one request frame, or null for a frame that is not whole. */
    byte[] answer(byte[] request) {
        if (request == null || request.length < 5 || request[0] != 0x55 || request[1] != 0x55
                || request[request.length - 1] != checksum(request, request.length - 1))
            return null;
        switch (request[2] & 0xFF) {
            case 0x00: {
                byte[] info = new byte[0x34];
                byte[] model = name.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(model, 0, info, 0, Math.min(32, model.length));
                byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(serial, 0, info, 32, Math.min(16, serial.length));
                putInt16LE(info, 48, modelId);
                putInt16LE(info, 50, firmware);
                return frame(0x00, info);
            }
            case 0x01:
                return frame(0x01, new byte[] {(byte) main[0], (byte) main[1],
                        (byte) main[2], (byte) (main[2] >> 8), (byte) (main[2] >> 16), (byte) (main[3] << 3 | main[4]), (byte) main[5],
                        (byte) sub[0], (byte) (sub[0] >> 8), (byte) (sub[0] >> 16), (byte) (sub[1] << 3 | sub[2]), (byte) sub[3]});
            case 0x1A: {
                int start = (request[5] & 0xFF) | (request[6] & 0xFF) << 8;
                byte[] data = new byte[request[7] & 0xFF];
                System.arraycopy(memoryBlock(request[4] & 0xFF), start, data, 0, data.length);
                return frame(0x1A, data);
            }
            case 0xB5: {
                byte[] data = new byte[19];
                data[0] = (byte) ~0xB6;
                data[1] = (byte) ~18;
                data[2] = 0x01;
                data[3] = (byte) 0xFE;
                System.arraycopy(ap6001, 0, data, 4, 15);
                byte[] packet = frame(0xB6, data);
                // An AP6001 reply is one byte longer than its length byte says.
                packet[3] = 18;
                packet[packet.length - 1] = checksum(packet, packet.length - 1);
                return packet;
            }
            default:
                return frame(0x70, new byte[0]);
        }
    }

    private static byte[] frame(int code, byte[] parameters) {
        byte[] packet = new byte[parameters.length + 5];
        packet[0] = 0x55;
        packet[1] = 0x55;
        packet[2] = (byte) code;
        packet[3] = (byte) parameters.length;
        System.arraycopy(parameters, 0, packet, 4, parameters.length);
        packet[packet.length - 1] = checksum(packet, packet.length - 1);
        return packet;
    }

    private static byte checksum(byte[] packet, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += packet[i] & 0xFF;
        return (byte) sum;
    }

    private static void putInt16LE(byte[] to, int at, int value) {
        to[at] = (byte) value;
        to[at + 1] = (byte) (value >> 8);
    }

    private static void putInt16BE(byte[] to, int at, int value) {
        to[at] = (byte) (value >> 8);
        to[at + 1] = (byte) value;
    }
}
