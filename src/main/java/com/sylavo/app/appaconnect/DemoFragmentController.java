/*
 * Runs a demo mode without hardware. It adds one meter fragment per entry of DemoInstrumentData,
 * then a main-thread runnable feeds each fragment the next value from its demo row and reposts
 * itself. activateDemoMode must come first, as it stores the activity, builds the fragments once
 * and posts the runnable; deactivateDemoMode removes the pending runnable. The static
 * createDemoRecording separately writes sample recordings from DemoRecordingData through the DAO.
 */
package com.sylavo.app.appaconnect;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DemoFragmentController {

    /**
     * Kept in the order of DemoInstrumentData, so index i in the runnable matches demo device i.
     */
    private final ArrayList<DMMFragment> mFragmentList = new ArrayList<>();
    private final Handler               mDynamicDemoHandler = new Handler(Looper.getMainLooper());
    private static final int            TIME_INTERVAL = 500;
    private FragmentActivity            mActivity;
    /**
     * One index is shared by all demo devices, and the runnable advances it once per device on
     * each tick.
     */
    private int                         mDemoIndex;

    static void createDemoRecording(SQLiteDAO sqliteDAO, FragmentActivity activity) {

        for (int i = 0; i < DemoRecordingData.demoInstrumentName.length; i++) {

            String tag;
            // Each recording type maps to a label used as the title suffix; an unknown type gets
            // an empty suffix.
            switch (DemoRecordingData.recordType[i]) {
                case SQLiteDAO.RECORDING_TYPE_APP_RECORDED:
                    tag = activity.getString(R.string.recorded_by_app);
                    break;
                case SQLiteDAO.RECORDING_TYPE_DMM_DATA_LOG:
                    tag = activity.getString(R.string.data_log);
                    break;
                case SQLiteDAO.RECORDING_TYPE_DMM_MEMORY:
                    tag = activity.getString(R.string.auto_save);
                    break;
                default:
                    tag = "";
                    break;
            }

            String title = String.format(Locale.getDefault(), "%s-%s", DemoRecordingData.demoInstrumentName[i], tag);

            // Each recording is stamped later than the one before it, so recording 2 lands 200464
            // ms after now.
            Date recordedDateTime = Calendar.getInstance().getTime();
            recordedDateTime.setTime(recordedDateTime.getTime() + 100232L * i);  //100 seconds and some milliseconds

            long recordId = sqliteDAO.createNewRecording(title, DemoRecordingData.recordType[i],
                    DemoRecordingData.timeOffset[i], recordedDateTime);

            for (int j = 0; j < DemoRecordingData.readings[i].length; j++)
                sqliteDAO.attachRecordReading(recordId, DemoRecordingData.readings[i][j]);
        }
    }

    void activateDemoMode(FragmentActivity activity, DMMFragment.OnDMMFragmentInteractionListener fragmentListener, int itemLayout) {

        mActivity = activity;
        if (mActivity == null)
            return;

        // Removing first keeps a second activation from running two loops at once.
        mDynamicDemoHandler.removeCallbacks(mDynamicDemoRunnable);

        // Fragments are created only on the first activation; later activations reuse them.
        if (mFragmentList.size() == 0)
            createDMMFragment(fragmentListener, itemLayout);

        mDemoIndex = 0;
        mDynamicDemoHandler.post(mDynamicDemoRunnable);
    }

    void deactivateDemoMode() {
        mDynamicDemoHandler.removeCallbacks(mDynamicDemoRunnable);
    }

    void createDMMFragment(DMMFragment.OnDMMFragmentInteractionListener fragmentListener, int itemLayout) {

        if (mActivity == null)
            return;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // All adds go into one transaction committed at the end, each fragment tagged by its demo
        // address.
        for (int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; i++) {

            DMMFragment fragment = DMMFragment.newInstance(DemoInstrumentData.DEVICE_ADDRESS[i], DemoInstrumentData.DEVICE_NAME[i], fragmentListener, itemLayout, false);
            if (fragment == null)
                continue;

            transaction.add(R.id.scroll_Layout, fragment, DemoInstrumentData.DEVICE_ADDRESS[i]);
            transaction.show(fragment);
            fragment.setDeviceModel(DemoInstrumentData.DEVICE_ID[i]);
            mFragmentList.add(fragment);
        }
        transaction.commit();
    }

    /**
     * Stops quietly once the activity is null; otherwise it pushes one reading per demo device and
     * reschedules itself.
     */
    final private Runnable mDynamicDemoRunnable = new Runnable() {
        @Override
        public void run() {

            if (mActivity == null)
                return;

            for (int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; i++) {

                DMMFragment fragment = mFragmentList.get(i);
                if (fragment == null)
                    continue;

                ReadingInfo reading = new ReadingInfo();
                reading.setFunctionIndex(DemoInstrumentData.FUNCTION_INDEX[i]);
                reading.setScale(DemoInstrumentData.SCALE_INDEX[i]);
                reading.setUnitIndex(DemoInstrumentData.UNIT_INDEX[i]);
                // With two devices the index moves by two per tick. From 0, the first device reads
                // row 0 at index 1 (2260) and the second reads row 1 at index 2 (2608). When the
                // index reaches a row's length it resets to 0.
                if (++mDemoIndex == DemoInstrumentData.mDemoValue[i].length)
                    mDemoIndex = 0;
                reading.setReading(DemoInstrumentData.mDemoValue[i][mDemoIndex]);

                fragment.setMainReading(reading);
            }
            // Keeps repeating until deactivateDemoMode removes it.
            mDynamicDemoHandler.postDelayed(this, TIME_INTERVAL);
        }
    };

    /**
     * Lets callers tell demo fragments from real devices by their tag address.
     */
    boolean isDemoDMMFragment(String deviceAddress){

        for (int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; i++)
            if (DemoInstrumentData.DEVICE_ADDRESS[i].equals(deviceAddress))
                return true;

        return false;
    }
}
