/*
 * Starts and binds BLEService from a retained headless fragment and talks to it only through
 * Messenger messages. onCreate starts the service and onStart checks BLE support and binds.
 * onServiceConnected registers a reply handler, initializes BLE, replays the queued foreground
 * handlers and background bundles, and then asks for the connected devices. Foreground connections
 * are kept in arrayBTHandler, and each BTDeviceHandler gets its own reply Messenger. Background
 * bundles wait in arrayBTBundle only while unbound. sendServiceMessage drops anything sent while
 * unbound, and onDestroy stops scanning, disconnects foreground devices and unbinds.
 */
package com.sylavo.lib.ble;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;

public class BTServiceFragment extends Fragment {

    /**
     * Receives the service's replies. It is created once and pointed back at this fragment in
     * onStart and onServiceConnected.
     */
    private BLEServiceHandler mBLEServiceHandler;
    /**
     * Created once around mBLEServiceHandler and handed to the service as replyTo of
     * MSG_SERVICE_BOUND.
     */
    public Messenger mBLEServiceMessenger; //Receives messages from the BLE service
    /**
     * Non-null only while bound; sendServiceMessage uses it as the sole test for whether a message
     * can go out.
     */
    public Messenger boundLeService;
    private BTServiceFragmentCallback mBTServiceFragmentCallback;
    /**
     * Set in onStart. Until then it is false, so connect and scan calls made earlier return at
     * once.
     */
    private boolean bBLEAvailable = false;
    /**
     * Foreground handlers, at most one per address because connectDevice skips duplicates. All of
     * them are sent again on every new binding.
     */
    private final ArrayList<BTDeviceHandler> arrayBTHandler = new ArrayList<>();
    /**
     * Set by the activate methods and cleared by the stop methods; onDestroy reads it to decide
     * whether to stop scanning.
     */
    private boolean bScanning = false;
    /**
     * Never cleared, so onDestroy can still unbind when onServiceConnected never ran or the
     * service died.
     */
    private boolean bBindRequested = false;
    private final ArrayList<Bundle> arrayBTBundle = new ArrayList<>(); //Connect to bluetooth device without UI

    /**
     * Stores the callback before the fragment is attached, so the binding can report
     * onBLEServiceBind later.
     */
    public static BTServiceFragment newInstance(BTServiceFragmentCallback btServiceFragmentCallback) {
        BTServiceFragment btsf = new BTServiceFragment();
        btsf.mBTServiceFragmentCallback = btServiceFragmentCallback;
        return btsf;
    }

    public void setBTServiceFragmentListener(BTServiceFragmentCallback btServiceFragmentCallback) {
        mBTServiceFragmentCallback = btServiceFragmentCallback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); //Don't recreate fragment while rotating

