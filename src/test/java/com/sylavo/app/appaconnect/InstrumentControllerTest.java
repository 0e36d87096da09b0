package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTServiceFragment;
import com.sylavo.stubs.MeterLab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The instrument controller (APPABTDeviceFragmentController over BTDeviceFragmentController) as
 * MainActivity runs it, with a real BLEService bound: the message area, the scan list and the
 * instrument menu.
 */
@RunWith(RobolectricTestRunner.class)
public class InstrumentControllerTest {

    /** The phone: permissions granted, Bluetooth LE on, the app's own BLEService bound. */
    private final MeterLab mLab = new MeterLab();
    private final Application mApp = mLab.app;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void bluetoothTurns(boolean on) {
        shadowOf(mAdapter).setEnabled(on);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_TURNING_OFF));
        idle();
    }

    /** Texts of the messages shown in the message area, top to bottom. */
    private static List<String> messages(MainActivity activity) {
        ViewGroup area = activity.findViewById(R.id.main_message_Layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++)
            texts.add(((TextView) area.getChildAt(i).findViewById(R.id.textView_Message)).getText().toString());
        return texts;
    }

    private static Intent tapMessage(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.main_message_Layout)).getChildAt(index).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the last permission request as the phone's permissions stand. */
    private static void answerPermissionRequest(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * MainActivity run by an Instrument_FragController, which no menu item creates: the activity is
     * created on an item that makes no controller, and this one takes the empty place.
     */
    private static ActivityController<MainActivity> withInstrumentFragController() {
        Bundle state = new Bundle();
        state.putInt("NavigationItemID", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create(state);
        Instrument_FragController ctl = new Instrument_FragController();
        ReflectionHelpers.setField(controller.get(), "mFragController", ctl);
        ctl.onCreate(null, controller.get());
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    private static Fragment scanList(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.non_scroll_Layout);
    }

    /**
     * The activity's options menu as the toolbar shows it. MainActivity.onCreateOptionsMenu does not
     * call super, so ShadowActivity.getOptionsMenu() never sees it; the support action bar fills
     * the toolbar's menu instead.
     */
    private static List<Integer> menuItems(MainActivity activity) {
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    /**
     * Bluetooth off and a denied permission each put their message in the message area; a tap asks
     * to turn Bluetooth on or opens the app's settings page, and each message goes when its cause
     * does (Bluetooth back on; permissions granted and the activity resumed).
     */
    @Test
    public void messagesFollowBluetoothAndPermissions() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        assertEquals(List.of(), messages(activity));
        String bluetoothOff = activity.getString(R.string.please_turn_on_bluetooth);
        String noPermission = activity.getString(R.string.no_nearby_devices_permission);

        bluetoothTurns(false);
        assertEquals(List.of(bluetoothOff), messages(activity));
        assertTrue(scanList(activity).isHidden());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, tapMessage(activity, 0).getAction());

        // Nearby devices is denied in the system settings; back in the app, the request is refused.
        shadowOf(mApp).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        controller.pause().resume();
        answerPermissionRequest(activity);
        idle();
        assertEquals(List.of(bluetoothOff, noPermission), messages(activity));

        // The permission message now sits in the fragment that showed the Bluetooth message.
        bluetoothTurns(true);
        assertEquals(List.of(noPermission), messages(activity));
        Intent settings = tapMessage(activity, 0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        controller.pause().resume();
        idle();
        assertEquals(List.of(), messages(activity));
        assertTrue(scanList(activity).isVisible());
    }

    /**
     * Under the Instrument_FragController, the banner left when the Bluetooth message goes shows the
     * permission message and opens the app's settings page.
     */
    @Test
    public void aReusedBannerRunsItsNewMessagesTap() {
        ActivityController<MainActivity> controller = withInstrumentFragController();
        MainActivity activity = controller.get();
        activity.getDMM_FragController().onBluetoothDisabled();
        shadowOf(mApp).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        controller.pause().resume();
        answerPermissionRequest(activity);
        idle();
        activity.getDMM_FragController().onBluetoothEnabled();
        idle();

        assertEquals(List.of(activity.getString(R.string.no_nearby_devices_permission)), messages(activity));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tapMessage(activity, 0).getAction());
    }

    /** A device the service reports is listed by name; a tap on its row starts connecting it. */
    @Test
    public void tappedDeviceInScanListStartsConnecting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        BTDeviceFragmentController ctl = activity.getBTDeviceFragmentController();

        ctl.onRemoteDeviceFound("00:11:22:33:44:55", "AP-90EPD");
        idle();
        ListView list = activity.findViewById(R.id.listView);
        View row = list.getChildAt(0);
        assertEquals("AP-90EPD", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        idle();
        BTServiceFragment service = (BTServiceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main);
        assertNotNull(service.findBTHandlerByAddress("00:11:22:33:44:55"));
        assertFalse(scanList(activity).isVisible());
    }

    /**
     * The instrument menu offers "connect" alone with no device, "disconnect all" once a device is
     * connected, "record all" with two devices none of which records, and "stop all recordings" while
     * more than one records by app.
     */
    @Test
    public void instrumentMenuFollowsConnectedAndRecordingCounts() {
        // BLEService stays unbound here, so connect requests wait in BTServiceFragment's handler
        // list as before a bind. No meter answers in this test, and a bound service would hand the
        // record requests to devices that have not identified themselves, which the device screens
        // (made only for identified meters) never do.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, BLEService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        APPABTDeviceFragmentController ctl = (APPABTDeviceFragmentController) activity.getBTDeviceFragmentController();
        assertEquals(List.of(R.id.action_connect_instrument), menuItems(activity));

        ctl.onBTDeviceSelected(new APPABTDeviceInfo("Meter A", "00:11:22:33:44:0A"));
        idle();
        assertEquals(List.of(R.id.action_connect_instrument, R.id.action_disconnect_all), menuItems(activity));

        ctl.onBTDeviceSelected(new APPABTDeviceInfo("Meter B", "00:11:22:33:44:0B"));
        idle();
        assertEquals(List.of(R.id.action_connect_instrument, R.id.action_disconnect_all,
                R.id.action_record_all_instruments), menuItems(activity));

        recordByApp(ctl, "00:11:22:33:44:0A", true);
        assertEquals(List.of(R.id.action_connect_instrument, R.id.action_disconnect_all), menuItems(activity));

        recordByApp(ctl, "00:11:22:33:44:0B", true);
        assertEquals(List.of(R.id.action_connect_instrument, R.id.action_disconnect_all,
                R.id.action_stop_all_recordings), menuItems(activity));

        recordByApp(ctl, "00:11:22:33:44:0A", false);
        recordByApp(ctl, "00:11:22:33:44:0B", false);
        assertEquals(List.of(R.id.action_connect_instrument, R.id.action_disconnect_all,
                R.id.action_record_all_instruments), menuItems(activity));
    }

    /** Starts or stops record by app the way a device fragment asks for it. */
    private static void recordByApp(APPABTDeviceFragmentController ctl, String address, boolean start) {
        BTDeviceHandler handler = ctl.getBLEHandler(address);
        Bundle bundle = handler.getBTBundle();
        assertEquals(address, bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));
        if (start) {
            bundle.putString(DMMDevice.BUNDLE_RECORDING_NAME, "rec");
            bundle.putInt(DMMDevice.BUNDLE_RECORD_INTERVAL, 1);
        }
        ctl.sendServiceMessage(start ? DMMDevice.MSG_START_RECORD_BY_APP : DMMDevice.MSG_STOP_RECORDING_BY_APP, bundle);
        idle();
    }
}
