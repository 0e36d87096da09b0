package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.MeterLab;
import com.sylavo.stubs.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Links lost without a tap: a meter that records by app switched off, and Bluetooth turned off
 * while a meter is connected, each met through MainActivity with stand-in meters; and a link lost
 * under a read in flight.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterLinkLossTest {
    private final MeterLab lab = new MeterLab();
    private final StandInMeter meter1 = new StandInMeter("00:11:22:33:44:55", "Meter 1", 6);
    private final StandInMeter meter2 = new StandInMeter("00:11:22:33:44:66", "Meter 2", 6);

    @After
    public void closeDatabase() {
        lab.closeDatabase();
    }

    private List<String> messages() {
        ViewGroup area = lab.activity.findViewById(R.id.main_message_Layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++)
            texts.add(((TextView) area.getChildAt(i).findViewById(R.id.textView_Message)).getText().toString());
        return texts;
    }

    /**
     * Meter 1 records by app (1 s, the default interval) beside Meter 2 and is switched off after
     * two readings: its recording keeps them, its screen goes, and the controller no longer counts
     * it as recording, so "Disconnect all" disconnects Meter 2 without the recording warning.
     */
    @Test
    public void aRecordingMeterSwitchedOffKeepsItsReadingsAndNoLongerCounts() {
        meter1.advertise();
        meter2.advertise();
        lab.start();
        lab.connect(meter1.name);
        lab.activity.findViewById(R.id.fab).performClick();
        lab.connect(meter2.name);

        lab.screen(meter1).requireView().findViewById(R.id.moreButton).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(lab.app.getString(R.string.start_to_record)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Readings come every 400 ms; each value is set 500 ms before the next 1 s tick takes one.
        lab.idle(500);
        for (int value : new int[] {1500, -250}) {
            meter1.setReading(2, value, 1, 3, 0);
            lab.idle(1000);
        }
        meter1.dropLink();
        lab.idle(1000);

        assertNull(lab.screen(meter1));
        assertNotNull(lab.screen(meter2));
        SQLiteDAO dao = new SQLiteDAO(lab.app);
        RecordingInfo recording = dao.getRecordingList(-1).get(0);
        assertEquals("Meter 1-" + lab.app.getString(R.string.recorded_by_app), recording.mRecordingName);
        List<Integer> values = new ArrayList<>();
        for (ReadingInfo r : dao.getRecordingReadings(recording.mRecordingID))
            values.add(r.getReading());
        assertEquals(List.of(1500, -250), values);

        ShadowAlertDialog.reset();
        assertTrue(((Toolbar) lab.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_disconnect_all, 0));
        lab.idle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(meter2.isConnected());
        assertNull(lab.screen(meter2));
    }

    /**
     * The last meter switched off while the app is in the background, its state saved: nothing
     * fails, and back in front the app lists the meter again.
     */
    @Test
    public void theLastMeterSwitchedOffInTheBackgroundIsListedOnReturn() {
        meter1.advertise();
        lab.start();
        lab.connect(meter1.name);
        lab.controller.pause().stop().saveInstanceState(new Bundle());
        meter1.dropLink();
        lab.idle(1000);
        lab.controller.restart().resume();
        lab.idle(7500);
        assertNull(lab.screen(meter1));
        assertEquals(List.of("Meter 1"), lab.scanRows());
    }

    /** Bluetooth turned off while the app is in the background, its state saved: nothing fails. */
    @Test
    public void bluetoothOffInTheBackgroundIsToldOnReturn() {
        lab.start();
        lab.controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        lab.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        lab.idle(1000);
        lab.controller.restart().resume();
        lab.idle(1000);
        assertEquals(List.of(lab.app.getString(R.string.please_turn_on_bluetooth)), messages());
    }

    /**
     * Bluetooth turned off: the service drops the meter, its screen goes, the scan list hides and
     * the "please turn on Bluetooth" message shows. Turned on again: the message goes, and the
     * scan that "Connect" starts lists the meter again (the list does not reopen by itself:
     * onBluetoothEnabled scans only while it is shown, in both controllers).
     */
    @Test
    public void bluetoothOffDropsTheMeterAndOnListsItAgain() {
        meter1.advertise();
        lab.start();
        lab.connect(meter1.name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        shadowOf(adapter).setEnabled(false);
        lab.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        lab.idle(1000);
        assertFalse(meter1.isConnected());
        assertNull(lab.screen(meter1));
        assertEquals(List.of(lab.app.getString(R.string.please_turn_on_bluetooth)), messages());
        assertEquals(List.of(), lab.scanRows());

        shadowOf(adapter).setEnabled(true);
        lab.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        lab.idle(1000);
        assertEquals(List.of(), messages());
        assertTrue(((Toolbar) lab.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_connect_instrument, 0));
        lab.idle(7500);
        assertEquals(List.of("Meter 1"), lab.scanRows());
    }

    /** A device that reads a characteristic through the base class's read queue. */
    private static class Reader extends BTDevice {
        void read(BluetoothGattCharacteristic c) {
            pushReadCharacteristicQueue(c);
        }
    }

    /** The link drops while a read is in flight (no value comes): after reconnecting, a read goes out. */
    @Test
    public void aReadInFlightWhenTheLinkDropsLeavesLaterReadsFree() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(meter1.address);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(c);
        Reader reader = new Reader();
        reader.connectBTDevice(lab.app, device, null, null);
        lab.idle(500);
        reader.read(c);
        meter1.dropLink();
        lab.idle(500);

        reader.connectBTDevice(lab.app, device, null, null);
        lab.idle(500);
        c.setValue(new byte[] {1});
        reader.read(c);
        assertArrayEquals(new byte[] {1}, shadowOf(reader.getBluetoothGatt()).getLatestReadBytes());
    }
}