        //Start service
        startService();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Check ble available, then bind ble service
        Activity activity = getActivity();
        // When detached, bBLEAvailable keeps its previous value.
        if (activity != null) {
            bBLEAvailable = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        if (bBLEAvailable) {
            if (boundLeService == null) {
                bindService();
            } else {
                // Already bound after recreation, so no new bind happens; pending handler messages
                // are processed here instead, over a copy, as a replayed disconnect removes its
                // handler.
                for (BTDeviceHandler handler : new ArrayList<>(arrayBTHandler)) {
                    handler.processPendingMessage();
                }
            }
            if (mBLEServiceHandler != null) {
                mBLEServiceHandler.setBTServiceFragment(this); //Update bttServiceFragment when fragment recreated while rotating
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (boundLeService != null) {
            if(bScanning){
                stopContinuousDeviceScanning(); //Stop scanning properly
            }
            // Must run while boundLeService is still set, because sendServiceMessage drops
            // messages once it is null.
            disconnectAllForegroundDevice();
            Activity activity = getActivity();
            if (activity != null) {
                // Unbinds through the application context, the same context bindService used.
                activity.getApplicationContext().unbindService(mServiceConnection);
            }
            boundLeService = null;
        } else if (bBindRequested && getActivity() != null) {
            // Not connected yet, or the service died: the binding still stands until unbound.
            getActivity().getApplicationContext().unbindService(mServiceConnection);
        }
    }

    /**
     * When no handler matches, remove(null) leaves the list unchanged.
     */
    public void removeBTHandlerByAddress(String address) {
        BTDeviceHandler h = findBTHandlerByAddress(address);
        arrayBTHandler.remove(h);
    }

    public BTDeviceHandler findBTHandlerByAddress(String address) {

        for (BTDeviceHandler handler : arrayBTHandler) {
            if (handler.getDeviceAddress().equals(address)) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers change this fragment's state.
     */
    final public ArrayList<BTDeviceHandler> getBTHandlerList() {
        return arrayBTHandler;
    }


    /**
     * The bundle may be null, and handlerMessenger becomes replyTo so the service can answer that
     * handler. The call does nothing while unbound. A RemoteException is only printed, so the
     * caller never learns that delivery failed.
     */
    public void sendServiceMessage(int what, Bundle b, Messenger handlerMessenger) {
        if (boundLeService == null) {
            return;
        }
        // arg1 and arg2 are always zero; the payload travels only in the bundle.
        Message msg = Message.obtain(null, what, 0, 0);
        msg.setData(b);
        msg.replyTo = handlerMessenger;
        try {
            boundLeService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendServiceMessage(int what, Bundle b) {
        sendServiceMessage(what, b, null);
    }

    public boolean isBLEAvailable() {
        return bBLEAvailable;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Messenger for sending messages to the bound service
            boundLeService = new Messenger(service);

            // The first connection creates the handler. Later connections reattach the existing
            // handler to this fragment.
            if (mBLEServiceHandler == null) {
                mBLEServiceHandler = new BLEServiceHandler(BTServiceFragment.this);
            } else {
                mBLEServiceHandler.setBTServiceFragment(BTServiceFragment.this);
            }
            if (mBLEServiceMessenger == null) {
                mBLEServiceMessenger = new Messenger(mBLEServiceHandler);
            }

            // Sent first with the reply messenger, so it is queued ahead of the initialize and
            // connect requests that follow.
            sendServiceMessage(BLEService.MSG_SERVICE_BOUND, null, mBLEServiceMessenger);
            sendServiceMessage(BLEService.MSG_INITIALIZE_BLE, null);

            //Send bundle device stored in arrayBTHandler
            if (arrayBTHandler.size() != 0) {
                // Each handler is wrapped in a fresh Messenger as its reply target. The handlers
                // stay in the list, so a later rebinding sends them again.
                for (BTDeviceHandler handler : arrayBTHandler) {
                    sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, handler.getBTBundle(), new Messenger(handler));
                }
            }

            //Send connect background bundle
            if (arrayBTBundle.size() != 0) {
                // Background bundles are sent once and dropped, unlike foreground handlers;
                // iterator.remove avoids a ConcurrentModificationException.
                Iterator<Bundle> iterator = arrayBTBundle.iterator();
                while (iterator.hasNext()) {
                    Bundle b = iterator.next();
                    sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, b, null);
                    iterator.remove();
                }
            }

            sendServiceMessage(BLEService.MSG_GET_DEVICE_CONNECTED, null);

            if (mBTServiceFragmentCallback != null) {
                mBTServiceFragmentCallback.onBLEServiceBind();
            }
        }

        // Clearing boundLeService turns later sends into no-ops, while bBindRequested stays set so
        // onDestroy still unbinds. Under BIND_AUTO_CREATE, Android calls onServiceConnected again
        // if the service comes back, which replays the handler list.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            boundLeService = null;
        }
    };

    /**
     * Starting as well as binding keeps the service running after this fragment unbinds. Nothing
     * happens while the fragment is detached.
     */
    public void startService() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, BLEService.class);
            activity.getApplicationContext().startService(intent);
        }
    }

    /**
     * Nothing happens while the fragment is detached, and bBindRequested then stays false.
     */
    private void bindService() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, BLEService.class);
            activity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            bBindRequested = true;
        }
    }

    /**
     * Does nothing when BLE is unsupported or a handler for the same address is already listed. In
     * that case the new handler is never registered. While unbound, the handler waits in the list
     * and onServiceConnected sends it.
     */
    public void connectDevice(BTDeviceHandler bth) {

        if (!bBLEAvailable) {
            return;
        }

        BTDeviceHandler existingHandler = null;
        for (BTDeviceHandler handler : arrayBTHandler) {
            if (handler.getDeviceAddress().equals(bth.getDeviceAddress())) {
                existingHandler = handler;
            }
        }
        if (existingHandler == null) {
            arrayBTHandler.add(bth);
            if (boundLeService == null) {
                bindService();
            } else {
                sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, bth.getBTBundle(), new Messenger(bth));
            }
        }
    }

    /**
     * The bundle must carry BUNDLE_DEVICE_ADDRESS. A foreground handler for that address is
     * dropped from the list, so a rebinding no longer resends it. No disconnect message is sent
     * for it here.
     */
    public void connectDeviceBackground(Bundle b) {

        if (!bBLEAvailable) {
            return;
        }

        startService();

        //Find out BTDeviceHandler which same address and remove from list
        String address = b.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
        removeBTHandlerByAddress(address);

        if (boundLeService == null) {
            arrayBTBundle.add(b); //If service not bound, schedule connection and try to bind
            bindService();
        } else {
            sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, b);
        }
    }

    public void disconnectAllForegroundDevice() {
        sendServiceMessage(BLEService.MSG_DISCONNECT_ALL_FOREGROUND_DEVICE, null);
    }


    /**
     * Sends one MSG_DISCONNECT_DEVICE per handler but does not itself remove any handler from the
     * list.
     */
    public void disconnectAllDevice() {
        for (BTDeviceHandler handler : arrayBTHandler) {
            disconnectDevice(handler);
        }
    }

    public void disconnectDevice(BTDeviceHandler handler) {
        if (handler != null) {
            sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, handler.getBTBundle());
        }
    }

    /**
     * bScanning is set even when unbound, although the message was dropped.
     */
    public void activateDeviceScan(String[] targeted_gatt) {
        if (!bBLEAvailable) {
            return;
        }
        Bundle b = new Bundle();
        b.putStringArray(BLEService.BUNDLE_TARGET_SERVICE_ARRAY, targeted_gatt);

        sendServiceMessage(BLEService.MSG_ACTIVATE_SCAN, b);
        bScanning = true;
    }

    public void activateContinuousDeviceScan(String[] targeted_gatt) {

        if (!bBLEAvailable) {
            return;
        }
        Bundle b = new Bundle();
        b.putStringArray(BLEService.BUNDLE_TARGET_SERVICE_ARRAY, targeted_gatt);

        sendServiceMessage(BLEService.MSG_ACTIVATE_CONTINUOUS_SCAN, b);
        bScanning = true;
    }

    /**
     * Returns early only when BLE is unavailable and no scan is flagged.
     * stopContinuousDeviceScanning checks availability alone.
     */
    public void stopDeviceScanning() {
        if (!bBLEAvailable && !bScanning) {
            return;
        }

        //Stops the BLE service from scanning
        sendServiceMessage(BLEService.MSG_STOP_SCAN, null);
        bScanning = false;

    }

    public void stopContinuousDeviceScanning() {

        if (!bBLEAvailable) {
            return;
        }

        //Stops the BLE service from scanning
        sendServiceMessage(BLEService.MSG_STOP_CONTINUOUS_SCAN, null);
        bScanning = false;

    }


    /**
     * Removes this exact handler by equals; unlike removeBTHandlerByAddress, it does not match by
     * address.
     */
    public void removeDevice(BTDeviceHandler bth) {
        arrayBTHandler.remove(bth);
    }

    BTServiceFragmentCallback getBTServiceFragmentCallback() {
        return mBTServiceFragmentCallback;
    }


}
