/*
 * Displays live readings from one connected instrument, with a scrolling line chart, a
 * download-progress panel and an error-message panel, and turns menu choices into messages for a
 * background service. Once setBTDeviceHandler registers this fragment as the handler's callback,
 * readings, harmonics, download progress and packet traces arrive through the callback methods and
 * update the views. User actions go through the sendBTDevice helpers, which post the handler's
 * bundle via the fragment callback. mFragmentMode decides which callbacks may touch the screen.
 * mRecording and mLineChartData are shared by the menu, the callbacks and the saved-state bundle,
 * so a rotation keeps the trace and the recording icon.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.sylavo.app.appaconnect.APPABTDeviceFragmentController;
import com.sylavo.app.appaconnect.BTDeviceFragment;
import com.sylavo.app.appaconnect.LineChartData;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SystemReference;
import com.sylavo.app.appaconnect.btdevice.APPADMMModule;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.chart.LineChart;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves both as the screen and as the handler's callback. Readings and download events only reach
 * it after setBTDeviceHandler has registered it.
 */
public class APPABTDeviceFragment extends BTDeviceFragment implements APPABTDeviceHandlerCallback {

    /**
     * Panel modes kept in mFragmentMode. READING_MESSAGE shows the message panel in place of the
     * reading panel. The value 0 is used in onViewCreated to mean that no mode has been applied to
     * the views yet.
     */
    public static final int FRAGMENT_MODE_DOWNLOAD = 1;
    public static final int FRAGMENT_MODE_READING = 2;
    public static final int FRAGMENT_MODE_READING_MESSAGE = 3;
    /**
     * Takes the sanitized alias and a timestamp. For example, alias "Meter/1" becomes "Meter_1",
     * followed by an underscore, the timestamp and ".png".
     */
    private static final String PNG_FILE_NAME_FORMAT = "%s_%s.png";

    /**
     * DecimalFormat patterns with explicit negative subpatterns. The harmonic pattern prints whole
     * orders; the THD pattern prints one decimal, so 5.23 prints as "5.2".
     */
    private static final String HARMONICS_ORDER_FORMAT = "0;-0";
    private static final String THD_FORMAT = "0.0;-0.0";

    /**
     * Number of chart points for each refresh speed, indexed by mLineChartRefreshSpeed, so a speed
     * must be 0 to 2. Speed 1 keeps 70 points; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private final static int[] LINE_CHART_REFRESH_AMOUNT = new int[]{150, 70, 30};
    private static final int LINE_CHART_X_LABEL_AMOUNT = 20;
    private static final int LINE_CHART_Y_LABEL_AMOUNT = 5;
    /**
     * Keys written in onSaveInstanceState; each one is read back in onCreateView.
     */
    private static final String BUNDLE_MAIN_READING = "MainReading";
    private static final String BUNDLE_LINE_CHART_REFRESH_SPEED = "LineChartRefreshSpeed";
    private static final String BUNDLE_LINE_CHART_DATA = "LineChartData";
    private static final String BUNDLE_LINE_CHART_SHOWN = "LineChartShown";
    private static final String BUNDLE_FRAGMENT_MODE = "FragmentMode";
    private static final String BUNDLE_RECORDING = "Recording";
    private static final String BUNDLE_MODEL_ID = "ModelID";

    /**
     * Modes for toggleLineChart: TOGGLE flips the current preference, while SHOW and HIDE force a
     * state.
     */
    private static final int LINECHART_MODE_TOGGLE = -1;
    private static final int LINECHART_MODE_SHOW = 1;
    private static final int LINECHART_MODE_HIDE = 2;

    private LineChart mLineChart;
    /**
     * Points for the chart. The object is parcelled into the saved state so the trace is restored
     * after the fragment is recreated.
     */
    private LineChartData mLineChartData = new LineChartData();
    /**
     * Function and unit of the readings now feeding the chart. The -1 set in newInstance never
     * matches a real reading, so the first available reading restarts the chart at its own value.
     */
    private int mFunctionIndex;
    private int mUnitIndex;
    private int mModelID;
    private ReadingInfo mMainReading = new ReadingInfo();
    /**
     * The user's chart preference. Temporary hides in download mode leave it unchanged.
     */
    private boolean mLineChartShown = true;
    private int mFragmentMode = FRAGMENT_MODE_READING;
    private boolean mRecording = false;
    private int mLineChartRefreshSpeed = 1;
    private FrameLayout mChartLayout;
    /**
     * Sent as RecordInterval when app-side recording starts, and refreshed from the controller in
     * onResume.
     */
    private int mRecordingInterval = 1;

