/*
 * Shows a connected device's live output voltage and, in smart output mode, output current, with
 * max/min readouts and a rolling line chart for each. It also drives recording, renaming, screen
 * sharing and disconnecting from an overflow menu. A Bluetooth device handler calls back into this
 * fragment with readings, mode changes, packets and recording events; each callback stores values
 * in fields, then updates views when a view exists. Outgoing requests go through the fragment
 * callback as service messages built on the handler's bundle. Most display state goes into the
 * saved-instance Bundle and is read back in onCreateView, and the view-dependent mode and chart
 * setup runs afterwards from onViewCreated.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.sylavo.app.appaconnect.APPABTDeviceFragmentController;
import com.sylavo.app.appaconnect.BTDeviceFragment;
import com.sylavo.app.appaconnect.LineChartData;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SystemReference;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.chart.LineChart;
import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AP6001BTDeviceFragment extends BTDeviceFragment implements AP6001BTDeviceHandlerCallback {
    /**
     * Keys for the saved-instance Bundle; onSaveInstanceState writes and onCreateView reads the
     * same key for each saved field, so renaming one side alone loses that value on re-creation.
     */
    private static final String BUNDLE_MODEL_ID = "ModelID";
    private static final String BUNDLE_LINE_CHART_DATA_VOLTAGE = "LineChartDataVoltage";
    private static final String BUNDLE_LINE_CHART_DATA_CURRENT = "LineChartDataCurrent";
    private static final String BUNDLE_LINE_CHART_SHOWN = "LineChartShown";
    private static final String BUNDLE_LINE_CHART_REFRESH_SPEED = "LineChartRefreshSpeed";
    private static final String BUNDLE_OUTPUT_VOLTAGE = "OutputVoltage";
    private static final String BUNDLE_OUTPUT_CURRENT = "OutputCurrent";
    private static final String BUNDLE_MAX_OUTPUT_VOLTAGE = "MaxOutputVoltage";
    private static final String BUNDLE_MIN_OUTPUT_VOLTAGE = "MinOutputVoltage";
    private static final String BUNDLE_MAX_Y = "MaxY";
    private static final String BUNDLE_MIN_Y = "MinY";
    private static final String BUNDLE_MAX_PLOT_Y = "MaxPlotY";
    private static final String BUNDLE_MIN_PLOT_Y = "MinPlotY";
    private static final String BUNDLE_PLOT_SCALE = "PlotScale";
    private static final String BUNDLE_SCALE_INDEX = "ScaleIndex";
    private static final String BUNDLE_X_SERIES = "XSeries";
    private static final String BUNDLE_Y_SERIES = "YSeries";
    private static final String BUNDLE_RECORDING = "Recording";
    private static final String BUNDLE_DOWNLOAD_MODE = "DownloadMode";
    private static final String BUNDLE_SMART_OUTPUT_MODE = "SmartOutputMode";
    /**
     * Modes for toggleLineChart: TOGGLE flips the current show/hide state, SHOW and HIDE force it,
     * and any other value leaves the charts as they are.
     */
    private static final int LINECHART_MODE_TOGGLE = -1;
    private static final int LINECHART_MODE_SHOW = 1;
    private static final int LINECHART_MODE_HIDE = 2;
    /**
     * Series length passed to LineChartData.resetData, indexed by the refresh-speed setting: speed
     * 0 gives 150, 1 gives 70 and 2 gives 30. The speed must stay within 0 to 2, or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] LINE_CHART_REFRESH_AMOUNT = new int[]{150, 70, 30};
    private static final int LINE_CHART_X_LABEL_AMOUNT = 20;
    private static final int LINE_CHART_Y_LABEL_AMOUNT = 5;
    private static final float[] NUMBER_SCALE = new float[]{
            0.01f, 0.1f, 1, 10, 100, 1000, 10000
    };
    /**
     * Share image name: the sanitized alias, an underscore, the timestamp and ".png".
     */
    private static final String PNG_FILE_NAME_FORMAT = "%s_%s.png";
    private LineChart mLineChartVoltage;
    private LineChart mLineChartCurrent;
    private FrameLayout mLayoutChartVoltage;
    private FrameLayout mLayoutChartCurrent;
    private LineChartData mLineChartDataVoltage = new LineChartData();
    private LineChartData mLineChartDataCurrent = new LineChartData();
    private ReadingInfo mOutputVoltage = new ReadingInfo();
    private ReadingInfo mOutputCurrent = new ReadingInfo();
    private ReadingInfo mMaxOutputVoltage = new ReadingInfo();
    private ReadingInfo mMinOutputVoltage = new ReadingInfo();
    private ReadingInfo mMaxOutputCurrent = new ReadingInfo();
    private ReadingInfo mMinOutputCurrent = new ReadingInfo();
    /**
     * Shared by toggleLineChart and onModeChanged: the current chart is visible only when this and
     * mSmartOutputMode are both true.
     */
    private boolean mLineChartShown = true;
    private boolean mRecording = false;
    private int mModelID;
    /**
     * Index into LINE_CHART_REFRESH_AMOUNT, replaced from the controller on every resume.
     */
    private int mLineChartRefreshSpeed = 1;
    /**
     * Sent as "RecordInterval" when a recording starts, so a change through setRecordingInterval
     * only reaches the next recording.
     */
    private int mRecordingInterval = 1;
    private boolean mSmartOutputMode = false;


    /**
     * Builds a fragment for one device address and alias. The model ID stays 0 until
     * setBTDeviceHandler reads the handler's. Both series are sized from the refresh-speed index
     * (speed 1 gives 70) and seeded with 0, since no reading exists yet.
     */
    public static AP6001BTDeviceFragment newInstance(String deviceAddress, String btDeviceAliasName, int lineChartRefreshSpeed) {
        AP6001BTDeviceFragment btdeviceFragment = new AP6001BTDeviceFragment();
        btdeviceFragment.setBTDeviceAddress(deviceAddress);
        btdeviceFragment.setBTDeviceAliasName(btDeviceAliasName);
        btdeviceFragment.mModelID = 0;
        btdeviceFragment.mLineChartRefreshSpeed = lineChartRefreshSpeed;
        btdeviceFragment.mLineChartDataVoltage.resetData(LINE_CHART_REFRESH_AMOUNT[lineChartRefreshSpeed], 0);
        btdeviceFragment.mLineChartDataCurrent.resetData(LINE_CHART_REFRESH_AMOUNT[lineChartRefreshSpeed], 0);

        return btdeviceFragment;
    }

    /**
     * Saved fields are restored before inflating, so the recording icon's initial visibility uses
     * the restored flag. mustResetData is true only on a fresh start: restored series are kept and
     * only re-bound to the new chart views, while a fresh start refills them from the current
     * readings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        super.onCreateView(inflater, container, savedInstanceState);
        boolean mustResetData = savedInstanceState == null;
        if (savedInstanceState != null) {
            mModelID = savedInstanceState.getInt(BUNDLE_MODEL_ID);
            mRecording = savedInstanceState.getBoolean(BUNDLE_RECORDING);
            mLineChartShown = savedInstanceState.getBoolean(BUNDLE_LINE_CHART_SHOWN);
            mLineChartRefreshSpeed = savedInstanceState.getInt(BUNDLE_LINE_CHART_REFRESH_SPEED);
            mOutputVoltage = savedInstanceState.getParcelable(BUNDLE_OUTPUT_VOLTAGE);
            mOutputCurrent = savedInstanceState.getParcelable(BUNDLE_OUTPUT_CURRENT);
            mMaxOutputVoltage = savedInstanceState.getParcelable(BUNDLE_MAX_OUTPUT_VOLTAGE);
            mMinOutputVoltage = savedInstanceState.getParcelable(BUNDLE_MIN_OUTPUT_VOLTAGE);
            mLineChartDataVoltage = savedInstanceState.getParcelable(BUNDLE_LINE_CHART_DATA_VOLTAGE);
            mLineChartDataCurrent = savedInstanceState.getParcelable(BUNDLE_LINE_CHART_DATA_CURRENT);
            mSmartOutputMode = savedInstanceState.getBoolean(BUNDLE_SMART_OUTPUT_MODE);
        }

        View view = inflater.inflate(R.layout.fragment_ap6001, container, false);

        ImageView imageView_more = view.findViewById(R.id.moreButton);
        // The overflow button opens the action menu, built from the current recording and chart
        // state.
        imageView_more.setOnClickListener(v -> createFragmentMenu());

        view.findViewById(R.id.recordingImage).setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);

        mLineChartVoltage = view.findViewById(R.id.line_chart_voltage);
        mLineChartCurrent = view.findViewById(R.id.line_chart_current);
        mLayoutChartVoltage = view.findViewById(R.id.layout_line_chart_voltage);
        mLayoutChartCurrent = view.findViewById(R.id.layout_line_chart_current);

        // Label sizes come from resources, so they are set only while attached to an activity.
        if (activity != null) {
            mLineChartVoltage.setXTextSize(activity.getResources().getDimension(R.dimen.linechart_x_label_size));
            mLineChartVoltage.setYTextSize(activity.getResources().getDimension(R.dimen.linechart_y_label_size));
            mLineChartCurrent.setXTextSize(activity.getResources().getDimension(R.dimen.linechart_x_label_size));
            mLineChartCurrent.setYTextSize(activity.getResources().getDimension(R.dimen.linechart_y_label_size));
        }
        // X labels are hidden on both charts, though resetLineChart still sets their range.
        mLineChartVoltage.showXLabel(false);
        mLineChartCurrent.showXLabel(false);
        resetLineChart(mustResetData);

        return view;
    }

    /**
     * Mode and chart visibility are applied here, not in onCreateView, because onModeChanged finds
     * its layouts through getView(), which returns the new view only after onCreateView has
     * returned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onModeChanged(mSmartOutputMode);
        // The restored show/hide choice is applied to the new chart layouts as well.
        toggleLineChart(mLineChartShown ? LINECHART_MODE_SHOW : LINECHART_MODE_HIDE);
        updateAliasNameOnView();
    }

    /**
     * Each resume picks up the refresh speed chosen in the controller, which clears chart history
     * only if it differs, then asks the service for continuous readings again. The controller must
     * be an APPABTDeviceFragmentController for the cast.
     */
    @Override
    public void onResume() {
        super.onResume();
        setLineChartRefreshSpeed(((APPABTDeviceFragmentController) mBTDeviceFragmentCallback.getBTDeviceFragmentController()).getLineChartRefreshSpeed());
        sendBTDeviceGetReadingContinuously();
    }

    /**
     * Writes the same keys onCreateView reads; ReadingInfo and LineChartData values go in as
     * Parcelables.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_MODEL_ID, mModelID);
        outState.putBoolean(BUNDLE_RECORDING, mRecording);
        outState.putBoolean(BUNDLE_LINE_CHART_SHOWN, mLineChartShown);
        outState.putInt(BUNDLE_LINE_CHART_REFRESH_SPEED, mLineChartRefreshSpeed);
        outState.putParcelable(BUNDLE_OUTPUT_VOLTAGE, mOutputVoltage);
        outState.putParcelable(BUNDLE_OUTPUT_CURRENT, mOutputCurrent);
        outState.putParcelable(BUNDLE_MAX_OUTPUT_VOLTAGE, mMaxOutputVoltage);
        outState.putParcelable(BUNDLE_MIN_OUTPUT_VOLTAGE, mMinOutputVoltage);
        outState.putParcelable(BUNDLE_LINE_CHART_DATA_VOLTAGE, mLineChartDataVoltage);
        outState.putParcelable(BUNDLE_LINE_CHART_DATA_CURRENT, mLineChartDataCurrent);
        outState.putBoolean(BUNDLE_SMART_OUTPUT_MODE, mSmartOutputMode);
    }

    /**
     * Actions behind the overflow menu entries; SHOW_LINE_CHART toggles in either direction.
     */
    private enum MENU_ACTION {
        START_TO_RECORD, STOP_RECORDING, SHOW_LINE_CHART, RENAME_DEVICE_ALIAS_NAME, SHARE, DISCONNECT
    }

    private void createFragmentMenu() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Labels and actions are added in lockstep so the clicked index maps to the right action;
        // while recording, index 0 is STOP_RECORDING, 1 is SHARE, 2 the chart toggle, 3 rename and
        // 4 disconnect.
        ArrayList<String> itemStringList = new ArrayList<>();
        ArrayList<MENU_ACTION> menuActionList = new ArrayList<>();
        if (!mRecording) {
            itemStringList.add(getString(R.string.start_to_record));
            menuActionList.add(MENU_ACTION.START_TO_RECORD);
        } else {
            itemStringList.add(getString(R.string.stop_recording));
            menuActionList.add(MENU_ACTION.STOP_RECORDING);
        }
        itemStringList.add(getString(R.string.share_screen_section));
        menuActionList.add(MENU_ACTION.SHARE);
        // Only the label follows the chart state; the action added below is a toggle either way.
        if (mLineChartShown) {
            itemStringList.add(getString(R.string.hide_line_chart));
        } else {
            itemStringList.add(getString(R.string.show_line_chart));
        }
        menuActionList.add(MENU_ACTION.SHOW_LINE_CHART);
        itemStringList.add(getString(R.string.rename));
        menuActionList.add(MENU_ACTION.RENAME_DEVICE_ALIAS_NAME);
        itemStringList.add(getString(R.string.disconnect));
        menuActionList.add(MENU_ACTION.DISCONNECT);

        new AlertDialog.Builder(activity).setItems(itemStringList.toArray(new String[0]), (dialog, which) -> {
            switch (menuActionList.get(which)) {
                case START_TO_RECORD -> startToRecord();
                case STOP_RECORDING -> stopRecording();
                case SHOW_LINE_CHART -> toggleLineChart(LINECHART_MODE_TOGGLE);
                case RENAME_DEVICE_ALIAS_NAME -> renameDeviceAliasName();
                case DISCONNECT -> {
                    // Disconnect is skipped when no callback is attached.
                    if (mBTDeviceFragmentCallback != null) {
                        mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                    }
                }
                case SHARE -> shareView();
            }
        }).show();
    }

    /**
     * Renders the fragment's view into a PNG in the app cache directory and offers it through a
     * share chooser, addressed by a content URI under the app's provider authority.
     */
    private void shareView() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", SystemReference.SQLITE_DATE_LOCALE);
        // The characters \ / : * ? " < > | in the alias become underscores so the name is a valid
        // file name; alias "PSU/1" gives "PSU_1_" followed by the timestamp and ".png".
        String fileName = String.format(PNG_FILE_NAME_FORMAT, mBTDeviceAliasName.replaceAll("[\\\\/:*?\"<>|]", "_"), simpleDateFormat.format(date));
        String filePath = activity.getCacheDir() + File.separator + fileName;
        File file = new File(filePath);

        // A leftover file of the same name is removed first so createNewFile below can return true
        // and the image gets written.
        if (file.exists()) {
            boolean ignored = file.delete();
        }

        try {
            View view = getView();
            if (view == null) {
                return;
            }

            // The bitmap matches the view's laid-out size; a view with width or height 0 makes
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Drawable drawable = view.getRootView()
                    .getBackground();
            // When the root background is a plain color, the bitmap is prefilled with it so areas
            // the view leaves undrawn are not transparent in the PNG; other backgrounds leave
            // those areas transparent.
            if (drawable instanceof ColorDrawable) {
                bitmap.eraseColor(((ColorDrawable) drawable).getColor());
            }

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            // The image is written only when createNewFile returns true; PNG is lossless, so the
            // quality argument of 100 has no effect.
            if (file.createNewFile()) {
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            // The URI holds only the file name under the provider authority. The file is written
            // directly in the cache directory, not in a subfolder; encoded, so "#" or "%" stay in it.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + Uri.encode(fileName)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for a new name in a single-line field prefilled with the current alias; dismissing the
     * dialog changes nothing.
     */
    private void renameDeviceAliasName() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final EditText editText_deviceAliasName = new EditText(activity);
        editText_deviceAliasName.setSingleLine();
        editText_deviceAliasName.setText(mBTDeviceAliasName);
        new AlertDialog.Builder(activity).setTitle(mBTDeviceAliasName)
                .setMessage(activity.getString(R.string.rename_instrument))
                .setView(editText_deviceAliasName)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    String newDeviceAliasName = editText_deviceAliasName.getText().toString();
                    // A name ending in "!!!" renames the Bluetooth device itself instead of only the local alias
                    if (newDeviceAliasName.length() <= 3 || !newDeviceAliasName.endsWith("!!!")) {
                        // Local path, taken for "Bench" and also for "!!!" alone, since its length
                        // is 3. setBTDeviceAliasName also refreshes the label, while the handler
                        // and the fragment callback get the new alias only when both are attached.
                        setBTDeviceAliasName(newDeviceAliasName);
                        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
                            mBTDeviceHandler.setDeviceAliasName(newDeviceAliasName);
                            mBTDeviceFragmentCallback.updateBTDeviceAliasName(mBTDeviceHandler.getDeviceAddress(), newDeviceAliasName);
                        }
                    } else {
                        // Bluetooth path: the three marks are cut off, so "Bench!!!" sends
                        // "Bench". The handler's alias changes, but this fragment's alias and
                        // label are not updated here.
                        sendBTDeviceSetBluetoothDeviceName(newDeviceAliasName.substring(0, newDeviceAliasName.length() - 3));
                    }
                }).show();
    }

    /**
     * Hides both chart layouts for HIDE, or for TOGGLE while shown; shows them for SHOW, or for
     * TOGGLE while hidden. onCreateView must have bound the layout fields before this runs.
     */
    void toggleLineChart(int mode) {
        if ((mode == LINECHART_MODE_TOGGLE && mLineChartShown) || mode == LINECHART_MODE_HIDE) {
            mLayoutChartVoltage.setVisibility(View.GONE);
            mLayoutChartCurrent.setVisibility(View.GONE);
            mLineChartShown = false;
        } else if (mode == LINECHART_MODE_TOGGLE || mode == LINECHART_MODE_SHOW) {
            mLayoutChartVoltage.setVisibility(View.VISIBLE);
            // The current chart shows only in smart mode, as onModeChanged leaves it.
            mLayoutChartCurrent.setVisibility(mSmartOutputMode ? View.VISIBLE : View.GONE);
            mLineChartShown = true;
        }
    }

    /**
     * Prompts for a recording name prefilled with the alias, a dash and the localized
     * recorded-by-app text; OK starts recording with whatever text is in the field.
     */
    public void startToRecord() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final EditText editText_recordName = new EditText(activity);
        editText_recordName.setSingleLine();
        editText_recordName.setText(mBTDeviceAliasName + "-" + getString(R.string.recorded_by_app));

        new AlertDialog.Builder(activity).setTitle(mBTDeviceAliasName)
                .setMessage(getString(R.string.enter_recording_name))
                .setView(editText_recordName)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> startToRecord(editText_recordName.getText().toString()))
                .show();
    }

    /**
     * Marks recording and shows the icon at once, without waiting for onNewRecordOfRecordByApp.
     * When the callback or handler is missing, only the request is skipped; the flag and icon
     * still change.
     */
    public void startToRecord(String recordName) {
        sendBTDeviceStartToRecordByApp(recordName);
        setRecordingMode(true);
        setRecordingImageVisibility(View.VISIBLE);
    }

    /**
     * The mRecording guard keeps repeated calls from sending more than one stop message, for
     * example when onStopRecordByApp arrives after the user already stopped.
     */
    public void stopRecording() {
        if (mRecording) {
            sendBTDeviceStopRecordByApp();
            setRecordingMode(false);
            setRecordingImageVisibility(View.INVISIBLE);
        }
    }

    void setRecordingMode(boolean recording) {
        mRecording = recording;
    }

    public void setRecordingInterval(int recordingInterval) {
        mRecordingInterval = recordingInterval;
    }

    /**
     * Returns quietly when detached or before the view exists; otherwise applies a View visibility
     * constant to the recording icon.
     */
    void setRecordingImageVisibility(int visibility) {
        FragmentActivity activity = getActivity();
        View view = getView();
        if (activity == null || view == null) {
            return;
        }
        view.findViewById(R.id.recordingImage).setVisibility(visibility);
    }

    /**
     * Returns early until onCreateView has bound both charts. With resetData, each series is
     * refilled to the current speed's length and seeded with the last output reading, so speed 2
     * gives 30 points. Both charts are then relabeled and re-bound to their series, which is also
     * how restored data reaches new chart views.
     */
    private void resetLineChart(boolean resetData) {
        if (mLineChartVoltage == null || mLineChartCurrent == null) {
            return;
        }

        if (resetData) {
            mLineChartDataVoltage.resetData(LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], mOutputVoltage.getFloatReading());
            mLineChartDataCurrent.resetData(LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], mOutputCurrent.getFloatReading());
        }

        mLineChartVoltage.setXLabel(0, mLineChartDataVoltage.getChartMaxX(), LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
        mLineChartCurrent.setXLabel(0, mLineChartDataCurrent.getChartMaxX(), LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));

        // The voltage Y axis is fixed at 0 to 24 with one decimal and is not relabeled elsewhere;
        // the current axis follows its series' min/max and is rescaled in onOutputCurrentReceived.
        mLineChartVoltage.setYLabel(0, 24, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat("0.0;-0.0"));
        mLineChartCurrent.setYLabel(mLineChartDataCurrent.getChartMinY(), mLineChartDataCurrent.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat("0;-0"));
        mLineChartVoltage.setDataSeries(mLineChartDataVoltage.getXData(), mLineChartDataVoltage.getYData());
        mLineChartCurrent.setDataSeries(mLineChartDataCurrent.getXData(), mLineChartDataCurrent.getYData());
    }

    /**
     * Resets only on a real change, so the call made on every resume does not clear chart history.
     */
    void setLineChartRefreshSpeed(int lineChartRefreshSpeed) {
        if (mLineChartRefreshSpeed != lineChartRefreshSpeed) {
            mLineChartRefreshSpeed = lineChartRefreshSpeed;
            resetLineChart(true);
        }
    }

    /**
     * No-op before the view exists; onViewCreated calls it again so an alias set earlier, as in
     * newInstance, still appears.
     */
    protected void updateAliasNameOnView() {
        View view = getView();
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.textView_DmmName)).setText(mBTDeviceAliasName);
    }

    /**
     * Every alias change made through this fragment also refreshes the on-screen name.
     */
    @Override
    public void setBTDeviceAliasName(String btDeviceAliasName) {
        super.setBTDeviceAliasName(btDeviceAliasName);
        updateAliasNameOnView();
    }

    /**
     * uiAction is applied as a View visibility value to the recording icon, but only while
     * recording, so outside recording the icon stays as stopRecording left it.
     */
    @Override
    public void triggerUIAction(int uiAction) {
        if (mRecording) {
            setRecordingImageVisibility(uiAction);
        }
    }

    /**
     * Registers this fragment for the handler's callbacks and takes the model ID from it; the
     * handler must be an APPABTDeviceHandler, or the cast throws ClassCastException.
     */
    @Override
    public void setBTDeviceHandler(BTDeviceHandler btDeviceHandler) {
        super.setBTDeviceHandler(btDeviceHandler);
        mBTDeviceHandler.setBTDeviceHandlerCallback(this);
        mModelID = ((APPABTDeviceHandler) mBTDeviceHandler).getModelID();
    }

    /**
     * The reading and its max and min are stored even when there is no view, so
     * onSaveInstanceState keeps the latest values; nothing is stored only when detached from an
     * activity.
     */
    @Override
    public void onOutputVoltageReceived(ReadingInfo readingInfo, ReadingInfo maxReadingInfo, ReadingInfo minReadingInfo) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mOutputVoltage = new ReadingInfo(readingInfo);
        mMaxOutputVoltage = new ReadingInfo(maxReadingInfo);
        mMinOutputVoltage = new ReadingInfo(minReadingInfo);

        View view = getView();
        if (view != null) {
            TextView textViewOutputVoltage = view.findViewById(R.id.textView_output_voltage);
            TextView textViewOutputVoltageUnit = view.findViewById(R.id.textView_output_voltage_unit);
            TextView textViewMaxOutputVoltage = view.findViewById(R.id.textView_max_output_voltage);
            TextView textViewMaxOutputVoltageUnit = view.findViewById(R.id.textView_max_output_voltage_unit);
            TextView textViewMinOutputVoltage = view.findViewById(R.id.textView_min_output_voltage);
            TextView textViewMinOutputVoltageUnit = view.findViewById(R.id.textView_min_output_voltage_unit);

            textViewOutputVoltage.setText(mOutputVoltage.getReadingString(activity));
            textViewOutputVoltageUnit.setText(mOutputVoltage.getUnitString(activity));
            textViewMaxOutputVoltage.setText(mMaxOutputVoltage.getReadingString(activity));
            textViewMaxOutputVoltageUnit.setText(mMaxOutputVoltage.getUnitString(activity));
            textViewMinOutputVoltage.setText(mMinOutputVoltage.getReadingString(activity));
            textViewMinOutputVoltageUnit.setText(mMinOutputVoltage.getUnitString(activity));

            // Only available readings become chart points; the text readouts are updated either
            // way.
            if (mOutputVoltage.isReadingAvailable()) {
                mLineChartDataVoltage.pushYData(mOutputVoltage.getFloatReading());
                mLineChartVoltage.setDataSeries(mLineChartDataVoltage.getXData(), mLineChartDataVoltage.getYData());
            }
        }
    }

    /**
     * Same flow as for voltage, except that the current chart's Y axis is adjusted as data
     * arrives.
     */
    @Override
    public void onOutputCurrentReceived(ReadingInfo readingInfo, ReadingInfo maxReadingInfo, ReadingInfo minReadingInfo) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mOutputCurrent = new ReadingInfo(readingInfo);
        mMaxOutputCurrent = new ReadingInfo(maxReadingInfo);
        mMinOutputCurrent = new ReadingInfo(minReadingInfo);

        View view = getView();
        if (view != null) {
            TextView textViewOutputCurrent = view.findViewById(R.id.textView_output_current);
            TextView textViewOutputCurrentUnit = view.findViewById(R.id.textView_output_current_unit);
            TextView textViewMaxOutputCurrent = view.findViewById(R.id.textView_max_output_current);
            TextView textViewMaxOutputCurrentUnit = view.findViewById(R.id.textView_max_output_current_unit);
            TextView textViewMinOutputCurrent = view.findViewById(R.id.textView_min_output_current);
            TextView textViewMinOutputCurrentUnit = view.findViewById(R.id.textView_min_output_current_unit);

            textViewOutputCurrent.setText(mOutputCurrent.getReadingString(activity));
            textViewOutputCurrentUnit.setText(mOutputCurrent.getUnitString(activity));
            textViewMaxOutputCurrent.setText(mMaxOutputCurrent.getReadingString(activity));
            textViewMaxOutputCurrentUnit.setText(mMaxOutputCurrent.getUnitString(activity));
            textViewMinOutputCurrent.setText(mMinOutputCurrent.getReadingString(activity));
            textViewMinOutputCurrentUnit.setText(mMinOutputCurrent.getUnitString(activity));
            if (mOutputCurrent.isReadingAvailable()) {
                // When pushYData returns true, the Y labels are redone from the series' current
                // min/max with its own decimal format before the series is re-bound.
                if (mLineChartDataCurrent.pushYData(mOutputCurrent.getFloatReading())) {
                    mLineChartCurrent.setYLabel(mLineChartDataCurrent.getChartMinY(), mLineChartDataCurrent.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT,
                            mLineChartDataCurrent.getDecimalFormat_Y());
                }
                mLineChartCurrent.setDataSeries(mLineChartDataCurrent.getXData(), mLineChartDataCurrent.getYData());
            }
        }
    }

    /**
     * Does nothing while there is no view, leaving mSmartOutputMode unchanged; onViewCreated
     * replays the stored mode once the view exists.
     */
    @Override
    public void onModeChanged(boolean smartMode) {
        View view = getView();
        if (view == null) {
            return;
        }

        ViewGroup layoutOutputCurrent = view.findViewById(R.id.layout_output_current);
        ViewGroup layoutMaxMinOutputCurrent = view.findViewById(R.id.layout_max_min_output_current);
        ViewGroup layoutLineChartCurrent = view.findViewById(R.id.layout_line_chart_current);

        // In smart mode the current readout, its max/min and, unless the charts are hidden, its
        // chart are shown. Otherwise all three are removed from the layout.
        if (smartMode) {
            layoutOutputCurrent.setVisibility(View.VISIBLE);
            layoutMaxMinOutputCurrent.setVisibility(View.VISIBLE);
            layoutLineChartCurrent.setVisibility(mLineChartShown ? View.VISIBLE : View.GONE);
        } else {
            layoutOutputCurrent.setVisibility(View.GONE);
            layoutMaxMinOutputCurrent.setVisibility(View.GONE);
            layoutLineChartCurrent.setVisibility(View.GONE);
        }
        // Stored last; toggleLineChart reads it when showing the charts, and onSaveInstanceState
        // saves it.
        mSmartOutputMode = smartMode;
    }

    /**
     * A transmission error disconnects this device; mBTDeviceFragmentCallback is used here without
     * a null check, so it must be set.
     */
    @Override
    public void onTransmissionErrorOccurred() {
        mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
    }

    /**
     * Sets only the flag; the recording icon is left as it is.
     */
    @Override
    public void onNewRecordOfRecordByApp(long recordId) {
        setRecordingMode(true);
    }

    /**
     * Goes through stopRecording, so nothing is sent when the flag is already false; otherwise a
     * stop message also goes out to the service.
     */
    @Override
    public void onStopRecordByApp(long recordId) {
        stopRecording();
    }

    @Override
    public void onBTDeviceDisconnected() {
    }

    /**
     * Shows only the latest received packet, replacing the previous text, as "[HH:mm:ss]: "
     * followed by each byte as two uppercase hex digits and a space; bytes 0x55 and -86 give "55
     * AA " after the time.
     */
    @Override
    public void onPacketReceived(byte[] packet) {
        View view = getView();
        if (view == null) {
            return;
        }

        StringBuilder value = new StringBuilder("[");

        Calendar calendar = Calendar.getInstance();
        // No locale is passed, so the time is formatted with the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        value.append(simpleDateFormat.format(calendar.getTime()));
        value.append("]: ");

        for (byte b : packet) {
            value.append(String.format("%02X ", b));
        }

        TextView packetTextView = view.findViewById(R.id.textView_received_packet);
        // The text view is skipped if the layout has none with this id.
        if (packetTextView != null) {
            packetTextView.setText(value.toString());
        }
    }

    /**
     * Same format as onPacketReceived, written to the sent-packet text view instead.
     */
    @Override
    public void onPacketSent(byte[] packet) {
        View view = getView();
        if (view == null) {
            return;
        }

        StringBuilder value = new StringBuilder("[");

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        value.append(simpleDateFormat.format(calendar.getTime()));
        value.append("]: ");

        for (byte b : packet) {
            value.append(String.format("%02X ", b));
        }

        TextView packetTextView = view.findViewById(R.id.textView_sent_packet);
        if (packetTextView != null) {
            packetTextView.setText(value.toString());
        }
    }

    // Request codes for the Bluetooth service
    void sendBTDeviceReportReceivedPacket() {
        // Like each request helper below, nothing is sent when either the callback or the handler
        // is missing, and each request carries the handler's bundle.
        if (mBTDeviceFragmentCallback == null || mBTDeviceHandler == null) {
            return;
        }

        mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_RECEIVED_PACKET,
                mBTDeviceHandler.getBTBundle());
    }

    void sendBTDeviceReportSentPacket() {
        if (mBTDeviceFragmentCallback == null || mBTDeviceHandler == null) {
            return;
        }

        mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_SENT_PACKET,
                mBTDeviceHandler.getBTBundle());
    }

    /**
     * Called from onResume, so reading requests restart whenever the fragment comes back.
     */
    void sendBTDeviceGetReadingContinuously() {
        if (mBTDeviceFragmentCallback == null || mBTDeviceHandler == null) {
            return;
        }

        mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_READING_CONTINUOUSLY,
                mBTDeviceHandler.getBTBundle());
    }

    void sendBTDeviceSetBluetoothDeviceName(String newDeviceAliasName) {
        if (mBTDeviceFragmentCallback == null || mBTDeviceHandler == null) {
            return;
        }

        // The handler's alias is updated before the service is asked to rename, and the new name
        // travels under the "NewName" key.
        mBTDeviceHandler.setDeviceAliasName(newDeviceAliasName);
        Bundle bundle = mBTDeviceHandler.getBTBundle();
        bundle.putString("NewName", newDeviceAliasName);
        mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_SET_BLUETOOTH_NAME,
                bundle);
    }

    void sendBTDeviceStartToRecordByApp(String recordName) {
        if (mBTDeviceFragmentCallback == null || mBTDeviceHandler == null) {
            return;
        }
        // The name and mRecordingInterval travel under the "RecordName" and "RecordInterval" keys.
        Bundle bundle = mBTDeviceHandler.getBTBundle();
        bundle.putString("RecordName", recordName);
        bundle.putInt("RecordInterval", mRecordingInterval);
        mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_START_RECORD_BY_APP, bundle);
    }

    void sendBTDeviceStopRecordByApp() {
        if (mBTDeviceFragmentCallback == null || mBTDeviceHandler == null) {
            return;
        }

        // The stop request carries only the handler's bundle, with no extras.
        Bundle bundle = mBTDeviceHandler.getBTBundle();
        mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_RECORDING_BY_APP, bundle);
    }
}
