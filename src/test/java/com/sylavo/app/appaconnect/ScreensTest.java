/*
 * Robolectric tests that bring MainActivity, RecordingActivity and SettingActivity through setup()
 * and check the views or preferences each one builds. The main screen test also selects two drawer
 * items and, after each selection, reads the started activity's class name from the activity's
 * shadow.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The three activities start with the views and settings that their jobs use. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainActivityShowsToolbarDrawerAndButton() {
        // setup() runs create, start, postCreate and resume and makes the activity visible, so
        // views built in onCreate can be found.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(activity.findViewById(R.id.fab) instanceof FloatingActionButton);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertNotNull(drawer.findItem(R.id.nav_instruments));
        // The drawer's other two items open their screens.
        activity.onNavigationItemSelected(drawer.findItem(R.id.nav_recordinglist));
        // getNextStartedActivity takes the oldest queued intent off the shadow, so the check after
        // the settings selection sees that selection's intent rather than this one.
        assertEquals(RecordingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onNavigationItemSelected(drawer.findItem(R.id.nav_settings));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordingActivityShowsTheRecordList() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        // Runs tasks already posted to the main looper, so work queued during startup has finished
        // before the views are checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.recordlist_listView));
    }

    @Test
    public void settingActivityShowsItsThreeSettings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The lookup goes by the tag "PrefsFragement". If SettingActivity uses another tag, this
        // gives null and the next line fails.
        SettingActivity.PrefsFragement prefs = (SettingActivity.PrefsFragement)
                activity.getSupportFragmentManager().findFragmentByTag("PrefsFragement");
        assertTrue(prefs.findPreference(SystemReference.PREF_RECONNECTION) instanceof SwitchPreference);
        ListPreference interval = prefs.findPreference(SystemReference.PREF_RECORD_INTERVAL);
        // Passes only when the summary shown matches the text of the selected entry.
        assertEquals(interval.getEntry(), interval.getSummary());
        assertNotNull(prefs.findPreference(SystemReference.PREF_REFRESH_SPEED));
    }
}
