/*
 * Runs the instrument screen of a Bluetooth LE meter app. It hosts a BTServiceFragment that scans
 * for and connects devices, a SearchBLEFragment that lists found devices, one DMMFragment per
 * connected device tagged with that device's address, and a stack of message banners. The host
 * activity calls onCreate, onResume, onStart, onStop, onSaveInstanceState and onDestroy to build
 * or restore the fragments, apply preferences and check permissions before any scan. Device events
 * arrive through BTServiceFragmentCallback and through DMMDeviceHandler, which finds this
 * controller again through MainActivity and sends each service message to the matching per-device
 * fragment. Two activity-scoped view models hold shared state: the discovered device infos, the
 * set of addresses recording by app, and the pending banner messages.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.sylavo.app.appaconnect.btdevice.APPADMMDevice;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.lib.ble.BTDeviceViewModel;
import com.sylavo.lib.ble.BTServiceFragment;
import com.sylavo.lib.ble.BTServiceFragmentCallback;
import com.sylavo.lib.ble.btmodule.driver.BTModule_RYB080I_lite;
import com.sylavo.lib.ble.btmodule.driver.BTModule_bde;
import com.sylavo.lib.ble.btmodule.driver.BTModule_eSignal;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Instrument_FragController extends FragmentController
        implements SearchBLEFragment.OnSearchBLEFragmentInteractionListener,
        DMMFragment.OnDMMFragmentInteractionListener,
        BTServiceFragmentCallback {

    private static final String TAG_INSTRUMENT_CONTROLLER = Instrument_FragController.class.getSimpleName();
    /**
     * Tags under which the two long-lived fragments are added, so a restored activity can find the
     * existing instances instead of creating duplicates.
     */
    private static final String TAG_SEARCH_BLE_FRAGMENT = SearchBLEFragment.class.getSimpleName();
    private static final String TAG_BLE_FRAGMENT = BTServiceFragment.class.getSimpleName();
    /**
     * Name of the back stack entry added when the search list is shown. Popping it inclusive
     * discards that entry, so a later back press does not replay the show.
     */
    private static final String BACK_STACK_SHOW_SEARCH_BLE_FRAG = "ShowSearchBLEFragment";
    /**
     * Bundle key that keeps whether the search list was hidden, so the hidden state survives
     * activity recreation.
     */
    private static final String HIDE_SEARCH_BLE_FRAGMENT = "HideSearchBLEFragment";
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1000;
    /**
     * Half period of the recording icon flash. The icon flips every 500 ms, so a full on and off
     * cycle takes one second.
     */
    private static final int RECORDING_ICON_FLASH_TIMEBASE = 500;//500ms
    /**
     * Request code checked in onActivityResult to spot the Bluetooth enable result.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Modes for toggleSearchBLEFragment: TOGGLE flips the current visibility, while SHOW and HIDE
     * force one state.
     */
    private static final int SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE = -1;
    private static final int SEARCH_BTDEVICE_TOGGLEMODE_SHOW = 1;
    private static final int SEARCH_BTDEVICE_TOGGLEMODE_HIDE = 2;

    /**
     * Main-looper handler that drives RecordingIconRunnable, so fragment views are changed only on
     * the UI thread.
     */
    private final Handler mRecordingIconHandler = new Handler(Looper.getMainLooper());
    private final MessageFragmentController mMessageFragmentController = new MessageFragmentController();
    /**
     * Persistent store of instruments keyed by device address. Discovery, connection and rename
     * handling read it and write to it.
     */
    protected SQLiteDAO mSQLiteDAO;
    private SearchBLEFragment fragment_SearchBLE;
    private BTServiceFragment fragment_BLE;
    private DemoFragmentController mDemoController;
    /**
     * Activity-scoped list of discovered device infos, shared with DMMDeviceHandler and kept
     * across recreation of this controller.
     */
    private BTDeviceViewModel mBTDeviceViewModel;
    /**
     * Activity-scoped state: the addresses whose readings are recorded by the app, and the banner
     * message ids that MessageFragmentController renders.
     */
    private APPABTDeviceFragmentControllerViewModel mControlViewModel;
    /**
     * Non-null only while the flash loop has been started and not paused. resumeRecording and
     * pauseRecording use it as the running flag.
     */
    private Runnable mRecordingIconRunnable;
    /**
     * Refresh speed last pushed to the DMMFragments. New fragments get it too. It starts at 1
     * until applyUserSetting reads the preference.
     */
    private int mLineChartRefreshSpeed = 1;
    /**
     * Interval read from preferences and sent with each start-record-by-app message. A change
     * takes effect only for recordings started later.
     */
    private int mRecordInterval = 1;
    /**
     * When true, scans are continuous, supported devices connect as soon as they are found, and
     * connection failures show no dialog.
     */
    private boolean mAutoReconnection = false;
    /**
     * True from onSaveInstanceState, and at first, until onStart. RemoveDMMFragment checks it so
     * it does not commit a transaction after the state is saved.
     */
    private boolean mStop = true;
    /**
     * Set by the first back press and cleared again after 2 seconds. A second press inside that
     * window returns true from onBackPressed.
     */
    private boolean mDoubleBackToExitPressedOnce = false;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    /**
     * Filled once by checkLocationPermission and reused by launchPermissionRequest as the
     * permissions to request.
     */
    private String[] requiredPermissionsList;

    /**
     * Reapplies the stored preferences on every resume. It needs the activity and fragment_BLE, so
     * it runs only after onCreate.
     */
    private void applyUserSetting() {
        if (mActivity == null)
            return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mAutoReconnection = sharedPreferences.getBoolean(SystemReference.PREF_RECONNECTION, false);
        if (mAutoReconnection) {
            // With auto reconnection on, a continuous scan starts here even while the search list
            // is hidden, so known devices can reconnect without user action.
            fragment_BLE.activateContinuousDeviceScan(getCustomServiceUUID());
        }

        // The preference is stored as a string and parsed. A value that is not numeric makes
        // parseInt throw. Only a change is pushed: for example, a stored "3" when the field holds
        // 1 sends 3 to every connected device's fragment.
        int lineChartRefreshSpeed = Integer.parseInt(sharedPreferences.getString(SystemReference.PREF_REFRESH_SPEED, "1"));
        if (mLineChartRefreshSpeed != lineChartRefreshSpeed) {
            mLineChartRefreshSpeed = lineChartRefreshSpeed;
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            for (BTDeviceHandler handler : fragment_BLE.getBTHandlerList()) {
                // Each device's DMMFragment is tagged with its address, so the handler list gives
                // the fragments to update.
                DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(handler.getDeviceAddress());
                if (dmmFragment != null) {
                    dmmFragment.setLineChartRefreshSpeed(mLineChartRefreshSpeed);
                }
            }
        }

        // Stored for DMMDeviceHandler.sendAPPADMMDevice_StartToRecordByApp to read when a
        // recording starts.
        mRecordInterval = Integer.parseInt(sharedPreferences.getString(SystemReference.PREF_RECORD_INTERVAL, "1"));
    }

    /**
     * Builds the three custom service UUIDs of the supported Bluetooth modules as strings. These
     * are passed as the scan filter each time a scan starts. A new array is made on every call.
     */
    protected String[] getCustomServiceUUID() {
        String[] customServiceUUIDList;
        customServiceUUIDList = new String[3];
        customServiceUUIDList[0] = BTModule_eSignal.UUID_MODULE_CUSTOM_SERVICE.toString();
        customServiceUUIDList[1] = BTModule_RYB080I_lite.UUID_MODULE_CUSTOM_SERVICE.toString();
        customServiceUUIDList[2] = BTModule_bde.UUID_MODULE_CUSTOM_SERVICE.toString();
        return customServiceUUIDList;
    }

    /**
     * Returns true only when every required permission is granted, and then clears the permission
     * banner. Otherwise it hides the search list and either shows the banner, when the system asks
     * for a rationale, or launches the system request.
     */
    private boolean checkLocationPermission() {
        int grantedCount = 0;
        boolean isPermissionGranted;
        boolean shouldProvideRationale = false;

        // The list is built on the first call only. Android 12 (S) and later also need the runtime
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions, giving six entries instead of four.
        if (requiredPermissionsList == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requiredPermissionsList =
                        new String[]{Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION};
            } else {
                requiredPermissionsList =
                        new String[]{Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            }
        }

        for (int i = 0; i < requiredPermissionsList.length; i++) {
            if (ActivityCompat.checkSelfPermission(mActivity,
                    requiredPermissionsList[i]) == PackageManager.PERMISSION_GRANTED) {
                grantedCount += 1;
            } else {
                // One denied permission that asks for a rationale is enough to show the banner
                // instead of the system dialog. For example, with 5 of 6 granted and the missing
                // one asking for a rationale, the banner is pushed.
                if (mActivity.shouldShowRequestPermissionRationale(requiredPermissionsList[i])) {
                    shouldProvideRationale = true;
                }
            }
        }

        // check permissions
        if (grantedCount == requiredPermissionsList.length ) {
            isPermissionGranted = true;
            showPermissionMessage(false);
        } else {
            isPermissionGranted = false;
            // Scanning needs these permissions, so the search list is hidden until they are all
            // granted.
            toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_HIDE);
            if (shouldProvideRationale) {
                showPermissionMessage(true);
            } else {
                launchPermissionRequest();
            }
        }

        return isPermissionGranted;
    }

    /**
     * Pushes or removes the permission banner, then schedules a banner refresh. The text names
     * nearby-device permissions on S and later, and location permission before that.
     */
    private void showPermissionMessage(boolean requireMore) {
        int messageId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            messageId = R.string.no_nearby_devices_permission;
        } else {
            messageId = R.string.no_location_permission;
        }

        if (requireMore) {
            mMessageFragmentController.pushMessage(messageId);
        } else {
            mMessageFragmentController.popMessage(messageId);
        }
        mMessageFragmentController.UpdateMessageFragment();
    }

    /**
     * Registers the multi-permission launcher once. AndroidX requires this registration before the
     * activity is started, which is why onCreate calls it.
     */
    private void registerPermissionRequest() {
        if (requestPermissionLauncher == null) {
            requestPermissionLauncher = mActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                        // One denied entry in the result map keeps the banner. If all are granted,
                        // the banner is removed.
                        boolean permissionDenied = permissions.containsValue(false);
                        showPermissionMessage(permissionDenied);
                    }
            );
        }
    }

    /**
     * Does nothing if the launcher was never registered. The list comes from
     * checkLocationPermission, which builds it before calling here.
     */
    private void launchPermissionRequest() {
        if (requestPermissionLauncher != null) {
            requestPermissionLauncher.launch(requiredPermissionsList);
        }
    }

    /**
     * Order matters here: the view models and the banner controller must exist before any fragment
     * or permission callback, and the launcher is registered last while the activity is still
     * being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, FragmentActivity activity) {
        mActivity = activity;
        mSQLiteDAO = new SQLiteDAO(this.mActivity);

        ViewModelProvider viewModelProvider = new ViewModelProvider(mActivity);
        mBTDeviceViewModel = viewModelProvider.get(BTDeviceViewModel.class);
        mControlViewModel = viewModelProvider.get(APPABTDeviceFragmentControllerViewModel.class);

        mMessageFragmentController.setActivity(mActivity);

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

        if (savedInstanceState == null) {
            // On a fresh start, clears any leftover back stack so no earlier show-search entry
            // remains.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FloatingActionButton fab = mActivity.findViewById(R.id.fab);
        // The button flips the search list. When the list then reports it is not visible, its
        // entries are cleared so a later show starts empty.
        fab.setOnClickListener(view -> {
            toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE);
            if (fragment_SearchBLE != null && !fragment_SearchBLE.isVisible()) {
                fragment_SearchBLE.removeAllDevice();
            }
        });

        fab.show();

        // A fresh start creates and adds both fragments. A restore finds the instances the
        // FragmentManager already brought back.
        if (savedInstanceState == null) {
            fragment_BLE = BTServiceFragment.newInstance(this);
            fragment_SearchBLE = new SearchBLEFragment();

            // Begin the transaction
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.content_main, fragment_BLE, TAG_BLE_FRAGMENT);
            ft.add(R.id.non_scroll_Layout, fragment_SearchBLE, TAG_SEARCH_BLE_FRAGMENT);

            // Complete the changes added above
            ft.commit();
        } else {
            fragment_BLE = (BTServiceFragment) fragmentManager.findFragmentByTag(TAG_BLE_FRAGMENT);
            // The restored service fragment still points to the old controller instance, so this
            // new instance registers itself as the listener again.
            fragment_BLE.setBTServiceFragmentListener(this);
            fragment_SearchBLE = (SearchBLEFragment) fragmentManager.findFragmentByTag(TAG_SEARCH_BLE_FRAGMENT);
            if (savedInstanceState.getBoolean(HIDE_SEARCH_BLE_FRAGMENT)) {
                // Reapplies the hidden state saved in onSaveInstanceState.
                toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_HIDE);
            }
        }

        registerPermissionRequest();
    }

    /**
     * Each resume rereads the preferences and checks the permissions. When no device is connected,
     * it opens the search list, and opening the list starts a scan.
     */
    @Override
    public void onResume(FragmentActivity activity) {
        mActivity = activity;

        applyUserSetting();

        //Check if we have the location permission. If not, then request permission.
        boolean isPermissionGranted = checkLocationPermission();

        if (isPermissionGranted) {
            //If we don't have any bluetooth dmm devices connected, directly start searching
            //bluetooth dmm devices
            if (fragment_BLE.getBTHandlerList().size() == 0) {
                toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_SHOW);
            }
        }
    }

    /**
     * Clears mStop so fragment removals are allowed again. If the search list is not hidden, it
     * shows it again so scanning restarts, and restarts the icon flash when recordings are active.
     */
    @Override
    public void onStart() {
        mStop = false;
        if (fragment_SearchBLE != null && !fragment_SearchBLE.isHidden()) {
            toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_SHOW);
        }

        if (mControlViewModel.getRecordByAppCount() != 0) {
            resumeRecording();
        }
    }

    /**
     * Only the icon flash loop stops here. The set of recording addresses in the view model is
     * left unchanged, so onStart can resume the flash.
     */
    @Override
    public void onStop() {
        if (mControlViewModel.getRecordByAppCount() != 0) {
            pauseRecording();
        }
    }

    /**
     * Builds the menu from the device and recording counts. The demo items are always removed.
     * Example: 3 devices and 1 recording keep disconnect all but remove stop all (count ≤ 1) and
     * record all (count ≠ 0).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mActivity  == null) {
            return false;
        }

        if (fragment_BLE != null) {
            mActivity.getMenuInflater().inflate(R.menu.menu_instrument, menu);

            menu.removeItem(R.id.action_activate_demo);
            menu.removeItem(R.id.action_create_demo_recordings);

            int devCount = fragment_BLE.getBTHandlerList().size();
            // With no device connected, none of the bulk actions applies.
            if (devCount == 0) {
                menu.removeItem(R.id.action_disconnect_all);
                menu.removeItem(R.id.action_stop_all_recordings);
                menu.removeItem(R.id.action_record_all_instruments);
            } else {
                // Stop all appears only when at least two devices are recording. Record all
                // appears only when two or more devices are connected and none is recording.
                if (mControlViewModel.getRecordByAppCount() <= 1) {
                    menu.removeItem(R.id.action_stop_all_recordings);
                }

                if (devCount == 1 || mControlViewModel.getRecordByAppCount() != 0) {
                    menu.removeItem(R.id.action_record_all_instruments);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every handled item and false for any other id, so the host can handle
        // it.
        switch(item.getItemId()) {
            case R.id.action_activate_demo:
                // The demo controller is created once. Later selections do nothing while it
                // exists.
                if (mDemoController == null) {
                    mDemoController = new DemoFragmentController();
                    mDemoController.activateDemoMode(mActivity , this, mLineChartRefreshSpeed);
                }
                return true;
            case R.id.action_connect_instrument:
                toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_SHOW);
                if (fragment_SearchBLE != null && !fragment_SearchBLE.isVisible()) {
                    fragment_SearchBLE.removeAllDevice();
                }
                return true;
            case R.id.action_create_demo_recordings:
                DemoFragmentController.createDemoRecording(mSQLiteDAO, mActivity);
                return true;
            case R.id.action_disconnect_all:
                // While any recording by app is running, the user must confirm before every device
                // is disconnected.
                if (mControlViewModel.getRecordByAppCount() != 0) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(mActivity.getString(R.string.disconnect_warning_record_by_app))
                            .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment_BLE.disconnectAllDevice();
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.cancel), null)
                            .show();
                } else {
                    fragment_BLE.disconnectAllDevice();
                }
                return true;
            case R.id.action_record_all_instruments:
                if (mActivity == null) return true;
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                APPABTDeviceInfo deviceInfo;
                for (BTDeviceHandler handler : fragment_BLE.getBTHandlerList()) {
                    deviceInfo = (APPABTDeviceInfo) mBTDeviceViewModel.findDeviceInfo(handler.getDeviceAddress());
                    // Each recording is named "<device name>-<recorded_by_app text>". The entry is
                    // added to the recording set before the fragment is switched into recording
                    // mode.
                    startToRecord(deviceInfo.mDeviceAddress, deviceInfo.mDeviceName + "-" + mActivity.getString(R.string.recorded_by_app));
                    DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceInfo.mDeviceAddress);
                    if (dmmFragment != null) {
                        dmmFragment.setRecordingMode(true);
                    }
                }
                return true;
            case R.id.action_stop_all_recordings:
                for (BTDeviceHandler handler : fragment_BLE.getBTHandlerList()) {
                    stopRecording(handler.getDeviceAddress());
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Marks the controller as stopped before the state is saved, so RemoveDMMFragment makes no
     * commit afterwards. It also stops the icon loop and stores whether the search list is hidden.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        mStop = true;
        pauseRecording();
        savedInstanceState.putBoolean(HIDE_SEARCH_BLE_FRAGMENT, (fragment_SearchBLE != null && fragment_SearchBLE.isHidden()));
    }

    @Override
    public void onBLEDeviceSelected(APPABTDeviceInfo appabtDeviceInfo) {
        if (mActivity == null) {
            return;
        }
        List<String> menuList = new ArrayList<>();
        List<SEARCH_BLE_MENU_ACTION> actionsList = new ArrayList<>();

        // A device of unknown state has not been identified yet, so connecting is the only way to
        // learn its model.
        if (appabtDeviceInfo.mState == APPABTDeviceInfo.STATE_UNKNOWN) {
            connectDMM(appabtDeviceInfo, false);
        } else if (appabtDeviceInfo.mState == APPABTDeviceInfo.STATE_SUPPORTED) {
            // Every supported model except AP0112 can connect for live readings.
            if (appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0112) {
                menuList.add(mActivity.getString(R.string.connect_device));
                actionsList.add(SEARCH_BLE_MENU_ACTION.CONNECT);
            }

            // Data log download is offered to every model except the seven listed. For example,
            // AP0011 gets Connect and Download data log but not auto save, since it appears only
            // in the next list.
            if (appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0031 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0032 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP004 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP006 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0112 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_KPS_DC5001A &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_KPS_DC5001B) {
                menuList.add(mActivity.getString(R.string.download_data_log));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_DATA_LOG);
            }

            // Auto save download is offered only to models outside this longer list. A model such
            // as AP0031 is in both lists, so it gets Connect only.
            if (appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0011 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0012 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0013 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0021 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0022 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0023 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0024 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0025 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0031 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0032 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP004 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP006 &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_APPA_AP0112 && appabtDeviceInfo.mModelID != APPAProtocol.MODELID_KPS_DC5001A &&
                    appabtDeviceInfo.mModelID != APPAProtocol.MODELID_KPS_DC5001B) {
                menuList.add(mActivity.getString(R.string.download_auto_save));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_AUTO_SAVE);
            }

            // AP0112 offers no connect but gets six memory-log downloads, one for each measurement
            // type.
            if (appabtDeviceInfo.mModelID == APPAProtocol.MODELID_APPA_AP0112) {
                menuList.add(mActivity.getString(R.string.voltage));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_VOLTAGE);
                menuList.add(mActivity.getString(R.string.capacitance));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_CAPACITANCE);
                menuList.add(mActivity.getString(R.string.earth_bond_resistance));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_EARTH_BOND_RESISTANCE);
                menuList.add(mActivity.getString(R.string.insulation_resistance));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_INSULATION_RESISTANCE);
                menuList.add(mActivity.getString(R.string.pi));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_PI);
                menuList.add(mActivity.getString(R.string.dar));
                actionsList.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_DAR);
            }

            new AlertDialog.Builder(mActivity)
                        .setItems(menuList.toArray(new String[menuList.size()]), (dialog, which) -> {
                            switch (actionsList.get(which)) {
                                case CONNECT:
                                    connectDMM(appabtDeviceInfo, false);
                                    break;
                                case DOWNLOAD_DATA_LOG:
                                    downloadDataLog(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName);
                                    break;
                                case DOWNLOAD_AUTO_SAVE:
                                    // The download types that follow differ only in the memory-log
                                    // type constant passed to downloadAutoSave.
                                    downloadAutoSave(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG);
                                    break;
                                case DOWNLOAD_VOLTAGE:
                                    downloadAutoSave(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_VOLTAGE);
                                    break;
                                case DOWNLOAD_CAPACITANCE:
                                    downloadAutoSave(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_CAPACITANCE);
                                    break;
                                case DOWNLOAD_EARTH_BOND_RESISTANCE:
                                    downloadAutoSave(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE);
                                    break;
                                case DOWNLOAD_INSULATION_RESISTANCE:
                                    downloadAutoSave(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE);
                                    break;
                                case DOWNLOAD_PI:
                                    downloadAutoSave(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_PI);
                                    break;
                                case DOWNLOAD_DAR:
                                    downloadAutoSave(appabtDeviceInfo.mDeviceAddress, appabtDeviceInfo.mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG_DAR);
                                    break;
                            }
                        }).show();
        }
    }

    /**
     * Scanning stops whenever the search list hides itself, so no scan runs without a visible
     * list.
     */
    @Override
    public void onSearchBLEFragmentHidden() {
        if (fragment_BLE != null) {
            fragment_BLE.stopDeviceScanning();
        }
    }

    /**
     * Foreground devices are disconnected first. The fragment teardown then runs only while the
     * activity is still alive, and all removals go into one transaction.
     */
    @Override
    public void onDestroy() {
        if (fragment_BLE != null) {
            fragment_BLE.disconnectAllForegroundDevice();
        }

        if (mActivity == null) return;
        if (mActivity.isDestroyed()) return;
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment;

        // Each connected device's DMMFragment is found by its address tag and removed together
        // with the two long-lived fragments.
        for (BTDeviceHandler handler : fragment_BLE.getBTHandlerList()) {
            fragment = fragmentManager.findFragmentByTag(handler.getDeviceAddress());
            if (fragment != null) {
                ft.remove(fragment);
            }
        }

        if (this.fragment_BLE != null)
            ft.remove(this.fragment_BLE);

        if (this.fragment_SearchBLE != null)
            ft.remove(this.fragment_SearchBLE);

        ft.commit();
        // The fields are cleared so the null checks elsewhere treat the fragments as gone.
        this.fragment_BLE = null;
        this.fragment_SearchBLE = null;
    }

    /**
     * Handles the Bluetooth enable request. On success it removes the banner and rescans if the
     * list is visible. On cancel it pushes the banner. Either way it refreshes the banners.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                mMessageFragmentController.popMessage(R.string.please_turn_on_bluetooth);
                if (fragment_SearchBLE != null && fragment_SearchBLE.isVisible()) {
                    scanBLEDevice();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mMessageFragmentController.pushMessage(R.string.please_turn_on_bluetooth);
            }

            mMessageFragmentController.UpdateMessageFragment();
        }
    }

    /**
     * Returns true when there is no activity, when the search list is visible, or on a second
     * press inside 2 seconds. Otherwise it shows a toast and returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (mActivity == null) return true;

        if (fragment_SearchBLE != null && fragment_SearchBLE.isVisible()) {
            return true;
        } else {
            // While a recording by app is running, each press only shows a warning and resets the
            // double-press flag, so the two-press path cannot be reached.
            if (mControlViewModel.getRecordByAppCount() != 0) {
                mDoubleBackToExitPressedOnce = false;
                //Force users to stop recording job
                String text = mActivity.getResources().getString(R.string.stop_all_recording_before_closing);
                Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (mDoubleBackToExitPressedOnce) {
                    return true;
                }

                mDoubleBackToExitPressedOnce = true;
                String text = mActivity.getResources().getString(R.string.click_again_to_close);
                Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
                toast.show();
                // Clears the flag 2000 ms after the first press. A second press after that starts
                // the two-press cycle again.
                Handler dabounceHandler = new Handler(Looper.getMainLooper());
                dabounceHandler.postDelayed(() -> mDoubleBackToExitPressedOnce = false, 2000L);
            }
        }

        return false;
    }

    /**
     * A scan is started only when the service binds while the search list is showing.
     */
    @Override
    public void onBLEServiceBind() {
        if (fragment_SearchBLE != null && fragment_SearchBLE.isVisible()) {
            scanBLEDevice();
        }
    }

    @Override
    public void onBLERequiredPermissionDenied() {
        // No action on required permission denied
    }

    /**
     * With auto reconnection on, a failed connect is silent. Otherwise a dialog is shown and the
     * menu is rebuilt to match the device count.
     */
    @Override
    public void onFailToConnectDevice(String deviceAddress, String deviceName) {
        if (!mAutoReconnection) {
            if (mActivity == null) return;
            new AlertDialog.Builder(mActivity)
                    .setTitle(deviceName)
                    .setMessage(mActivity.getString(R.string.fail_to_connect_to_device))
                    .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                    }).show();
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds a handler for each address the service reports as connected and the database knows,
     * using the first stored row's name and model. Unknown addresses are skipped. offLine is true,
     * so no continuous reading starts on its own.
     */
    @Override
    public void onGetConnectedDevice(ArrayList<String> deviceAddressList ) {
        for (String deviceAddress : deviceAddressList) {
            SQLiteDAO.Instrument[] instrument = mSQLiteDAO.getInstruments(deviceAddress);
            if (instrument != null) {
                APPABTDeviceInfo deviceInfo =
                    new APPABTDeviceInfo(instrument[0].mName, deviceAddress, instrument[0].mModel);
                connectDMM(deviceInfo, true);
            }
        }
    }

    /**
     * Caches a device info on its first sighting and looks it up in the database. Devices marked
     * not supported are dropped after caching. The rest either connect at once under auto
     * reconnection or are added to the search list.
     */
    @Override
    public void onRemoteDeviceFound(String deviceAddress, String deviceName) {
        APPABTDeviceInfo deviceInfo = (APPABTDeviceInfo) mBTDeviceViewModel.findDeviceInfo(deviceAddress);

        if (deviceInfo == null) {
            deviceInfo = new APPABTDeviceInfo(deviceName, deviceAddress);
            SQLiteDAO.Instrument[] instrument = mSQLiteDAO.getInstruments(deviceAddress);
            if (instrument != null) {
                // Known supported devices take their stored name and model and go to the front of
                // the list. Known unsupported ones are cached with that state so they are skipped
                // at once on later sightings.
                if (instrument[0].mStatus == SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED) {
                    deviceInfo.mDeviceName = instrument[0].mName;
                    deviceInfo.mState = APPABTDeviceInfo.STATE_SUPPORTED;
                    deviceInfo.mModelID = instrument[0].mModel;

                    mBTDeviceViewModel.addBTDeviceInfoAtFirst(deviceInfo);
                } else {
                    deviceInfo.mState = APPABTDeviceInfo.STATE_NOT_SUPPORTED;
                    mBTDeviceViewModel.addDeviceInfo(deviceInfo);
                }
            } else {
                // Devices not in the database keep the scanned name and their default state, so
                // tapping them connects to identify them.
                mBTDeviceViewModel.addDeviceInfo(deviceInfo);
            }
        }

        if (deviceInfo.mState == APPABTDeviceInfo.STATE_NOT_SUPPORTED) {
            return;
        }

        // Only devices already known as supported connect on their own. Devices of unknown state
        // still wait for a tap.
        if (mAutoReconnection && deviceInfo.mState == APPABTDeviceInfo.STATE_SUPPORTED) {
            connectDMM(deviceInfo, false);
        } else if (mActivity != null) {
            if (fragment_SearchBLE != null) {
                fragment_SearchBLE.addDevice(deviceInfo);
            }
        }
    }

    @Override
    public void onRemoteDeviceDisappear(String deviceAddress) {
        // Entries are removed only while the list is visible. A hidden list is cleared elsewhere.
        if (fragment_SearchBLE != null && fragment_SearchBLE.isVisible()) {
            fragment_SearchBLE.removeDevice(deviceAddress);
        }
    }

    /**
     * Removes the Bluetooth banner and, if the list is visible, starts a scan now that the adapter
     * is on.
     */
    @Override
    public void onBluetoothEnabled() {
        mMessageFragmentController.popMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();

        if (fragment_SearchBLE != null && mActivity != null && fragment_SearchBLE.isVisible()) {
            scanBLEDevice();
        }
    }

    /**
     * Pushes the Bluetooth banner and hides the search list, since no scan can run.
     */
    @Override
    public void onBluetoothDisabled() {
        mMessageFragmentController.pushMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();
        toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_HIDE);
    }

    /**
     * Shows or hides the search list. Example: TOGGLE while visible hides it, TOGGLE while hidden
     * shows it. Showing also starts a scan, while hiding leaves it to onSearchBLEFragmentHidden.
     */
    private void toggleSearchBLEFragment(int toggleMode) {
        if(fragment_SearchBLE == null || mActivity == null) {
            return;
        }

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

        if ((toggleMode == SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE && fragment_SearchBLE.isVisible())
                || toggleMode == SEARCH_BTDEVICE_TOGGLEMODE_HIDE
        ) {
            //Hide search bluetooth low energy devices fragment
            fragmentManager.beginTransaction()
                    .hide(fragment_SearchBLE).commitAllowingStateLoss();
            fragmentManager.popBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if ((toggleMode == SEARCH_BTDEVICE_TOGGLEMODE_TOGGLE && !fragment_SearchBLE.isVisible())
                || toggleMode == SEARCH_BTDEVICE_TOGGLEMODE_SHOW) {
            //Show search bluetooth low energy devices fragment

            fragmentManager.beginTransaction()
                    .show(fragment_SearchBLE)
                    .addToBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG)
                    .commit();

            scanBLEDevice();
        }
    }

    /**
     * Scans continuously when auto reconnection is on, otherwise does a one-shot scan. Both filter
     * by the custom service UUIDs.
     */
    private void scanBLEDevice() {
        if (mAutoReconnection) {
            fragment_BLE.activateContinuousDeviceScan(getCustomServiceUUID());
        } else {
            fragment_BLE.activateDeviceScan(getCustomServiceUUID());
        }
    }

    /**
     * Creates a new handler for every call and passes offLine as its download mode. A handler in
     * download mode does not start continuous readings when the model information arrives. The
     * device is then removed from the list and the list is hidden.
     */
    private void connectDMM(APPABTDeviceInfo deviceInfo, boolean offLine) {
        if (fragment_BLE == null) return;

        DMMDeviceHandler dmmDeviceHandler = new DMMDeviceHandler(
                fragment_BLE, deviceInfo, offLine);
        dmmDeviceHandler.setDeviceAddress(deviceInfo.mDeviceAddress);
        dmmDeviceHandler.setDeviceAliasName(deviceInfo.mDeviceName);
        fragment_BLE.connectDevice(dmmDeviceHandler);

        if (fragment_SearchBLE != null) {
            fragment_SearchBLE.removeDevice(deviceInfo.mDeviceAddress);
            toggleSearchBLEFragment(SEARCH_BTDEVICE_TOGGLEMODE_HIDE);
        }
    }

    /**
     * The address is dropped from the recording set before the disconnect request, so the flash
     * loop and the menu stop counting it.
     */
    @Override
    public void disconnectDMM(String deviceAddress) {
        mControlViewModel.removeRecordByApp(deviceAddress);

        BTDeviceHandler dmmDeviceHandler = fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (dmmDeviceHandler != null) {
            fragment_BLE.disconnectDevice(dmmDeviceHandler);
        }
    }

    /**
     * Asks for a recording name, by default "<device name>-<data_log text>". On OK, it downloads
     * the data log through the existing handler, or through a new offline connection if there is
     * none. Cancelling or dismissing resumes scanning.
     */
    private void downloadDataLog(String deviceAddress, String deviceName) {
        if (mActivity == null) return;
        final EditText editText = new EditText(mActivity);
        editText.setSingleLine();
        String defaultTitle = String.format(Locale.getDefault(), "%s-%s", deviceName, mActivity.getString(R.string.data_log));
        editText.setText(defaultTitle);
        new AlertDialog.Builder(mActivity)
                .setTitle(deviceName)
                .setMessage(mActivity.getString(R.string.enter_recording_name))
                .setView(editText)
                .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                    if (fragment_SearchBLE != null) {
                        fragment_SearchBLE.removeDevice(deviceAddress);
                    }

                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
                    if (dmmFragment != null) {
                        dmmFragment.setDownloadMsg(mActivity.getString(R.string.prepare_to_download));
                    }

                    if (fragment_BLE != null) {
                        // If no handler exists yet, the device is connected in offline mode and
                        // looked up again, so the download request goes to the new handler.
                        DMMDeviceHandler dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        if (dmmDeviceHandler == null) {
                            APPABTDeviceInfo deviceInfo = new APPABTDeviceInfo(deviceName, deviceAddress);
                            connectDMM(deviceInfo, true);
                            dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        }
                        dmmDeviceHandler.sendAPPADMMDevice_DownloadLogData(editText.getText().toString(), APPAProtocol.RECORDING_TYPE_DATA_LOG);
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> scanBLEDevice())
                .setOnCancelListener(dialog -> scanBLEDevice())
                .show();
    }

    /**
     * Same flow as downloadDataLog, but the default name uses the auto_save text and the caller
     * picks the memory-log type passed to the device.
     */
    private void downloadAutoSave(String deviceAddress, String deviceName, int downloadType) {
        if (mActivity == null) return;
        final EditText editText = new EditText(mActivity);
        editText.setSingleLine();
        String defaultTitle = String.format(Locale.getDefault(), "%s-%s", deviceName, mActivity.getString(R.string.auto_save));
        editText.setText(defaultTitle);
        new AlertDialog.Builder(mActivity)
                .setTitle(deviceName)
                .setMessage(mActivity.getString(R.string.enter_recording_name))
                .setView(editText)
                .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                    if (fragment_SearchBLE != null) {
                        fragment_SearchBLE.removeDevice(deviceAddress);
                    }

                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
                    if (dmmFragment != null) {
                        dmmFragment.setDownloadMsg(mActivity.getString(R.string.prepare_to_download));
                    }


                    if (fragment_BLE != null) {
                        DMMDeviceHandler dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        if (dmmDeviceHandler == null) {
                            APPABTDeviceInfo deviceInfo = new APPABTDeviceInfo(deviceName, deviceAddress);
                            connectDMM(deviceInfo, true);
                            dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                        }
                        dmmDeviceHandler.sendAPPADMMDevice_DownloadLogData(editText.getText().toString(), downloadType);
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> scanBLEDevice())
                .setOnCancelListener(dialog -> scanBLEDevice())
                .show();
    }

    /**
     * Creates at most one DMMFragment per address, using the address as its tag so every later
     * lookup finds it. An existing fragment only gets its name updated. The menu is rebuilt either
     * way because the device count may have changed.
     */
    private void NewDMMFragment(String deviceAddress, String deviceName, boolean offLine) {
        if (mActivity == null) return;
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment == null) {
            dmmFragment = DMMFragment.newInstance(deviceAddress, deviceName, this, mLineChartRefreshSpeed, offLine);
            fragmentManager.beginTransaction().add(R.id.scroll_Layout, dmmFragment, deviceAddress).commit();
        } else {
            dmmFragment.setDeviceName(deviceName);
        }
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Does nothing while mStop is set, since committing after the state is saved is not allowed.
     * checkDeviceAvailable removes the orphaned fragment later, once no handler exists for the
     * address.
     */
    private void RemoveDMMFragment(String deviceAddress) {
        if (mActivity == null || mStop) {
            return;
        }

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        Fragment dmmFragment = fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment != null) {
            fragmentManager.beginTransaction().remove(dmmFragment).commit();
        }
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Writes the new name to the database and to the cached device info, so the list and later
     * sessions both show it.
     */
    @Override
    public void updateInstrumentName(String deviceAddress, String newDeviceName) {
        mSQLiteDAO.updateInstrumentName(deviceAddress, newDeviceName);
        APPABTDeviceInfo deviceInfo = (APPABTDeviceInfo) mBTDeviceViewModel.findDeviceInfo(deviceAddress);
        if (deviceInfo != null) {
            deviceInfo.mDeviceName = newDeviceName;
        }
    }

    public void removeInstrumentInformation(String deviceAddress) {
        mSQLiteDAO.removeInstrument(deviceAddress);
    }

    /**
     * Renames the device through its handler, which sends the new Bluetooth name to the device.
     */
    @Override
    public void setBluetoothDeviceName(String deviceAddress, String newDeviceName) {
        DMMDeviceHandler handler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        handler.setBluetoothDeviceName(newDeviceName);
    }

    /**
     * Passes one live reading to the device's fragment. Readings for a device without a fragment
     * are dropped.
     */
    private void DMMFragment_SetReading(String deviceAddress, ReadingInfo readingInfo) {
        if (mActivity == null) return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);

        if (dmmFragment != null) {
            dmmFragment.setMainReading(readingInfo);
        }
    }

    /**
     * Puts the fragment into download mode on the first progress message and updates the progress.
     * If the amount is 0, only the progress is set. Example: count 3 of amount 10 shows
     * "<downloading text> ...3 / 10".
     */
    private void DMMFragment_SetDownloadProgress(String deviceAddress, long recordingID, int recordingAmount, int recordingCount, int recordingType) {
        if (mActivity == null) return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment != null) {
            if (!dmmFragment.isDownloadMode()) {
                dmmFragment.switchFragmentMode(DMMFragment.FRAGMENT_MODE_DOWNLOAD);
            }

            dmmFragment.setDownloadProgress(recordingAmount, recordingCount);
            if (recordingAmount == 0) {
                return;
            }

            String recordingStatus = " ...";
            recordingStatus += recordingCount + " / " + recordingAmount;

            if(recordingType == APPAProtocol.RECORDING_TYPE_DATA_LOG){
                dmmFragment.setDownloadMsg(mActivity.getString(R.string.downloading_data_log) + recordingStatus);
            }else{
                dmmFragment.setDownloadMsg(mActivity.getString(R.string.downloading_auto_save) + recordingStatus);
            }

            // On completion the fragment goes back to reading mode and continuous readings restart
            // before the dialog appears.
            if (recordingCount == recordingAmount) {
                dmmFragment.switchFragmentMode(DMMFragment.FRAGMENT_MODE_READING);
                DMMDeviceHandler dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
                dmmDeviceHandler.getReadingContinuously();

                new AlertDialog.Builder(mActivity)
                        .setTitle(dmmDeviceHandler.getDeviceAliasName())
                        .setMessage(mActivity.getString(R.string.download_completely))
                        .setPositiveButton(mActivity.getString(R.string.ok),
                                (dialog, which) -> {
                                    NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The notification id is the recording id cast to int, so only
                                    // its low 32 bits are used.
                                    notificationManager.cancel((int) recordingID);
                                })
                        .show();
            }
        }
    }

    /**
     * Runs for each new app-recorded reading. The fragment is switched into recording mode only
     * when addRecordByApp returns true, and resumeRecording does nothing if the flash loop already
     * runs.
     */
    private void DMMFragment_OnRecordingByApp(String deviceAddress, long recordingID) {
        if (mControlViewModel.addRecordByApp(deviceAddress)) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
            if (dmmFragment != null) {
                dmmFragment.setRecordingMode(true);
            }
        }
        resumeRecording();
    }

    /**
     * Called when the device reports the end of a recording by app. The fragment is told to stop
     * recording.
     */
    private void DMMFragment_OnStopRecordingByApp(String deviceAddress) {
        if (mActivity == null) return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment != null) {
            dmmFragment.stopRecording();
        }
    }

    /**
     * A harmonics message means live data is flowing again, so a fragment still in download mode
     * is switched back to reading mode first.
     */
    private void DMMFragment_SetHarmonics(String deviceAddress, float thd, float[] harmonics) {
        if (mActivity == null) return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment != null) {
            if (dmmFragment.isDownloadMode()) {
                dmmFragment.switchFragmentMode(DMMFragment.FRAGMENT_MODE_READING);
            }
            dmmFragment.setHarmonics(thd, harmonics);
        }
    }

    /**
     * Passes the model id to the fragment so it can adapt to that model.
     */
    private void DMMFragment_SetModelID(String deviceAddress, int modelID) {
        if (mActivity == null) return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment != null) {
            dmmFragment.setDeviceModel(modelID);
        }
    }

    private void DMMFragment_ShowErrMsg(String deviceAddress, String message) {
        if (mActivity == null) return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment != null) {
            dmmFragment.setErrorMsg(message);
        }
    }

    /**
     * Switches the fragment back to reading mode before asking the device to stop sending the log.
     * If no handler exists, only the view changes.
     */
    @Override
    public void stopDownloading(String deviceAddress) {
        if (mActivity == null) return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
        if (dmmFragment != null) {
            dmmFragment.switchFragmentMode(DMMFragment.FRAGMENT_MODE_READING);
        }

        DMMDeviceHandler dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (dmmDeviceHandler != null) {
            dmmDeviceHandler.sendAPPADMMDevice_StopDownloadLogData();
        }
    }

    /**
     * Removes the fragment of an address that has no handler any more. Demo fragments have no real
     * handler, so they are exempt.
     */
    @Override
    public void checkDeviceAvailable(String deviceAddress) {
        if (this.mDemoController != null && this.mDemoController.isDemoDMMFragment(deviceAddress))
            return;

        if (fragment_BLE.findBTHandlerByAddress(deviceAddress) == null) {
            RemoveDMMFragment(deviceAddress);
        }
    }

    /**
     * Asks the device to stop sending continuous readings, if a handler exists for it.
     */
    @Override
    public void stopGettingReading(String deviceAddress) {
        DMMDeviceHandler dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (dmmDeviceHandler != null) {
            dmmDeviceHandler.sendAPPADMMDevice_StopGetReading();
        }
    }

    @Override
    public void startDownloadDataLog(String deviceAddress, String deviceName) {
        downloadDataLog(deviceAddress, deviceName);
    }

    @Override
    public void startDownloadAutoSave(String deviceAddress, String deviceName, int downloadType) {
        downloadAutoSave(deviceAddress, deviceName, downloadType);
    }

    /**
     * Adds the address to the recording set before sending the start request. The count is
     * therefore at least one afterwards, and the flash loop is started if it is not running.
     */
    @Override
    public void startToRecord(String deviceAddress, String recordingName) {
        mControlViewModel.addRecordByApp(deviceAddress);
        DMMDeviceHandler dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (dmmDeviceHandler != null) {
            dmmDeviceHandler.sendAPPADMMDevice_StartToRecordByApp(recordingName);
        }

        if (mControlViewModel.getRecordByAppCount() != 0) {
            resumeRecording();
        }
    }

    /**
     * Starts the flash loop only when none is running. The first run is posted at once, so the
     * icon shows without a 500 ms wait. The menu is rebuilt to reflect the recording count.
     */
    private void resumeRecording() {
        if (mRecordingIconRunnable == null) {
            mRecordingIconRunnable = new RecordingIconRunnable();
            mRecordingIconHandler.post(mRecordingIconRunnable);
            if (mActivity != null) {
                mActivity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Cancels the pending flash and clears the running flag, so resumeRecording can start a new
     * loop later.
     */
    private void pauseRecording() {
        if (mRecordingIconRunnable == null) return;
        mRecordingIconHandler.removeCallbacks(mRecordingIconRunnable);
        mRecordingIconRunnable = null;
    }

    /**
     * Sends the stop request, drops the address from the set, and ends the flash loop once no
     * recording remains. The fragment is reset to not recording with the icon hidden, because the
     * last flash may have left it visible.
     */
    @Override
    public void stopRecording(String deviceAddress) {
        DMMDeviceHandler dmmDeviceHandler = (DMMDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if (dmmDeviceHandler != null) {
            dmmDeviceHandler.sendAPPADMMDevice_StopRecordingByApp();
        }
        mControlViewModel.removeRecordByApp(deviceAddress);

        if (mControlViewModel.getRecordByAppCount() == 0) {
            mRecordingIconHandler.removeCallbacks(mRecordingIconRunnable);
            mRecordingIconRunnable = null;
        }

        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            DMMFragment dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddress);
            if (dmmFragment != null) {
                dmmFragment.setRecordingMode(false);
                dmmFragment.setRecordingImageVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Actions that a search-list dialog entry can trigger. A tapped index is mapped to an action
     * through actionsList, so the order here has no effect.
     */
    private enum SEARCH_BLE_MENU_ACTION {
        CONNECT,
        DOWNLOAD_DATA_LOG,
        DOWNLOAD_AUTO_SAVE,
        DOWNLOAD_VOLTAGE,
        DOWNLOAD_CAPACITANCE,
        DOWNLOAD_EARTH_BOND_RESISTANCE,
        DOWNLOAD_INSULATION_RESISTANCE,
        DOWNLOAD_PI,
        DOWNLOAD_DAR
    }

    /**
     * One handler per connected device. It is a static class, so it keeps no controller reference.
     * On each call it finds the controller through the service fragment's MainActivity and drops
     * the work if either is gone.
     */
    private static final class DMMDeviceHandler extends BTDeviceHandler {
        private int mModelID = 0;
        /**
         * True for offline connections and during downloads. While it is set, the model
         * information message does not start continuous readings.
         */
        private boolean mDownloadMode;
        /**
         * Set once the device sends its model information.
         */
        boolean mIsAPPADMM = false;

        DMMDeviceHandler(BTServiceFragment serviceFragment, BTDeviceInfo dmmDeviceInfo, boolean downloadMode) {
            super(serviceFragment, dmmDeviceInfo);
            mDownloadMode = downloadMode;
        }

        public int getModelID() {
            return mModelID;
        }

        /**
         * Sends to the service through the weak service fragment reference. If the fragment has
         * been collected, the message is dropped.
         */
        private void sendServiceMessage(int msgID, Bundle msgBundle) {
            BTServiceFragment serviceFragment = mBTServiceFragmentRef.get();
            if (serviceFragment == null) return;
            serviceFragment.sendServiceMessage(msgID, msgBundle);
        }

        void getReadingContinuously() {
            // Leaving download mode here lets a later model information message restart readings.
            mDownloadMode = false;
            sendServiceMessage(DMMDevice.MSG_GET_READING_CONTINUOUSLY, getBTBundle());
        }

        public boolean isAPPADMM() {
            return mIsAPPADMM;
        }

        void sendAPPADMMDevice_DownloadLogData(String recordName, int recordType) {
            // Entering download mode first keeps a model information message that arrives during
            // the download from starting live readings. The name and type go to the service under
            // the keys "RecordName" and "RecordingType".
            mDownloadMode = true;
            Bundle data = getBTBundle();
            data.putString("RecordName", recordName);
            data.putInt("RecordingType", recordType);
            sendServiceMessage(DMMDevice.MSG_GET_DATA_LOG, data);
        }

        void sendAPPADMMDevice_StopDownloadLogData() {
            mDownloadMode = false;
            sendServiceMessage(DMMDevice.MSG_STOP_DOWNLOADING_RECORDING, getBTBundle());
        }

        void sendAPPADMMDevice_StopGetReading() {
            sendServiceMessage(DMMDevice.MSG_STOP_READING_CONTINUOUSLY, getBTBundle());
        }

        void sendAPPADMMDevice_StartToRecordByApp(String recordName) {
            BTServiceFragment serviceFragment = mBTServiceFragmentRef.get();
            if (serviceFragment == null) return;
            MainActivity mainActivity = (MainActivity) serviceFragment.getActivity();
            if (mainActivity == null) return;
            Instrument_FragController dmm_FragController = mainActivity.getDMM_FragController();
            if (dmm_FragController == null) return;

            Bundle data = getBTBundle();
            data.putString("RecordName", recordName);
            // The interval is read from the controller when the recording starts, so a preference
            // change affects only recordings started later.
            data.putInt("RecordInterval", dmm_FragController.mRecordInterval);
            sendServiceMessage(DMMDevice.MSG_START_RECORD_BY_APP, data);
        }

        void sendAPPADMMDevice_StopRecordingByApp() {
            sendServiceMessage(DMMDevice.MSG_STOP_RECORDING_BY_APP, getBTBundle());
        }

        void setBluetoothDeviceName(String newDeviceName) {
            // The alias changes locally at once. The database name changes only when the device
            // confirms with MSG_ON_DMM_NAME_CHANGED.
            setDeviceAliasName(newDeviceName);
            Bundle data = getBTBundle();
            data.putString("NewName", newDeviceName);
            sendServiceMessage(DMMDevice.MSG_SET_BLUETOOTH_NAME, data);
        }

        /**
         * Handles service messages for this device on behalf of the controller. Each message type
         * updates the database, the cached device info, or the device's fragment.
         */
        @Override
        public void handleMessageWithBuffer(Message msg) {
            Bundle data = msg.getData();
            BTServiceFragment serviceFragment = mBTServiceFragmentRef.get();
            if (serviceFragment == null) return;
            MainActivity mainActivity = (MainActivity) serviceFragment.getActivity();
            if(mainActivity == null) return;
            Instrument_FragController dmm_FragController = mainActivity.getDMM_FragController();
            if(dmm_FragController == null) return;

            switch (msg.what) {
                case BTDevice.MSG_ON_DEVICE_CONNECTED:
                    // The instrument is stored only on its first connection, as supported and with
                    // the APPADMMDevice class name. Later connections leave the row as it is.
                    if (dmm_FragController.mSQLiteDAO.getInstruments(getDeviceAddress()) == null) {
                        dmm_FragController.mSQLiteDAO.addInstrument(getDeviceAddress(), getDeviceAliasName(),
                                data.getInt("ModelID"), SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED,
                                APPADMMDevice.class.getName());
                    }
                    APPABTDeviceInfo deviceInfo = (APPABTDeviceInfo) dmm_FragController.mBTDeviceViewModel.findDeviceInfo(getDeviceAddress());
                    if (deviceInfo == null) {
                        deviceInfo = new APPABTDeviceInfo(getDeviceAliasName(), getDeviceAddress(), data.getInt("ModelID"));
                        dmm_FragController.mBTDeviceViewModel.addDeviceInfo(deviceInfo);
                    }
                    // A successful connection always marks the cached info as supported, even for
                    // a device first seen with unknown state.
                    deviceInfo.mState = APPABTDeviceInfo.STATE_SUPPORTED;
                    DMMFragment dmmFragment = (DMMFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(getDeviceAddress());
                    if (dmmFragment == null) {
                        // The fragment is created only once per address. Its offline flag comes
                        // from this handler's download mode.
                        dmm_FragController.NewDMMFragment(getDeviceAddress(), getDeviceAliasName(), mDownloadMode);
                    }
                    break;
                case BTDevice.MSG_ON_DEVICE_DISCONNECTED:
                    // Stopping the recording first clears the address from the recording set and
                    // resets the icon. Then the fragment is removed, unless mStop defers the
                    // removal.
                    dmm_FragController.stopRecording(getDeviceAddress());
                    dmm_FragController.RemoveDMMFragment(getDeviceAddress());
                    break;
                case DMMDevice.MSG_ON_WRONG_DEVICE:
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.this_device_is_not_supported), Toast.LENGTH_SHORT).show();
                    ((APPABTDeviceInfo) dmm_FragController.mBTDeviceViewModel.findDeviceInfo(getDeviceAddress())).mState = APPABTDeviceInfo.STATE_NOT_SUPPORTED;
                    if (dmm_FragController.mSQLiteDAO.getInstruments(getDeviceAddress()) == null) {
                        dmm_FragController.mSQLiteDAO.addInstrument(getDeviceAddress(), getDeviceAliasName(),
                                data.getInt("ModelID"), SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED, "");
                    } else {
                        dmm_FragController.mSQLiteDAO.updateInstrumentStatus(getDeviceAddress(), SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
                    }
                    sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, getBTBundle());
                    break;
                case DMMDevice.MSG_ON_DMM_INFORMATION:
                    mIsAPPADMM = true;
                    mModelID = data.getInt("ModelID");
                    SQLiteDAO.Instrument[] dbInstruments = dmm_FragController.mSQLiteDAO.getInstruments(getDeviceAddress());
                    if (dbInstruments != null) {
                        //Set OEM device name
                        if (dmm_FragController.mAutoReconnection && dbInstruments[0].mName.equals("BLE DMM/CM")) {
                            // This renames the device through setBluetoothDeviceName. The database
                            // name changes only when the MSG_ON_DMM_NAME_CHANGED reply arrives and
                            // updateInstrumentName runs.
                            setBluetoothDeviceName("OEM_Name");
                        }

                        // Keeps the stored model in step with what the device reports.
                        if (dbInstruments[0].mModel != mModelID) {
                            dmm_FragController.mSQLiteDAO.updateInstrumentModelID(getDeviceAddress(), mModelID);
                        }
                    }
                    // The cached info is created if missing and always updated with the reported
                    // model, so the search dialog offers the right actions for that model.
                    APPABTDeviceInfo appDeviceInfo = (APPABTDeviceInfo) dmm_FragController.mBTDeviceViewModel.findDeviceInfo(getDeviceAddress());
                    if (appDeviceInfo == null) {
                        appDeviceInfo = new APPABTDeviceInfo(getDeviceAliasName(), getDeviceAddress(), mModelID);
                        dmm_FragController.mBTDeviceViewModel.addDeviceInfo(appDeviceInfo);
                    }
                    appDeviceInfo.mState = APPABTDeviceInfo.STATE_SUPPORTED;
                    appDeviceInfo.mModelID = mModelID;
                    dmm_FragController.DMMFragment_SetModelID(getDeviceAddress(), mModelID);

                    // Continuous readings start only for live connections. Offline and download
                    // handlers wait for getReadingContinuously.
                    if (!mDownloadMode) {
                        getReadingContinuously();
                    }
                    break;
                case DMMDevice.MSG_ON_DMM_READING:
                    // Android 13 (TIRAMISU) and later use the type-safe getParcelable overload.
                    // Older versions use the untyped one.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        dmm_FragController.DMMFragment_SetReading(getDeviceAddress(),
                                data.getParcelable("MainReading", ReadingInfo.class));
                    } else {
                        dmm_FragController.DMMFragment_SetReading(getDeviceAddress(),
                                data.getParcelable("MainReading"));
                    }
                    break;
                case DMMDevice.MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED:
                    dmm_FragController.DMMFragment_SetDownloadProgress(getDeviceAddress(),
                            data.getLong("RecordingID"),
                            data.getInt("RecordingAmount"),
                            data.getInt("RecordingCount"),
                            data.getInt("RecordingType"));
                    break;
                case DMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP:
                    dmm_FragController.DMMFragment_OnRecordingByApp(getDeviceAddress(),
                            data.getLong("RecordingID"));
                    break;
                case DMMDevice.MSG_ON_STOP_RECORD_BY_APP:
                    dmm_FragController.DMMFragment_OnStopRecordingByApp(getDeviceAddress());
                    break;
                case DMMDevice.MSG_ON_DMM_HARMONICS:
                    dmm_FragController.DMMFragment_SetHarmonics(getDeviceAddress(), data.getFloat("THD"), data.getFloatArray("Harmonics"));
                    break;
                case DMMDevice.MSG_ON_DMM_NAME_CHANGED:
                    dmm_FragController.updateInstrumentName(getDeviceAddress(), data.getString("NewName"));
                    break;
                case DMMDevice.MSG_ON_DOWNLOAD_ERROR:
                    // A disconnect during a download only shows a toast. When there is no data,
                    // live readings restart. Other error codes are ignored.
                    switch (data.getInt("ErrorCode")) {
                        case DMMDevice.ERROR_CODE_DISCONNECTED:
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.the_instrument_disconnected), Toast.LENGTH_SHORT).show();
                            break;
                        case DMMDevice.ERROR_CODE_NO_DATA:
                            getReadingContinuously();
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.no_recording_download_process_is_terminated), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the banner messages kept in the view model. Each banner is a MessageFragment in the
     * message layout. pushMessage and popMessage change the list, and UpdateMessageFragment
     * redraws it.
     */
    private static class MessageFragmentController {
        /**
         * Weak reference, so this long-lived helper does not keep a destroyed activity in memory.
         */
        WeakReference<FragmentActivity> mActivityRef;
        Handler MessageFragmentUpdater = new Handler(Looper.getMainLooper());
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity) mActivityRef.get();
                if(activity  == null) return;

                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                // commitNow is not allowed after the state is saved, so the refresh is skipped. A
                // later UpdateMessageFragment call redraws the banners.
                if(fragmentManager.isStateSaved()){
                    return;
                }

                FragmentTransaction transaction = fragmentManager.beginTransaction();

                Iterator<Fragment> fragmentIterator = fragmentManager.getFragments().iterator();
                Fragment fragment;
                MessageFragment messageFragment;
                int messageKey;

                Iterator<Integer> messageIterator = activity.getDMM_FragController().mControlViewModel.getMessageListIterator();

                // Existing MessageFragments are reused in order, and leftovers are removed.
                // Example: 2 fragments and 3 messages reuse both and add one; 2 fragments and 1
                // message reuse the first and remove the second.
                while (fragmentIterator.hasNext()) {
                    fragment = fragmentIterator.next();
                    if (fragment instanceof MessageFragment) {
                        messageFragment = (MessageFragment) fragment;
                        if (messageIterator.hasNext()) {
                            messageKey = messageIterator.next();
                            messageFragment.setMessage(activity.getResources().getString(messageKey));
                            messageFragment.setListener(createMessageSegmentInteractionListener(messageKey));
                            transaction.show(messageFragment);
                        } else {
                            transaction.remove(messageFragment);
                        }
                    }
                }
                while (messageIterator.hasNext()) {
                    messageKey = messageIterator.next();
                    messageFragment = MessageFragment.newInstance();
                    messageFragment.setMessage(activity.getResources().getString(messageKey));
                    messageFragment.setListener(createMessageSegmentInteractionListener(messageKey));
                    transaction.add(R.id.main_message_Layout, messageFragment);
                }
                // commitNow applies the changes at once, so the next refresh sees the updated
                // fragment list.
                transaction.commitNow();
            }
        };

        void setActivity(FragmentActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        /**
         * Posts the refresh to the main looper instead of running it inline. Each call posts
         * another run.
         */
        void UpdateMessageFragment() {
            MessageFragmentUpdater.post(mRunnable);
        }

        /**
         * Returns the tap action for a banner. Permission banners open this app's settings page.
         * The Bluetooth banner asks to enable the adapter. Any other message, or a missing
         * activity, gives a null listener.
         */
        private MessageFragment.OnMessageFragmentInteractionListener createMessageSegmentInteractionListener(int messageKey) {
            MainActivity activity = (MainActivity) mActivityRef.get();
            if (activity == null) return null;
            switch (messageKey) {
                case R.string.no_location_permission:
                case R.string.no_nearby_devices_permission:
                    return () -> {
                        //Enable persmission.
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    };
                case R.string.please_turn_on_bluetooth:
                    return () -> {
                        // On S and later, the enable request is skipped unless BLUETOOTH_CONNECT
                        // is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int permissionScan = ActivityCompat.checkSelfPermission(
                                    activity, Manifest.permission.BLUETOOTH_CONNECT);

                            if (permissionScan != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivity(enableBtIntent);
                    };
            }
            return null;
        }

        /**
         * Changes the shared message list only. The caller must call UpdateMessageFragment to show
         * the change.
         */
        void pushMessage(int message_StringID) {
            MainActivity activity = (MainActivity) mActivityRef.get();
            if (activity == null) return;
            activity.getDMM_FragController().mControlViewModel.addMessage(message_StringID);
        }

        void popMessage(int message_StringID) {
            MainActivity activity = (MainActivity) mActivityRef.get();
            if (activity == null) return;
            activity.getDMM_FragController().mControlViewModel.removeMessage(message_StringID);
        }
    }

    /**
     * Flashes the recording icon of every recording fragment in step, then schedules itself again
     * after 500 ms through the mRecordingIconRunnable field.
     */
    private class RecordingIconRunnable implements Runnable {
        private int mIconShown = View.INVISIBLE;

        @Override
        public void run() {
            // With no activity or no recording left, it returns without scheduling another run,
            // which ends the loop.
            if (mActivity == null || mControlViewModel.getRecordByAppCount() == 0) return;

            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            DMMFragment dmmFragment;
            // Flips the visibility once per run. The first run goes from INVISIBLE to VISIBLE, so
            // the icon appears right away.
            mIconShown = (mIconShown == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE;

            Iterator<String> deviceAddressIterator = mControlViewModel.getRecordByAppIterator();

            while (deviceAddressIterator.hasNext()) {
                dmmFragment = (DMMFragment) fragmentManager.findFragmentByTag(deviceAddressIterator.next());
                if (dmmFragment != null) {
                    dmmFragment.setRecordingImageVisibility(mIconShown);
                }
            }

            mRecordingIconHandler.postDelayed(mRecordingIconRunnable, RECORDING_ICON_FLASH_TIMEBASE);
        }
    }
}