    /**
     * Builds a fragment in reading mode whose chart buffer is sized for the given speed and filled
     * with 0.0. lineChartRefreshSpeed must be 0 to 2, because it indexes LINE_CHART_REFRESH_AMOUNT
     * directly.
     */
    public static APPABTDeviceFragment newInstance(String btDeviceHardwareAddress, String btDeviceAliasName, int lineChartRefreshSpeed) {
        APPABTDeviceFragment newAPPABTDeviceFragment = new APPABTDeviceFragment();
        newAPPABTDeviceFragment.setBTDeviceAddress(btDeviceHardwareAddress);
        newAPPABTDeviceFragment.setBTDeviceAliasName(btDeviceAliasName);
        newAPPABTDeviceFragment.mModelID = 0;
        newAPPABTDeviceFragment.mFunctionIndex = -1;
        newAPPABTDeviceFragment.mUnitIndex = -1;
        newAPPABTDeviceFragment.mLineChartRefreshSpeed = lineChartRefreshSpeed;
        newAPPABTDeviceFragment.mFragmentMode = FRAGMENT_MODE_READING;
        newAPPABTDeviceFragment.mLineChartData.resetData(LINE_CHART_REFRESH_AMOUNT[lineChartRefreshSpeed], 0.0f);
        return newAPPABTDeviceFragment;
    }

    /**
     * Menu entries. createFragmentMenu fills a label list and a list of these values in step, so
     * the tapped index picks the matching action.
     */
    private enum MENU_ACTION {
        STOP_DOWNLOADING, SHOW_LINE_CHART, RENAME_DEVICE_ALIAS_NAME, DOWNLOAD_DATA_LOG, DOWNLOAD_MEMORY_DATA, START_TO_RECORD, STOP_RECORDING, SHARE, DISCONNECT
    }

