/*
 * Hosts the recording screens: the record list fragment and, when a recording is opened, a
 * RecordsFragment in the same content_recording container. It answers the list fragment's
 * callbacks by reading and writing through SQLiteDAO. To show a recording it loads the readings
 * into the shared RecordingActivityViewModel, then hides the list and adds RecordsFragment on the
 * back stack. mListHidden records whether that detail view is up; it is saved across recreation
 * and cleared when back or Up pops the stack. Sharing writes the recording to a CSV file in the
 * cache path and offers it through an ACTION_SEND chooser.
 */
package com.sylavo.app.appaconnect;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.sylavo.app.appaconnect.file.CSVFileContentProvider;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecordingActivity extends AppCompatActivity implements RecordListFragment.OnRecordListFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Activity-scoped, so fragments that ask the activity's ViewModelProvider get this same
     * instance.
     */
    private RecordingActivityViewModel mRecordingViewModel;

    private SQLiteDAO mSQLiteDAO;

    /**
     * True while RecordsFragment is shown over the hidden list; Up only acts as back in that
     * state.
     */
    private Boolean mListHidden = false;  // default: record list is shown
    /**
     * Saved and restored with the instance state alongside mListHidden.
     */
    private long mTargetedRecordID;
    private static final String LIST_HIDDEN_STATUS = "ListHiddenStatus";
    private static final String LIST_TARGETED_RECORD_ID = "ListTargetedRecordID";
    /**
     * Tags used to find the two fragments again after recreation or from callbacks.
     */
    private static final String TAG_RECORD_LIST_FRAGMENT = "RecordListFragment";
    private static final String TAG_RECORDS_FRAGMENT = "RecordsFragment";
    /**
     * Back-stack entry name for opening a recording, popped inclusively when every recording is
     * deleted.
     */
    private static final String BACK_STACK_SHOW_RECORDS = "ShowRecordsFragment";
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecordingViewModel = new ViewModelProvider(this).get(RecordingActivityViewModel.class);
        ProtocolString.setReadingInfo();

        setContentView(R.layout.activity_recording);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set background image
        int resourceId = getResources().getIdentifier("drawable_logo", "drawable", getPackageName());
        if(resourceId != 0) {

            Drawable d = getResources().getDrawable(resourceId);
            getSupportActionBar().setBackgroundDrawable(d);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSQLiteDAO = new SQLiteDAO(getApplicationContext());

        // show or replace fragment
        FragmentManager FM = getSupportFragmentManager();

        // Only a fresh start adds the list fragment; after recreation the FragmentManager already
        // holds the fragments, so adding again would duplicate it.
        if(savedInstanceState == null)
        {
            RecordListFragment recordListFragment = new RecordListFragment();

            FM.beginTransaction().add(R.id.content_recording, recordListFragment, TAG_RECORD_LIST_FRAGMENT).commit();
        }
        else
        {
            // get targetID
            mListHidden = savedInstanceState.getBoolean(LIST_HIDDEN_STATUS);
            mTargetedRecordID = savedInstanceState.getLong(LIST_TARGETED_RECORD_ID);

            // Re-hides the list if it was hidden. If the list fragment cannot be found, the flag
            // is reset so Up does not try to pop.
            if(mListHidden)
            {
                RecordListFragment recordListFragment =
                        (RecordListFragment) FM.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);

                if(recordListFragment != null)
                {
                    FM.beginTransaction().hide(recordListFragment).commit();
                }
                else
                {
                    mListHidden = false;
                }
            }
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted once the recording screen opens.
        nm.cancelAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(LIST_HIDDEN_STATUS, mListHidden);
        outState.putLong(LIST_TARGETED_RECORD_ID, mTargetedRecordID);
    }

    /**
     * An open navigation drawer is closed first. Otherwise the default back pops the top
     * back-stack entry, which undoes the hide-and-add from showRecords, and the list counts as
     * shown again.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            mListHidden = false;
        }
    }

    /**
     * The delete-all menu is inflated only when the store returns a non-null list.
     * invalidateOptionsMenu after deletions runs this again, so the menu follows the store.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mSQLiteDAO ==null)
            return false;

        // Inflate the menu; this adds items to the action bar if it is present.
        if(mSQLiteDAO.getRecordingList(-1) != null)
            getMenuInflater().inflate(R.menu.menu_recordinglist, menu);  // no action if it's empty

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                // Up behaves like back only while a recording is shown; otherwise it falls through
                // to the default handling.
                if(mListHidden)
                {
                    super.onBackPressed();
                    mListHidden = false;
                    return true;
                }
                break;

            case R.id.action_delete_all_recordings:
                // Asks for confirmation before deleting every recording.
                new AlertDialog.Builder(RecordingActivity.this)
                        .setTitle(getString(R.string.delete_all_recordings))
                        .setMessage(getString(R.string.warning_delete_all_recordings))
                        .setPositiveButton(getString(R.string.delete),
                                (dialog, which) -> {
                                    mSQLiteDAO.removeAllRecordings();

                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    RecordListFragment rlf = (RecordListFragment) fragmentManager.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);
                                    RecordsFragment rf = (RecordsFragment) fragmentManager.findFragmentByTag(TAG_RECORDS_FRAGMENT);
                                    // If a recording is open, its fragment is removed, the list
                                    // shown again and the back-stack entry popped inclusively, so
                                    // back cannot return to a recording that no longer exists.
                                    if(rf != null) {
                                        fragmentManager.beginTransaction().remove(rf).show(rlf).commit();
                                        fragmentManager.popBackStack(BACK_STACK_SHOW_RECORDS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        mListHidden = false;
                                    }

                                    // Uses the list fragment found above; it reloads from the
                                    // emptied store, and the menu is rebuilt.
                                    rlf.updateRecordInformations();
                                    invalidateOptionsMenu();
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();

                return true;
        }



        return super.onOptionsItemSelected(item);
    }

    /**
     * Every navigation item only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public ArrayList<RecordingInfo> getRecordInformations()
    {
        // The same query onCreateOptionsMenu uses to decide whether to show the menu.
        return mSQLiteDAO.getRecordingList(-1);
    }

    /**
     * Does nothing when the store has no readings for this ID. Otherwise the recording and its
     * readings go into the ViewModel before the fragment is added, so RecordsFragment can read
     * them from there.
     */
    @Override
    public void showRecords(RecordingInfo recordingInfo)
    {
        if(mSQLiteDAO.getRecordingReadings(recordingInfo.mRecordingID) == null)
            return;

        mRecordingViewModel.setSelectedRecording(
                recordingInfo, mSQLiteDAO.getRecordingReadings(recordingInfo.mRecordingID));

        FragmentManager FM = getSupportFragmentManager();
        RecordListFragment rlf = (RecordListFragment) FM.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);

        RecordsFragment rf = (RecordsFragment) FM.findFragmentByTag(TAG_RECORDS_FRAGMENT);

        // When RecordsFragment already exists, only the ViewModel is updated.
        if(rf == null)
        {
            rf = new RecordsFragment();
            mListHidden = true;

            // Hiding the list, adding the records view and recording the back-stack entry in one
            // transaction lets a single back press reverse all three.
            FM.beginTransaction().hide(rlf).add(R.id.content_recording, rf, TAG_RECORDS_FRAGMENT).addToBackStack(BACK_STACK_SHOW_RECORDS).commit();
        }

    }

    @Override
    public void renameRecord(long record_id, String new_name)
    {
        mSQLiteDAO.updateRecordingName(record_id, new_name);
    }

    /**
     * Deletes by ID and rebuilds the options menu so it matches the store's new content.
     */
    @Override
    public void removeRecord(long id) {
        mSQLiteDAO.removeRecording(id);
        invalidateOptionsMenu();
    }

    @Override
    public void shareRecording_CSVfile(long recordingID)
    {
        // The provider supplies the file name, and the full path is built in the location
        // CachedFileProvider serves.
        CSVFileContentProvider csvFCP = new CSVFileContentProvider(mSQLiteDAO, recordingID, this);
        String file_name = csvFCP.getFileName();
        String file_path = CachedFileProvider.getFullFilePath(this, file_name);

        // check if the file is existed, if yes, remove it
        File file = new File(file_path);
        // An older file of the same name is removed so CreateFile writes fresh content.
        if(file.exists())
            file.delete();


        try {
            // When CreateFile returns false, no share is started and no message is shown.
            if(csvFCP.CreateFile(file))
            {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("application/csv");

                // The URI carries only the file name under the provider authority, so it must
                // match the name used for the cache path above; encoded, so "#" or "%" stay in it.
                String shareUri = "content://" + SystemReference.getProviderAuthority() + "/" +
                        Uri.encode(csvFCP.getFileName());

                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri));
                startActivity(Intent.createChooser(share, getString(R.string.share_csv_file)));
            }

        }
        catch (IOException e)
        {
            // On failure no chooser is shown; the user is told by a short message.
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a stored recording type to display text. The memory and three insulation types all read
     * as auto save, and any other type gives an empty string.
     */
    public String getRecordTypeString(int record_type)
    {

        switch(record_type)
        {
            case SQLiteDAO.RECORDING_TYPE_APP_RECORDED:  // recorded by app
                return getString(R.string.record_by_app);

            case SQLiteDAO.RECORDING_TYPE_DMM_DATA_LOG:  // data log
                return getString(R.string.data_log);

            case SQLiteDAO.RECORDING_TYPE_DMM_MEMORY:  // auto save
            case SQLiteDAO.RECORDING_TYPE_INSULATION_RESISTANCE:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_PI:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_DAR:
                return getString(R.string.auto_save);
        }

        return "";
    }
}
