/*
 * Connects Bluetooth meters to the app's screens. It builds device info from scan results and from
 * the SQLite instrument table, creates one handler per device, and pairs each handler with a
 * model-specific fragment and message handler. The options menu follows the connected handler list
 * and the record-by-app entries kept in an activity-scoped ViewModel; sendServiceMessage and
 * disconnectBTDevice update those entries and onCreateOptionsMenu reads them. onCreate sets up the
 * DAO, ViewModel, message controller and FAB before the base onCreate, and onResume reloads
 * preferences before the base onResume. onStart begins a 500 ms blink loop on the main thread, and
 * onStop removes it.
 */
package com.sylavo.app.appaconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.app.appaconnect.btdevice.fragment.AP0112BTDeviceFragment;
import com.sylavo.app.appaconnect.btdevice.fragment.AP0112BTDeviceMessageHandler;
import com.sylavo.app.appaconnect.btdevice.fragment.AP6001BTDeviceFragment;
import com.sylavo.app.appaconnect.btdevice.fragment.AP6001BTDeviceMessageHandler;
import com.sylavo.app.appaconnect.btdevice.fragment.APPABTDeviceFragment;
import com.sylavo.app.appaconnect.btdevice.fragment.APPABTDeviceHandler;
import com.sylavo.app.appaconnect.btdevice.fragment.APPABTDeviceMessageHandler;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.lib.ble.ScanBTDeviceFragment;
import com.sylavo.lib.ble.btmodule.driver.BTModule_RYB080I_lite;
import com.sylavo.lib.ble.btmodule.driver.BTModule_bde;
import com.sylavo.lib.ble.btmodule.driver.BTModule_eSignal;
import com.sylavo.lib.protocol.APPAProtocol;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the APPA-specific choices for the base controller: the service UUIDs, device info,
 * handlers and fragments, plus the menu and Bluetooth-state reactions.
 */
public class APPABTDeviceFragmentController extends BTDeviceFragmentController{
    /**
     * Opened in onCreate and closed in onDestroy; it looks up stored instruments by MAC address
     * and saves alias renames.
     */
    protected SQLiteDAO mSQLiteDAO;
    /**
     * Taken from an activity-scoped ViewModelProvider, so the record-by-app count outlives this
     * controller's use of a single fragment instance and is shared with MessageFragmentController.
     */
    private APPABTDeviceFragmentControllerViewModel mControllerViewModel;
    private MessageFragmentController mMessageFragmentController;
    private DemoFragmentController mDemoController;

    /**
     * Both values default to 1 and are overwritten from preferences on every resume. They reach a
     * fragment only when createBTDeviceFragment builds it, so a changed setting affects only
     * fragments created afterwards.
     */
    private int mLineChartRefreshSpeed = 1;
    private int mRecordingInterval = 1;

