/*
 * Coordinates the Bluetooth screens of an activity. A service fragment scans for devices and holds
 * one handler per connected device, a scan list fragment shows the devices found, and each
 * connected device gets its own fragment tagged by its MAC address. Scan results go from the
 * service callbacks into the list, or straight into connectDevice when auto reconnection is on.
 * The support callback then adds the device fragment, and the disconnect callback removes it,
 * bringing the list back when no device remains. The activity must forward its lifecycle calls,
 * because mActivity and mActivityStopped gate every fragment transaction made here.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTDeviceHandlerConnectionCallback;
import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.lib.ble.BTDeviceViewModel;
import com.sylavo.lib.ble.BTServiceFragment;
import com.sylavo.lib.ble.BTServiceFragmentCallback;
import com.sylavo.lib.ble.ScanBTDeviceFragment;
import com.sylavo.lib.ble.ScanBTDeviceFragmentCallback;

import java.util.ArrayList;

/**
 * Subclasses supply the concrete handler and info types, the layouts and the scanned service UUIDs
 * through the abstract hooks at the end.
 */
public abstract class BTDeviceFragmentController extends FragmentController
        implements BTServiceFragmentCallback, BTDeviceFragmentCallback, BTDeviceHandlerConnectionCallback, ScanBTDeviceFragmentCallback {

    /**
     * Bundle key read on restore; when it is true, the scan list is hidden again after recreation.
     */
    private static final String HIDE_SEARCH_BLE_FRAGMENT   = "HideSearchBLEFragment";
    /**
     * Name of the back-stack entry added each time the list is shown, so that exactly that entry
     * can be popped by Back or by a later hide.
     */
    private static final String BACK_STACK_SHOW_SEARCH_BLE_FRAG = "ShowSearchBLEFragment";
    /**
     * These tags are how the fragments are found again after the activity is recreated.
     */
    private static final String TAG_BLE_FRAGMENT = BTServiceFragment.class.getSimpleName();
    private static final String TAG_SCAN_BT_DEVICE_FRAGMENT = ScanBTDeviceFragment.class.getSimpleName();
    private ActivityResultLauncher<String[]> mRequestPermissionLauncher;
    private String []   mRequiredPermissionsList;
    /**
     * True from construction, and from onSaveInstanceState until onStart. While it is true, device
     * fragments are not removed and the list is not reshown on disconnect, because commit() after
     * state is saved throws.
     */
    private boolean     mActivityStopped = true;
    protected ScanBTDeviceFragment mScanBTDeviceFragment;
    protected BTDeviceViewModel     mBTDeviceViewModel;
    protected BTServiceFragment     mBTServiceFragment;
    protected boolean               mAutoReconnection = false;

    @Override
    public BTDeviceFragmentController getBTDeviceFragmentController() { return this; }

    @Override
    public void onCreate(Bundle savedInstanceState, FragmentActivity activity) {

        mActivity = activity;

        // Scoped to the activity, so the device info list survives configuration changes.
        mBTDeviceViewModel = new ViewModelProvider(mActivity).get(BTDeviceViewModel.class);

        // Done here because activity result launchers must be registered before the activity is
        // started; registering later throws.
        registerPermissionRequest();

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

        // On a fresh start any back stack is cleared, the named show entry included.
        if (savedInstanceState == null) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); //Just in case
        }

        if (savedInstanceState == null) {
            // A fresh service fragment gets this controller at creation. On restore, the instance
            // found by tag has its listener set again, since this controller is a different
            // object.
            mBTServiceFragment = BTServiceFragment.newInstance(this);
            mScanBTDeviceFragment = createScanBTDeviceFragment();
            fragmentManager.beginTransaction().
                    add(R.id.content_main, mBTServiceFragment, TAG_BLE_FRAGMENT).
                    add(R.id.non_scroll_Layout, mScanBTDeviceFragment, TAG_SCAN_BT_DEVICE_FRAGMENT).
                    commit();
        }
        else {
            // Either lookup can return null if the fragment was not restored, hence the null
            // checks before wiring callbacks.
            mBTServiceFragment = (BTServiceFragment) fragmentManager.findFragmentByTag(TAG_BLE_FRAGMENT);
            if (mBTServiceFragment != null)
                mBTServiceFragment.setBTServiceFragmentListener(this);

            mScanBTDeviceFragment = (ScanBTDeviceFragment) fragmentManager.findFragmentByTag(TAG_SCAN_BT_DEVICE_FRAGMENT);
            if (savedInstanceState.getBoolean(HIDE_SEARCH_BLE_FRAGMENT))
                toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_HIDE);
        }

        // Covers both the new and the restored scan list.
        if (mScanBTDeviceFragment != null)
            mScanBTDeviceFragment.setScanBTDeviceFragmentCallback(this);
    }

    public void onResume(FragmentActivity activity) {

        mActivity = activity;

        // checkBluetoothPermission runs first and, if anything is missing, hides the list and asks
        // for permission itself. The list is shown only when all permissions are granted and no
        // device is connected.
        if (checkBluetoothPermission() && mBTServiceFragment.getBTHandlerList().size() == 0)
            toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_SHOW);
    }

    public void onStart() {

        mActivityStopped = false;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

        // Device fragments restored by the fragment manager are matched to live handlers by their
        // address tag and rewired to this controller. A fragment with no handler is skipped here
        // and removed by the loop below.
        for (BTDeviceHandler handler: mBTServiceFragment.getBTHandlerList()) {

            BTDeviceFragment fragment = (BTDeviceFragment) fragmentManager.findFragmentByTag(handler.getDeviceAddress());
            if (fragment == null)
                continue;

            fragment.setBTDeviceFragmentCallback(this);
            fragment.setBTDeviceHandler(handler);
            handler.setBTDeviceHandlerConnectionCallback(this);
        }

        // Removal is skipped while stopped, so the screen of a device that disconnected
        // meanwhile goes now.
        for (Fragment fragment : fragmentManager.getFragments())
            if (fragment instanceof BTDeviceFragment)
                checkDeviceAvailable(fragment.getTag());
    }

    public void onStop() {
        // Scanning does not continue while the activity is not visible.
        mBTServiceFragment.stopDeviceScanning();
    }

    // The "Activity no longer running" checks below rely on this: the service still reports to
    // this controller after its activity has finished.
    public void onDestroy() { mActivity = null; }

    public void onSaveInstanceState(Bundle outState) {
        // Marks the controller stopped before state is written, so no later commit is attempted;
        // onStart clears the flag.
        mActivityStopped = true;
    }

    public void onBLEServiceBind() {
        // Scanning starts on bind only if the list is already visible; otherwise showing the list
        // starts it.
        if (mScanBTDeviceFragment != null && mScanBTDeviceFragment.isVisible())
            scanBTDevice();
    }

    /**
     * Handles a remote device found while scanning: connects it when auto reconnection is on, otherwise lists it
     * @param remoteMacAddress   Mac address of remote device
     * @param remoteDeviceName   Name of remote device
     */
    public void onRemoteDeviceFound(String remoteMacAddress, String remoteDeviceName) {

        // The subclass decides the state. A not-supported device is dropped. A supported device is
        // connected at once when auto reconnection is on. In every other case the device is added
        // to the list.
        BTDeviceInfo info =  createBTDeviceInfo(remoteMacAddress, remoteDeviceName);

        //If device not supported, don't proceed the followings
        if (info.mState ==  BTDeviceInfo.STATE_NOT_SUPPORTED)
            return;

        if (mAutoReconnection && info.mState ==  BTDeviceInfo.STATE_SUPPORTED)
            connectBTDevice(createBTDeviceHandler(info));
        else if (mActivity != null && mScanBTDeviceFragment != null)
            mScanBTDeviceFragment.addDevice(info);
    }

    public void onRemoteDeviceDisappear(String remoteMacAddress) {

        // Removal only happens while the list is on screen.
        if (mScanBTDeviceFragment != null && mScanBTDeviceFragment.isVisible())
            mScanBTDeviceFragment.removeDevice(remoteMacAddress);
    }

    public void onFailToConnectDevice(String macAddress, String deviceName) {}

    public void onBluetoothEnabled() {}

    public void onBluetoothDisabled() {}

    /**
     * Re-runs the check, which either shows the rationale message or launches the system request
     * again.
     */
    public void onBLERequiredPermissionDenied() { checkBluetoothPermission(); }

    public void onGetConnectedDevice(final ArrayList<String> addressList) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public boolean onBackPressed() { return true; }

    public boolean onCreateOptionsMenu(Menu menu) { return false; }

    public boolean onOptionsItemSelected(MenuItem item) { return false; }

    public void onScanBTDeviceFragmentHidden() {}

    public void onBTDeviceSelected(BTDeviceInfo deviceInfo) {}

    /**
     * TOGGLE flips the list according to its current visibility; SHOW and HIDE force the state.
     */
    public enum enumToggleMode {
        TOGGLE_MODE_TOGGLE,
        TOGGLE_MODE_SHOW,
        TOGGLE_MODE_HIDE,
    }

    /**
     * Does nothing before onCreate or after onDestroy, when either the list or the activity is
     * null.
     */
    public void toggleScanBTDeviceFragment(enumToggleMode mode) {

        if (mScanBTDeviceFragment == null || mActivity == null)
            return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

        if ((mode == enumToggleMode.TOGGLE_MODE_TOGGLE && mScanBTDeviceFragment.isVisible()) || mode == enumToggleMode.TOGGLE_MODE_HIDE) {

            // Hiding always stops scanning; showing, below, clears the list and starts a new scan.
            mBTServiceFragment.stopDeviceScanning();

            // commitAllowingStateLoss lets the hide go through even after state is saved, for
            // example when connectBTDevice runs during auto reconnection.
            fragmentManager.beginTransaction().hide(mScanBTDeviceFragment).commitAllowingStateLoss();
            // Drops the named "show" entry so that Back does not bring the list back. It does
            // nothing if the entry is absent, and a pop after state was saved would throw, so it
            // is then left for the next show to drop.
            if (!fragmentManager.isStateSaved())
                fragmentManager.popBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } else if ((mode == enumToggleMode.TOGGLE_MODE_TOGGLE && !mScanBTDeviceFragment.isVisible()) || mode == enumToggleMode.TOGGLE_MODE_SHOW) {

            // The named back-stack entry lets Back hide the list again. An earlier entry is
            // dropped first, so one Back hides the list however often it was shown.
            fragmentManager.popBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Unlike the hide, this uses commit(), so showing must happen while state is not
            // saved.
            fragmentManager.beginTransaction().show(mScanBTDeviceFragment).addToBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG).commit();

            // Old results are cleared so that only devices found by the new scan appear.
            mScanBTDeviceFragment.removeAllDevice();
            scanBTDevice();
        }
    }

    /**
     * Called from onStart for each device fragment, whose tag is its MAC address.
     */
    public void checkDeviceAvailable(String macAddress) {

        //Remove the device fragment if the device is no longer connected
        if (mBTServiceFragment.findBTHandlerByAddress(macAddress) == null)
            removeBTDeviceFragment(macAddress);
    }

    public BTDeviceHandler getBLEHandler(String macAddress) {
        return mBTServiceFragment.findBTHandlerByAddress(macAddress);
    }

    /**
     * Precondition: the address already has an entry in the view model, as onBTDeviceSupported
     * ensures for supported devices.
     */
    public void updateBTDeviceAliasName(String macAddress, String name) {

        BTDeviceInfo info = mBTDeviceViewModel.findDeviceInfo(macAddress);
        info.mDeviceName = name;
    }

    public void sendServiceMessage(int what, Bundle obj) {

        // Messages sent before the service fragment exists are dropped.
        if (mBTServiceFragment == null)
            return;

        mBTServiceFragment.sendServiceMessage(what, obj);
    }

    /**
     * The device fragment is told first and then removed; both steps are skipped once the activity
     * is gone.
     */
    public void onBTDeviceDisconnected(BTDeviceHandler handler) {

        if (mActivity == null) //Activity no longer running
            return;

        BTDeviceFragment fragment = (BTDeviceFragment) mActivity.getSupportFragmentManager().findFragmentByTag(handler.getDeviceAddress());
        if (fragment != null)
            fragment.onBTDeviceDisconnected();

        // Skipped while stopped; onStart removes the fragment later through checkDeviceAvailable.
        removeBTDeviceFragment(handler.getDeviceAddress());

        // When the last device disconnects, the scan list comes back so another device can be
        // chosen. Once state is saved, onResume brings it back instead.
        if (!mActivityStopped && mBTServiceFragment.getBTHandlerList().size() == 0)
            toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_SHOW);
    }

    public void onBTDeviceConnected(BTDeviceHandler handler, Bundle info) {}

    public void onBTDeviceSupported(BTDeviceHandler handler) {

        if (mActivity == null) //Activity no longer running
            return;

        // A device with no info yet gets one built by the subclass and placed first in the view
        // model.
        BTDeviceInfo info = mBTDeviceViewModel.findDeviceInfo(handler.getDeviceAddress());
        if (info == null) {
            info = createBTDeviceInfo(handler.getDeviceAddress(), handler.getDeviceAliasName());
            mBTDeviceViewModel.addBTDeviceInfoAtFirst(info);

        }
        info.mState = BTDeviceInfo.STATE_SUPPORTED;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

        BTDeviceFragment fragment;
        // The address tag keeps one fragment per device, so a repeated support callback finds the
        // existing fragment and adds nothing.
        fragment = (BTDeviceFragment) fragmentManager.findFragmentByTag(handler.getDeviceAddress());
        if (fragment == null) { //Create a new device fragment

            fragment = createBTDeviceFragment(handler);
            fragment.setBTDeviceHandler(handler);
            fragment.setBTDeviceFragmentCallback(this);

            fragmentManager.beginTransaction().
                        add(getBTDeviceFragmentContainerViewId(), fragment, handler.getDeviceAddress()).
                        commit();
        }
    }

    /**
     * Unsupported devices are dropped by disconnecting through the service.
     */
    public void onBTDeviceNotSupported(BTDeviceHandler handler) { disconnectBTDevice(handler.getDeviceAddress());}

    protected void scanBTDevice() {

        // With auto reconnection the scan keeps running, so devices that come back are reconnected
        // by onRemoteDeviceFound.
        if (mAutoReconnection)
            mBTServiceFragment.activateContinuousDeviceScan(getSupportedBTServiceUUID());
        else
            mBTServiceFragment.activateDeviceScan(getSupportedBTServiceUUID());
    }

    protected void connectBTDevice(BTDeviceHandler handler) {

        if (mBTServiceFragment == null)
            return;

        // The connect request goes to the service; the support or not-supported callback follows
        // later.
        mBTServiceFragment.connectDevice(handler);

        // The device leaves the list, and the list is hidden, which also stops scanning.
        if (mScanBTDeviceFragment != null) {
            mScanBTDeviceFragment.removeDevice(handler.getDeviceAddress());
            toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_HIDE);
        }
    }

    public void disconnectBTDevice(String macAddress) {

        // An address with no handler does nothing.
        BTDeviceHandler handler = mBTServiceFragment.findBTHandlerByAddress(macAddress);
        if (handler != null)
            mBTServiceFragment.disconnectDevice(handler);
    }

    /**
     * Enabling starts a continuous scan at once. Disabling only changes how the next scan started
     * by scanBTDevice runs.
     */
    public void setAutoReconnection(boolean enable) {
        mAutoReconnection = enable;

        if (enable)
            mBTServiceFragment.activateContinuousDeviceScan(getSupportedBTServiceUUID());
    }

    private boolean checkBluetoothPermission() {

        // Built once per controller; from API level S the scan and connect permissions are added.
        if (mRequiredPermissionsList == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mRequiredPermissionsList = new String[] {
                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            }
            else {
                mRequiredPermissionsList = new String[] {
                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION };
            }
        }


        boolean toShowRequestMessage = false;

        boolean allGranted = true;
        // Every permission is checked, so the rationale flag becomes true if any missing
        // permission needs a rationale.
        for (int i = 0; i < mRequiredPermissionsList.length; i++) {
            if (ActivityCompat.checkSelfPermission(mActivity, mRequiredPermissionsList[i]) != PackageManager.PERMISSION_GRANTED) {

                if (mActivity.shouldShowRequestPermissionRationale(mRequiredPermissionsList[i]))
                    toShowRequestMessage = true;

                allGranted = false;
            }
        }
        if (allGranted) {
            showBluetoothPermissionMessage(false); //Old permission denied message may remain on screen
            return true;
        }

        // Hidden so that no scan runs without permission.
        toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_HIDE); //Hide the device scan list

        // When the system asks for a rationale, the subclass message is shown instead of the
        // system dialog.
        if (toShowRequestMessage)
            showBluetoothPermissionMessage(true);
        else
            launchPermissionRequest();

        return false;
    }

    /**
     * These hooks are called only from this class, at creation, scanning, support and permission
     * time.
     */
    protected abstract BTDeviceHandler createBTDeviceHandler(BTDeviceInfo info);
    protected abstract BTDeviceInfo createBTDeviceInfo(String macAddress, String name);
    protected abstract String[] getSupportedBTServiceUUID();
    protected abstract ScanBTDeviceFragment createScanBTDeviceFragment();
    protected abstract int getBTDeviceFragmentContainerViewId();
    protected abstract BTDeviceFragment createBTDeviceFragment(BTDeviceHandler handler);
    protected abstract void showBluetoothPermissionMessage(boolean show);

    private void registerPermissionRequest() {
        if (mRequestPermissionLauncher == null) {
            // Shows the denial message if any permission was refused, and hides it otherwise.
            mRequestPermissionLauncher = mActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grantResults -> {
                showBluetoothPermissionMessage(grantResults.containsValue(false));
            });
        }
    }

    /**
     * Uses the list built by checkBluetoothPermission, its only caller, which builds the list
     * before calling.
     */
    private void launchPermissionRequest() {
        if (mRequestPermissionLauncher != null)
            mRequestPermissionLauncher.launch(mRequiredPermissionsList);
    }

    protected void removeBTDeviceFragment(String macAddress) {

        // Skipped once stopped, because commit() after state is saved would throw.
        if (mActivity == null || mActivityStopped)
            return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(macAddress);

        if (fragment != null)
            fragmentManager.beginTransaction().remove(fragment).commit();

        // Rebuilds the options menu after the set of device fragments changed.
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Null when the activity is gone or no fragment carries that address tag.
     */
    protected BTDeviceFragment getBTDeviceFragment(String macAddress) {

        if (mActivity == null)
            return null;

        return (BTDeviceFragment) mActivity.getSupportFragmentManager().findFragmentByTag(macAddress);
    }
}
