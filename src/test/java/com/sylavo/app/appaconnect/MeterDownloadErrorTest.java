package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.app.appaconnect.btdevice.fragment.APPABTDeviceMessageHandler;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.MeterLab;
import com.sylavo.stubs.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * How a memory download of a 506B-family multimeter (model 0x06, AutoSaveReceiver_506B: the count
 * at 0x0E, big-endian, then five-byte records from 0x500 in 64-byte reads) ends when it cannot
 * finish: the meter holds nothing, or it is switched off in the middle.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterDownloadErrorTest {
    private final MeterLab lab = new MeterLab();
    private final StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "Meter 1", 0x06);

    @After
    public void closeDatabase() {
        lab.closeDatabase();
    }

    /** Taps "Download memory" in the meter's menu and keeps the suggested name. */
    private void downloadMemory() {
        lab.menu(R.string.download_memory);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        lab.idle(3000);
    }

    /** Memory holds `count` records, record i reading DC V 100 * i (unit V, scale 3). */
    private void memory(int count) {
        byte[] eeprom = meter.memoryBlock(0);
        eeprom[0x0E] = (byte) (count >> 8);
        eeprom[0x0F] = (byte) count;
        for (int i = 0; i < count; i++) {
            int at = 0x500 + 5 * i;
            eeprom[at] = (byte) (100 * i);
            eeprom[at + 1] = (byte) (100 * i >> 8);
            eeprom[at + 3] = (byte) (1 << 3 | 3);
            eeprom[at + 4] = 2;
        }
    }

    /** The stored recordings (the DAO gives null for none). */
    private List<RecordingInfo> recordings() {
        List<RecordingInfo> list = new SQLiteDAO(lab.app).getRecordingList(-1);
        return list == null ? List.of() : list;
    }

    private int shown(int id) {
        return lab.activity.findViewById(id).getVisibility();
    }

    /**
     * A memory count of 0: the "no recording" message, the screen back at live readings that
     * follow the meter again, and no empty recording left. The error report that reaches the
     * screen's handler names the memory type (1).
     */
    @Test
    public void anEmptyMemoryEndsTheDownloadAndTheScreenReadsAgain() {
        memory(0);
        meter.advertise();
        lab.start();
        lab.connect(meter.name);
        List<Bundle> errors = new ArrayList<>();
        BTDeviceHandler handler = lab.activity.getBTDeviceFragmentController().getBLEHandler(meter.address);
        APPABTDeviceMessageHandler screen = new APPABTDeviceMessageHandler();
        handler.setBTDeviceMessageHandler((msg, callback) -> {
            if (msg.what == DMMDevice.MSG_ON_DOWNLOAD_ERROR)
                errors.add(new Bundle(msg.getData()));
            screen.handleMessage(msg, callback);
        });

        downloadMemory();
        assertEquals(lab.app.getString(R.string.no_recording_download_process_is_terminated), ShadowToast.getTextOfLatestToast());
        assertEquals(1, errors.size());
        assertEquals(0x9003, errors.get(0).getInt(DMMDevice.BUNDLE_ERROR_CODE));
        assertEquals(1, errors.get(0).getInt(DMMDevice.BUNDLE_RECORDING_TYPE, -1));
        assertEquals(View.VISIBLE, shown(R.id.layout_dmm));
        assertEquals(View.GONE, shown(R.id.layout_progress_bar));
        assertEquals(List.of(), recordings());

        meter.setReading(2, 4321, 1, 3, 0);
        lab.idle(1000);
        assertEquals("4.321", ((TextView) lab.activity.findViewById(R.id.textView_MainReading)).getText().toString());
    }

    /**
     * Switched off after the count reply, the meter leaves no recording; switched off after two
     * 64-byte reads of 30 records, the recording keeps the 25 whole records downloaded. Each time
     * the screen says the instrument disconnected and goes.
     */
    @Test
    public void aMeterSwitchedOffMidDownloadKeepsWhatWasDownloaded() {
        memory(30);
        meter.advertise();
        lab.start();
        String disconnected = lab.app.getString(R.string.the_instrument_disconnected);

        lab.connect(meter.name);
        meter.eepromRepliesBeforeSwitchOff = 1;
        downloadMemory();
        assertEquals(disconnected, ShadowToast.getTextOfLatestToast());
        assertFalse(meter.isConnected());
        assertNull(lab.screen(meter));
        assertEquals(List.of(), recordings());

        ShadowToast.reset();
        meter.answers = true;
        lab.connect(meter.name);
        meter.eepromRepliesBeforeSwitchOff = 3;
        downloadMemory();
        assertEquals(disconnected, ShadowToast.getTextOfLatestToast());
        assertNull(lab.screen(meter));
        List<RecordingInfo> kept = recordings();
        assertEquals(1, kept.size());
        assertEquals("Meter 1-" + lab.app.getString(R.string.MEMORY), kept.get(0).mRecordingName);
        assertEquals(SQLiteDAO.RECORDING_TYPE_DMM_MEMORY, kept.get(0).mRecordingType);
        List<Integer> values = new ArrayList<>();
        for (ReadingInfo r : new SQLiteDAO(lab.app).getRecordingReadings(kept.get(0).mRecordingID))
            values.add(r.getReading());
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 25; i++)
            expected.add(100 * i);
        assertEquals(expected, values);
        assertTrue(lab.activity.findViewById(R.id.listView).isShown());
    }
}