    /**
     * Blink period in milliseconds: each run flips visibility, so one visible-plus-invisible cycle
     * takes 1000 ms.
     */
    private final static int UI_ACTION_TIMEBASE_ICON_BLINK = 500;
    /**
     * Bound to the main looper so the runnable touches fragments on the UI thread.
     */
    private final Handler mUIActionHandler = new Handler(Looper.getMainLooper());
    private Runnable mUIActionRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState, FragmentActivity activity){
        // The members that the overrides below use without null checks are all set here, before
        // super.onCreate runs at the end.
        mSQLiteDAO = new SQLiteDAO(activity);

        final ViewModelProvider provider = new ViewModelProvider(activity);
        mControllerViewModel = provider.get(APPABTDeviceFragmentControllerViewModel.class);

        mMessageFragmentController = new MessageFragmentController(mControllerViewModel);
        mMessageFragmentController.setActivity(activity);

        final FloatingActionButton fab = activity.findViewById(R.id.fab);
        // The floating button shows the scan list if it is hidden and hides it if it is shown.
        fab.setOnClickListener( v -> toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_TOGGLE));
        fab.show();

        super.onCreate(savedInstanceState, activity);
    }

    @Override
    public void onResume(FragmentActivity activity) {
        // Preferences are read before super.onResume, so the auto-reconnection flag and the chart
        // and interval values are current when the base resume runs.
        applyUserSetting();

        super.onResume(activity);
    }

    @Override
    public void onStart(){
        super.onStart();

        // A scan fragment that is present and not hidden when the controller starts is shown again
        // through TOGGLE_MODE_SHOW.
        if(mScanBTDeviceFragment != null && mScanBTDeviceFragment.isHidden() == false) {
            toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_SHOW);
        }

        // A fresh runnable is made on each start, so its visibility state resets and the first
        // tick shows icons. It reposts itself through this field, which is why onStop must remove
        // it to end the loop.
        mUIActionRunnable = new UIActionRunnable();
        mUIActionHandler.post(mUIActionRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();

        mUIActionHandler.removeCallbacks(mUIActionRunnable);
    }

    @Override
    public void onDestroy(){
        // The DAO is closed before the base teardown; nothing here uses it after onDestroy.
        mSQLiteDAO.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false without an activity means no menu is shown.
        if (mActivity == null)
            return false;

        // Inflate the menu; this adds items to the action bar if it is present.
        if(mBTServiceFragment != null) {
            // The menu is inflated only when the service fragment exists. The two demo items are
            // always removed, so their cases in onOptionsItemSelected are never reached from this
            // menu.
            MenuInflater inflater = mActivity.getMenuInflater();
            inflater.inflate(R.menu.menu_instrument, menu);
            menu.removeItem(R.id.action_activate_demo);
            menu.removeItem(R.id.action_create_demo_recordings);

            // Menu rules: with no handlers, every bulk action except connect is removed. "Stop
            // all" needs at least two devices recording by app, and "record all" needs at least
            // two handlers and none recording. Example: with 3 handlers and 1 recording, both
            // stop-all (count 1 ≤ 1) and record-all (count ≠ 0) are removed, leaving
            // disconnect-all.
            final List<BTDeviceHandler> handlerList = mBTServiceFragment.getBTHandlerList();
            final int listCount = handlerList.size();
            if(listCount == 0) {
                menu.removeItem(R.id.action_disconnect_all);
                menu.removeItem(R.id.action_stop_all_recordings);
                menu.removeItem(R.id.action_record_all_instruments);
            } else {
                if(mControllerViewModel.getRecordByAppCount() <= 1) {
                    menu.removeItem(R.id.action_stop_all_recordings);
                }
                if(listCount == 1
                        || mControllerViewModel.getRecordByAppCount() != 0) {
                    menu.removeItem(R.id.action_record_all_instruments);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_connect_instrument:
                toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_SHOW);
                return true;
            case R.id.action_disconnect_all:{
                // When any device records by app, disconnecting would cut those recordings, so the
                // user must confirm. With no such recordings, everything is disconnected at once.
                if(mControllerViewModel.getRecordByAppCount() != 0) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(mActivity.getString(R.string.disconnect_warning_record_by_app))
                            .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mBTServiceFragment.disconnectAllDevice();
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.cancel), null)
                            .show();
                } else {
                    mBTServiceFragment.disconnectAllDevice();
                }
                // Breaking out of the switch ends in return true, marking the item as consumed.
                break;
            }
            case R.id.action_stop_all_recordings: {
                if(mActivity == null)
                    return true;
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                List<BTDeviceHandler> handerList = mBTServiceFragment.getBTHandlerList();
                for(BTDeviceHandler btDeviceHandler: handerList) {
                    // Each device fragment is tagged with its device address. Handlers without a
                    // fragment, and fragments that do not record by app (AP0112), are skipped.
                    BTDeviceFragment btDeviceFragment = (BTDeviceFragment) fragmentManager.findFragmentByTag(btDeviceHandler.getDeviceAddress());
                    if (btDeviceFragment instanceof APPABTDeviceFragment) {
                        ((APPABTDeviceFragment) btDeviceFragment).stopRecording();
                    } else if (btDeviceFragment instanceof AP6001BTDeviceFragment) {
                        ((AP6001BTDeviceFragment) btDeviceFragment).stopRecording();
                    }
                }
                break;
            }
            case R.id.action_record_all_instruments: {
                if(mActivity == null)
                    return true;
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                List<BTDeviceHandler> handerList = mBTServiceFragment.getBTHandlerList();
                for(BTDeviceHandler btDeviceHandler: handerList) {
                    BTDeviceFragment btDeviceFragment = (BTDeviceFragment) fragmentManager.findFragmentByTag(btDeviceHandler.getDeviceAddress());
                    // The name is the alias, a dash and the localized "recorded by app" text; an
                    // alias "Meter1" gives "Meter1-" followed by that text. AP0112 fragments and
                    // handlers without a fragment get no recording.
                    String recordingName = btDeviceHandler.getDeviceAliasName() + "-" + mActivity.getString(R.string.recorded_by_app);
                    if (btDeviceFragment instanceof APPABTDeviceFragment) {
                        ((APPABTDeviceFragment) btDeviceFragment).startToRecord(recordingName);
                    } else if (btDeviceFragment instanceof AP6001BTDeviceFragment) {
                        ((AP6001BTDeviceFragment) btDeviceFragment).startToRecord(recordingName);
                    }
                }
                break;
            }
            // These demo items are removed when the menu is built; if one still arrives, it is
            // consumed without any action.
            case R.id.action_activate_demo: {
                break;
            }
            case R.id.action_create_demo_recordings: {
                break;
            }
            // Unknown items return false so other menu handlers can take them.
            default:
                return false;
        }

        return true;
    }


    @Override
    public void onFailToConnectDevice(String deviceAddress, String alias) {
        // During auto reconnection a failed attempt is silent: no dialog and no menu refresh.
        if(mAutoReconnection == true) {
            return;
        }

        if(mActivity == null)
            return;

        new AlertDialog.Builder(mActivity)
                .setTitle(alias)
                .setMessage(R.string.fail_to_connect_to_device)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                })
                .show();
        // The menu is refreshed so the bulk actions match the handler list after the failed
        // connection.
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public void onGetConnectedDevice(ArrayList<String> deviceAddressList) {
        for(String macAddress: deviceAddressList) {
            mSQLiteDAO.getInstruments(macAddress);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        super.onBluetoothEnabled();

        // Removes the Bluetooth prompt that onBluetoothDisabled pushed. Scanning restarts only
        // when an activity is attached and the scan list is on screen.
        mMessageFragmentController.popMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();
        if(mScanBTDeviceFragment != null && mActivity != null &&
               mScanBTDeviceFragment.isVisible()) {
            scanBTDevice();
        }
    }

    @Override
    public void onBluetoothDisabled() {
        super.onBluetoothDisabled();

        // Ask the user to turn Bluetooth back on
        mMessageFragmentController.pushMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();
        // The scan list is hidden while Bluetooth is off, because scanning cannot run until
        // onBluetoothEnabled.
        toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_HIDE);
    }

    // Provide by ScanBTDeviceFragment
    @Override
    public void onBTDeviceSelected(BTDeviceInfo btDeviceInfo) {
        // The cast expects an APPABTDeviceInfo, which APPAScanBTDeviceFragment from
        // createScanBTDeviceFragment supplies; any other BTDeviceInfo type throws
        // ClassCastException here.
        connectBTDevice((APPABTDeviceInfo)btDeviceInfo);
    }

    @Override // provide by BTDeviceHandlerConnectionCallback
    public void onBTDeviceSupported(BTDeviceHandler btDeviceHandler) {
        // Finds or creates the device's info in the ViewModel, then records its class name and
        // supported state. That state matters later: createBTDeviceHandler refuses
        // STATE_NOT_SUPPORTED.
        final APPABTDeviceHandler appaBTDeviceHandler = (APPABTDeviceHandler) btDeviceHandler;
        APPABTDeviceInfo btDeviceInfo = (APPABTDeviceInfo)mBTDeviceViewModel.findDeviceInfo(btDeviceHandler.getDeviceAddress());
        if(btDeviceInfo == null) {
            btDeviceInfo = new APPABTDeviceInfo(appaBTDeviceHandler.getDeviceAliasName(),
                    appaBTDeviceHandler.getDeviceAddress(),
                    appaBTDeviceHandler.getModelID());
            mBTDeviceViewModel.addDeviceInfo(btDeviceInfo);
        }
        btDeviceInfo.mBtDeviceClassName = btDeviceHandler.getBTDeviceClassName();
        btDeviceInfo.mState = APPABTDeviceInfo.STATE_SUPPORTED;

        super.onBTDeviceSupported(btDeviceHandler);
    }

    @Override // provide by BTDeviceHandlerConnectionCallback
    public void onBTDeviceNotSupported(BTDeviceHandler btDeviceHandler) {
        final APPABTDeviceHandler appaBTDeviceHandler = (APPABTDeviceHandler) btDeviceHandler;
        // Same find-or-create as onBTDeviceSupported, but it marks the info not supported, so
        // createBTDeviceHandler will return null for this device.
        APPABTDeviceInfo btDeviceInfo = (APPABTDeviceInfo)mBTDeviceViewModel.findDeviceInfo(btDeviceHandler.getDeviceAddress());
        if(btDeviceInfo == null) {
            btDeviceInfo = new APPABTDeviceInfo(appaBTDeviceHandler.getDeviceAliasName(),
                    appaBTDeviceHandler.getDeviceAddress(),
                    appaBTDeviceHandler.getModelID());
            mBTDeviceViewModel.addDeviceInfo(btDeviceInfo);
        }
        btDeviceInfo.mBtDeviceClassName = btDeviceHandler.getBTDeviceClassName();
        btDeviceInfo.mState = APPABTDeviceInfo.STATE_NOT_SUPPORTED;

        if(mActivity != null) {
            Toast.makeText(mActivity, mActivity.getString(R.string.this_device_is_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
        super.onBTDeviceNotSupported(btDeviceHandler);
    }

    @Override
    protected String[] getSupportedBTServiceUUID() {
        // The custom service UUIDs of the three Bluetooth module drivers, as strings.
        return new String[] {BTModule_eSignal.UUID_MODULE_CUSTOM_SERVICE.toString(),
                BTModule_RYB080I_lite.UUID_MODULE_CUSTOM_SERVICE.toString(),
                BTModule_bde.UUID_MODULE_CUSTOM_SERVICE.toString(),
        };
    }

    @Override
    protected void showBluetoothPermissionMessage(boolean show) {
        final int messageId;
        // From Android 12 (API level S) Bluetooth scanning needs the nearby-devices permission;
        // earlier versions need location, so the prompt text follows the running version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            messageId = R.string.no_nearby_devices_permission;
        } else {
            messageId = R.string.no_location_permission;
        }
        // Showing pushes the prompt and hiding pops the same id, so each call pairs with the
        // message controller's stack before it redraws.
        if(show) {
            mMessageFragmentController.pushMessage(messageId);
        } else {
            mMessageFragmentController.popMessage(messageId);
        }
        mMessageFragmentController.UpdateMessageFragment();
    }

    @Override
    protected BTDeviceInfo createBTDeviceInfo(String macAddress, String alias) {
        // Info already in the ViewModel is reused as is. Otherwise only the first stored
        // instrument row for the address is consulted. A supported row fills in the name, model
        // and class and goes to the front of the list. An unsupported row is appended marked not
        // supported, and an unknown address is appended with default state.
        APPABTDeviceInfo btDeviceInfo = (APPABTDeviceInfo) mBTDeviceViewModel.findDeviceInfo(macAddress);
        if(btDeviceInfo == null) {
            btDeviceInfo = new APPABTDeviceInfo(alias, macAddress);
            SQLiteDAO.Instrument[] instrumentList = mSQLiteDAO.getInstruments(macAddress);
            if(instrumentList != null) { // find it!
                if(instrumentList[0].mStatus == SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED) {
                    btDeviceInfo.mDeviceName = instrumentList[0].mName;
                    btDeviceInfo.mState = APPABTDeviceInfo.STATE_SUPPORTED;
                    btDeviceInfo.mModelID = instrumentList[0].mModel;
                    btDeviceInfo.mBtDeviceClassName = instrumentList[0].mBTDeviceClass;
                    mBTDeviceViewModel.addBTDeviceInfoAtFirst(btDeviceInfo);
                } else {
                    btDeviceInfo.mState = APPABTDeviceInfo.STATE_NOT_SUPPORTED;
                    mBTDeviceViewModel.addDeviceInfo(btDeviceInfo);
                }
            } else {
                mBTDeviceViewModel.addDeviceInfo(btDeviceInfo);
            }
        }
        return btDeviceInfo;
    }

    @Override
    protected BTDeviceHandler createBTDeviceHandler(BTDeviceInfo btDeviceInfo) {
        // A device known to be unsupported gets no handler, and connectBTDevice then passes null
        // to the base connect.
        if(btDeviceInfo.mState == BTDeviceInfo.STATE_NOT_SUPPORTED) {
            return null;
        }

        // Registering this controller as connection callback is what routes onBTDeviceSupported
        // and onBTDeviceNotSupported back here.
        final APPABTDeviceHandler appaBTDeviceHandler = new APPABTDeviceHandler(mBTServiceFragment, (APPABTDeviceInfo)btDeviceInfo);
        appaBTDeviceHandler.setBTDeviceHandlerConnectionCallback(this);
        appaBTDeviceHandler.setDeviceAddress(btDeviceInfo.mDeviceAddress);
        appaBTDeviceHandler.setDeviceAliasName(btDeviceInfo.mDeviceName);

        return appaBTDeviceHandler;
    }

    @Override
    protected ScanBTDeviceFragment createScanBTDeviceFragment() {
        return new APPAScanBTDeviceFragment();
    }

    @Override
    protected BTDeviceFragment createBTDeviceFragment(BTDeviceHandler btDeviceHandler) {
        final APPABTDeviceHandler appaBTDeviceHandler = (APPABTDeviceHandler) btDeviceHandler;

        BTDeviceFragment btDeviceFragment = null;
        BTDeviceHandlerCallback btDeviceHandlerCallback = null;
        // The fragment type follows the model ID: AP6001 and the generic APPA fragment take the
        // chart speed and recording interval, while AP0112 takes only address and alias. In each
        // case the fragment is also the handler's callback and is paired with a matching message
        // handler.
        if(appaBTDeviceHandler.getModelID() == APPAProtocol.MODELID_AP6001) {
            final AP6001BTDeviceFragment ap6001Fragment = AP6001BTDeviceFragment.newInstance(appaBTDeviceHandler.getDeviceAddress(),
                    appaBTDeviceHandler.getDeviceAliasName(), mLineChartRefreshSpeed);
            btDeviceFragment = ap6001Fragment;
            btDeviceHandlerCallback = ap6001Fragment;
            ap6001Fragment.setRecordingInterval(mRecordingInterval);
            appaBTDeviceHandler.setBTDeviceMessageHandler(new AP6001BTDeviceMessageHandler());
            appaBTDeviceHandler.setBTDeviceHandlerCallback(btDeviceHandlerCallback);
        } else if(appaBTDeviceHandler.getModelID() == APPAProtocol.MODELID_APPA_AP0112) {
            final AP0112BTDeviceFragment ap0112Fragment = AP0112BTDeviceFragment.newInstance(appaBTDeviceHandler.getDeviceAddress(),
                    appaBTDeviceHandler.getDeviceAliasName());
            btDeviceFragment = ap0112Fragment;
            btDeviceHandlerCallback = ap0112Fragment;
            appaBTDeviceHandler.setBTDeviceMessageHandler(new AP0112BTDeviceMessageHandler());
            appaBTDeviceHandler.setBTDeviceHandlerCallback(btDeviceHandlerCallback);
        } else {
            final APPABTDeviceFragment appaFragment = APPABTDeviceFragment.newInstance(appaBTDeviceHandler.getDeviceAddress(),
                    appaBTDeviceHandler.getDeviceAliasName(), mLineChartRefreshSpeed);
            btDeviceFragment = appaFragment;
            btDeviceHandlerCallback = appaFragment;
            appaFragment.setRecordingInterval(mRecordingInterval);
            appaBTDeviceHandler.setBTDeviceMessageHandler(new APPABTDeviceMessageHandler());
            appaBTDeviceHandler.setBTDeviceHandlerCallback(btDeviceHandlerCallback);
        }

        // A new device fragment changes the handler count that the bulk menu items depend on.
        if(mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }

        return btDeviceFragment;
    }

    public void connectBTDevice(APPABTDeviceInfo btDeviceInfo) {
        // A not-supported info yields a null handler here, and that null is what reaches the base
        // connect.
        BTDeviceHandler btDeviceHandler = createBTDeviceHandler(btDeviceInfo);
        super.connectBTDevice(btDeviceHandler);
    }

    @Override
    public void disconnectBTDevice(String macAddress) {
        // The record-by-app entry is removed before the base disconnect, so the menu count never
        // includes a device that is being dropped.
        mControllerViewModel.removeRecordByApp(macAddress);
        super.disconnectBTDevice(macAddress);
    }

    @Override
    public void sendServiceMessage(int what, Bundle obj) {
        // A device fragment's start or stop of record by app updates the record-by-app set, and
        // the menu items that depend on its count, before the request goes to the service.
        if (what == DMMDevice.MSG_START_RECORD_BY_APP || what == DMMDevice.MSG_STOP_RECORDING_BY_APP) {
            // These two message codes need a bundle with the address under
            // BLEService.BUNDLE_DEVICE_ADDRESS; a null bundle throws NullPointerException here.
            String deviceAddress = obj.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
            if (what == DMMDevice.MSG_START_RECORD_BY_APP)
                mControllerViewModel.addRecordByApp(deviceAddress);
            else
                mControllerViewModel.removeRecordByApp(deviceAddress);
            if (mActivity != null)
                mActivity.invalidateOptionsMenu();
        }
        super.sendServiceMessage(what, obj);
    }

    @Override
    public void updateBTDeviceAliasName(String deviceAddress, String newAlias){
        // The base rename runs first, then the stored name is updated so createBTDeviceInfo shows
        // the new alias on later scans.
        super.updateBTDeviceAliasName(deviceAddress, newAlias);

        mSQLiteDAO.updateInstrumentName(deviceAddress, newAlias);
    }

    /**
     * Returns the value last loaded by applyUserSetting, or 1 before any resume.
     */
    public int getLineChartRefreshSpeed(){
        return mLineChartRefreshSpeed;
    }

    public int getRecordingInterval() {
        return mRecordingInterval;
    }

    private void applyUserSetting() {
        if(mActivity == null)
            return;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Auto reconnection defaults to off. The speed and interval preferences are stored as
        // strings and parsed, defaulting to 1; a non-numeric stored value makes parseInt throw
        // NumberFormatException.
        setAutoReconnection(sharedPreferences.getBoolean(SystemReference.PREF_RECONNECTION, false));
        mLineChartRefreshSpeed = Integer.parseInt(sharedPreferences.getString(SystemReference.PREF_REFRESH_SPEED, "1"));
        mRecordingInterval = Integer.parseInt(sharedPreferences.getString(SystemReference.PREF_RECORD_INTERVAL, "1"));
    }

    @Override
    protected int getBTDeviceFragmentContainerViewId() {
        // Device fragments are placed into the scroll_Layout view.
        return R.id.scroll_Layout;
    }

    private class UIActionRunnable implements Runnable {
        /**
         * Starts invisible so the first run flips to visible.
         */
        private int mUIActionVisibility = View.INVISIBLE;

        @Override
        public void run() {
            // Without an activity the toggle is skipped, but the runnable still reposts itself, so
            // the loop continues until onStop removes it.
            if (mActivity != null) {
                final FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                mUIActionVisibility = (mUIActionVisibility == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE;
                List<BTDeviceHandler> handerList = mBTServiceFragment.getBTHandlerList();
                for (BTDeviceHandler btDeviceHandler : handerList) {
                    BTDeviceFragment btDeviceFragment = (BTDeviceFragment) fragmentManager.findFragmentByTag(btDeviceHandler.getDeviceAddress());
                    if (btDeviceFragment != null) {
                        // Every found fragment gets the same value, so all device icons blink
                        // together.
                        btDeviceFragment.triggerUIAction(mUIActionVisibility);
                    }
                }
            }
            // Reposts the field, not this instance; onStart replaces the field before posting, so
            // the runnable that onStop removes is the one that is live.
            mUIActionHandler.postDelayed(mUIActionRunnable, UI_ACTION_TIMEBASE_ICON_BLINK);
        }
    };
}
