package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.MeterLab;
import com.sylavo.stubs.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Renaming an instrument, recording by app, the AP6001 screen and the screen share, each reached
 * through MainActivity as a person reaches it, with stand-in meters on the far side of the link.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterRecordingTest {
    private final MeterLab lab = new MeterLab();

    @After
    public void closeDatabase() {
        lab.closeDatabase();
    }

    /** Types the text (null keeps what the dialog proposes) and taps OK; returns the text. */
    private String answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        if (text != null)
            field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        lab.idle(50);
        return field.getText().toString();
    }

    private String text(int id) {
        return ((TextView) lab.activity.findViewById(id)).getText().toString();
    }

    /** Renamed from the menu, the name comes back after a reconnect and after the app is closed and opened. */
    @Test
    public void aRenamedInstrumentKeepsItsNameAfterReconnecting() {
        new StandInMeter("00:11:22:33:44:55", "Meter 1", 6).advertise();
        lab.start();
        lab.connect("Meter 1");
        lab.menu(R.string.rename);
        answer("Bench DMM");
        assertEquals("Bench DMM", text(R.id.textView_DmmName));

        lab.menu(R.string.disconnect);
        lab.connect("Bench DMM");
        assertEquals("Bench DMM", text(R.id.textView_DmmName));

        // Back closes the app while the meter is connected; opened again, the app has only its
        // database to know the name from.
        lab.activity.onBackPressed();
        lab.controller.pause().stop().destroy();
        lab.idle(1000);
        lab.start();
        lab.connect("Bench DMM");
        assertEquals("Bench DMM", text(R.id.textView_DmmName));
    }

    /** Started and stopped from the device screen, a recording keeps one reading per settings interval. */
    @Test
    public void recordingByAppKeepsAReadingEverySettingsInterval() {
        PreferenceManager.getDefaultSharedPreferences(lab.app).edit()
                .putString(SystemReference.PREF_RECORD_INTERVAL, "2").commit();
        StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "Meter 1", 6);
        meter.advertise();
        lab.start();
        lab.connect("Meter 1");
        lab.menu(R.string.start_to_record);
        String name = answer(null);
        // Readings come every 400 ms; each value is set 1 s before the next 2 s tick takes one.
        lab.idle(1000);
        for (int value : new int[] {1000, 2500, -700}) {
            meter.setReading(2, value, 1, 3, 0);
            lab.idle(2000);
        }
        lab.menu(R.string.stop_recording);
        lab.idle(3000);

        SQLiteDAO dao = new SQLiteDAO(lab.app);
        List<RecordingInfo> recordings = dao.getRecordingList(-1);
        assertEquals(1, recordings.size());
        RecordingInfo recording = recordings.get(0);
        assertEquals("Meter 1-" + lab.activity.getString(R.string.recorded_by_app), name);
        assertEquals(name, recording.mRecordingName);
        assertEquals(SQLiteDAO.RECORDING_TYPE_APP_RECORDED, recording.mRecordingType);
        assertEquals(2, recording.mRecordingTimeOffset);
        List<String> readings = new ArrayList<>();
        for (ReadingInfo r : dao.getRecordingReadings(recording.mRecordingID))
            readings.add(r.getFunctionString(lab.app) + " " + r.getReadingString(lab.app) + " " + r.getUnitString(lab.app));
        assertEquals(Arrays.asList("DC V 1.000 V", "DC V 2.500 V", "DC V -0.700 V"), readings);
    }

    /** Two meters recording by app: the Cancel of each one's notification is for that meter. */
    @Test
    public void eachRecordingNotificationCancelsItsOwnMeter() {
        new StandInMeter("00:11:22:33:44:55", "Meter 1", 6).advertise();
        new StandInMeter("00:11:22:33:44:66", "Meter 2", 6).advertise();
        lab.start();
        lab.connect("Meter 1");
        lab.activity.findViewById(R.id.fab).performClick();
        lab.connect("Meter 2");
        assertTrue(((Toolbar) lab.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_record_all_instruments, 0));
        lab.idle(100);
        Set<String> cancels = new HashSet<>();
        for (Notification n : shadowOf(lab.app.getSystemService(NotificationManager.class)).getAllNotifications())
            cancels.add(shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("ExtraDeviceAddress"));
        assertEquals(Set.of("00:11:22:33:44:55", "00:11:22:33:44:66"), cancels);
    }

    /** An AP6001 power source shows its output voltage and current, and they follow a change. */
    @Test
    public void anAP6001ShowsItsOutputAndFollowsAChange() {
        StandInMeter supply = new StandInMeter("00:11:22:33:44:77", "PSU 1", 0x2700);
        supply.setAP6001Output(1250, 300, true);
        supply.advertise();
        lab.start();
        lab.connect("PSU 1");
        assertEquals("12.50 V 300 mA", output());
        supply.setAP6001Output(500, 1200, true);
        lab.idle(1000);
        assertEquals("5.00 V 1200 mA", output());
    }

    private String output() {
        return text(R.id.textView_output_voltage) + " " + text(R.id.textView_output_voltage_unit) + " "
                + text(R.id.textView_output_current) + " " + text(R.id.textView_output_current_unit);
    }

    /** The device screen's share offers a URI that opens, through the app's provider, as a PNG of that screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScreenShareOpensAsAPng() throws Exception {
        StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "DMM #2", 6);
        meter.advertise();
        lab.start();
        lab.connect("DMM #2");
        lab.menu(R.string.share_screen_section);

        Intent chooser = shadowOf(lab.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals(SystemReference.getProviderAuthority(), uri.getAuthority());
        // Not closed: on Java 17 Robolectric closes a ParcelFileDescriptor only with
        // --add-opens java.base/java.io=ALL-UNNAMED.
        InputStream in = lab.activity.getContentResolver().openInputStream(uri);
        byte[] png = in.readAllBytes();
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        View screen = lab.screen(meter).requireView();
        assertEquals(screen.getWidth() + "x" + screen.getHeight(), image.getWidth() + "x" + image.getHeight());
    }
}
