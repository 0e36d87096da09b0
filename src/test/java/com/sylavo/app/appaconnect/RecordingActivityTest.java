/*
 * Tests of the Recording list screen under Robolectric. Each test first stores recordings through
 * SQLiteDAO the way a meter would, then starts RecordingActivity so that it lists them. It drives
 * the screen through row taps and their menu dialogs, using choose, and reads what is shown by
 * forcing a layout of the list and collecting each row's texts. Results are checked on the screen
 * and again through the same DAO, so the test sees what the activity wrote to the database. Each
 * test gets its own DAO, which tearDown closes.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The drawer's Recording list: recordings stored through SQLiteDAO as a meter stores them are
 * listed, opened, renamed, deleted, deleted all and shared as CSV through the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    /**
     * Shared start time of every recording. The list's date column is this value formatted by
     * DateFormat. By-app rows begin at its clock time and add the interval per reading, so an
     * interval of 5 puts the second row 5 s after the first.
     */
    private static final Date START = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30, 0).getTime();
    /**
     * The CSV Date column for START, kept with its quotes so it drops straight into the expected
     * CSV lines.
     */
    private static final String DAY = "\"March 5, 2024\"";

    /**
     * Used both to seed recordings before the activity starts and to check afterwards what the
     * activity stored or deleted.
     */
    private SQLiteDAO dao;

    @Before
    public void setUp() {
        dao = new SQLiteDAO(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        dao.close();
    }

    /** Record by app (DMMDevice.startRecordByApp): a new recording, then one reading per tick. */
    private long recordByApp(String name, int type, int interval, ReadingInfo... readings) {
        // The interval is stored as the recording's time offset, and readings are attached one
        // call each, as each recording tick does.
        long id = dao.createNewRecording(name, type, interval, START);
        for (ReadingInfo reading : readings)
            dao.attachRecordReading(id, reading);
        return id;
    }

    /** A download (APPADMMModule.startDownloadLogData): offset 0, the log's rate, then a batch. */
    private long download(String name, int type, int rate, ReadingInfo... readings) {
        // A download starts with offset 0. Only a data log then gets its rate as the offset, so
        // memory and insulation recordings keep 0. Readings are attached as one list in a single
        // call.
        long id = dao.createNewRecording(name, type, 0, START);
        // With rate 2, the logged readings show as 00:00:00 and 00:00:02 in the list, and as 0 and
        // 2 in the CSV Time (s) column.
        if (type == SQLiteDAO.RECORDING_TYPE_DMM_DATA_LOG)
            dao.updateRecordingTimeOffset(id, rate);
        dao.attachRecordReading(id, new ArrayList<>(Arrays.asList(readings)));
        return id;
    }

    /**
     * The value is in hundredths: dcv(1234) shows as 12.34V in the readings list and as DC V,
     * 12.34, V in the CSV.
     */
    private static ReadingInfo dcv(int centiVolts) {
        return new ReadingInfo(2, centiVolts, 1, 2, 0);
    }

    /**
     * Reads a string resource from the application, so expected texts can be built before any
     * activity exists.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private RecordingActivity start() {
        // setup takes the activity through create, start and resume. Idling the main looper
        // afterwards runs any work posted during startup before the test reads views.
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Walks the view tree depth first, so a row yields its TextView texts in child order; views
     * that are neither TextViews nor ViewGroups add nothing.
     */
    private static List<String> texts(View row) {
        List<String> out = new ArrayList<>();
        if (row instanceof TextView) {
            out.add(((TextView) row).getText().toString());
        } else if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) row).getChildAt(i)));
        }
        return out;
    }

    /** The texts of each row that a list shows, laid out tall enough to show every row. */
    private static List<List<String>> rows(RecordingActivity activity, int listId) {
        // A ListView only has child views for rows that fit after a layout pass. Forcing an exact
        // 1080x5000 layout leaves room for every row these tests create, so getChildCount matches
        // the number of rows.
        ListView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(texts(list.getChildAt(i)));
        return out;
    }

    private static List<String> names(RecordingActivity activity) {
        List<String> out = new ArrayList<>();
        // The first text of each row is the recording's name.
        for (List<String> row : rows(activity, R.id.recordlist_listView))
            out.add(row.get(0));
        return out;
    }

    /** Taps the row of the named recording and picks the given entry of its menu. */
    private static void choose(RecordingActivity activity, String name, int labelId) {
        ListView list = activity.findViewById(R.id.recordlist_listView);
        // An unknown name gives -1, which fails the next assertion with the name in its message.
        int position = names(activity).indexOf(name);
        assertTrue(name + " is listed", position >= 0);
        // Passes the row's view, position and id as a real tap would; the activity answers with a
        // menu dialog, picked up as the latest dialog.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is found by its label, not its index, so the order of menu entries does not
        // matter to the tests.
        int item = Arrays.asList(shadowOf(menu).getItems()).indexOf(activity.getString(labelId));
        assertTrue(activity.getString(labelId) + " is offered", item >= 0);
        shadowOf(menu).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsEachRecordingNewestFirstWithDateAndType() {
        recordByApp("Bench supply", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 1, dcv(1234));
        download("Pump memory", SQLiteDAO.RECORDING_TYPE_DMM_MEMORY, 0, dcv(500));

        RecordingActivity activity = start();

        String date = DateFormat.getDateTimeInstance().format(START);
        // Both recordings share START, so the order follows creation: the later one, Pump memory,
        // is listed first. The third column is the type label.
        assertEquals(Arrays.asList(
                        Arrays.asList("Pump memory", date, activity.getString(R.string.MEMORY)),
                        Arrays.asList("Bench supply", date, activity.getString(R.string.recorded_by_app))),
                rows(activity, R.id.recordlist_listView));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // While recordings exist, the toolbar offers delete all; the delete-all test checks that
        // the entry is gone once the list is empty.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_delete_all_recordings));
    }

    @Test
    public void openShowsTheReadingsOfEachRowAndUpReturnsToTheList() {
        recordByApp("By app", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 5, dcv(1234), dcv(1235));
        download("Logged", SQLiteDAO.RECORDING_TYPE_DMM_DATA_LOG, 2,
                new ReadingInfo(1, 2301, 1, 1, 0), new ReadingInfo(1, 2302, 1, 1, 0));
        download("Insulation", SQLiteDAO.RECORDING_TYPE_INSULATION_RESISTANCE, 0,
                new ReadingInfo(73, 500, 1, 0, 0), new ReadingInfo(73, 550, 11, 1, 0),
                new ReadingInfo(73, 120, 10, 2, 0));
        // Each case pairs a recording name with the rows its readings list should show. The three
        // insulation readings form one row: an index, then 500V, 55.0 megohm and 1.20 gigohm, each
        // with its own unit.
        Object[][] cases = {
                {"By app", Arrays.asList(Arrays.asList("14:30:00", "12.34V"), Arrays.asList("14:30:05", "12.35V"))},
                {"Logged", Arrays.asList(Arrays.asList("00:00:00", "230.1V"), Arrays.asList("00:00:02", "230.2V"))},
                {"Insulation", Arrays.asList(Arrays.asList("1", "500V", "55.0" + text(R.string.mega_ohm), "1.20" + text(R.string.giga_ohm)))},
        };

        RecordingActivity activity = start();
        for (Object[] c : cases) {
            choose(activity, (String) c[0], R.string.show_recording);
            assertEquals((String) c[0], c[1], rows(activity, R.id.records_listView));

            // Up must return to the list and remove the readings view, so that findViewById finds
            // no records list at all.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            ShadowLooper.idleMainLooper();
            assertTrue(activity.findViewById(R.id.recordlist_listView).isShown());
            assertNull(activity.findViewById(R.id.records_listView));
        }
    }

    /** After leaving an open recording by Up or by deleting all, a rotation shows the list again. */
    @Test
    public void theListStaysShownAfterRotationOnceARecordingIsLeft() {
        // Two ways to leave an open recording: Up, and delete all. Each pass stores its own First
        // recording, because the delete-all pass empties the database.
        for (int way : new int[]{android.R.id.home, R.id.action_delete_all_recordings}) {
            recordByApp("First", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 1, dcv(1234));
            ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
            ShadowLooper.idleMainLooper();
            choose(controller.get(), "First", R.string.show_recording);
            shadowOf(controller.get()).clickMenuItem(way);
            ShadowLooper.idleMainLooper();
            // Delete all asks for confirmation; only the positive button carries it out.
            if (way == R.id.action_delete_all_recordings)
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            // recreate stands in for a rotation. The list must still be shown, so the activity
            // must not bring back the recording that was left.
            controller.recreate();
            ShadowLooper.idleMainLooper();
            assertTrue(way == android.R.id.home ? "after Up" : "after delete all",
                    controller.get().findViewById(R.id.recordlist_listView).isShown());
        }
    }

    @Test
    public void renameShowsAndStoresTheNewName() {
        long id = recordByApp("Old name", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 1, dcv(1234));
        RecordingActivity activity = start();

        choose(activity, "Old name", R.string.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The rename dialog is pre-filled with the current name.
        assertEquals("Old name", input.getText().toString());
        input.setText("Pump #2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Pump #2"), names(activity));
        // The new name must also be stored, not only shown: the DAO, asked by id, returns it.
        assertEquals("Pump #2", dao.getRecordingList(id).get(0).mRecordingName);
    }

    @Test
    public void deleteRemovesTheRecordingAndItsReadings() {
        long kept = recordByApp("Kept", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 1, dcv(1234));
        long gone = recordByApp("Gone", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 1, dcv(1234));
        RecordingActivity activity = start();

        // Delete takes effect straight from the row menu; no further dialog is answered here.
        choose(activity, "Gone", R.string.delete);

        assertEquals(Arrays.asList("Kept"), names(activity));
        // Both the recording and its readings of the deleted id come back as null from the DAO,
        // while the kept recording's readings remain.
        assertNull(dao.getRecordingList(gone));
        assertNull(dao.getRecordingReadings(gone));
        assertNotNull(dao.getRecordingReadings(kept));
    }

    @Test
    public void deleteAllEmptiesTheListFromTheListOrFromAnOpenRecording() {
        // Delete all is tried from the list itself and from an open recording; each pass seeds two
        // recordings and starts a fresh activity.
        for (boolean fromOpenRecording : new boolean[]{false, true}) {
            recordByApp("First", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 1, dcv(1234));
            download("Second", SQLiteDAO.RECORDING_TYPE_DMM_MEMORY, 0, dcv(500));
            RecordingActivity activity = start();
            if (fromOpenRecording)
                choose(activity, "First", R.string.show_recording);

            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // performIdentifierAction returns true only if the menu has the item and handles it.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_delete_all_recordings, 0));
            ShadowLooper.idleMainLooper();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            String when = fromOpenRecording ? "from an open recording" : "from the list";
            // With -1 the DAO lists every recording, as in the other tests; null means none
            // remain.
            assertNull(when, dao.getRecordingList(-1));
            assertTrue(when, activity.findViewById(R.id.recordlist_listView).isShown());
            assertEquals(when, 0, names(activity).size());
            assertNull(when, toolbar.getMenu().findItem(R.id.action_delete_all_recordings));
        }
    }

    @Test
    public void shareGivesAUriThatOpensTheCsvOfTheRecordingsType() throws Exception {
        recordByApp("By app", SQLiteDAO.RECORDING_TYPE_APP_RECORDED, 5, dcv(1234), dcv(1235));
        download("Logged", SQLiteDAO.RECORDING_TYPE_DMM_DATA_LOG, 2,
                new ReadingInfo(1, 2301, 1, 1, 0), new ReadingInfo(1, 2302, 1, 1, 0));
        download("Memory", SQLiteDAO.RECORDING_TYPE_DMM_MEMORY, 0, new ReadingInfo(9, 120, 3, 2, 0));
        download("Insulation", SQLiteDAO.RECORDING_TYPE_INSULATION_RESISTANCE, 0,
                new ReadingInfo(73, 500, 1, 0, 0), new ReadingInfo(73, 550, 11, 1, 0),
                new ReadingInfo(73, 120, 10, 2, 0));
        // An AP6001 recording holds only voltages. The output type stores a voltage followed by
        // its current, and each such pair makes one CSV row.
        recordByApp("Supply", SQLiteDAO.RECORDING_TYPE_AP6001, 1, dcv(1200));
        recordByApp("Supply #2", SQLiteDAO.RECORDING_TYPE_AP6001_OUTPUT, 1, dcv(1200),
                new ReadingInfo(10, 500, 4, 0, 0));
        // Stopped between a voltage and its current: the lone voltage makes no row.
        recordByApp("Supply #3", SQLiteDAO.RECORDING_TYPE_AP6001_OUTPUT, 1, dcv(1200),
                new ReadingInfo(10, 500, 4, 0, 0), dcv(1300));
        // Each case is a recording name, then its expected CSV lines, header first. The header
        // depends on the type: by-app and supply recordings carry Date and Time, a data log
        // carries Time (s) from its rate, memory carries only the reading, and insulation carries
        // three reading and unit pairs.
        String[][] cases = {
                {"By app",
                        "\"Index\",\"Date\",\"Time\",\"Function\",\"Reading\",\"Unit\"",
                        "\"1\"," + DAY + ",\"14:30:00\",\"DC V\",\"12.34\",\"V\"",
                        "\"2\"," + DAY + ",\"14:30:05\",\"DC V\",\"12.35\",\"V\""},
                {"Logged",
                        "\"Index\",\"Time (s)\",\"Function\",\"Reading\",\"Unit\"",
                        "\"1\",\"0\",\"AC V\",\"230.1\",\"V\"",
                        "\"2\",\"2\",\"AC V\",\"230.2\",\"V\""},
                {"Memory",
                        "\"Index\",\"Function\",\"Reading\",\"Unit\"",
                        "\"1\",\"AC A\",\"1.20\",\"A\""},
                {"Insulation",
                        "\"Index\",\"Function\",\"Reading\",\"Unit\",\"Reading\",\"Unit\",\"Reading\",\"Unit\"",
                        "\"1\",\"Insulation resistance\",\"500\",\"V\",\"55.0\",\"MOhm\",\"1.20\",\"GOhm\""},
                {"Supply",
                        "\"Index\",\"Date\",\"Time\",\"Output voltage\",\"Unit\"",
                        "\"1\"," + DAY + ",\"14:30:00\",\"12.00\",\"V\""},
                {"Supply #2",
                        "\"Index\",\"Date\",\"Time\",\"Output voltage\",\"Unit\",\"Output current\",\"Unit\"",
                        "\"1\"," + DAY + ",\"14:30:00\",\"12.00\",\"V\",\"500\",\"mA\""},
                {"Supply #3",
                        "\"Index\",\"Date\",\"Time\",\"Output voltage\",\"Unit\",\"Output current\",\"Unit\"",
                        "\"1\"," + DAY + ",\"14:30:00\",\"12.00\",\"V\",\"500\",\"mA\""},
        };

        RecordingActivity activity = start();
        for (String[] c : cases) {
            choose(activity, c[0], R.string.share_csv_file);

            // Sharing starts a chooser that wraps an ACTION_SEND intent, whose stream extra is the
            // URI of the CSV.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[0], Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // Not closed: on Java 17 Robolectric closes a ParcelFileDescriptor only with
            // --add-opens java.base/java.io=ALL-UNNAMED.
            InputStream in = activity.getContentResolver().openInputStream(uri);
            // The CSV is read as ISO-8859-1 and compared whole: its lines are joined with \n and
            // end with a trailing newline.
            String csv = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            // Copying from index 1 skips the case's name, leaving only the expected CSV lines.
            assertEquals(c[0], String.join("\n", Arrays.copyOfRange(c, 1, c.length)) + "\n", csv);
        }
    }
}
