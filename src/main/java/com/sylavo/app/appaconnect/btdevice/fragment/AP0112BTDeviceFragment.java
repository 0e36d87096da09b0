/*
 * Shows one connected AP0112 device, lists its six log types with record counts, and lets the user
 * download one type, rename the device or disconnect. Counts arrive through onDmmLogInfoDownloaded
 * and fill RecordListAdapter. A row can be tapped only after all six counts are in and that count
 * is non-zero. The tap asks for a recording name, switches the view to download mode and sends a
 * download request through mBTDeviceFragmentCallback. Progress callbacks move the bar until the
 * count reaches the total, then the view returns to list mode. Commands are sent only when both
 * mBTDeviceFragmentCallback and mBTDeviceHandler are set.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sylavo.app.appaconnect.BTDeviceFragment;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.btdevice.APPADMMModule;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AP0112BTDeviceFragment extends BTDeviceFragment implements AP0112BTDeviceHandlerCallback {
    private static final String TAG = AP0112BTDeviceFragment.class.getSimpleName();

    /**
     * Bundle keys under which the mode and model ID survive a configuration change, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String BUNDLE_FRAGMENT_MODE = "FragmentMode";
    private static final String BUNDLE_MODEL_ID = "ModelID";

    /**
     * The two view states: download shows the progress layout and hides the log list, and list
     * does the reverse.
     */
    public static final int FRAGMENT_MODE_DOWNLOAD  = 1;
    public static final int FRAGMENT_MODE_LIST = 2;

    /**
     * Starts at 0 and is replaced by the handler's model ID in setBTDeviceHandler. It selects the
     * downloading message in onDownloadProgressUpdated.
     */
    private int mModelID;
    private int mFragmentMode = FRAGMENT_MODE_LIST;

    private RecordListAdapter mRecordListAdapter;

    /**
     * Each menu entry is paired with one of these in createFragmentMenu, so a dialog position can
     * be mapped back to an action.
     */
    static private enum MENU_ACTION {
        RENAME_DEVICE_ALIAS_NAME,
        DISCONNECT,
        STOP_DOWNLOADING,
    }

    /**
     * The ordinals 0 to 5 must follow the order in which RecordListAdapter adds its rows, because
     * onDmmLogInfoDownloaded uses them as list positions.
     */
    private enum ENUM_RECORD_INDEX {
        RECORD_INDEX_VOLTAGE,
        RECORD_INDEX_RESISTANCE,
        RECORD_INDEX_CAPACITANCE,
        RECORD_INDEX_INSULATION,
        RECORD_INDEX_PI,
        RECORD_INDEX_DAR,
    }

    public AP0112BTDeviceFragment() {
        super();
    }

    public static AP0112BTDeviceFragment newInstance(String deviceAddress, String deviceAliasName)
    {
        AP0112BTDeviceFragment fragment = new AP0112BTDeviceFragment();
        // Placeholder only: setBTDeviceHandler overwrites it with the handler's real model ID.
        fragment.mModelID = 0;
        fragment.setBTDeviceAddress(deviceAddress);
        fragment.setBTDeviceAliasName(deviceAliasName);

        return fragment;
    }

    /**
     * One list row: a display name, the device's type code, and the count reported for it.
     * mAmountUpdated stays false until the first count arrives, so a real count of 0 can be told
     * apart from "not reported yet".
     */
    static class AP0112RecordInfo
    {
        String mRecordTypeName;
        int mRecordType;
        int mRecordAmount;
        boolean mAmountUpdated;

        AP0112RecordInfo(String mRecordTypeName, int mRecordType) {
            this.mRecordTypeName = mRecordTypeName;
            this.mRecordType = mRecordType;
            this.mRecordAmount = 0;
            this.mAmountUpdated = false;
        }

        void setRecordAmount(int recordAmount) {
            mRecordAmount = recordAmount;
            mAmountUpdated = true;
        }
    }

    /**
     * Backs the log list with a fixed set of six rows built in the constructor. Rows are addressed
     * by position, and positions match the ENUM_RECORD_INDEX ordinals.
     */
    static class RecordListAdapter extends BaseAdapter {
        private final ArrayList<AP0112RecordInfo> mAP0112RecordInfo;
        private final LayoutInflater mInflator;
        private final Context mContext;

        RecordListAdapter(Context context) {
            super();

            mAP0112RecordInfo = new ArrayList<>();

            mContext = context;

            this.mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recording type codes as reported by the device
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.voltage), 2));
            // The codes are not in ascending order: position 1 holds code 4 and position 2 holds
            // code 3. onDmmLogInfoDownloaded must map them the same way.
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.earth_bond_resistance), 4));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.capacitance), 3));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.insulation_resistance), 5));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.pi), 6));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.dar), 7));
        }

        /**
         * Refreshes the list at once, so each count shows up as soon as it is reported. An index
         * outside 0..5 throws from ArrayList.get.
         */
        void setRecordAmount(int index, int recordAmount)
        {
            mAP0112RecordInfo.get(index).setRecordAmount(recordAmount);

            notifyDataSetChanged();
        }

        int getRecordAmount(int index)
        {
            return mAP0112RecordInfo.get(index).mRecordAmount;
        }

        String getRecordTypeName(int index)
        {
            return mAP0112RecordInfo.get(index).mRecordTypeName;
        }

        int getRecordType(int index)
        {
            return mAP0112RecordInfo.get(index).mRecordType;
        }

        boolean isAmountUpdated(int index)
        {
            return mAP0112RecordInfo.get(index).mAmountUpdated;
        }

        /**
         * Returns true only when every row has received a count. The item click handler uses it to
         * block downloads while any count is still pending.
         */
        boolean isAllAmountUpdated() {
            boolean allAmountUpdated = true;
            int size = mAP0112RecordInfo.size();

            for (int i = 0; i < size; i++) {
                AP0112RecordInfo info = mAP0112RecordInfo.get(i);

                if (!info.mAmountUpdated) {
                    allAmountUpdated = false;
                    break;
                }
            }

            return allAmountUpdated;
        }

        @Override
        public int getCount() {
            return mAP0112RecordInfo.size();
        }

        @Override
        public Object getItem(int i) {
            return mAP0112RecordInfo.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mInflator.inflate(R.layout.list_item_ap0112_log_list, null);
            }

            AP0112RecordInfo info = mAP0112RecordInfo.get(i);

            TextView title = (TextView) view.findViewById(R.id.list_item_title);

            title.setText(info.mRecordTypeName);

            // A reported count is shown in parentheses, for example "(12)". A pending count shows
            // as empty text rather than "(0)", because a reused row view may still hold an older
            // value.
            if (info.mAmountUpdated) {
                TextView data = (TextView) view.findViewById(R.id.list_item_data);

                data.setText("(" + info.mRecordAmount + ")");
            }
            else {
                TextView data = (TextView) view.findViewById(R.id.list_item_data);

                data.setText("");
            }

            return view;
        }
    }

    /**
     * Makes the ListView tall enough to show every row without scrolling. It measures each row
     * unconstrained, adds the heights, and adds one divider between each pair of rows. For
     * example, six rows of 48 px with 2 px dividers give 288 + 5 × 2 = 298 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        if (listView == null)
            return;

        ListAdapter adapter = listView.getAdapter();

        if (adapter == null)
            return;

        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++)
        {
            View listItem = adapter.getView(i, null, listView);
            // Passing 0 for both specs means unspecified with no size, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only the two fields are restored here; the view visibility is not switched to match the
        // restored mode.
        if (savedInstanceState != null) {
            mFragmentMode = savedInstanceState.getInt(BUNDLE_FRAGMENT_MODE);
            mModelID = savedInstanceState.getInt(BUNDLE_MODEL_ID);
        }

        Context context = getContext();

        if (context != null)
            mRecordListAdapter = new RecordListAdapter(context);

        View rootView;

        rootView = inflater.inflate(R.layout.fragment_ap0112, container, false);

        ImageView moreButton = rootView.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(view -> {
                    createFragmentMenu();
        });

        ListView listViewDataAmount = (ListView) rootView.findViewById(R.id.listView_log_list);
        listViewDataAmount.setAdapter(mRecordListAdapter);
        // Must run after setAdapter, because it reads the row count and row views from the
        // adapter.
        setListViewHeightBasedOnChildren(listViewDataAmount);
        listViewDataAmount.setOnItemClickListener((adapterView, view, i, l) -> {
            // A tap downloads only when all six counts have arrived and the tapped type has at
            // least one record.
            if (mRecordListAdapter.isAllAmountUpdated() && mRecordListAdapter.getRecordAmount(i) != 0) {
                downloadLogData(i);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateAliasNameOnView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBTDeviceDisconnected()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(BUNDLE_FRAGMENT_MODE, mFragmentMode);
        outState.putInt(BUNDLE_MODEL_ID, mModelID);
    }

    @Override
    public void triggerUIAction(int fragmentMode){
    }

    /**
     * Builds the title and action lists in step, so the dialog's "which" index picks the matching
     * action. Download mode offers Stop downloading and Disconnect; list mode offers Rename and
     * Disconnect.
     */
    private void createFragmentMenu()
    {
        final Activity activity = this.getActivity();

        if (activity != null) {
            ArrayList<String> itemTitle = new ArrayList<>();
            ArrayList<MENU_ACTION> actions = new ArrayList<>();

            if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
                itemTitle.add(getString(R.string.stop_downloading));
                actions.add(MENU_ACTION.STOP_DOWNLOADING);
            }

            if (mFragmentMode == FRAGMENT_MODE_LIST) {
                itemTitle.add(getString(R.string.rename));
                actions.add(MENU_ACTION.RENAME_DEVICE_ALIAS_NAME);
            }

            itemTitle.add(getString(R.string.disconnect));
            actions.add(MENU_ACTION.DISCONNECT);

            String[] items = itemTitle.toArray(new String[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(items, (dialogInterface, which) -> {
                switch(actions.get(which)) {
                    case RENAME_DEVICE_ALIAS_NAME:
                        renameDeviceAliasName();
                        break;
                    case DISCONNECT:
                        if (mBTDeviceFragmentCallback != null) {
                            mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                        }
                        break;
                    case STOP_DOWNLOADING:
                        sendBTDeviceStopDownloading();
                        break;
                }
            });

            builder.show();
        }
    }

    /**
     * Asks for a new name, pre-filled with the current alias. A plain name becomes the local alias
     * and is passed to the handler and the callback.
     */
    private void renameDeviceAliasName()
    {
        Activity activity = getActivity();

        if (activity != null) {
            final EditText inputName = new EditText(activity);

            inputName.setSingleLine();
            inputName.setText(mBTDeviceAliasName);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(mBTDeviceAliasName)
                    .setMessage(getString(R.string.rename_instrument))
                    .setView(inputName)
                    .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                        String newName = inputName.getText().toString();

                    // A trailing "!!!" renames the Bluetooth device itself instead of the local alias
                    if (newName.length() > 3 && newName.endsWith("!!!")) {
                        // For example "Bench!!!" becomes "Bench" and is sent to the device. A bare
                        // "!!!" is not longer than 3, so it is stored as the alias unchanged.
                        newName = newName.substring(0, newName.length() - 3);
                        sendBTDeviceSetBluetoothDeviceName(newName);
                    }
                    else {
                        setBTDeviceAliasName(newName);

                        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
                            mBTDeviceHandler.setDeviceAliasName(newName);
                            mBTDeviceFragmentCallback.updateBTDeviceAliasName(mBTDeviceHandler.getDeviceAddress(), newName);
                        }
                    }
                    }).show();
        }
    }

    /**
     * Asks for the recording name and starts the download when the user confirms. The type code is
     * read from the tapped row, and the default name joins alias, row name and a type string from
     * APPADMMModule with dashes.
     */
    private void downloadLogData(final int index)
    {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        final int recordingType = mRecordListAdapter.getRecordType(index);

        final EditText inputName = new EditText(activity);

        inputName.setSingleLine();
        inputName.setText(String.format(Locale.getDefault(), "%s-%s-%s",
                mBTDeviceHandler.getDeviceAliasName(),
                mRecordListAdapter.getRecordTypeName(index),
                getString(APPADMMModule.getRecordingTypeStringID(APPADMMModule.SQLITEDAO_RECORDING_TYPE_CONVERTER[recordingType]))));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(mBTDeviceHandler.getDeviceAliasName())
                .setMessage(getString(R.string.enter_recording_name))
                .setView(inputName)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    // The view switches before the request is sent, so the progress layout is
                    // already up when the first progress callback arrives.
                    switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
                    sendBTDeviceDownloadLogData(inputName.getText().toString(), recordingType);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setOnCancelListener(null)
                .show();
    }

    /**
     * Does nothing without a root view. If either layout is missing, the visibility is left alone
     * but the mode field still changes, which affects the menu shown by createFragmentMenu.
     */
    void switchFragmentMode(int newFragmentMode) {
        View rootView = getView();

        if (rootView == null)
            return;

        View downloadView = rootView.findViewById(R.id.layout_progress_bar);
        View listView = rootView.findViewById(R.id.layout_log_list);
        ProgressBar progressBar = rootView.findViewById(R.id.downloadProgressBar);

        if (downloadView != null && listView != null) {
            if (newFragmentMode == FRAGMENT_MODE_LIST) {
                downloadView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            else if (newFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
                downloadView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                // Resets the bar to 0 of 100 until the first progress callback supplies the real
                // total through setDownloadProgress.
                progressBar.setMax(100);
                progressBar.setProgress(0);

                setDownloadMsg(getString(R.string.prepare_to_download));

                progressBar.setVisibility(View.VISIBLE);
            }
        }

        mFragmentMode = newFragmentMode;
    }

    protected void updateAliasNameOnView()
    {
        final View view = getView();

        if (view != null) {
            TextView aliasName = (TextView) view.findViewById(R.id.textView_DmmName);
            aliasName.setText(mBTDeviceAliasName);
        }
    }

    /**
     * Sets the bar's maximum to the total and its position to the count, so 30 of 120 shows a
     * quarter-full bar.
     */
    protected void setDownloadProgress(int amount, int count) {
        View rootView = getView();

        if (rootView == null)
            return;

        ProgressBar progressBar = rootView.findViewById(R.id.downloadProgressBar);

        progressBar.setMax(amount);
        progressBar.setProgress(count);
    }

    void setDownloadMsg(String message)
    {
        View rootView = getView();

        if (rootView == null)
            return;

        TextView textView = rootView.findViewById(R.id.textView_download_title);

        textView.setText(message);
    }

    @Override
    public void setBTDeviceAliasName(String deviceAliasName) {
        super.setBTDeviceAliasName(deviceAliasName);
        updateAliasNameOnView();
    }

    @Override
    public void setBTDeviceHandler(BTDeviceHandler btDeviceHandler) {
        super.setBTDeviceHandler(btDeviceHandler);
        // Registers this fragment to receive the AP0112 callbacks that
        // AP0112BTDeviceMessageHandler dispatches.
        mBTDeviceHandler.setBTDeviceHandlerCallback(this);

        mModelID = ((APPABTDeviceHandler)mBTDeviceHandler).getModelID();
    }

    /**
     * Logs the packet and shows it with the time and each byte as two uppercase hex digits plus a
     * space, for example "[14:05:09] received: 0A FF ". Nothing is logged while the fragment has
     * no view.
     */
    @Override
    public void onPacketReceived(byte[] packet) {
        View rootView = this.getView();

        if (rootView == null)
            return;

        StringBuilder sb = new StringBuilder();

        sb.append("[");

        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

        sb.append(dateFormat.format(now.getTime()));
        sb.append("] received: ");

        for(byte b: packet) {
            sb.append(String.format("%02X ", b));
        }

        Log.i(TAG, sb.toString());

        TextView textView = rootView.findViewById(R.id.textView_received_packet);

        if (textView != null) {
            textView.setText(sb.toString());
        }
    }

    /**
     * Same format as onPacketReceived with "sent:", written to the sent-packet text view.
     */
    @Override
    public void onPacketSent(byte[] packet) {
        View rootView = this.getView();

        if (rootView == null)
            return;

        StringBuilder sb = new StringBuilder();

        sb.append("[");

        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

        sb.append(dateFormat.format(now.getTime()));
        sb.append("] sent: ");

        for(byte b: packet) {
            sb.append(String.format("%02X ", b));
        }

        Log.i(TAG, sb.toString());

        TextView textView = rootView.findViewById(R.id.textView_sent_packet);

        if (textView != null) {
            textView.setText(sb.toString());
        }
    }

    @Override
    public void onTransmissionErrorOccurred() {
    }

    /**
     * Turns a device type code into its list position through ENUM_RECORD_INDEX. For example, code
     * 3 gives capacitance, ordinal 2. Codes other than 2 to 7 are ignored, and downloadRate is not
     * used.
     */
    @Override
    public void onDmmLogInfoDownloaded(int recordType, int recordAmount, int downloadRate)
    {
        switch(recordType)
        {
            case 2:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_VOLTAGE.ordinal(), recordAmount);
                break;
            case 4:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_RESISTANCE.ordinal(), recordAmount);
                break;
            case 3:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_CAPACITANCE.ordinal(), recordAmount);
                break;
            case 5:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_INSULATION.ordinal(), recordAmount);
                break;
            case 6:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_PI.ordinal(), recordAmount);
                break;
            case 7:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_DAR.ordinal(), recordAmount);
                break;
        }
    }

    /**
     * Moves the bar and, when a total is known, appends " ...count / total" to the model's
     * downloading message. For example, count 3 of 10 gives "<message> ...3 / 10". When the count
     * reaches the total, it returns to list mode and shows a completion dialog. A total of 0 only
     * sets the bar.
     */
    @Override
    public void onDownloadProgressUpdated(long recordingID, int recordingAmount, int recordingCount, int recordingType)
    {
        Activity activity = getActivity();

        if (activity == null || mBTDeviceHandler == null)
            return;

        setDownloadProgress(recordingAmount, recordingCount);

        if (recordingAmount != 0) {
            String progressText = " ..." + recordingCount + " / " + recordingAmount;
            int msgStringID = APPADMMModule.getDownloadingMessageStringID(mModelID, recordingType);

            // A string ID of 0 means no message is known for this model and type, so the text is
            // left as it was.
            if (msgStringID != 0)
                setDownloadMsg(getString(msgStringID) + progressText);

            if (recordingCount == recordingAmount) {
                switchFragmentMode(FRAGMENT_MODE_LIST);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(mBTDeviceHandler.getDeviceAliasName())
                        .setMessage(getString(R.string.download_completely))
                        .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            // The recording ID, cast to int, is used as the notification ID to
                            // cancel when the user confirms completion.
                            notificationManager.cancel((int) recordingID);
                        })
                        .show();
            }
        }
    }

    @Override
    public void onDownloadErrorOccurred(long recordingID, int recordingAmount, int recordingCount, int recordingType, int errorCode)
    {
    }

    /**
     * Each sender below does nothing unless both the fragment callback and the device handler are
     * set. Each starts from the handler's bundle, which identifies the device to the service.
     */
    void sendBTDeviceReportReceivedPacket() {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_RECEIVED_PACKET, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceReportSentPacket() {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_SENT_PACKET, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceGetReadingContinuously()
    {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_READING_CONTINUOUSLY, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceDownloadLogData(String recordingName, int recordingType)
    {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            Bundle bundle = mBTDeviceHandler.getBTBundle();

            // The service reads these keys to name the new recording and pick the log type; the
            // type is the device code from the tapped row.
            bundle.putString("RecordName", recordingName);
            bundle.putInt("RecordingType", recordingType);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_DATA_LOG, bundle);
        }
    }

    void sendBTDeviceStopDownloading()
    {
        // Runs before the null check, so the view returns to the list even when no stop message
        // can be sent.
        switchFragmentMode(FRAGMENT_MODE_LIST);

        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_DOWNLOADING_RECORDING, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceSetBluetoothDeviceName(String newName)
    {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            // Only the handler's alias is changed here; the fragment's own alias field and the
            // alias text view are left as they were.
            mBTDeviceHandler.setDeviceAliasName(newName);

            Bundle bundle = mBTDeviceHandler.getBTBundle();
            bundle.putString("NewName", newName);

            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_SET_BLUETOOTH_NAME, bundle);
        }
    }
}
