/*
 * Drives MainActivity through MeterLab with StandInMeter objects that advertise, connect, report
 * readings and drop their links, then checks what a person would see: scan rows, live screen
 * fields, toasts and toolbar items. Most tests go through start(), which makes meters advertise
 * before the app comes up, and connect(), which taps a scan row and waits for the link and first
 * reading. The lab holds the activity, controller and database, and the database is closed after
 * each test. The last four tests go below the screens, to BTDevice, BTDeviceInfo and BLEService.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.stubs.MeterLab;
import com.sylavo.stubs.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The meter link through MainActivity and stand-in meters, as a person meets it: the scan list, a
 * tap to connect and the live screen, an unsupported meter dropped, disconnecting, and automatic
 * reconnection of a known meter; then the link's own parts (device, service, service fragment).
 */
@RunWith(RobolectricTestRunner.class)
public class MeterLinkTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own lab and two meters; the
     * meters differ only in address and name and share model 6.
     */
    private final MeterLab lab = new MeterLab();
    private final StandInMeter meter1 = new StandInMeter("00:11:22:33:44:55", "Meter 1", 6);
    private final StandInMeter meter2 = new StandInMeter("00:11:22:33:44:66", "Meter 2", 6);

    /**
     * Runs after every test, also one whose assertion failed, so each test's database gets closed.
     */
    @After
    public void closeDatabase() {
        lab.closeDatabase();
    }

    /**
     * Advertising is set before lab.start() so the app's first scan can find these meters; the
     * one-second idle lets that scan report them before scanRows() is read.
     */
    private void start(StandInMeter... advertising) {
        for (StandInMeter meter : advertising)
            meter.advertise();
        lab.start();
        lab.idle(1000);
    }

    /**
     * The two-second idle covers the connection and the first reading reaching the screen.
     */
    private void connect(StandInMeter meter) {
        lab.tapScanRow(meter.name);
        lab.idle(2000);
    }

    /**
     * lab.screen(meter) is null once a meter is gone, as the asserts below show, so call this only
     * while the meter's screen exists; requireView() then needs the fragment's view to be created.
     */
    private String text(StandInMeter meter, int id) {
        return ((TextView) lab.screen(meter).requireView().findViewById(id)).getText().toString();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) lab.activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void scanListsTheAdvertisingMeters() {
        start(meter1, meter2);
        assertTrue(lab.scanRows().toString(), lab.scanRows().contains("Meter 1") && lab.scanRows().contains("Meter 2"));
    }

    @Test
    public void tapConnectsAndTheScreenFollowsTheReading() {
        // Function 2, value 12345, unit 1, scale 3 reads as DC V, 12.345 V; later 1, 2301, 1, 1
        // reads as AC V, 230.1, so the scale sets the decimal places.
        meter1.setReading(2, 12345, 1, 3, 0);
        start(meter1);
        connect(meter1);
        assertTrue(meter1.isConnected());
        // Once a meter is connected, the scan list shows no rows.
        assertTrue(lab.scanRows().isEmpty());
        assertEquals("Meter 1", text(meter1, R.id.textView_DmmName));
        assertEquals("DC V", text(meter1, R.id.textView_MainFunction));
        assertEquals("12.345", text(meter1, R.id.textView_MainReading));
        assertEquals("V", text(meter1, R.id.textView_MainUnit));

        meter1.setReading(1, 2301, 1, 1, 0);
        lab.idle(1000);
        assertEquals("AC V", text(meter1, R.id.textView_MainFunction));
        assertEquals("230.1", text(meter1, R.id.textView_MainReading));
    }

    @Test
    public void unsupportedMeterIsDroppedWithAMessage() {
        meter1.meterService = false;
        meter2.answers = false;
        start(meter1, meter2);
        String notSupported = lab.app.getString(R.string.this_device_is_not_supported);

        // Its GATT lacks the meter's characteristic: no driver fits.
        connect(meter1);
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
        assertFalse(meter1.isConnected());
        assertNull(lab.screen(meter1));

        // It never answers the information request: dropped once the resends time out.
        ShadowToast.reset();
        connect(meter2);
        assertTrue(meter2.isConnected());
        // Right after the tap, meter2 is still linked; the 7000 ms idle has to outlast the resends
        // of the information request before it is dropped.
        lab.idle(7000);
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
        assertFalse(meter2.isConnected());
        assertNull(lab.screen(meter2));
        assertTrue(lab.activity.findViewById(R.id.listView).isShown());
    }

    @Test
    public void disconnectOneDisconnectAllAndALinkDroppedByTheMeter() {
        start(meter1, meter2);
        connect(meter1);
        // The fab brings the scan list back so a second meter can be tapped beside the first.
        lab.activity.findViewById(R.id.fab).performClick();
        lab.idle(1000);
        connect(meter2);
        assertTrue(meter1.isConnected() && meter2.isConnected());

        // Meter 1's more button opens its menu; Disconnect is the last item.
        lab.screen(meter1).requireView().findViewById(R.id.moreButton).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(lab.app.getString(R.string.disconnect), menu.getItems()[menu.getItems().length - 1]);
        menu.clickOnItem(menu.getItems().length - 1);
        lab.idle(1000);
        assertFalse(meter1.isConnected());
        assertNull(lab.screen(meter1));
        assertTrue(meter2.isConnected());
        assertNotNull(lab.screen(meter2));

        assertTrue(toolbarMenu().performIdentifierAction(R.id.action_disconnect_all, 0));
        lab.idle(1000);
        assertFalse(meter2.isConnected());
        assertNull(lab.screen(meter2));
        // With no meter left, the toolbar no longer offers "Disconnect all".
        assertNull(toolbarMenu().findItem(R.id.action_disconnect_all));
        assertTrue(lab.scanRows().toString(), lab.scanRows().contains("Meter 1") && lab.scanRows().contains("Meter 2"));

        // The meter drops the link itself, as when it is switched off.
        connect(meter1);
        assertNotNull(lab.screen(meter1));
        meter1.dropLink();
        lab.idle(1000);
        assertNull(lab.screen(meter1));
        assertTrue(lab.scanRows().toString(), lab.scanRows().contains("Meter 1"));
    }

    @Test
    public void autoReconnectionConnectsAKnownMeterWithoutATap() {
        meter1.setReading(2, 12345, 1, 3, 0);
        start(meter1);
        connect(meter1);
        // Disconnected first, so after the restart only the reconnection setting can bring the
        // meter back.
        toolbarMenu().performIdentifierAction(R.id.action_disconnect_all, 0);
        lab.idle(1000);
        assertFalse(meter1.isConnected());

        // Settings: reconnection on; the app is closed and started again.
        PreferenceManager.getDefaultSharedPreferences(lab.app).edit().putBoolean(SystemReference.PREF_RECONNECTION, true).commit();
        lab.activity.finish();
        lab.controller.pause().stop().destroy();
        lab.start();
        lab.idle(2000);
        // No tap happens after the restart, so this link comes from reconnection alone.
        assertTrue(meter1.isConnected());
        assertEquals("Meter 1", text(meter1, R.id.textView_DmmName));
        assertEquals("12.345", text(meter1, R.id.textView_MainReading));
    }

    /** The service fragment detached while the meter drops its link: once attached, the scan list is back. */
    @Test
    public void aLinkDroppedWhileTheServiceFragmentIsDetachedBringsBackTheScanList() {
        start(meter1);
        connect(meter1);
        FragmentManager fragments = lab.activity.getSupportFragmentManager();
        // The tag has to match the one the activity gives the fragment; findFragmentByTag returns
        // null otherwise.
        Fragment service = fragments.findFragmentByTag("BTServiceFragment");
        // commitNow applies the detach at once, so the link drop below happens while the fragment
        // is detached.
        fragments.beginTransaction().detach(service).commitNow();
        meter1.dropLink();
        lab.idle(1000);
        fragments.beginTransaction().attach(service).commitNow();
        lab.idle(1000);
        assertNull(lab.screen(meter1));
        assertTrue(lab.scanRows().toString(), lab.scanRows().contains("Meter 1"));
    }

    @Test
    public void aSecondConnectWhileConnectingClosesTheFirstLink() {
        // No StandInMeter in this class uses this address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        BTDevice link = new BTDevice();
        link.connectBTDevice(lab.app, device, null, null);
        BluetoothGatt first = link.getBluetoothGatt();
        // Called again with no idle in between, so the first attempt is still in progress; its
        // GATT must be closed, not left open beside the new one.
        link.connectBTDevice(lab.app, device, null, null);
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void aMeterInfoIsNotEqualToItsAddress() {
        // equals must not treat a String address as equal to the info that carries it.
        assertFalse(new BTDeviceInfo("Meter 1", meter1.address).equals(meter1.address));
    }

    /** A destroyed service stops its scan, and a disconnect that comes after it is dropped. */
    @Test
    public void aDestroyedServiceStopsScanningAndDropsALateDisconnect() throws RemoteException {
        // create() runs only onCreate; the binder from onBind wrapped in a Messenger lets the test
        // send messages as a bound client does.
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create();
        Messenger messenger = new Messenger(service.get().onBind(null));
        messenger.send(Message.obtain(null, BLEService.MSG_INITIALIZE_BLE));
        Bundle scan = new Bundle();
        // The UUID follows the Bluetooth base UUID form, 0000xxxx-0000-1000-8000-00805f9b34fb.
        scan.putStringArray(BLEService.BUNDLE_TARGET_SERVICE_ARRAY, new String[] {"0000ffb0-0000-1000-8000-00805f9b34fb"});
        Message message = Message.obtain(null, BLEService.MSG_ACTIVATE_SCAN);
        message.setData(scan);
        messenger.send(message);
        // The idle lets the service's handler work through the queued initialize and scan
        // messages.
        lab.idle(100);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());

        service.destroy();
        // Destroying the service removes every scan callback it registered.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        Bundle meter = new Bundle();
        meter.putString(BLEService.BUNDLE_DEVICE_ADDRESS, meter1.address);
        message = Message.obtain(null, BLEService.MSG_DISCONNECT_DEVICE);
        message.setData(meter);
        // Nothing is asserted after this; the test passes as long as handling this late disconnect
        // throws nothing while the looper runs.
        messenger.send(message);
        lab.idle(100);
    }
}
