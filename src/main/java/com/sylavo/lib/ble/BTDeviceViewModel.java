/*
 * Keeps an ordered list of BLE devices, each unique by address and carrying a scanned flag, in a
 * ViewModel. Additions ignore an address already listed, and every lookup is a linear scan by
 * address. The flag marks a visible subset: resetScannedDeviceList clears all flags,
 * setDeviceInfoScanned and setDeviceInfoDisappeared change one entry, and
 * getScannedDeviceInfoCount and getScannedDeviceInfo count and index only flagged entries.
 */
package com.sylavo.lib.ble;

import androidx.lifecycle.ViewModel;

import java.util.LinkedList;

public class BTDeviceViewModel extends ViewModel {
    /**
     * Insertion order matters, because the positions used by getScannedDeviceInfo follow it.
     */
    private final LinkedList<ManagedBTDeviceInfo> mLeDevices;

    private static class ManagedBTDeviceInfo {
        BTDeviceInfo mBTDeviceInfo;
        boolean mScanned;

        ManagedBTDeviceInfo(BTDeviceInfo btDeviceInfo, boolean scanned) {
            mBTDeviceInfo = btDeviceInfo;
            mScanned = scanned;
        }
    }

    public BTDeviceViewModel() {
        mLeDevices = new LinkedList<>();
    }

    /**
     * Compares with equals, so the match is exact and case-sensitive, and returns the first match
     * or null.
     */
    private ManagedBTDeviceInfo findManagedDeviceInfo(String address) {

        ManagedBTDeviceInfo mbti = null;
        for (ManagedBTDeviceInfo btdi : mLeDevices) {
            if (btdi.mBTDeviceInfo.mDeviceAddress.equals(address)) {
                mbti = btdi;
                break;
            }
        }
        return mbti;
    }

    /**
     * Puts a new device at the head, marked scanned. An address already listed keeps its place and
     * its current flag.
     */
    public void addBTDeviceInfoAtFirst(BTDeviceInfo btDeviceInfo) {

        ManagedBTDeviceInfo mbti = findManagedDeviceInfo(btDeviceInfo.mDeviceAddress);
        if (mbti == null) {
            mLeDevices.addFirst(new ManagedBTDeviceInfo(btDeviceInfo, true));
        }
    }

    /**
     * Same as addBTDeviceInfoAtFirst, except that the new entry goes at the tail.
     */
    public void addDeviceInfo(BTDeviceInfo btDeviceInfo) {

        ManagedBTDeviceInfo mbti = findManagedDeviceInfo(btDeviceInfo.mDeviceAddress);
        if (mbti == null) {
            mLeDevices.add(new ManagedBTDeviceInfo(btDeviceInfo, true));
        }
    }

    public BTDeviceInfo findDeviceInfo(String address) {
        ManagedBTDeviceInfo mbti = findManagedDeviceInfo(address);
        if (mbti != null) {
            return mbti.mBTDeviceInfo;
        }

        return null;
    }

    /**
     * For an unknown address mbti is null, and remove(null) finds nothing, so the list is
     * unchanged.
     */
    public void removeDeviceInfo(String address) {
        ManagedBTDeviceInfo mbti = findManagedDeviceInfo(address);
        mLeDevices.remove(mbti);
    }

    public void removeAllDeviceInfo() {
        mLeDevices.clear();
    }

    public int getDeviceInfoCount() {
        return mLeDevices.size();
    }

    public void resetScannedDeviceList() {
        for (ManagedBTDeviceInfo mbti : mLeDevices) {
            mbti.mScanned = false;
        }
    }

    public int getScannedDeviceInfoCount() {
        int n = 0;
        for (ManagedBTDeviceInfo mbti : mLeDevices) {
            if (mbti.mScanned) {
                n++;
            }
        }

        return n;
    }

    /**
     * Position counts only scanned entries. With flags [true, false, true], position 1 skips the
     * unflagged entry and returns the third one. An out-of-range position returns null.
     */
    public BTDeviceInfo getScannedDeviceInfo(int position) {

        int i = 0;

        for (ManagedBTDeviceInfo mbti : mLeDevices) {
            if (mbti.mScanned) {
                if (position == i) {
                    return mbti.mBTDeviceInfo;
                } else {
                    i++;
                }
            }

        }

        return null;
    }

    public void setDeviceInfoScanned(String address) {
        ManagedBTDeviceInfo mbti = findManagedDeviceInfo(address);
        if (mbti != null) {
            mbti.mScanned = true;
        }

    }

    /**
     * Hides the entry without removing it, so setDeviceInfoScanned can show it again later.
     */
    public void setDeviceInfoDisappeared(String address) {
        ManagedBTDeviceInfo mbti = findManagedDeviceInfo(address);
        if (mbti != null) {
            mbti.mScanned = false;
        }

    }
}
