/*
 * Shows nearby Bluetooth devices in a list inside the scanning fragment. The rows come from an
 * activity-scoped BTDeviceViewModel; the inner adapter only tells that view model which addresses
 * were scanned or disappeared, and reads rows back by position. The scanning base class drives
 * addDevice, removeDevice and removeAllDevice, while setBluetoothEnabled swaps the list for a
 * single grey placeholder row when Bluetooth is off. A tap on a row goes to the base-class
 * callback and then to the activity's Instrument_FragController, which is also told when the
 * fragment is hidden. The Bluetooth flag is saved and restored across recreation so that onResume
 * can bring the placeholder back.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.lib.ble.BTDeviceViewModel;
import com.sylavo.lib.ble.ScanBTDeviceFragment;

public class SearchBLEFragment extends ScanBTDeviceFragment {
    /**
     * Starts true, so nothing is shown as disabled until told otherwise; setBluetoothEnabled
     * compares against it so that only a change of state touches the list.
     */
    private boolean mBluetoothEnabled = true;
    /**
     * Bundle key under which mBluetoothEnabled is saved and then restored in onViewCreated.
     */
    public static final String TAG_BLUETOOTH_ENABLED = "BLUETOOTH_ENABLED";
    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    BTDeviceViewModel mBTDeviceViewModel;
    private ListView listView;
    private LeDeviceListAdapter mLeDeviceListAdapter;

    public interface OnSearchBLEFragmentInteractionListener {
        void onSearchBLEFragmentHidden();
        void onBLEDeviceSelected(APPABTDeviceInfo deviceInfo);
    }

    public SearchBLEFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity: it is the list the controller fills, and it survives
        // configuration changes. The adapter reads every row from this view model.
        mBTDeviceViewModel = new ViewModelProvider(requireActivity()).get(BTDeviceViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_btdevice, container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initializes list view adapter.
        if(mLeDeviceListAdapter == null)
            mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity(),mBTDeviceViewModel);
        // The list is looked up in the activity's view hierarchy, so it must already be attached
        // there when onViewCreated runs.
        listView = getActivity().findViewById(R.id.listView);
        listView.setAdapter(mLeDeviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BTDeviceInfo deviceInfo = mLeDeviceListAdapter.getDevice(position);
                // A null entry is dropped here, so neither the base callback nor the controller
                // sees it.
                if (deviceInfo == null)
                    return;
                if (mScanBTDeviceFragmentCallback != null)
                    mScanBTDeviceFragmentCallback.onBTDeviceSelected(deviceInfo);
                MainActivity mainActivity = (MainActivity) getActivity();
                if(mainActivity == null)
                    return;
                Instrument_FragController fragController = mainActivity.getDMM_FragController();
                if (fragController != null) {
                    // The controller takes the app's own device type, so the entry is cast to
                    // APPABTDeviceInfo.
                    fragController.onBLEDeviceSelected((APPABTDeviceInfo) deviceInfo);
                }
            }
        });
        if(savedInstanceState != null){
            // Restored before onResume runs, which then shows the placeholder again if Bluetooth
            // was off.
            mBluetoothEnabled= savedInstanceState.getBoolean(TAG_BLUETOOTH_ENABLED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG_BLUETOOTH_ENABLED, mBluetoothEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the placeholder row on every resume while Bluetooth is marked off, for example
        // after recreation has restored the flag.
        if(!mBluetoothEnabled){
            showNoBluetooth();
        }
        View fragmentView = getView();
        if(fragmentView != null) {
            TextView btnMsgTextView = fragmentView.findViewById(R.id.btBtnMsg);
            String prompt = this.getActivity().getResources().getString(R.string.instrument_bluetooth);

            // An empty instrument_bluetooth string hides the message view instead of leaving a
            // blank line.
            if (prompt.equals("")){
                btnMsgTextView.setVisibility(View.GONE);
            }
            else
                btnMsgTextView.setText(prompt);
        }
        // On Android 12 and later, the scanning prompt is shown only once BLUETOOTH_SCAN is
        // granted. If the activity is gone, the check is skipped and the prompt is still set.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                if(mainActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED)
                    return;
            }
        }
        String prompt = this.getActivity().getResources().getString(R.string.scanning);
        // With an empty scanning string, the adapter keeps its empty prompt, so an empty list has
        // zero rows instead of one prompt row.
        if(!prompt.equals(""))
            mLeDeviceListAdapter.setShowScanning(prompt);
    }
    /**
     * Replaces the list with one entry carrying the turn-on-Bluetooth text, model ID -1 and
     * STATE_NOT_SUPPORTED, which getView draws in grey. Does nothing while detached, since the
     * text comes from the activity's resources.
     */
    private void showNoBluetooth(){
        Activity activity = getActivity();
        if(activity != null){
            removeAllDevice();
            String defText = activity.getString( R.string.please_turn_on_bluetooth);
            APPABTDeviceInfo initDeviceInfo = new APPABTDeviceInfo(defText, "0");
            initDeviceInfo.mModelID = -1;
            initDeviceInfo.mState = BTDeviceInfo.STATE_NOT_SUPPORTED;
            mLeDeviceListAdapter.addDevice(initDeviceInfo);
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding is reported; becoming visible again notifies no one.
        if (hidden) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null)
                return;
            Instrument_FragController fragController = mainActivity.getDMM_FragController();
            if (fragController != null) {
                fragController.onSearchBLEFragmentHidden();
            }
        }
    }
    /**
     * Acts only on a change: off to on clears the list, which removes the placeholder, and on to
     * off shows the placeholder. Calling it again with the same value just stores the flag.
     */
    public void setBluetoothEnabled(boolean enabled){
        if(enabled){
            if(!mBluetoothEnabled)
                removeAllDevice();
        }
        else{
            if(mBluetoothEnabled)
                showNoBluetooth();
        }
        mBluetoothEnabled = enabled;
    }

    @Override
    public void addDevice(BTDeviceInfo deviceInfo) {
        // Devices that arrive before onViewCreated has built the adapter are dropped.
        if(mLeDeviceListAdapter != null){
            // A scan result means Bluetooth is on, so the placeholder is cleared before the real
            // device is added.
            if(!mBluetoothEnabled)
                setBluetoothEnabled(true);
            mLeDeviceListAdapter.addDevice(deviceInfo);
        }
    }

    @Override
    public void removeDevice(String address) {
        if(mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.removeDevice(address);
    }

    @Override
    public void removeAllDevice() {
        if(mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.clear();
    }
    /**
     * Holds no list of its own. Every count and row is read from the shared view model, and each
     * change calls notifyDataSetChanged so the ListView redraws.
     */
    static class LeDeviceListAdapter extends BaseAdapter {
        private final SQLiteDAO mSQLiteDAO;
        private final LayoutInflater mInflator;
        private final BTDeviceViewModel mBTDeviceViewModel;
        private String mScanningStr = "";

        public LeDeviceListAdapter(Context context, BTDeviceViewModel btDeviceViewModel) {
            super();

            mSQLiteDAO = new SQLiteDAO(context);
            mBTDeviceViewModel = btDeviceViewModel;

            mInflator = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        }

        public void setShowScanning(String prompt) {
            mScanningStr = prompt;
            notifyDataSetChanged();
        }

        public void addDevice(BTDeviceInfo deviceInfo) {
            // Only the address is handed to the view model; the row's contents come back from it
            // through getScannedDeviceInfo.
            mBTDeviceViewModel.setDeviceInfoScanned(deviceInfo.mDeviceAddress);
            notifyDataSetChanged();
        }

        public void removeDevice(String deviceAddress) {

            mBTDeviceViewModel.setDeviceInfoDisappeared(deviceAddress);
            notifyDataSetChanged();

        }

        public BTDeviceInfo getDevice(int position) {
            return mBTDeviceViewModel.getScannedDeviceInfo(position);
        }

        public void clear() {
            mBTDeviceViewModel.resetScannedDeviceList();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // one row for prompt
            int count = mBTDeviceViewModel.getScannedDeviceInfoCount();
            // With 0 devices and a non-empty prompt, the list has 1 prompt row; with 3 devices, it
            // has 3 rows and no prompt.
            return (count == 0 && !mScanningStr.equals("")) ? 1 : count;
        }

        @Override
        public Object getItem(int i) {
            return mBTDeviceViewModel.getScannedDeviceInfo(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the ID, so IDs shift when earlier entries disappear.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(android.R.layout.simple_list_item_1, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(android.R.id.text1);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            int count = mBTDeviceViewModel.getScannedDeviceInfoCount();
            // A count of 0 here means this is the single prompt row from getCount, so no device is
            // looked up for position i.
            if (count == 0) {
                if (!mScanningStr.equals("")) {
                    viewHolder.deviceName.setText(mScanningStr);
                    viewHolder.deviceName.setTextColor(Color.BLACK);
                }
            } else {
                BTDeviceInfo deviceInfo = mBTDeviceViewModel
                        .getScannedDeviceInfo(i);

                viewHolder.deviceName.setText(deviceInfo.mDeviceName);
                // Supported instruments are drawn black; anything else, including the no-Bluetooth
                // placeholder, is drawn grey.
                if (deviceInfo.mState == APPABTDeviceInfo.STATE_SUPPORTED)
                    viewHolder.deviceName.setTextColor(Color.BLACK);
                else
                    viewHolder.deviceName.setTextColor(Color.GRAY);
            }

            return view;
        }
    }

    /**
     * Kept in each row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRSSI;
    }
}
