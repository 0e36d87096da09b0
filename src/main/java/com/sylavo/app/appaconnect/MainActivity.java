/*
 * Hosts the toolbar, an optional navigation drawer and at most one FragmentController, forwarding
 * lifecycle, options menu, activity result and back-press events to it. switchFragmentController
 * selects the controller by navigation item ID, and only the instruments item creates one. Extras
 * on the launching intent can turn off the drawer or show an up button. BLE availability and the
 * selected navigation item are saved and restored across recreation, and a low-importance
 * notification channel is registered on each creation.
 */
package com.sylavo.app.appaconnect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{
    /**
     * Boolean intent extra; when true the action bar shows a home-as-up button.
     */
    public static final String VAR_CHILD_ACTIVITY = "ChildActivity";
    public static final String VAR_NAVIGATION_DISABLED = "NavigationDisbled";
    public static final String STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID = "DownloadID";
    /**
     * Bundle keys for the activity's own saved state, written after the controller has saved its
     * own.
     */
    private static final String VAR_SELECTED_NAVIGATION_ITEM_ID = "NavigationItemID";
    private static final String VAR_BLE_AVAILABLE = "BLE_Available";
    private static final String TAG = "MainActivity";

    private boolean mBLEAvailable = false;
    /**
     * Default selection on a fresh start; replaced by the saved value on recreation.
     */
    private int mSelectedNavigationItemID = R.id.nav_instruments;
    /**
     * Set at the first onResume and not cleared anywhere in this class; tells
     * switchFragmentController whether a new controller must be resumed at once.
     */
    private boolean mActivityReady = false;
    private boolean mNavigationDisabled = false;
    private boolean mChildActivity = false;

    /**
     * Null whenever the selected navigation item creates no controller; every forwarding method
     * checks for that.
     */
    private FragmentController mFragController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any controller is created in this method.
        ProtocolString.setReadingInfo();

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mNavigationDisabled = extras.getBoolean(VAR_NAVIGATION_DISABLED, false);
            mChildActivity = extras.getBoolean(VAR_CHILD_ACTIVITY, false);
        }

        createNotificationChannel();

        // With readAgain set to false, defaults from the settings XML are only written if they
        // have not been applied before, so stored user values are kept.
        PreferenceManager.setDefaultValues(this,R.xml.fragment_settings,false);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Looks the drawable up by name; 0 means it does not exist, in which case the toolbar
        // keeps its default background and title.
        int id = getResources().getIdentifier("drawable_logo","drawable", this.getPackageName());
        if(id != 0) {
            Drawable logo = getResources().getDrawable(id);
            getSupportActionBar().setBackgroundDrawable(logo);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if(mChildActivity){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if(!mNavigationDisabled) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView != null)
                navigationView.setNavigationItemSelectedListener(this);
        }

        // A fresh start queries the device for BLE support; a restore reuses the saved flag and
        // navigation item.
        if (savedInstanceState == null) {
            mBLEAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            mBLEAvailable = savedInstanceState.getBoolean(VAR_BLE_AVAILABLE);
            mSelectedNavigationItemID = savedInstanceState.getInt(VAR_SELECTED_NAVIGATION_ITEM_ID);
        }

        // Builds the controller for the restored or default navigation item and passes the saved
        // state so the controller can restore itself.
        if(mFragController == null) {
            switchFragmentController(mSelectedNavigationItemID, savedInstanceState);
        } else {
            mFragController.onCreate(savedInstanceState, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before forwarding, so a controller created from now on is resumed immediately by
        // switchFragmentController.
        mActivityReady = true;
        if(mFragController != null)
            mFragController.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mFragController != null)
            mFragController.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mFragController != null)
            mFragController.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Forwarded only when the activity is really finishing, not when it is destroyed for
        // recreation.
        if (mFragController != null && isFinishing()) {
            mFragController.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mFragController != null)
            mFragController.onSaveInstanceState(outState);

        outState.putBoolean(VAR_BLE_AVAILABLE, mBLEAvailable);
        outState.putInt(VAR_SELECTED_NAVIGATION_ITEM_ID, mSelectedNavigationItemID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mFragController != null)
            return mFragController.onCreateOptionsMenu(menu);
        else
            return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(mFragController != null) {
            return mFragController.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an Instrument_FragController receives activity results; any other case falls back
        // to the default handling.
        if(mFragController != null && mFragController instanceof Instrument_FragController) {
            mFragController.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null when the current controller is not of that type, including when there is none.
     */
    public Instrument_FragController getDMM_FragController() {
        if(mFragController instanceof Instrument_FragController)
            return (Instrument_FragController) mFragController;
        else
            return null;
    }

    public BTDeviceFragmentController getBTDeviceFragmentController() {
        if(mFragController instanceof BTDeviceFragmentController)
            return (BTDeviceFragmentController) mFragController;
        else
            return null;
    }

    /**
     * An open drawer is closed first; otherwise the controller decides whether default back
     * handling (usually finishing) happens.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(mFragController != null){
            if(mFragController.onBackPressed())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Settings and the recording list open as separate activities and leave the current
        // controller in place.
        if(id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingActivity.class) );
        } else if(id == R.id.nav_recordinglist){
            startActivity(new Intent(this, RecordingActivity.class) );
        } else {
            switchFragmentController(id,null);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer != null)
            drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Keeps the existing controller when the ID is unchanged; otherwise stops and destroys it
     * before creating the new one.
     */
    private void switchFragmentController(int ID, Bundle savedInstanceState) {
        if(mSelectedNavigationItemID != ID && mFragController != null) {
            mFragController.onStop();
            mFragController.onDestroy();
            mFragController = null;
        }

        mSelectedNavigationItemID = ID;

        if(mFragController == null) {
            // Only the instruments item creates a controller; any other ID leaves mFragController
            // null, so no options menu is shown.
            if(ID  == R.id.nav_instruments) {
                mFragController = new APPABTDeviceFragmentController();
                mFragController.onCreate(savedInstanceState, this);
                // If the activity is not yet resumed, onResume will resume the controller later
                // instead.
                if(mActivityReady)
                    mFragController.onResume(this);
            }

            // Rebuilds the options menu so it is taken from the new controller.
            invalidateOptionsMenu();
        }
    }

    public boolean isChildActivity() {
        return mChildActivity;
    }

    private void createNotificationChannel() {
        CharSequence name = getString(R.string.recording);
        String description = getString(R.string.recording);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Uses the public channel ID constant, with the same string for both the channel's name
        // and its description.
        NotificationChannel channel = new NotificationChannel(STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableVibration(false);
        channel.enableLights(true);
        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