    /**
     * Restores saved state before inflating. The function and unit indices are rebuilt from the
     * saved main reading, so the next matching reading keeps extending the restored trace instead
     * of resetting it.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            mModelID = savedInstanceState.getInt(BUNDLE_MODEL_ID);
            mRecording = savedInstanceState.getBoolean(BUNDLE_RECORDING);
            mFragmentMode = savedInstanceState.getInt(BUNDLE_FRAGMENT_MODE);
            mLineChartShown = savedInstanceState.getBoolean(BUNDLE_LINE_CHART_SHOWN);
            mLineChartRefreshSpeed = savedInstanceState.getInt(BUNDLE_LINE_CHART_REFRESH_SPEED);
            mLineChartData = savedInstanceState.getParcelable(BUNDLE_LINE_CHART_DATA);
            mMainReading = savedInstanceState.getParcelable(BUNDLE_MAIN_READING);
            if (mMainReading != null) {
                mFunctionIndex = mMainReading.getFunctionIndex();
                mUnitIndex = mMainReading.getUnitIndex();
            }
        }
        View rootView = inflater.inflate(R.layout.fragment_dmm, container, false);
        ImageView buttonMore = (ImageView) rootView.findViewById(R.id.moreButton);
        buttonMore.setOnClickListener(view -> createFragmentMenu());
        // The recording icon follows the restored flag, so a rotation during recording keeps it
        // visible.
        rootView.findViewById(R.id.recordingImage).setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);
        mLineChart = (LineChart) rootView.findViewById(R.id.DMMchart);
        mChartLayout = (FrameLayout) rootView.findViewById(R.id.layout_line_chart);
        if (activity != null) {
            mLineChart.setXTextSize(activity.getResources().getDimension(R.dimen.linechart_x_label_size));
            mLineChart.setYTextSize(activity.getResources().getDimension(R.dimen.linechart_y_label_size));
        }
        mLineChart.showXLabel(false);
        // Only a fresh instance resets the Y data to the current reading; a restored instance
        // redraws the parcelled points as they are.
        resetLineChart(savedInstanceState == null);
        return rootView;
    }

    /**
     * Applies the kept mode to the new views. A restored READING_MESSAGE comes back as READING;
     * the next reading shows the message again if it is still an error.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateAliasNameOnView();
        // New views show no mode yet, so the switch below must not take the kept mode as applied.
        int fragmentMode = mFragmentMode;
        mFragmentMode = 0;
        if (fragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
        } else {
            switchFragmentMode(FRAGMENT_MODE_READING);
            // A restored instance sets the parcelled series again once the reading panel is
            // visible.
            if (savedInstanceState != null) {
                mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
            }
        }
    }

    /**
     * Each resume pulls the chart speed and recording interval from the activity's controller; a
     * changed speed discards the trace. Continuous readings are requested only in reading mode, so
     * no request is sent while downloading or while the message panel is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        APPABTDeviceFragmentController controller = (APPABTDeviceFragmentController) mBTDeviceFragmentCallback.getBTDeviceFragmentController();
        setLineChartRefreshSpeed(controller.getLineChartRefreshSpeed());
        setRecordingInterval(controller.getRecordingInterval());
        if (mFragmentMode == FRAGMENT_MODE_READING) {
            sendBTDeviceGetReadingContinuously();
        }
    }

    /**
     * Saves exactly what onCreateView reads back. The function and unit indices are not stored;
     * they are rebuilt from the saved reading.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_MODEL_ID, mModelID);
        outState.putBoolean(BUNDLE_RECORDING, mRecording);
        outState.putInt(BUNDLE_FRAGMENT_MODE, mFragmentMode);
        outState.putBoolean(BUNDLE_LINE_CHART_SHOWN, mLineChartShown);
        outState.putInt(BUNDLE_LINE_CHART_REFRESH_SPEED, mLineChartRefreshSpeed);
        outState.putParcelable(BUNDLE_LINE_CHART_DATA, mLineChartData);
        outState.putParcelable(BUNDLE_MAIN_READING, mMainReading);
    }

    /**
     * Builds the options for the current mode. Download mode offers stop and disconnect, and
     * message mode offers only disconnect. Reading mode offers start or stop recording, the log
     * downloads when not recording and supported by the model, share, the chart toggle and rename.
     * Labels and values are appended in pairs, so the tapped index selects the matching action.
     */
    private void createFragmentMenu() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<CharSequence> labels = new ArrayList<>();
        List<MENU_ACTION> values = new ArrayList<>();
        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            labels.add(getString(R.string.stop_downloading));
            values.add(MENU_ACTION.STOP_DOWNLOADING);
        } else if (mFragmentMode == FRAGMENT_MODE_READING) {
            if (!mRecording) {
                labels.add(getString(R.string.start_to_record));
                values.add(MENU_ACTION.START_TO_RECORD);
            } else {
                labels.add(getString(R.string.stop_recording));
                values.add(MENU_ACTION.STOP_RECORDING);
            }
            // Download entries are hidden while recording, and each depends on the model id cached
            // by setBTDeviceHandler.
            if (!mRecording) {
                if (APPADMMModule.isMemoryLogSupported(mModelID)) {
                    labels.add(getString(R.string.download_memory));
                    values.add(MENU_ACTION.DOWNLOAD_MEMORY_DATA);
                }
                if (APPADMMModule.isDataLogSupported(mModelID)) {
                    labels.add(getString(R.string.download_data_log));
                    values.add(MENU_ACTION.DOWNLOAD_DATA_LOG);
                }
            }
            labels.add(getString(R.string.share_screen_section));
            values.add(MENU_ACTION.SHARE);
            labels.add(mLineChartShown ? getString(R.string.hide_line_chart) : getString(R.string.show_line_chart));
            values.add(MENU_ACTION.SHOW_LINE_CHART);
            labels.add(getString(R.string.rename));
            values.add(MENU_ACTION.RENAME_DEVICE_ALIAS_NAME);
        }
        labels.add(getString(R.string.disconnect));
        values.add(MENU_ACTION.DISCONNECT);
        // The labels go into a String array, which works because every label added above comes
        // from getString.
        new AlertDialog.Builder(activity).setItems(labels.toArray(new String[0]), (dialogInterface, which) -> {
            switch (values.get(which)) {
                // Stops the transfer and then restarts the reading stream. The mode switch here
                // finds the mode already set, because sendBTDeviceStopDownloading switches first.
                case STOP_DOWNLOADING:
                    sendBTDeviceStopDownloading();
                    switchFragmentMode(FRAGMENT_MODE_READING);
                    sendBTDeviceGetReadingContinuously();
                    break;
                case START_TO_RECORD:
                    startToRecord();
                    break;
                case STOP_RECORDING:
                    stopRecording();
                    break;
                case DOWNLOAD_MEMORY_DATA:
                    downloadLogData(APPAProtocol.RECORDING_TYPE_MEMORY_LOG);
                    break;
                case DOWNLOAD_DATA_LOG:
                    downloadLogData(APPAProtocol.RECORDING_TYPE_DATA_LOG);
                    break;
                case SHOW_LINE_CHART:
                    toggleLineChart(LINECHART_MODE_TOGGLE, false);
                    break;
                case RENAME_DEVICE_ALIAS_NAME:
                    renameDeviceAliasName();
                    break;
                case DISCONNECT:
                    // While recording, disconnecting first asks for confirmation; cancel simply
                    // closes the dialog.
                    if (mRecording) {
                        new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(getString(R.string.disconnect_warning_record_by_app)).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (mBTDeviceFragmentCallback != null) {
                                            mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                                        }
                                    }
                                }).setNegativeButton(activity.getString(R.string.cancel), null)
                                .show();
                    } else {
                        if (mBTDeviceFragmentCallback != null) {
                            mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                        }
                    }
                    break;
                case SHARE:
                    shareView();
                    break;
                default:
                    break;
            }
        }).show();
    }

    /**
     * Captures the fragment's view as a PNG in the cache directory and offers it through a share
     * chooser as a content URI under the app's provider authority. Returns without doing anything
     * in download mode, or when the activity or view is gone.
     */
    private void shareView() {
        if (isDownloadMode()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe
        // become underscores. The timestamp has second resolution, so a name repeated within the
        // same second replaces the earlier file below.
        String file_name = String.format(PNG_FILE_NAME_FORMAT, mBTDeviceAliasName.replaceAll("[\\\\/:*?\"<>|]", "_"), new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", SystemReference.SQLITE_DATE_LOCALE).format(new Date()));
        String file_path = activity.getCacheDir() + File.separator + file_name;
        File new_file = new File(file_path);
        // **2** 如果檔案已經存在，刪除之。
        if (new_file.exists()) {
            new_file.delete();
        }
        try {
            View DMMScreen = getView();
            if (DMMScreen == null) {
                return;
            }
            // The bitmap takes the view's current size, so the view must already be laid out.
            Bitmap new_bitmap = Bitmap.createBitmap(DMMScreen.getWidth(), DMMScreen.getHeight(), Bitmap.Config.ARGB_8888);
            // A plain-colour background of the root view is painted first, so areas the fragment
            // leaves transparent are not transparent in the PNG.
            Drawable bgDrawable = DMMScreen.getRootView().getBackground();
            if (bgDrawable instanceof ColorDrawable) {
                new_bitmap.eraseColor(((ColorDrawable) bgDrawable).getColor());
            }
            DMMScreen.draw(new Canvas(new_bitmap));
            // **3** 建立檔案. 切記要加try/catch condition
            if (new_file.createNewFile()) {
                // **4**  開啟 Stream
                FileOutputStream outstr = new FileOutputStream(new_file);
                // PNG is lossless, so the quality value of 100 has no effect.
                new_bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                outstr.close();
            }
            Intent shareintent = new Intent();
            // **6** 設定與其他應用程式共享的動作 為  ACTION_SEND
            shareintent.setAction(Intent.ACTION_SEND);
            // **7** 設定共享的型態為image
            shareintent.setType("image/png");
            // **8** 塞入圖片檔案的資訊。
            shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + SystemReference.getProviderAuthority() + "/" + Uri.encode(file_name)));
            // **9** 設定標題
            shareintent.putExtra(Intent.EXTRA_SUBJECT, file_name);
            shareintent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
            activity.startActivity(Intent.createChooser(shareintent, activity.getString(R.string.share)));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the alias for editing. A name longer than three characters that ends in "!!!" is sent
     * to the instrument as its Bluetooth name with the suffix stripped, so "Bench!!!" becomes
     * "Bench"; exactly "!!!" is kept as an alias. Any other name updates the fragment, the handler
     * and the activity's copy of the alias.
     */
    private void renameDeviceAliasName() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        EditText inputView = new EditText(activity);
        inputView.setSingleLine();
        inputView.setText(mBTDeviceAliasName);
        new AlertDialog.Builder(activity).setTitle(mBTDeviceAliasName).setMessage(activity.getString(R.string.rename_instrument)).setView(inputView).setPositiveButton(activity.getString(R.string.ok), (dialog, whichButton) -> {
            String newName = inputView.getText().toString();
            if (newName.length() > 3 && newName.endsWith("!!!")) {
                sendBTDeviceSetBluetoothDeviceName(newName.substring(0, newName.length() - 3));
            } else {
                setBTDeviceAliasName(newName);
                if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
                    mBTDeviceHandler.setDeviceAliasName(newName);
                    mBTDeviceFragmentCallback.updateBTDeviceAliasName(mBTDeviceHandler.getDeviceAddress(), newName);
                }
            }
        }).show();
    }

    /**
     * When isTmp is true, only the visibility changes and mLineChartShown is left alone. This lets
     * switchFragmentMode hide the chart for downloads and later restore the user's choice. TOGGLE
     * hides the chart when the preference says shown, and shows it otherwise.
     */
    void toggleLineChart(int mode, boolean isTmp) {
        if ((mode == LINECHART_MODE_TOGGLE && mLineChartShown) || mode == LINECHART_MODE_HIDE) {
            mChartLayout.setVisibility(View.GONE);
            if (!isTmp) {
                mLineChartShown = false;
            }
        } else if (mode == LINECHART_MODE_TOGGLE || mode == LINECHART_MODE_SHOW) {
            mChartLayout.setVisibility(View.VISIBLE);
            if (!isTmp) {
                mLineChartShown = true;
            }
        }

    }

    /**
     * Asks for a recording name, prefilled as the alias, a dash and a localized suffix, and starts
     * recording on OK. Dismissing the dialog starts nothing.
     */
    public void startToRecord() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        EditText inputView = new EditText(activity);
        inputView.setSingleLine();
        inputView.setText(mBTDeviceAliasName + "-" + getString(R.string.recorded_by_app));
        new AlertDialog.Builder(activity).setTitle(mBTDeviceAliasName).setMessage(getString(R.string.enter_recording_name)).setView(inputView).setPositiveButton(activity.getString(R.string.ok), (dialog, whichButton) -> startToRecord(inputView.getText().toString())).show();
    }

    /**
     * Sends the start request and sets the flag and icon at once, without waiting for
     * onNewRecordOfRecordByApp.
     */
    public void startToRecord(String recordName) {
        sendBTDeviceStartToRecordByApp(recordName);
        setRecordingMode(true);
        setRecordingImageVisibility(View.VISIBLE);
    }


    /**
     * The mRecording guard means repeated calls send the stop message only once. Such calls can
     * come from a disconnect, a function change, harmonics or the device's own stop report.
     */
    public void stopRecording() {
        if (mRecording) {
            sendBTDeviceStopRecordByApp();
            setRecordingMode(false);
            setRecordingImageVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets only the flag; the icon is changed separately through setRecordingImageVisibility.
     */
    void setRecordingMode(boolean isRecording) {
        mRecording = isRecording;
    }

    public void setRecordingInterval(int recordingInterval) {
        mRecordingInterval = recordingInterval;
    }

    /**
     * Skips the change when the fragment is detached or has no view.
     */
    void setRecordingImageVisibility(int visibility) {
        if (getActivity() == null || getView() == null) {
            return;
        }
        getView().findViewById(R.id.recordingImage).setVisibility(visibility);
    }

    /**
     * Does nothing before onCreateView has found the chart. With isResetYData, the buffer is
     * resized for the current speed and filled with the current reading; speed 2, for example,
     * gives 30 points at that value. The X axis then spans 0 to the data's maximum X with 20
     * integer labels, and the Y axis spans the data's range with 5 labels.
     */
    private void resetLineChart(boolean isResetYData) {
        if (mLineChart == null) {
            return;
        }
        if (isResetYData) {
            mLineChartData.resetData(LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], mMainReading.getFloatReading());
        }
        mLineChart.setXLabel(0, mLineChartData.getChartMaxX(), LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
        mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
        mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
    }

    /**
     * Only a changed speed resets the chart, which discards the collected points.
     */
    void setLineChartRefreshSpeed(int refreshSpeed) {
        if (mLineChartRefreshSpeed != refreshSpeed) {
            mLineChartRefreshSpeed = refreshSpeed;
            resetLineChart(true);
        }
    }

    boolean isDownloadMode() {
        return mFragmentMode == FRAGMENT_MODE_DOWNLOAD;
    }

    /**
     * Asks for a record name prefilled with the alias and the label of the recording type. The
     * type is mapped through SQLITEDAO_RECORDING_TYPE_CONVERTER, so recordingType must be a valid
     * index there. OK switches to download mode before sending, so progress callbacks find the
     * progress panel already visible.
     */
    private void downloadLogData(final int recordingType) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        EditText inputView = new EditText(getActivity());
        inputView.setSingleLine();
        inputView.setText(String.format(Locale.getDefault(), "%s-%s", mBTDeviceHandler.getDeviceAliasName(), activity.getString(APPADMMModule.getRecordingTypeStringID(APPADMMModule.SQLITEDAO_RECORDING_TYPE_CONVERTER[recordingType]))));
        new AlertDialog.Builder(activity).setTitle(mBTDeviceHandler.getDeviceAliasName()).setMessage(getString(R.string.enter_recording_name)).setView(inputView).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
            sendBTDeviceDownloadLogData(inputView.getText().toString(), recordingType);
        }).setNegativeButton(getString(R.string.cancel), null)
                .setOnCancelListener(null)
                .show();
    }

    /**
     * Does nothing when the mode is already set or there is no view; in the second case
     * mFragmentMode stays unchanged, so a later call can still apply the mode. Reading and message
     * modes restore the chart from the stored preference and clear the download text. Download
     * mode hides the chart temporarily and resets the progress bar to 0 of 100 with a preparing
     * message.
     */
    void switchFragmentMode(int toFragmentMode) {
        if (mFragmentMode == toFragmentMode) {
            return;
        }
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        ViewGroup layoutDownload = (ViewGroup) rootView.findViewById(R.id.layout_progress_bar);
        ViewGroup layoutReading = (ViewGroup) rootView.findViewById(R.id.layout_dmm);
        ViewGroup layoutMsg = (ViewGroup) rootView.findViewById(R.id.layout_message);
        ProgressBar downloadProgressBar = (ProgressBar) rootView.findViewById(R.id.downloadProgressBar);
        if (toFragmentMode == FRAGMENT_MODE_READING || toFragmentMode == FRAGMENT_MODE_READING_MESSAGE) {
            if (mLineChartShown) {
                toggleLineChart(LINECHART_MODE_SHOW, true);
            } else {
                toggleLineChart(LINECHART_MODE_HIDE, true);
            }
            layoutDownload.setVisibility(View.GONE);
            setDownloadMsg("");
            if (toFragmentMode == FRAGMENT_MODE_READING_MESSAGE) {
                layoutReading.setVisibility(View.GONE);
                layoutMsg.setVisibility(View.VISIBLE);
            } else {
                layoutReading.setVisibility(View.VISIBLE);
                layoutMsg.setVisibility(View.GONE);
            }
        } else if (toFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            toggleLineChart(LINECHART_MODE_HIDE, true);
            layoutReading.setVisibility(View.GONE);
            layoutMsg.setVisibility(View.GONE);
            layoutDownload.setVisibility(View.VISIBLE);
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(0);
            setDownloadMsg(getString(R.string.prepare_to_download));
        }
        // The mode is recorded only after the views change, so the early-return guard matches what
        // is on screen.
        mFragmentMode = toFragmentMode;
    }

    protected void updateAliasNameOnView() {
        View rootView = getView();
        if (rootView != null) {
            TextView textViewDMMName = (TextView) rootView.findViewById(R.id.textView_DmmName);
            textViewDMMName.setText(mBTDeviceAliasName);
        }
    }

    /**
     * max and progress come straight from packet counts, so 40 of 160 packets shows a
     * quarter-filled bar.
     */
    protected void setDownloadProgress(int max, int progress) {
        View rootView = getView();
        if (rootView != null) {
            ProgressBar downloadProgressBar = (ProgressBar) rootView.findViewById(R.id.downloadProgressBar);
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
        }
    }

    public final ReadingInfo getMainReading() {
        return mMainReading;
    }

    void setDownloadMsg(String message) {
        View rootView = getView();
        if (rootView != null) {
            TextView textView_downloadProgress = (TextView) rootView.findViewById(R.id.textView_download_title);
            textView_downloadProgress.setText(message);
        }
    }

    /**
     * Shows the message panel first, then sets its text; used when a reading carries an error
     * message.
     */
    void setErrorMsg(String message) {
        switchFragmentMode(FRAGMENT_MODE_READING_MESSAGE);
        View rootView = getView();
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.textView_Message)).setText(message);
        }
    }

    //-----------------------------------------------------------------------------------
    // implement APPABTDeviceHandlerCallback
    //-----------------------------------------------------------------------------------
    @Override
    public void setBTDeviceAliasName(String btDeviceAliasName) {
        // Keeps the name view in step with every alias change, including those reported by the
        // device.
        super.setBTDeviceAliasName(btDeviceAliasName);
        updateAliasNameOnView();
    }

    /**
     * blinkAction is applied directly as a View visibility value, so alternating values make the
     * recording icon blink. It is ignored when not recording.
     */
    @Override
    public void triggerUIAction(int blinkAction) {
        if (mRecording) {
            setRecordingImageVisibility(blinkAction);
        }
    }

    /**
     * Registers this fragment as the handler's callback and caches its model id, which decides the
     * menu's download entries and the download messages. The handler must be an
     * APPABTDeviceHandler, or the cast throws ClassCastException.
     */
    @Override
    public void setBTDeviceHandler(BTDeviceHandler btDeviceHandler) {
        super.setBTDeviceHandler(btDeviceHandler);
        mBTDeviceHandler.setBTDeviceHandlerCallback(this);
        mModelID = ((APPABTDeviceHandler) mBTDeviceHandler).getModelID();
    }

    /**
     * A disconnect ends app-side recording and hides the icon.
     */
    @Override
    public void onBTDeviceDisconnected() {
        stopRecording();
    }

    /**
     * A name reported by the device becomes the alias and is passed to the activity when both
     * callback and handler exist.
     */
    @Override
    public void onBTDeviceNameChanged(String deviceName) {
        setBTDeviceAliasName(deviceName);
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.updateBTDeviceAliasName(mBTDeviceHandler.getDeviceAddress(), deviceName);
        }
    }

    /**
     * A function change while recording stops the recording, even in download mode; after that
     * check, download mode ignores readings. The reading is copied into mMainReading. Error
     * readings switch to the message panel, and all others switch to reading mode.
     */
    @Override
    public void onNewMainReading(ReadingInfo newMainReading) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mRecording && mMainReading.getFunctionIndex() != newMainReading.getFunctionIndex()) {
            stopRecording();
        }
        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            return;
        }
        mMainReading = new ReadingInfo(newMainReading);
        View rootView = getView();
        if (rootView != null) {
            if (newMainReading.isReadingErrMsg()) {
                setErrorMsg(newMainReading.getReadingString(activity));
            } else {
                switchFragmentMode(FRAGMENT_MODE_READING);
            }
            TextView textViewMainReading = (TextView) rootView.findViewById(R.id.textView_MainReading);
            TextView textViewMainFunction = (TextView) rootView.findViewById(R.id.textView_MainFunction);
            TextView textViewMainUnit = (TextView) rootView.findViewById(R.id.textView_MainUnit);
            // Setup readings show only their type text, and the function and unit fields are
            // blanked.
            if (newMainReading.getReadingType() == ReadingInfo.TYPE_SETUP) {
                textViewMainReading.setText(newMainReading.getTypeString());
                textViewMainFunction.setText("");
                textViewMainUnit.setText("");
            } else {
                textViewMainFunction.setText(newMainReading.getFunctionString(activity));
                textViewMainReading.setText(newMainReading.getReadingString(activity));
                textViewMainUnit.setText(newMainReading.getUnitString(activity));
            }
            // A reading with the same function and unit as the last one is appended. Any change,
            // such as a new unit within the same function, restarts the buffer at the new value.
            // When pushYData returns true, the Y labels are recomputed before redrawing.
            if (newMainReading.isReadingAvailable()) {
                if (mFunctionIndex == newMainReading.getFunctionIndex() && mUnitIndex == newMainReading.getUnitIndex()) {
                    if (mLineChartData.pushYData(newMainReading.getFloatReading())) {
                        mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
                    }
                    mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
                } else {
                    mFunctionIndex = newMainReading.getFunctionIndex();
                    mLineChartData.resetData(LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], newMainReading.getFloatReading());
                    mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
                    mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
                }
                // mFunctionIndex is set only in the reset branch, while the unit is always stored;
                // either way both end up equal to this reading.
                mUnitIndex = newMainReading.getUnitIndex();
            }
        }
    }

    /**
     * Updates the progress bar on every call, but the text and the completion check need a
     * non-zero total. A zero message id leaves the text unchanged; otherwise 12 of 40 shows the
     * message followed by " ...12 / 40". When the count reaches the total, the screen returns to
     * reading and streaming resumes. OK in the completion dialog then cancels the notification
     * whose id is the record id narrowed to int.
     */
    @Override
    public void onDownloadProgressUpdated(long newRecordID, int totalPacketAmount, int downloadedPacketAmount, int subtype) {
        Activity activity = getActivity();
        if (activity == null || mBTDeviceHandler == null) {
            return;
        }
        setDownloadProgress(totalPacketAmount, downloadedPacketAmount);
        if (totalPacketAmount != 0) {
            String num = " ..." + downloadedPacketAmount + " / " + totalPacketAmount;
            int messageID = APPADMMModule.getDownloadingMessageStringID(mModelID, subtype);
            if (messageID != 0) {
                setDownloadMsg(getString(messageID) + num);
            }
            if (downloadedPacketAmount == totalPacketAmount) {
                switchFragmentMode(FRAGMENT_MODE_READING);
                sendBTDeviceGetReadingContinuously();
                new AlertDialog.Builder(activity).setTitle(mBTDeviceHandler.getDeviceAliasName())
                        .setMessage(getString(R.string.download_completely))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            NotificationManager notification_manager = (NotificationManager) activity.getSystemService(FragmentActivity.NOTIFICATION_SERVICE);
                            notification_manager.cancel((int) newRecordID);
                        }).show();
            }
        }
    }

    /**
     * A disconnect only shows a toast and leaves the mode unchanged. No data returns to reading
     * and restarts streaming. Other codes are ignored.
     */
    @Override
    public void onDownloadErrorOccurred(long newRecordID, int totalPacketAmount, int downloadedPacketAmount, int subtype, int error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (error) {
            // instrument disconnected
            case DMMDevice.ERROR_CODE_DISCONNECTED:
                Toast.makeText(activity, getString(R.string.the_instrument_disconnected), Toast.LENGTH_SHORT).show();
                break;
            // no recording, download terminated
            case DMMDevice.ERROR_CODE_NO_DATA:
                switchFragmentMode(FRAGMENT_MODE_READING);
                sendBTDeviceGetReadingContinuously();
                Toast.makeText(activity, getString(R.string.no_recording_download_process_is_terminated), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Any transmission error disconnects this fragment's device address.
     */
    @Override
    public void onTransmissionErrorOccurred() {
        mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
    }

    /**
     * The device confirms the recording: only the flag is set, and the icon is left as it is.
     */
    @Override
    public void onNewRecordOfRecordByApp(long recordID) {
        setRecordingMode(true);
    }

    /**
     * The device reports that the recording ended. stopRecording sends a stop only if the flag is
     * still set.
     */
    @Override
    public void onStopRecordByApp(long recordID) {
        stopRecording();
    }

    /**
     * Ignored outside reading mode or when detached, and any app-side recording is stopped. THD is
     * shown as a percentage, so 0.0523 displays "5.2". The buffer is resized to the harmonic
     * count, seeded with the first value, then filled with each harmonic times 100, so the array
     * must not be empty. X labels run from 1 to the count, with count/2 labels; 50 harmonics give
     * 25.
     */
    @Override
    public void onNewHarmonics(float thd, float[] harmonics) {
        if (mFragmentMode != FRAGMENT_MODE_READING) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (mRecording) {
            stopRecording();
        }
        View rootView = getView();
        if (rootView != null) {
            TextView textViewMainReading = (TextView) rootView.findViewById(R.id.textView_MainReading);
            TextView textViewMainFunction = (TextView) rootView.findViewById(R.id.textView_MainFunction);
            TextView textViewMainUnit = (TextView) rootView.findViewById(R.id.textView_MainUnit);
            DecimalFormat decimalFormat = new DecimalFormat(THD_FORMAT);
            textViewMainReading.setText(decimalFormat.format(thd * 100));
            textViewMainFunction.setText("Harmonics");
            textViewMainUnit.setText("%");
            textViewMainUnit.setVisibility(View.VISIBLE);
            mLineChartData.resetData(harmonics.length, harmonics[0] * 100);
            for (int i = 0; i < harmonics.length; i++) {
                mLineChartData.pushYData(harmonics[i] * 100);
            }
            mLineChart.setXLabel(1, harmonics.length, harmonics.length / 2, new DecimalFormat(HARMONICS_ORDER_FORMAT));
            mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
            mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
        }
    }

    /**
     * Shows the last received packet as "[HH:mm:ss]: " followed by two uppercase hex digits and a
     * space per byte, so bytes 0x0A and -1 give "0A FF ". If the trace view is not found, nothing
     * is shown.
     */
    @Override
    public void onPacketReceived(byte[] receivedPacket) {
        View rootView = getView();
        if (rootView == null) return;
        StringBuilder receivePackageInformation = new StringBuilder();
        receivePackageInformation.append("[");
        Calendar cal = Calendar.getInstance();
        receivePackageInformation.append(new SimpleDateFormat("HH:mm:ss").format(cal.getTime()));
        receivePackageInformation.append("]: ");
        for (byte b : receivedPacket) {
            receivePackageInformation.append(String.format("%02X ", b));
        }
        TextView textView_received_packet = (TextView) rootView.findViewById(R.id.textView_received_packet);
        if (textView_received_packet != null) {
            textView_received_packet.setText(receivePackageInformation.toString());
        }
    }

    /**
     * Uses the same format as onPacketReceived, applied to the last packet sent.
     */
    @Override
    public void onPacketSent(byte[] sentPacket) {
        View rootView = getView();
        if (rootView == null) return;
        StringBuilder sentPacketInformation = new StringBuilder();
        sentPacketInformation.append("[");
        Calendar cal = Calendar.getInstance();
        sentPacketInformation.append(new SimpleDateFormat("HH:mm:ss").format(cal.getTime()));
        sentPacketInformation.append("]: ");
        for (byte b : sentPacket) {
            sentPacketInformation.append(String.format("%02X ", b));
        }
        TextView textView_sent_packet = (TextView) rootView.findViewById(R.id.textView_sent_packet);
        if (textView_sent_packet != null) {
            textView_sent_packet.setText(sentPacketInformation.toString());
        }
    }

    //--------------------------------------------------------------------------------
    // BTDeviceFragmentCallback actions method
    //--------------------------------------------------------------------------------
    void sendBTDeviceReportReceivedPacket() {
        // Each send helper posts a service message carrying the handler's bundle only when both
        // callback and handler exist, and does nothing otherwise. This one requests reports of
        // received packets.
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_RECEIVED_PACKET, mBTDeviceHandler.getBTBundle());
        }
    }

    /**
     * Requests reports of sent packets.
     */
    void sendBTDeviceReportSentPacket() {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_SENT_PACKET, mBTDeviceHandler.getBTBundle());
        }
    }

    /**
     * Starts the stream that delivers onNewMainReading.
     */
    void sendBTDeviceGetReadingContinuously() {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_READING_CONTINUOUSLY, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceStopGetReading() {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_READING_CONTINUOUSLY, mBTDeviceHandler.getBTBundle());
        }
    }

    /**
     * Adds RecordName and RecordingType to the handler's bundle before sending.
     */
    void sendBTDeviceDownloadLogData(String recordName, int recordingType) {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            Bundle bundle = mBTDeviceHandler.getBTBundle();
            bundle.putString("RecordName", recordName);
            bundle.putInt("RecordingType", recordingType);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_DATA_LOG, bundle);
        }
    }


    /**
     * Switches the screen to reading before sending, so the panel changes even when no message can
     * be sent.
     */
    void sendBTDeviceStopDownloading() {
        switchFragmentMode(FRAGMENT_MODE_READING);
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_DOWNLOADING_RECORDING, mBTDeviceHandler.getBTBundle());
        }
    }


    /**
     * Sets the handler's alias before sending the request under NewName; the fragment's own alias
     * view is not changed here.
     */
    void sendBTDeviceSetBluetoothDeviceName(String newDeviceName) {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceHandler.setDeviceAliasName(newDeviceName);
            Bundle bundle = mBTDeviceHandler.getBTBundle();
            bundle.putString("NewName", newDeviceName);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_SET_BLUETOOTH_NAME, bundle);
        }
    }

    /**
     * Carries RecordName and, as RecordInterval, the interval last taken from the controller.
     */
    void sendBTDeviceStartToRecordByApp(String recordName) {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            Bundle bundle = mBTDeviceHandler.getBTBundle();
            bundle.putString("RecordName", recordName);
            bundle.putInt("RecordInterval", mRecordingInterval);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_START_RECORD_BY_APP, bundle);
        }
    }

    /**
     * Sends the handler's bundle with no extra keys.
     */
    void sendBTDeviceStopRecordByApp() {
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            Bundle bundle = mBTDeviceHandler.getBTBundle();
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_RECORDING_BY_APP, bundle);
        }
    }
}
