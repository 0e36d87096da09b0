/*
 * Runs the inherited scan cycle against the platform LE scanner. Each window builds the UUID
 * filters and scan settings once and starts a scan that reports each result at once. It then tells
 * the callback that scanning started or that the adapter is disabled, and lets the base class arm
 * the stop timer. Stopping halts the platform scan with the same callback object before the base
 * class cancels or reschedules the timers. Only results with complete advertising data reach the
 * callback.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.List;
import java.util.Vector;

public class BLEScanner_Oreo extends BLEScanner {

    /**
     * Built lazily from mTargetUuidArray and kept for every later window; stays null when the
     * array is null, and an empty array gives an empty list.
     */
    private Vector<ScanFilter> mBLEScanFilters;
    private ScanSettings mBLEScanSettings;
    private final String[] mTargetUuidArray;

    public BLEScanner_Oreo(BluetoothAdapter adapter, BLEScannerCallback callback, String[] uuidArray) {
        super(adapter, callback);
        mTargetUuidArray = uuidArray;
    }

    private void buildBLEScan() {
        // Check if scan filter and setting exists. If yes, no need to build.
        if (mBLEScanFilters == null && mTargetUuidArray != null) {
            mBLEScanFilters = new Vector<>();
            for(String uuid : mTargetUuidArray) {
                ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                // ParcelUuid.fromString throws IllegalArgumentException for a string that is not a
                // UUID, so a bad entry makes the first scan start throw.
                filterBuilder.setServiceUuid(ParcelUuid.fromString(uuid));
                mBLEScanFilters.add(filterBuilder.build());
            }
        }

        if (mBLEScanSettings == null) {
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            // A delay of 0 asks for each result through onScanResult instead of batched delivery.
            settingsBuilder.setReportDelay(0);
            mBLEScanSettings = settingsBuilder.build();
        }
    }

    @Override
    public void scanBLEDevice() {
        if (null != mBluetoothAdapter) {
            if (!mScanning) {
                // Notify callback to adjust UI (if the activity is still on)
                if (mBluetoothAdapter.isEnabled()) {
                    buildBLEScan();
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(mBLEScanFilters,
                            mBLEScanSettings, mScanCallback);

                    if (null != mCallback) {
                        mCallback.onBLEStartToScan();
                    }
                }
                else {
                    if (null != mCallback) {
                        mCallback.onBLEFailure(BLEState.BLEState_Disabled);
                    }
                }

                // Called whether or not the adapter is enabled, so a disabled adapter still gets a
                // stop timer and is retried after the next pause.
                super.scanBLEDevice();
            }
        }
    }

    @Override
    public void stopScanningBLEDevice(boolean stopOnly) {
        // Stop the scan.
        if (null != mBluetoothAdapter) {
            // Stopping with the same mScanCallback passed to startScan lets the platform find and
            // end that scan; it runs even when no scan is active.
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (null != scanner) {
                // Ensure there is no leftover callback registered there.
                scanner.stopScan(mScanCallback);
            }
        }

        super.stopScanningBLEDevice(stopOnly);
    }

    // The device scan callback.
    private final ScanCallback mScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Results whose advertising data is truncated are dropped rather than reported
                    // with partial data.
                    if (result.getDataStatus() == ScanResult.DATA_COMPLETE) {
                        if (null != mCallback) {
                            mCallback.onBLEScanResult(result.getDevice(), result.getRssi());
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult result : results) {
                        if (result.getDataStatus() == ScanResult.DATA_COMPLETE) {
                            if (null != mCallback) {
                                mCallback.onBLEScanResult(result.getDevice(), result.getRssi());
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };

}
