package com.sylavo.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sylavo.app.appaconnect.ProtocolString;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.btdevice.APPADMMDevice;
import com.sylavo.app.appaconnect.btdevice.APPADMMModule;
import com.sylavo.app.appaconnect.btdevice.APPADMMModule_AP6001;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Replies fed to APPAProtocol as the device does, checked against what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class APPAProtocolTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final APPAProtocol mProtocol = new APPAProtocol();

    @Before
    public void setUp() {
        ProtocolString.setReadingInfo();
    }

    /** 55 55 code len params sum; sum = low byte of the sum of every byte before it. */
    private static byte[] frame(int code, int len, byte... params) {
        byte[] f = new byte[params.length + 5];
        f[0] = f[1] = 0x55;
        f[2] = (byte) code;
        f[3] = (byte) len;
        System.arraycopy(params, 0, f, 4, params.length);
        f[f.length - 1] = APPAProtocol.calculateChecksum(f, f.length - 1);
        return f;
    }

    /** Reading reply (code 01): main reading as given, sub reading all zero. */
    private static byte[] reading(int function, int value, int unit, int scale, int flags) {
        byte[] p = {(byte) function, 0, (byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) (unit << 3 | scale), (byte) flags, 0, 0, 0, 0, 0};
        return frame(0x01, p.length, p);
    }

    /** Sets the waiting flag as APPADMMDevice does before each command, then feeds the chunk. */
    private int receive(byte[] chunk, boolean newCommand) {
        if (newCommand) mProtocol.setWaitingForResponse(true);
        mProtocol.pushDataToReceivingBuffer(chunk);
        return mProtocol.analyzeReceivingBuffer();
    }

    /** Function, reading and unit as APPABTDeviceFragment.onNewMainReading puts them on screen. */
    private String screen(ReadingInfo r) {
        return r.getFunctionString(mContext) + "|" + r.getReadingString(mContext) + "|"
                + r.getUnitString(mContext);
    }

    private String text(int functionId, String reading, int unitId) {
        return mContext.getString(functionId) + "|" + reading + "|" + mContext.getString(unitId);
    }

    @Test
    public void readingFrameGivesScreenTextIncludingOverloadAndNegative() {
        assertEquals(APPAProtocol.STATUS_RECEIVED, receive(reading(2, 12345, 1, 3, 0), true));
        assertEquals(text(R.string.dcv, "12.345", R.string.vol), screen(mProtocol.getMainReadingInfo()));

        // OL flag (bit 7): 11 = MΩ on a resistance function.
        assertEquals(APPAProtocol.STATUS_RECEIVED, receive(reading(5, 500, 11, 1, 0x80), true));
        assertEquals(text(R.string.resistor, "OL", R.string.mega_ohm), screen(mProtocol.getMainReadingInfo()));
        assertTrue(mProtocol.getMainReadingInfo().isReadingOL());

        assertEquals(APPAProtocol.STATUS_RECEIVED, receive(reading(4, -1234, 2, 2, 0), true));
        assertEquals(text(R.string.dc_mini_vol, "-12.34", R.string.mini_vol), screen(mProtocol.getMainReadingInfo()));
    }

    @Test
    public void ap6001InfoThenB6GivesOutputVoltageAndCurrent() {
        byte[] info = new byte[0x34];
        byte[] name = "AP-6001".getBytes();
        System.arraycopy(name, 0, info, 0, name.length);
        info[48] = (byte) (APPAProtocol.MODELID_AP6001 & 0xFF);
        info[49] = (byte) (APPAProtocol.MODELID_AP6001 >> 8);
        APPADMMDevice device = new APPADMMDevice();

        // As APPADMMDevice.onReceivingData: the info reply builds the module, then onDataReceived.
        mProtocol.setLastControlCode(APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION);
        assertEquals(APPAProtocol.STATUS_RECEIVED, receive(frame(0x00, info.length, info), true));
        APPADMMModule module = APPADMMModule.newInstance(device, mContext, mProtocol);
        assertTrue(module instanceof APPADMMModule_AP6001);
        module.onDataReceived();

        // B6 data (15 bytes): mode (bit 0 = smart output, off here), then big-endian int16s:
        // current (mA) at 2, voltage (V/100) at 4.
        byte[] data = {0, 0, 0x00, (byte) 250, 0x01, (byte) 0xF4, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int len = data.length + 3;   // the length byte counts one byte less than follow it
        byte[] params = new byte[data.length + 4];
        params[0] = (byte) ~0xB6;
        params[1] = (byte) ~len;
        params[2] = 0x01;
        params[3] = (byte) 0xFE;
        System.arraycopy(data, 0, params, 4, data.length);
        mProtocol.setLastControlCode(APPAProtocol.getReadAP6001DataCMD()[2]);
        assertEquals(APPAProtocol.STATUS_RECEIVED, receive(frame(0xB6, len, params), true));
        module.onDataReceived();

        assertEquals(1, device.getMode());   // normal output mode synced by the module
        ReadingInfo voltage = mProtocol.getOutputVoltage_AP6001();
        ReadingInfo current = mProtocol.getOutputCurrent_AP6001();
        // As AP6001BTDeviceFragment.onOutputVoltageReceived / onOutputCurrentReceived show them.
        assertEquals("5.00 " + mContext.getString(R.string.vol),
                voltage.getReadingString(mContext) + " " + voltage.getUnitString(mContext));
        assertEquals("250 " + mContext.getString(R.string.mini_amp),
                current.getReadingString(mContext) + " " + current.getUnitString(mContext));
    }

    @Test
    public void splitFrameDecodesOnceSecondChunkArrives() {
        byte[] f = reading(2, 4321, 1, 3, 0);
        assertEquals(APPAProtocol.STATUS_RECEIVING, receive(Arrays.copyOf(f, 7), true));
        assertEquals(0, mProtocol.getMainReadingInfo().getReading());
        assertEquals(APPAProtocol.STATUS_RECEIVED, receive(Arrays.copyOfRange(f, 7, f.length), false));
        assertEquals("4.321", mProtocol.getMainReadingInfo().getReadingString(mContext));
    }

    @Test
    public void frameWithBadChecksumIsNotDecoded() {
        byte[] f = reading(2, 4321, 1, 3, 0);
        f[f.length - 1]++;
        assertTrue(receive(f, true) != APPAProtocol.STATUS_RECEIVED);
        assertEquals(0, mProtocol.getMainReadingInfo().getReading());
        assertTrue(mProtocol.isWaitingForResponse());
    }

    /** Fundamental 60000, orders 1..24 at 10000 each: THD = sqrt(24 * 10000^2) / 60000. */
    @Test
    public void largeHarmonicsGiveTheirTHD() {
        byte[] p = new byte[50];
        p[0] = (byte) 0x60;
        p[1] = (byte) 0xEA;
        for (int i = 2; i < p.length; i += 2) {
            p[i] = 0x10;
            p[i + 1] = 0x27;
        }
        assertEquals(APPAProtocol.STATUS_RECEIVED, receive(frame(0x1B, p.length, p), true));
        assertEquals(0.8165f, mProtocol.getTHD(), 1e-4f);
    }

    /** A full firmware package: target, 4-byte position and 64 data bytes make 69 parameter bytes. */
    @Test
    public void firmwarePackageFrameCarriesItsLength() {
        byte[] cmd = APPAProtocol.createSendFirmwarePackageCMD((byte) 1, 1, new byte[64]);
        assertEquals(69, cmd[3]);
    }
}
