/*
 * Shows the app's settings screen: an action bar, optionally given a logo drawable, above a
 * preference fragment. The fragment loads the settings XML, listens to the reconnection switch and
 * the two list preferences, and keeps each list's summary equal to the label of its chosen entry.
 */
package com.sylavo.app.appaconnect;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG_PREFS_FRAGMENT = PrefsFragement.class.getSimpleName();

    private PrefsFragement fragment_prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The logo is looked up by name, so a build without drawable_logo gets 0 and keeps the
        // plain title.
        int idLogo = this.getResources ().getIdentifier ("drawable_logo", "drawable", this.getPackageName ());
        if( idLogo != 0){
            Drawable d = this.getResources ().getDrawable (idLogo);
            getSupportActionBar().setBackgroundDrawable(d);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation, the fragment manager has already restored the fragment, so it is found
        // by tag instead of being added a second time.
        if (savedInstanceState == null) {
            fragment_prefs = new PrefsFragement();
            fragmentManager.beginTransaction()
                    .add(R.id.content_setting, fragment_prefs, TAG_PREFS_FRAGMENT)
                    .commit();
        }
        else{
            fragment_prefs = (PrefsFragement) fragmentManager.findFragmentByTag(TAG_PREFS_FRAGMENT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the bar shows no menu entries.
        return true;
    }

    public static class PrefsFragement extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener{
        SwitchPreference reconnectionPrefs;
        ListPreference recordIntervalPrefs;
        ListPreference refreshSpeedPrefs;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.fragment_settings);
            // Stops before findPreference when the fragment is not attached to an activity.
            if( getActivity() == null )
                return;

            reconnectionPrefs = (SwitchPreference)findPreference(SystemReference.PREF_RECONNECTION);
            reconnectionPrefs.setOnPreferenceChangeListener(this);

            recordIntervalPrefs  = (ListPreference)findPreference(SystemReference.PREF_RECORD_INTERVAL);
            recordIntervalPrefs.setOnPreferenceChangeListener(this);
            // Starts the summary at the label of the stored value; onPreferenceChange keeps it
            // current afterwards.
            recordIntervalPrefs.setSummary(recordIntervalPrefs.getEntry());

            refreshSpeedPrefs = (ListPreference)findPreference(SystemReference.PREF_REFRESH_SPEED);
            refreshSpeedPrefs.setOnPreferenceChangeListener(this);
            refreshSpeedPrefs.setSummary(refreshSpeedPrefs.getEntry());
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                String selectedEntryName = (String) newValue;
                // newValue is the stored value, not the label; its index picks the label, so a
                // value at index 2 shows entries[2].
                int index = list.findIndexOfValue(selectedEntryName);
                CharSequence[] entries = list.getEntries();
                list.setSummary(entries[index]);
            }
            // Returning true lets the new value be saved, including for the reconnection switch,
            // whose summary is left unchanged.
            return true;
        }
    }

}
