/*
 * Drives a repeating scan cycle with delayed runnables on one Handler. scanBLEDevice sets the
 * scanning flag and posts a stop after SCAN_PERIOD. The stop runnable notifies the callback and
 * calls stopScanningBLEDevice(false), which cancels pending posts and schedules a restart after
 * STOP_SCAN_PERIOD. Subclasses start and stop the actual radio scan and reach this timing through
 * super.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class BLEScanner {

    public enum BLEState {
        BLEState_OK,
        BLEState_Disabled,
    }

    public interface BLEScannerCallback {
        void onBLEScanResult(BluetoothDevice device, int rssi);

        void onBLEStartToScan();
        void onBLEStopScanning();
        void onBLEFailure(BLEState state);
    }

    /**
     * Milliseconds each scan window lasts; with the 1000 ms pause one cycle is 7000 ms, e.g. scan
     * from 0 to 6000, idle until 7000.
     */
    private static final long SCAN_PERIOD = 6000;
    private static final long STOP_SCAN_PERIOD = 1000;

    protected boolean mScanning = false;

    /**
     * Created with no Looper argument, so it posts to the Looper of the constructing thread and
     * both runnables run there.
     */
    private final Handler mScanningHandler = new Handler();
    private Runnable mStartScanRunnable;
    private Runnable mStopScanRunnable;

    protected BluetoothAdapter mBluetoothAdapter;

    protected BLEScannerCallback mCallback;

    public BLEScanner(BluetoothAdapter adapter, BLEScannerCallback callback) {
        mBluetoothAdapter = adapter;
        mCallback = callback;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void scanBLEDevice() {
        // The flag keeps a second call during a window from posting another stop runnable.
        if (!mScanning) {
            // Prepare the runnable
            if (mStopScanRunnable == null) {
                mStopScanRunnable = new StopScanRunnable();
            }

            // Stops scanning after a pre-defined scan period.
            mScanningHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);

            mScanning = true;
        }
    }

    /**
     * Removing both runnables first leaves at most one pending post; stopOnly true ends the cycle,
     * false schedules the next window.
     */
    public void stopScanningBLEDevice(boolean stopOnly) {
        // Interrupt any pending delayed action
        mScanningHandler.removeCallbacks(mStartScanRunnable);

        // Interrupt any pending delayed action
        mScanningHandler.removeCallbacks(mStopScanRunnable);

        mScanning = false;

        if (!stopOnly) {
            // Prepare the runnable
            if (mStartScanRunnable == null) {
                mStartScanRunnable = new StartScanRunnable();
            }

            // Start scanning after a pre-defined stop-scan period
            mScanningHandler.postDelayed(mStartScanRunnable, STOP_SCAN_PERIOD);
        }
    }

    private class StartScanRunnable implements Runnable {
        @Override
        public void run() {
            scanBLEDevice();
        }
    }

    class StopScanRunnable implements Runnable {
        @Override
        public void run() {
            // Without a callback the cycle ends here; otherwise onBLEStopScanning is reported only
            // while a window was active.
            if (null != mCallback) {
                // Notify callback that scanning is stopped.
                if (null != mBluetoothAdapter && mScanning) {
                    mCallback.onBLEStopScanning();
                }
                stopScanningBLEDevice(false);
            }
            else {
                stopScanningBLEDevice(true);
            }
        }
    }
}
