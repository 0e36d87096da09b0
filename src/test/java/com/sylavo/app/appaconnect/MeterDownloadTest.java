package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.MeterLab;
import com.sylavo.stubs.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads of a meter's saved readings into recordings, started as a person starts them: through
 * MainActivity, the scan list and the meter's screen. The stand-in meter serves the EEPROM reads
 * from a memory image that each test writes where the app's receivers look for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterDownloadTest {
    private final MeterLab lab = new MeterLab();

    @After
    public void closeDatabase() {
        lab.closeDatabase();
    }

    private void connect(StandInMeter meter) {
        meter.advertise();
        lab.start();
        lab.connect(meter.name);
    }

    /**
     * Keeps the suggested recording name, lets the download run, and returns the new recording
     * once the app has said the download is complete (and that is dismissed).
     */
    private RecordingInfo confirmAndDownload(String suggestedName) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(suggestedName, ((TextView) shadowOf(ask).getView()).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        lab.idle(5000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lab.activity.getString(R.string.download_completely), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecordingInfo recording = new SQLiteDAO(lab.app).getRecordingList(-1).get(0);
        assertEquals(suggestedName, recording.mRecordingName);
        return recording;
    }

    /** The stored readings as "function:value:unit:scale". */
    private List<String> readings(RecordingInfo recording) {
        List<String> out = new ArrayList<>();
        for (ReadingInfo r : new SQLiteDAO(lab.app).getRecordingReadings(recording.mRecordingID))
            out.add(r.getFunctionIndex() + ":" + r.getReading() + ":" + r.getUnitIndex() + ":" + r.getScaleIndex());
        return out;
    }

    /** Five-byte multimeter record (APPAProtocol.popEEPROMBuffer): int24 LE, unit<<3|scale, function. */
    private static String record(byte[] to, int at, int function, int value, int unit, int scale) {
        to[at] = (byte) value;
        to[at + 1] = (byte) (value >> 8);
        to[at + 2] = (byte) (value >> 16);
        to[at + 3] = (byte) (unit << 3 | scale);
        to[at + 4] = (byte) function;
        return function + ":" + value + ":" + unit + ":" + scale;
    }

    /** Six-byte AP0112 record (popEEPROMBuffer_AP0112): int24 LE, scale, then the meter's unit code. */
    private static void record0112(byte[] to, int at, int value, int scale, int unitCode) {
        to[at] = (byte) value;
        to[at + 1] = (byte) (value >> 8);
        to[at + 2] = (byte) (value >> 16);
        to[at + 4] = (byte) scale;
        to[at + 5] = (byte) unitCode;
    }

    private static void uint16(byte[] to, int at, int value, boolean bigEndian) {
        to[at + (bigEndian ? 1 : 0)] = (byte) value;
        to[at + (bigEndian ? 0 : 1)] = (byte) (value >> 8);
    }

    /**
     * A 506B-family multimeter (model 0x06, DataLogReceiver_506B and AutoSaveReceiver_506B).
     * "Download data log" reads the rate (0x0A) and count (0x0C), both big-endian, then 13 records
     * from 0x1000, the 13th across two 64-byte reads; "Download memory" reads the count at 0x0E
     * and 3 records from 0x500. Each becomes a recording of its type under the suggested name, the
     * data log with its rate as time offset, holding every function, value, unit and scale.
     */
    @Test
    public void multimeterDownloadsDataLogAndMemoryIntoRecordings() {
        StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "Meter 1", 0x06);
        byte[] eeprom = meter.memoryBlock(0);
        uint16(eeprom, 0x0A, 2, true);
        uint16(eeprom, 0x0C, 13, true);
        List<String> log = new ArrayList<>();
        for (int i = 0; i < 13; i++)
            log.add(record(eeprom, 0x1000 + 5 * i, 2, 1000 * i - 5000, 1, 3));
        uint16(eeprom, 0x0E, 3, true);
        List<String> memory = List.of(record(eeprom, 0x500, 1, 2301, 1, 1),
                record(eeprom, 0x505, 9, -125, 3, 2), record(eeprom, 0x50A, 5, 4700, 12, 1));
        connect(meter);

        lab.menu(R.string.download_data_log);
        RecordingInfo dataLog = confirmAndDownload("Meter 1-" + lab.activity.getString(R.string.data_log));
        assertEquals(SQLiteDAO.RECORDING_TYPE_DMM_DATA_LOG, dataLog.mRecordingType);
        assertEquals(2, dataLog.mRecordingTimeOffset);
        assertEquals(log, readings(dataLog));

        lab.menu(R.string.download_memory);
        RecordingInfo saved = confirmAndDownload("Meter 1-" + lab.activity.getString(R.string.MEMORY));
        assertEquals(SQLiteDAO.RECORDING_TYPE_DMM_MEMORY, saved.mRecordingType);
        assertEquals(memory, readings(saved));
    }

    /** Turned while a memory download runs, the screen still shows the download, not the reading. */
    @Test
    public void aScreenTurnedMidDownloadStillShowsTheDownload() {
        StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "Meter 1", 0x06);
        connect(meter);
        lab.menu(R.string.download_memory);
        meter.answers = false;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        lab.idle(50);
        lab.activity = lab.controller.recreate().get();
        assertEquals(View.VISIBLE, lab.activity.findViewById(R.id.layout_progress_bar).getVisibility());
        assertEquals(View.GONE, lab.activity.findViewById(R.id.layout_dmm).getVisibility());
    }

    /**
     * An AP0112 insulation tester (model 0x17). Its screen lists the six record types with the
     * counts in the meter's header (on EEPROM 0 a pointer at 14, 17, 20, 23, 26 or 29, the count two
     * bytes past where it points). Tapping "Insulation resistance" downloads its 4 records, three
     * readings each (test voltage, resistance, leakage current), ten six-byte readings to a
     * 64-byte block from 0xAE80, into an insulation-resistance recording, with the meter's unit
     * codes turned into the app's units and function 73.
     */
    @Test
    public void insulationTesterListsCountsAndDownloadsOneType() {
        StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "Meter 1", 0x17);
        byte[] eeprom = meter.memoryBlock(0);
        int[] pointers = {14, 20, 17, 23, 26, 29};   // list order: voltage, earth bond, capacitance, insulation, PI, DAR
        int[] counts = {2, 1, 0, 4, 1, 3};
        for (int row = 0; row < 6; row++) {
            uint16(eeprom, pointers[row], 0x100 + 4 * row, false);
            uint16(eeprom, 0x100 + 4 * row + 2, counts[row], false);
        }
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // value, scale, the meter's unit code, the app's unit: V (1 -> 1), MΩ (11 -> 11), nA (6 -> 28)
            int[] k = new int[][] {{250 * (1 + i / 3), 0, 1, 1}, {2350 + 10 * i, 2, 11, 11}, {213 + i, 1, 6, 28}}[i % 3];
            record0112(eeprom, 0xAE80 + 64 * (i / 10) + 6 * (i % 10), k[0], k[1], k[2]);
            expected.add("73:" + k[0] + ":" + k[3] + ":" + k[1]);
        }
        connect(meter);

        ListView list = lab.activity.findViewById(R.id.listView_log_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_title)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.list_item_data)).getText());
        int[] names = {R.string.voltage, R.string.earth_bond_resistance, R.string.capacitance,
                R.string.insulation_resistance, R.string.pi, R.string.dar};
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < 6; row++)
            shown.add(lab.activity.getString(names[row]) + " (" + counts[row] + ")");
        assertEquals(shown, rows);

        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        lab.idle(100);
        RecordingInfo recording = confirmAndDownload("Meter 1-" + lab.activity.getString(R.string.insulation_resistance)
                + "-" + lab.activity.getString(R.string.MEMORY));
        assertEquals(SQLiteDAO.RECORDING_TYPE_INSULATION_RESISTANCE, recording.mRecordingType);
        assertEquals(expected, readings(recording));
        assertEquals(View.VISIBLE, lab.activity.findViewById(R.id.layout_log_list).getVisibility());
    }
}
