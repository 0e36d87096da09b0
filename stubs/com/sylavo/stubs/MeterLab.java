/*
 * STAND-IN: the phone side of a run under Robolectric, for the start and the tests. It grants the
 * Bluetooth and location permissions, says the phone has Bluetooth LE, turns the adapter on, binds
 * the app's own BLEService for real (Robolectric's bindService gives no binder otherwise), starts
 * MainActivity, and reads what the screen shows.
 */
package com.sylavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylavo.app.appaconnect.MainActivity;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.ble.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MeterLab {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public MeterLab() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.onBind(new Intent(app, BLEService.class)));
    }

    /**
     * Starts the app as a person would, from the launcher. The window is shown before onStart, as
     * a phone has shown it by the time the service connection arrives (Robolectric delivers that
     * connection while the activity is still starting).
     */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).create().visible().start()
                .postCreate(null).resume().topActivityResumed(true);
        activity = controller.get();
        idle(100);
        return activity;
    }

    /** Lets the phone's clock run; the app's timers repost themselves, so time is given, not drained. */
    public void idle(long millis) {
        for (long t = 0; t < millis; t += 50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Taps the scan list's row that shows this name, as a person would. */
    public void tapScanRow(String name) {
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(android.R.id.text1);
            if (row != null && name.contentEquals(row.getText())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("No scan list row shows " + name);
    }

    /** Lets the scan list the meters, taps the row that shows this name and lets the link come up. */
    public void connect(String name) {
        idle(7500);
        tapScanRow(name);
        idle(3000);
    }

    /** Taps the device screen's more button and the entry of its menu that shows this label. */
    public void menu(int labelId) {
        activity.findViewById(R.id.moreButton).performClick();
        idle(50);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int item = Arrays.asList(dialog.getItems()).indexOf(activity.getString(labelId));
        if (item < 0)
            throw new AssertionError(activity.getString(labelId) + " is not offered: " + Arrays.toString(dialog.getItems()));
        dialog.clickOnItem(item);
        idle(100);
    }

    /** The rows of the scan list, or none while it is hidden. */
    public List<String> scanRows() {
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return rows;
    }

    /** The meter's device screen, tagged with its address, or null. */
    public Fragment screen(StandInMeter meter) {
        return activity.getSupportFragmentManager().findFragmentByTag(meter.address);
    }

    /** The app keeps its database open in a static field: closing it gives the next run its own. */
    public void closeDatabase() {
        new SQLiteDAO(app).close();
    }

    /** The text of every shown text view on the screen, one per line. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Draws the screen into a PNG (needs GraphicsMode NATIVE). */
    public void savePng(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
