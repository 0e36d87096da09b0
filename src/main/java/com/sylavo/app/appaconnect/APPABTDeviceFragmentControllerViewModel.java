package com.sylavo.app.appaconnect;

import androidx.lifecycle.ViewModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Activity-scoped state of the instrument controller that outlives a re-creation: the addresses
 * of the devices recording by app, and the message string IDs on screen.
 */
public class APPABTDeviceFragmentControllerViewModel extends ViewModel {
    private final HashSet<String> mRecordByAppSet = new HashSet<>();
    /**
     * Keeps the order in which messages were pushed, with one entry per string ID.
     */
    private final LinkedHashSet<Integer> mMessageList = new LinkedHashSet<>();

    public int getRecordByAppCount() {
        return mRecordByAppSet.size();
    }

    /**
     * Returns true only when the address was not in the set yet.
     */
    public boolean addRecordByApp(String deviceAddress) {
        return mRecordByAppSet.add(deviceAddress);
    }

    public void removeRecordByApp(String deviceAddress) {
        mRecordByAppSet.remove(deviceAddress);
    }

    public Iterator<String> getRecordByAppIterator() {
        return mRecordByAppSet.iterator();
    }

    /**
     * A message already in the list keeps its place.
     */
    public void addMessage(int messageID) {
        mMessageList.add(messageID);
    }

    public void removeMessage(int messageID) {
        mMessageList.remove(messageID);
    }

    public Iterator<Integer> getMessageListIterator() {
        return mMessageList.iterator();
    }
}
