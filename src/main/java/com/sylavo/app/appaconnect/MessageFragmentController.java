/*
 * Keeps the MessageFragments on screen in step with the ordered list of message string IDs held in
 * the view model. pushMessage and popMessage change only that list; UpdateMessageFragment posts a
 * sync to the main thread, which reuses existing MessageFragments for the list entries in order,
 * removes the surplus ones and adds new fragments for any IDs left over. For example, three IDs
 * and one existing fragment give one reused fragment and two added ones, while an empty list
 * removes every fragment. setActivity must be called before the other methods, which dereference
 * the weak activity reference.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class MessageFragmentController {
    /**
     * Bound to the main looper, so the fragment transaction runs on the UI thread whichever thread
     * calls UpdateMessageFragment.
     */
    private final Handler MessageFragmentUpdater = new Handler(Looper.getMainLooper());
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = (MainActivity) mActivityRef.get();
            // Nothing is done once the activity has been collected or when there is no view model.
            if (activity == null || mControllerViewModel == null) return;

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Committing after state has been saved would throw; in that case this update is
            // dropped rather than retried.
            if(fragmentManager.isStateSaved()) return;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Message IDs are used in list order, existing fragments first.
            Iterator<Integer> iterator = mControllerViewModel.getMessageListIterator();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof MessageFragment) {
                    MessageFragment msgFragment = (MessageFragment) fragment;
                    if (iterator.hasNext()) {
                        int msgID = iterator.next();
                        msgFragment.setMessage(activity.getResources().getString(msgID));
                        msgFragment.setListener(createMessageSegmentInteractionListener(msgID));
                        ft.show(msgFragment);
                    } else
                        ft.remove(msgFragment);
                }
            }
            // IDs still left after all existing fragments are used get new fragments in the main
            // message layout.
            while (iterator.hasNext()) {
                int msgID = iterator.next();
                MessageFragment fragment = MessageFragment.newInstance();
                fragment.setMessage(activity.getResources().getString(msgID));
                fragment.setListener(createMessageSegmentInteractionListener(msgID));
                ft.add(R.id.main_message_Layout, fragment);
            }
            // Applies the transaction synchronously, so the next run sees the updated fragment
            // list.
            ft.commitNow();
        }
    };


    private final APPABTDeviceFragmentControllerViewModel mControllerViewModel;
    private WeakReference<FragmentActivity> mActivityRef;


    /**
     * The view model may be null, in which case updates, pushes and pops do nothing.
     */
    MessageFragmentController(APPABTDeviceFragmentControllerViewModel ControllerViewModel) {
        mControllerViewModel = ControllerViewModel;
    }

    void setActivity(FragmentActivity activity) {
        mActivityRef = new WeakReference<>(activity);
    }


    void UpdateMessageFragment() {

        MessageFragmentUpdater.post(mRunnable);
    }


    /**
     * Only the Bluetooth-off and the two permission messages get a tap action; any other ID, or a
     * collected activity, yields a null listener.
     */
    private MessageFragment.OnMessageFragmentInteractionListener createMessageSegmentInteractionListener(final int resID) {
        MainActivity activity = (MainActivity) mActivityRef.get();
        if (activity == null)
            return null;
        switch (resID) {
            case R.string.please_turn_on_bluetooth:

                return () -> {
                    // Below Android 12 no runtime permission is needed to request enabling
                    // Bluetooth; from Android 12 on, the request is made only if BLUETOOTH_CONNECT
                    // is granted, otherwise the tap does nothing.
                    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    } else if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    }
                };
            case R.string.no_nearby_devices_permission:
            case R.string.no_location_permission:
                return () -> {
                    // Opens this app's system details screen, where the user can grant the missing
                    // permission.
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);

                };
        }
        return null;
    }

    /**
     * Only updates the list; the screen changes after UpdateMessageFragment runs. Returns silently
     * when the activity is gone.
     */
    void pushMessage(int resID) {
        MainActivity activity = (MainActivity) mActivityRef.get();
        if(activity == null) return;
        if(mControllerViewModel != null)
            mControllerViewModel.addMessage(resID);
    }

    void popMessage(int resID) {
        MainActivity activity = (MainActivity) mActivityRef.get();
        if(activity == null) return;
        if(mControllerViewModel != null)
            mControllerViewModel.removeMessage(resID);
    }
}
