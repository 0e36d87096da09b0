/*
 * Shows one connected meter's live reading, a rolling line chart of recent values, harmonic
 * results and download progress, and offers a per-device menu whose choices go out through
 * OnDMMFragmentInteractionListener. The controller pushes data in through setMainReading,
 * setHarmonics, setDownloadProgress, setDownloadMsg and setErrorMsg. mFragmentMode (download,
 * reading, or reading with a message) decides which views are visible and which menu items appear.
 * Readings slide through the shared mXSeries/mYSeries window, and setSuitableLineChartYRange
 * refits the y-axis with hysteresis. View updates return early until getView() exists, so calls
 * made before then change at most the fields, which are saved to the Bundle and restored in
 * onCreateView.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.app.AlertDialog;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sylavo.lib.chart.LineChart;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Kept across configuration changes (see onCreate). newInstance is the intended factory, since the
 * public constructor only sets display defaults.
 */
public class DMMFragment extends Fragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; each key must be
     * written and read with the same type.
     */
    private static final String VAR_MAX_PLOT_Y = "MaxPlotY";
    private static final String VAR_MIN_PLOT_Y = "MinPlotY";
    private static final String VAR_PLOT_SCALE = "PlotScale";
    private static final String VAR_SCALE_INDEX = "ScaleIndex";
    private static final String VAR_MODEL_ID = "ModelID";
    private static final String VAR_RECORDING = "Recording";
    private static final String VAR_ADDRESS = "DeviceAddress";
    private static final String VAR_NAME = "DeviceName";
    private static final String VAR_DOWNLOAD_MODE = "DownloadMode";
    private static final String VAR_LINE_CHART_SHOWN = "LineChartShown";
    private static final String VAR_LINE_CHART_REFRESH_SPEED = "LineChartRefreshSpeed";
    private static final String VAR_MAX_Y = "MaxY";
    private static final String VAR_MIN_Y = "MinY";
    private static final String VAR_Y_SERIES = "YSeries";
    private static final String VAR_X_SERIES = "XSeries";

    private static final int LINE_CHART_Y_LABEL_AMOUNT = 5;
    private static final int LINE_CHART_X_LABEL_AMOUNT = 20;
    /**
     * Indexed by mLineChartRefreshSpeed, which must therefore be 0, 1 or 2. The window holds one
     * more point than the value, so speed 1 keeps 71 samples at x = 0..70.
     */
    private static final int[] LINE_CHART_REFRESH_AMOUNT = {150, 70, 30};

    // Line chart modes
    private static final int LINECHART_MODE_TOGGLE = -1;
    /**
     * SHOW and HIDE change only the views, and only LINECHART_MODE_TOGGLE also flips
     * mLineChartShown, so mode switches can hide the chart without losing the user's choice.
     */
    private static final int LINECHART_MODE_SHOW = 1;
    private static final int LINECHART_MODE_HIDE = 2;

    /**
     * Values held in mFragmentMode: download shows the progress bar, reading shows value, unit and
     * chart, and reading-message swaps the value for a message text.
     */
    public static final int FRAGMENT_MODE_DOWNLOAD = 1;
    public static final int FRAGMENT_MODE_READING = 2;
    public static final int FRAGMENT_MODE_READING_MESSAGE = 3;

    /**
     * DecimalFormat patterns indexed by mPlotScale (0..6, from findNumberScale), so this array
     * must match NUMBER_SCALE in length. Scale 0 (|value| up to 0.1) gets three decimals, and
     * scales 5 and 6 (above 100) get none.
     */
    private static final String[] SCALE_TO_FORMAT = {
            "0.000;-0.000",
            "0.00;-0.00",
            "0.0;-0.0",
            "0.0;-0.0",
            "0.0;-0.0",
            "0;-0",
            "0;-0"
    };

    /**
     * THD is shown with one decimal after conversion to percent, and harmonic orders on the x axis
     * as whole numbers.
     */
    private static final String THD_FORMAT = "0.0;-0.0";
    private static final String HARMONICS_ORDER_FORMAT = "0;-0";

    /**
     * Decade thresholds searched by findNumberScale and used as rounding steps and margins in
     * setSuitableLineChartYRange.
     */
    private static final float[] NUMBER_SCALE = {0.01f, 0.1f, 1.0f, 10.0f, 100.0f, 1000.0f, 10000.0f};
    private static final String PNG_FILE_NAME_FORMAT = "%s_%s.png";

    /**
     * Menu entries in createFragmentMenu are paired one-to-one with these actions, so the clicked
     * position picks the action.
     */
    private enum MENU_ACTION {
        STOP_DOWNLOADING,
        SHOW_LINE_CHART,
        RENAME_DMM,
        RENAME_BLE_MODULE,
        DOWNLOAD_DATA_LOG,
        DOWNLOAD_AUTO_SAVE,
        START_TO_RECORD,
        STOP_RECORDING,
        SHARE,
        DISCONNECT
    }

    /**
     * Callbacks from this fragment to its controller.
     */
    public interface OnDMMFragmentInteractionListener {
        void stopGettingReading(String Address);
        void disconnectDMM(String Address);
        void checkDeviceAvailable(String Address);
        void stopDownloading(String Address);
        void startDownloadDataLog(String Address, String UserDefinedName);
        /**
         * From this fragment DownloadType is always APPAProtocol.RECORDING_TYPE_MEMORY_LOG.
         */
        void startDownloadAutoSave(String Address, String UserDefinedName, int DownloadType);
        void stopRecording(String Address);
        void startToRecord(String Address, String UserDefinedName);
        void updateInstrumentName(String Address, String InstrumentName);
        void setBluetoothDeviceName(String Address, String BluetoothName);
    }

    /**
     * Set by newInstance, replaced in onCreateView from MainActivity's controller so it is valid
     * again after recreation, and cleared in onDetach.
     */
    private OnDMMFragmentInteractionListener mListener = null;
    private String mBTAddress, mDeviceName;
    /**
     * The Plot pair are the y-axis label bounds. mMaxY and mMinY are the hysteresis reference
     * points that setSuitableLineChartYRange compares new extremes against.
     */
    private float mMaxPlotY, mMinPlotY, mMaxY, mMinY;
    /**
     * mFunctionIndex and mUnitIndex remember the last charted reading's function and unit.
     * mPlotScale indexes SCALE_TO_FORMAT and NUMBER_SCALE.
     */
    private int mFunctionIndex, mScaleIndex, mUnitIndex, mPlotScale, mLineChartRefreshSpeed;
    private boolean mRecording, mLineChartShown;
    private int mModelID, mFragmentMode;
    private FrameLayout mChartLayout;
    /**
     * Copy of the latest reading. resetLineChart seeds the series with its value, and
     * setMainReading compares its function index to detect a function change.
     */
    private ReadingInfo mMainReading;

    /**
     * Parallel x and y values for the chart window. In reading mode x runs 0..N; after
     * setHarmonics it holds orders 1..count.
     */
    private final ArrayList<Float> mXSeries = new ArrayList<>();
    private final ArrayList<Float> mYSeries = new ArrayList<>();

    private LineChart mLineChart;

    /**
     * Sets only display defaults; address, name, listener and plot bounds come from newInstance or
     * the saved Bundle.
     */
    public DMMFragment() {
        // Required empty public constructor
        mMainReading = new ReadingInfo();
        mLineChartShown = true;
        mFragmentMode = FRAGMENT_MODE_READING;
        mRecording = false;
        mLineChartRefreshSpeed = 1;
    }

    /**
     * Starts with plot range 0..1 and plot scale 0. Function and unit indexes start at -1, the
     * same no-function marker setHarmonics sets. ShowDownloadUI selects the download layout for
     * the first display.
     */
    public static DMMFragment newInstance(String DeviceAddress,
                                          String DeviceName,
                                          OnDMMFragmentInteractionListener Listener,
                                          int LineChartRefreshSpeed,
                                          boolean ShowDownloadUI) {
        DMMFragment fragment = new DMMFragment();
        fragment.mBTAddress = DeviceAddress;
        fragment.mDeviceName = DeviceName;
        fragment.mModelID = 0;
        fragment.mMaxPlotY = 1.0f;
        fragment.mMinPlotY = 0.0f;
        fragment.mMaxY = 1.0f;
        fragment.mMinY = 0.0f;
        fragment.mPlotScale = 0;
        fragment.mFunctionIndex = -1;
        fragment.mScaleIndex = 3;
        fragment.mUnitIndex = -1;
        fragment.mListener = Listener;
        fragment.mLineChartRefreshSpeed = LineChartRefreshSpeed;
        fragment.mFragmentMode = ShowDownloadUI ? FRAGMENT_MODE_DOWNLOAD : FRAGMENT_MODE_READING;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its listener and series, across configuration changes; the
        // Bundle restore in onCreateView covers recreation after the process is gone.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Refreshes the listener from the host so a retained or recreated fragment talks to the
        // current controller. The cast assumes MainActivity is the host.
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            mListener = mainActivity.getDMM_FragController();
        }

        // Restore runs before inflation so the label setup below uses the saved plot range and
        // scale.
        if (savedInstanceState != null) {
            mMaxPlotY = savedInstanceState.getFloat(VAR_MAX_PLOT_Y);
            mMinPlotY = savedInstanceState.getFloat(VAR_MIN_PLOT_Y);
            mMaxY = savedInstanceState.getFloat(VAR_MAX_Y);
            mMinY = savedInstanceState.getFloat(VAR_MIN_Y);
            mPlotScale = savedInstanceState.getInt(VAR_PLOT_SCALE);
            mScaleIndex = savedInstanceState.getInt(VAR_SCALE_INDEX);
            mModelID = savedInstanceState.getInt(VAR_MODEL_ID);
            mRecording = savedInstanceState.getBoolean(VAR_RECORDING);
            mBTAddress = savedInstanceState.getString(VAR_ADDRESS);
            mDeviceName = savedInstanceState.getString(VAR_NAME);
            // VAR_DOWNLOAD_MODE holds the whole mFragmentMode value, not only a download flag.
            mFragmentMode = savedInstanceState.getInt(VAR_DOWNLOAD_MODE);
            mLineChartShown = savedInstanceState.getBoolean(VAR_LINE_CHART_SHOWN);
            mLineChartRefreshSpeed = savedInstanceState.getInt(VAR_LINE_CHART_REFRESH_SPEED);

            float[] YSeries = savedInstanceState.getFloatArray(VAR_Y_SERIES);
            float[] XSeries = savedInstanceState.getFloatArray(VAR_X_SERIES);

            mYSeries.clear();
            mXSeries.clear();

            // The series are refilled only when both arrays are present; otherwise they stay empty
            // after the clear above.
            if ((YSeries != null) && (XSeries != null)) {
                // use for loop to convert float[] to ArrayList<Float>
                for (float value : YSeries) {
                    mYSeries.add(value);
                }

                for (float value : XSeries) {
                    mXSeries.add(value);
                }
            }
        }

        if (inflater == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_dmm, container, false);

        ImageView imageView = view.findViewById(R.id.moreButton);
        imageView.setOnClickListener(v -> createFragmentMenu());

        // The icon follows mRecording right away, since a recording can still be running when the
        // view is recreated.
        view.findViewById(R.id.recordingImage).setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);

        mLineChart = view.findViewById(R.id.DMMchart);
        mChartLayout = view.findViewById(R.id.layout_line_chart);

        if (mainActivity != null) {
            mLineChart.setXTextSize(mainActivity.getResources().getDimension(R.dimen.linechart_x_label_size));
            mLineChart.setYTextSize(mainActivity.getResources().getDimension(R.dimen.linechart_y_label_size));
        }

        mLineChart.showXLabel(false);

        mLineChart.setXLabel(0.0f,
                LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed],
                LINE_CHART_X_LABEL_AMOUNT,
                new DecimalFormat("0"));

        mLineChart.setYLabel(mMinPlotY,
                mMaxPlotY,
                LINE_CHART_Y_LABEL_AMOUNT,
                new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));

        // Only a fresh start seeds the window; after a restore the saved series are kept.
        if (savedInstanceState == null) {
            resetLineChart();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pushes the stored name to the title view, which exists only from this point on.
        setDeviceName(mDeviceName);

        // switchFragmentMode needs getView(), so the layout for the stored mode is applied here
        // rather than in onCreateView.
        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
        }
        else {
            switchFragmentMode(FRAGMENT_MODE_READING);

            if (savedInstanceState == null) {
                resetLineChart();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dialog callbacks that check for null then skip listener calls after detaching.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.checkDeviceAvailable(mBTAddress);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putFloat(VAR_MAX_PLOT_Y, mMaxPlotY);
        savedInstanceState.putFloat(VAR_MIN_PLOT_Y, mMinPlotY);
        savedInstanceState.putInt(VAR_SCALE_INDEX, mScaleIndex);
        savedInstanceState.putInt(VAR_MODEL_ID, mModelID);
        savedInstanceState.putBoolean(VAR_RECORDING, mRecording);
        savedInstanceState.putString(VAR_ADDRESS, mBTAddress);
        savedInstanceState.putString(VAR_NAME, mDeviceName);
        savedInstanceState.putInt(VAR_DOWNLOAD_MODE, mFragmentMode);
        savedInstanceState.putBoolean(VAR_LINE_CHART_SHOWN, mLineChartShown);
        savedInstanceState.putInt(VAR_LINE_CHART_REFRESH_SPEED, mLineChartRefreshSpeed);
        savedInstanceState.putInt(VAR_PLOT_SCALE, mPlotScale);
        savedInstanceState.putFloat(VAR_MAX_Y, mMaxY);
        savedInstanceState.putFloat(VAR_MIN_Y, mMinY);

        // use for loop to convert ArrayList<Float> to float[]
        float[] YSeries = new float[mYSeries.size()];
        for (int i = 0; i < mYSeries.size(); i++) {
            YSeries[i] = mYSeries.get(i);
        }
        savedInstanceState.putFloatArray(VAR_Y_SERIES, YSeries);

        float[] XSeries = new float[mXSeries.size()];
        for (int i = 0; i < mXSeries.size(); i++) {
            XSeries[i] = mXSeries.get(i);
        }
        savedInstanceState.putFloatArray(VAR_X_SERIES, XSeries);
    }

    // create the popup-menu of the fragment
    private void createFragmentMenu() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // ItemList and ActionList must grow together, because the dialog reports the clicked
        // position and that position indexes ActionList.
        ArrayList<String> ItemList = new ArrayList<>();
        ArrayList<MENU_ACTION> ActionList = new ArrayList<>();

        // Download mode offers only stop-downloading plus disconnect; message mode gets disconnect
        // alone.
        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            ItemList.add(getString(R.string.stop_downloading));
            ActionList.add(MENU_ACTION.STOP_DOWNLOADING);
        }
        else if (mFragmentMode == FRAGMENT_MODE_READING) {
            if (!mRecording) {
                ItemList.add(getString(R.string.start_to_record));
                ActionList.add(MENU_ACTION.START_TO_RECORD);
            }
            else {
                ItemList.add(getString(R.string.stop_recording));
                ActionList.add(MENU_ACTION.STOP_RECORDING);
            }

            // Download entries appear only while not recording, and only for models outside the
            // lists below.
            if (!mRecording) {
                // models without auto-save download
                if ((mModelID != APPAProtocol.MODELID_APPA_AP0011) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0012) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0013) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0021) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0022) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0023) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0024) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0025) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0031) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0032) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP004) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP006) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0112) &&
                        (mModelID != APPAProtocol.MODELID_KPS_DC5001A) &&
                        (mModelID != APPAProtocol.MODELID_KPS_DC5001B)) {
                    ItemList.add(getString(R.string.download_auto_save));
                    ActionList.add(MENU_ACTION.DOWNLOAD_AUTO_SAVE);
                }

                // models without data log download
                if ((mModelID != APPAProtocol.MODELID_APPA_AP0031) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0032) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP004) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP006) &&
                        (mModelID != APPAProtocol.MODELID_APPA_AP0112) &&
                        (mModelID != APPAProtocol.MODELID_KPS_DC5001A) &&
                        (mModelID != APPAProtocol.MODELID_KPS_DC5001B)) {
                    ItemList.add(getString(R.string.download_data_log));
                    ActionList.add(MENU_ACTION.DOWNLOAD_DATA_LOG);
                }
            }

            ItemList.add(getString(R.string.share_screen_section));
            ActionList.add(MENU_ACTION.SHARE);

            // The label follows whether the chart view is on screen now, but either label maps to
            // the single toggle action.
            if (mLineChart.isShown()) {
                ItemList.add(getString(R.string.hide_line_chart));
            }
            else ItemList.add(getString(R.string.show_line_chart));
            ActionList.add(MENU_ACTION.SHOW_LINE_CHART);

            ItemList.add(getString(R.string.rename));
            ActionList.add(MENU_ACTION.RENAME_DMM);
        }

        ItemList.add(getString(R.string.disconnect));
        ActionList.add(MENU_ACTION.DISCONNECT);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(ItemList.toArray(new String[0]), (dialog, which) -> {
            switch (ActionList.get(which)) {
                case DISCONNECT: {
                    // While the app is recording, disconnecting asks for confirmation first;
                    // Cancel does nothing.
                    if (mRecording) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage(activity.getString(R.string.disconnect_warning_record_by_app))
                                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mListener.disconnectDMM(mBTAddress);
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.cancel), null)
                                .show();
                    }
                    else {
                        mListener.disconnectDMM(mBTAddress);
                    }
                    break;
                }
                case RENAME_DMM:
                    renameDMM();
                    break;
                case RENAME_BLE_MODULE:
                    changeHardwareBluetoothName();
                    break;
                case SHARE:
                    shareView();
                    break;
                case SHOW_LINE_CHART:
                    toggleLineChart(LINECHART_MODE_TOGGLE);
                    break;
                case STOP_RECORDING:
                    stopRecording();
                    break;
                case START_TO_RECORD: {
                    startToRecord();
                    break;
                }
                case STOP_DOWNLOADING: {
                    if (mListener != null) mListener.stopDownloading(mBTAddress);
                    break;
                }
                case DOWNLOAD_AUTO_SAVE: {
                    // Download requests pass the current display name as the user-defined name.
                    if (mListener != null) mListener.startDownloadAutoSave(mBTAddress, mDeviceName, APPAProtocol.RECORDING_TYPE_MEMORY_LOG);
                    break;
                }
                case DOWNLOAD_DATA_LOG: {
                    if (mListener != null) mListener.startDownloadDataLog(mBTAddress, mDeviceName);
                    break;
                }
                default:
                    break;
            }
        });

        builder.show();
    }

    private void shareView() {
        // Nothing is shared while the fragment is in download mode.
        if (isDownloadMode()) {
            return;
        }

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The timestamp pattern and locale come from SystemReference, so repeated shares get
        // distinct names as long as the pattern changes with time.
        String TimeStamp = new SimpleDateFormat(SystemReference.SQLITE_FILENAME_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE)
                .format(new Date());

        // The device name has file-name-hostile characters (\ / : * ? " < > |) replaced by
        // underscores, e.g. "DMM:1" becomes "DMM_1_<timestamp>.png".
        String PictureName = String.format(PNG_FILE_NAME_FORMAT,
                mDeviceName.replaceAll("[\\\\/:*?\"<>|]", "_"), TimeStamp);

        // The image goes to the app cache directory, and a same-named leftover file is deleted
        // first so createNewFile below can succeed.
        String Filename = activity.getCacheDir() + File.separator + PictureName;
        File file = new File(Filename);

        if (file.exists()) {
            file.delete();
        }

        try {
            View CurrentView = getView();
            if (CurrentView == null) {
                return;
            }

            // The bitmap matches the fragment's view size; a view not yet laid out has width or
            // height 0, for which Bitmap.createBitmap throws IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(CurrentView.getWidth(),
                    CurrentView.getHeight(),
                    Bitmap.Config.ARGB_8888);

            // A new bitmap is transparent, so a plain root background colour is painted first.
            // Other drawable types leave the backdrop transparent.
            Drawable drawable = CurrentView.getRootView().getBackground();

            if (drawable instanceof ColorDrawable) {
                int bgColor = ((ColorDrawable)drawable).getColor();
                bitmap.eraseColor(bgColor);
            }

            final Canvas canvas = new Canvas(bitmap);
            CurrentView.draw(canvas);

            if (file.createNewFile()) {
                FileOutputStream outputStream = new FileOutputStream(file);

                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/png");
            // The URI carries only PictureName, encoded so "#" or "%" stay in it, so it has to
            // match the file name written to the cache directory above.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://"
                    + SystemReference.getProviderAuthority() + "/" + Uri.encode(PictureName)));
            intent.putExtra(Intent.EXTRA_SUBJECT, PictureName);
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    // rename the DMM name
    private void renameDMM() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        final EditText edittext = new EditText(activity);
        edittext.setSingleLine();
        edittext.setText(mDeviceName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(mDeviceName)
                .setMessage(activity.getString(R.string.rename_instrument))
                .setView(edittext)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    // The title shows the full input, including any trailing marks.
                    setDeviceName(edittext.getText().toString());

                    if (mListener != null) {
                        String InputString = edittext.getText().toString();

                        // a trailing "!!!" renames the Bluetooth module itself
                        if (InputString.length() > 3) {
                            if (InputString.endsWith("!!!")) {
                                mListener.setBluetoothDeviceName(mBTAddress,
                                        InputString.substring(0, InputString.length() - 3));
                                return;
                            }
                        }
                        mListener.updateInstrumentName(mBTAddress, InputString);
                    }
                });

        builder.show();
    }


    private void changeHardwareBluetoothName() {

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        final EditText edittext = new EditText(activity);
        edittext.setSingleLine();
        // Starts from a fixed default text. OK sends the typed text both to the title and, as the
        // module name, to the controller.
        edittext.setText("APPA 506B");

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(mDeviceName)
                .setMessage(activity.getString(R.string.rename_instrument))
                .setView(edittext)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    setDeviceName(edittext.getText().toString());

                    if (mListener != null) {
                        mListener.setBluetoothDeviceName(mBTAddress, edittext.getText().toString());
                    }
                });
        alert.show();
    }

    /**
     * Returns early while the chart layout has no layout params. Hiding collapses the layout to
     * WRAP_CONTENT. Showing sets the fixed linechart_height dimension, and only while attached.
     */
    void toggleLineChart(int mode) {
        ViewGroup.LayoutParams params = mChartLayout.getLayoutParams();

        if (params == null) {
            return;
        }

        // Example: TOGGLE with mLineChartShown true hides and stores false, while HIDE hides but
        // leaves mLineChartShown as it was, so switchFragmentMode can restore the user's choice
        // later.
        if (((mode == LINECHART_MODE_TOGGLE) && mLineChartShown) || (mode == LINECHART_MODE_HIDE)) {
            mChartLayout.setVisibility(View.GONE);
            mLineChart.setVisibility(View.GONE);

            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mChartLayout.setLayoutParams(params);
            if (mode == LINECHART_MODE_TOGGLE) {
                mLineChartShown = false;
            }
        }
        else if ((mode == LINECHART_MODE_TOGGLE) || (mode == LINECHART_MODE_SHOW)) {
            mChartLayout.setVisibility(View.VISIBLE);
            mLineChart.setVisibility(View.VISIBLE);

            Activity activity = getActivity();

            if (activity != null) {
                params.height = (int) activity.getResources().getDimension(R.dimen.linechart_height);

                mChartLayout.setLayoutParams(params);
            }

            if (mode == LINECHART_MODE_TOGGLE) {
                mLineChartShown = true;
            }
        }
    }

    private void startToRecord() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        final EditText edittext = new EditText(activity);
        edittext.setSingleLine();
        // The suggested recording name is the device name, a dash and a localized suffix.
        edittext.setText(mDeviceName + "-" + activity.getString(R.string.recorded_by_app));

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(mDeviceName)
                .setMessage(activity.getString(R.string.enter_recording_name))
                .setView(edittext)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    // Recording state and icon change only when a listener is present to take the
                    // request.
                    if (mListener != null) {
                        mListener.startToRecord(mBTAddress, edittext.getText().toString());
                        setRecordingMode(true);
                        setRecordingImageVisibility(View.VISIBLE);
                    }
                });
        alert.show();
    }

    /**
     * Does nothing unless recording. setMainReading also calls it on a function change, and
     * setHarmonics calls it before showing harmonics.
     */
    void stopRecording() {
        if (!mRecording) {
            return;
        }

        if (mListener != null) {
            mListener.stopRecording(mBTAddress);
            setRecordingMode(false);
            setRecordingImageVisibility(View.INVISIBLE);
        }
    }

    void setRecordingMode(boolean isRecord) {
        mRecording = isRecord;
    }

    /**
     * Ignored while detached or before the view exists; onCreateView then sets the icon from
     * mRecording.
     */
    void setRecordingImageVisibility(int Visibility) {
        if ((getActivity() == null) || (getView() == null)) {
            return;
        }

        View icon_recording = getView().findViewById(R.id.recordingImage);
        icon_recording.setVisibility(Visibility);
    }

    /**
     * Needs mLineChart, so it works only after onCreateView. Seeds a flat window of
     * LINE_CHART_REFRESH_AMOUNT[speed] + 1 points, all equal to the current reading, e.g. speed 2
     * gives 31 points at x = 0..30.
     */
    private void resetLineChart() {
        mLineChart.setXLabel(0.0f,
                LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed],
                LINE_CHART_X_LABEL_AMOUNT,
                new DecimalFormat("0"));

        mLineChart.setYLabel(mMinPlotY,
                mMaxPlotY,
                LINE_CHART_Y_LABEL_AMOUNT,
                new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));

        mXSeries.clear();
        mYSeries.clear();

        for (int i = 0; i < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; i++) {
            mXSeries.add((float)i);
            mYSeries.add(mMainReading.getFloatReading());
        }
    }

    /**
     * A new speed changes the window length, so the series and x labels are rebuilt.
     */
    void setLineChartRefreshSpeed(int RefreshSpeed) {
        mLineChartRefreshSpeed = RefreshSpeed;
        resetLineChart();
    }

    public final ReadingInfo getMainReading() {
        return mMainReading;
    }

    boolean isDownloadMode() {
        return (mFragmentMode == FRAGMENT_MODE_DOWNLOAD);
    }

    /**
     * Returns without storing NewMode if the view or activity is missing, so a call before the
     * view exists changes nothing.
     */
    void switchFragmentMode(int NewMode) {
        View view = getView();
        Activity activity = getActivity();

        if ((view == null) || (activity == null)) {
            return;
        }

        ProgressBar downloadProgressBar = view.findViewById(R.id.downloadProgressBar);
        TextView textView_MainFunction = view.findViewById(R.id.textView_MainFunction);
        TextView textView_MainReading = view.findViewById(R.id.textView_MainReading);
        TextView textView_MainUnit = view.findViewById(R.id.textView_MainUnit);
        TextView textView_download_title = view.findViewById(R.id.textView_download_title);
        TextView textView_message = view.findViewById(R.id.textView_Message);
        FrameLayout layout_Message = view.findViewById(R.id.layout_message);

        if ((NewMode == FRAGMENT_MODE_READING) || (NewMode == FRAGMENT_MODE_READING_MESSAGE)) {
            // Reading modes bring the chart back to the user's last toggle state.
            if (mLineChartShown) {
                toggleLineChart(LINECHART_MODE_SHOW);
            }
            else toggleLineChart(LINECHART_MODE_HIDE);

            textView_download_title.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
            setDownloadMsg("");

            textView_MainFunction.setVisibility(View.VISIBLE);

            // message mode
            if (NewMode == FRAGMENT_MODE_READING_MESSAGE) {
                layout_Message.setVisibility(View.VISIBLE);
                textView_message.setVisibility(View.VISIBLE);

                textView_MainReading.setVisibility(View.INVISIBLE);
                textView_MainUnit.setVisibility(View.INVISIBLE);

                // Message mode uses INVISIBLE for value, unit and chart so they keep their space,
                // and the chart layout keeps its height.
                mLineChart.setVisibility(View.INVISIBLE);
            }
            else {
                layout_Message.setVisibility(View.GONE);
                textView_message.setVisibility(View.GONE);

                textView_MainReading.setVisibility(View.VISIBLE);
                textView_MainUnit.setVisibility(View.VISIBLE);
            }
        }
        else if (NewMode == FRAGMENT_MODE_DOWNLOAD) {
            // Download hides the chart without touching mLineChartShown, and resets the bar to 0
            // of 100 until setDownloadProgress supplies real totals.
            toggleLineChart(LINECHART_MODE_HIDE);

            textView_download_title.setVisibility(View.VISIBLE);
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(0);
            setDownloadMsg(activity.getString(R.string.prepare_to_download));
            downloadProgressBar.setVisibility(View.VISIBLE);

            textView_MainReading.setVisibility(View.GONE);
            textView_MainUnit.setVisibility(View.GONE);
            textView_MainFunction.setVisibility(View.GONE);
            layout_Message.setVisibility(View.GONE);
            textView_message.setVisibility(View.GONE);
        }

        mFragmentMode = NewMode;
    }

    /**
     * The name is stored even without a view; onViewCreated shows it later.
     */
    void setDeviceName(String Name) {
        mDeviceName = Name;

        View view = getView();

        if (view == null) {
            return;
        }

        TextView textView = view.findViewById(R.id.textView_DmmName);
        textView.setText(mDeviceName);
    }

    /**
     * The model ID decides which download entries createFragmentMenu offers.
     */
    void setDeviceModel(int ModelID) {
        mModelID = ModelID;
    }

    void setDownloadProgress(int TotalDataAmount, int CurrentParsedDataAmount) {
        View view = getView();

        if (view == null) {
            return;
        }

        // Example: total 400 and parsed 100 show the bar a quarter full.
        ProgressBar mProgressBar = view.findViewById(R.id.downloadProgressBar);
        mProgressBar.setMax(TotalDataAmount);
        mProgressBar.setProgress(CurrentParsedDataAmount);
    }

    /**
     * Ignores readings while detached. The reading is copied before the view check, so
     * getMainReading stays current even without a view.
     */
    void setMainReading(ReadingInfo ReadingData) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A change of function ends an ongoing recording before the new reading is stored.
        if (mRecording && (mMainReading.getFunctionIndex() != ReadingData.getFunctionIndex())) {
            stopRecording();
        }

        mMainReading = new ReadingInfo(ReadingData);

        View view = getView();
        if (view == null) {
            return;
        }

        TextView textView_MainReading = view.findViewById(R.id.textView_MainReading);
        TextView textView_MainFunction = view.findViewById(R.id.textView_MainFunction);
        TextView textView_MainUnit = view.findViewById(R.id.textView_MainUnit);

        // Reading type 21 shows only its type text and clears function and unit.
        if (ReadingData.getReadingType() == 21) {
            textView_MainReading.setText(ReadingData.getTypeString());
            textView_MainFunction.setText("");
            textView_MainUnit.setText("");
        }
        else {
            textView_MainFunction.setText(ReadingData.getFunctionString(activity));

            String ReadingString = ReadingData.getReadingString(activity);

            // Error readings switch to message mode through setErrorMsg, while a normal reading
            // switches back to plain reading mode if needed.
            if (ReadingData.isReadingErrMsg()) {
                setErrorMsg(ReadingString);
            }
            else {
                if (mFragmentMode != FRAGMENT_MODE_READING) switchFragmentMode(FRAGMENT_MODE_READING);

                textView_MainReading.setText(ReadingString);
                textView_MainUnit.setText(ReadingData.getUnitString(activity));
            }
        }

        if (ReadingData.isReadingAvailable()) {
            // Same function and unit: the window slides by dropping the oldest y and appending the
            // new one, and x stays 0..N. Labels are redrawn only when the hysteresis fit moved a
            // bound.
            if ((mFunctionIndex == ReadingData.getFunctionIndex()) && (mUnitIndex == ReadingData.getUnitIndex())) {
                mYSeries.remove(0);
                mYSeries.add(ReadingData.getFloatReading());

                if (setSuitableLineChartYRange(false)) {
                    mScaleIndex = ReadingData.getScaleIndex();

                    mLineChart.setYLabel(mMinPlotY,
                            mMaxPlotY,
                            LINE_CHART_Y_LABEL_AMOUNT,
                            new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                }
            }
            else {
                // Function or unit changed: the whole window is refilled with the new value and
                // the y range is refit by force.
                mFunctionIndex = ReadingData.getFunctionIndex();

                mYSeries.clear();
                mXSeries.clear();

                // Both series are rebuilt, so x values left by a harmonics display go too.
                for (float XLabel = 0.0f; XLabel < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; XLabel++) {
                    mXSeries.add(XLabel);
                    mYSeries.add(ReadingData.getFloatReading());
                }

                mScaleIndex = ReadingData.getScaleIndex();

                setSuitableLineChartYRange(true);

                mLineChart.setYLabel(mMinPlotY,
                        mMaxPlotY,
                        LINE_CHART_Y_LABEL_AMOUNT,
                        new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
            }

            // Stored after both branches, so the next reading is compared against this one's unit.
            mUnitIndex = ReadingData.getUnitIndex();
        }
    }

    /**
     * Acts only in plain reading mode. Harmonics needs at least one value, since the range fit
     * reads its first element.
     */
    void setHarmonics(float THD, float[] Harmonics) {
        if (mFragmentMode != FRAGMENT_MODE_READING) {
            return;
        }

        if (getActivity() == null) return;

        if (mRecording) {
            stopRecording();
        }

        View view = getView();

        if (view == null) {
            return;
        }

        TextView textView_MainReading = view.findViewById(R.id.textView_MainReading);
        TextView textView_MainFunction = view.findViewById(R.id.textView_MainFunction);
        TextView textView_MainUnit = view.findViewById(R.id.textView_MainUnit);

        DecimalFormat df = new DecimalFormat(THD_FORMAT);
        // THD arrives as a fraction and is shown as a percent, e.g. 0.0523 becomes "5.2".
        textView_MainReading.setText(df.format(THD * 100.0f));
        textView_MainFunction.setText("Harmonics");
        textView_MainUnit.setText("%");
        textView_MainUnit.setVisibility(View.VISIBLE);

        mXSeries.clear();
        mYSeries.clear();
        // The next reading then refills the series instead of sliding onto the harmonics.
        mFunctionIndex = -1;

        // Orders start at 1: index 0 becomes x = 1, and each harmonic fraction becomes a percent.
        for (int index = 0; index < Harmonics.length; index++) {
            mXSeries.add((float)index + 1.0f);
            mYSeries.add(Harmonics[index] * 100.0f);
        }

        setSuitableLineChartYRange(true);

        // re-set the x-label
        mLineChart.setXLabel(1.0f,
                (float)Harmonics.length,
                Harmonics.length / 2,
                new DecimalFormat(HARMONICS_ORDER_FORMAT));

        mLineChart.setYLabel(mMinPlotY,
                mMaxPlotY,
                LINE_CHART_Y_LABEL_AMOUNT,
                new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
    }

    void setDownloadMsg(String message) {
        View view = getView();
        if (view == null) return;

        TextView textView = view.findViewById(R.id.textView_download_title);
        textView.setText(message);
    }

    /**
     * Switches to message mode once; later messages only replace the text.
     */
    void setErrorMsg(String message) {
        View view = getView();

        if (view == null) {
            return;
        }

        if (mFragmentMode != FRAGMENT_MODE_READING_MESSAGE) {
            switchFragmentMode(FRAGMENT_MODE_READING_MESSAGE);
        }

        TextView textView_message = view.findViewById(R.id.textView_Message);
        textView_message.setText(message);
    }

    /**
     * Maps |Number| to the index i with NUMBER_SCALE[i] < |Number| <= NUMBER_SCALE[i+1]; anything
     * up to 0.1 gives 0 and anything above 10000 gives 6. Example: 5 is above 0.1 and 1 and fits
     * under 10 at index 3, so 2 is returned.
     */
    private int findNumberScale(float Number) {
        Number = Math.abs(Number);

        for (int Index = 1; Index < NUMBER_SCALE.length; Index++) {
            if (Number <= NUMBER_SCALE[Index]) {
                return Index - 1;
            }
        }

        return NUMBER_SCALE.length - 1;
    }

    /**
     * Fits the y-axis to mYSeries with hysteresis so the axis does not jump on every sample.
     * YMax ends up as the largest value and YMin as the smallest. mYSeries
     * must hold at least one value, or get(0) throws IndexOutOfBoundsException. Returns true when
     * either bound was recomputed, so the caller knows to redraw the y labels.
     */
    private boolean setSuitableLineChartYRange(boolean IsForceAdjusted) {
        boolean AdjustYAxis = false;
        float YMax = mYSeries.get(0);
        float YMin = mYSeries.get(0);

        for(float item : mYSeries) {
            if (YMax < item) {
                YMax = item;
            }

            if (YMin > item) {
                YMin = item;
            }
        }

        int MaxScaleIndex = findNumberScale(YMax);
        int MinScaleIndex = findNumberScale(YMin);

        // The larger magnitude decides the scale; TempIndex is one decade finer and sets the
        // rounding step.
        mPlotScale = Math.max(MaxScaleIndex, MinScaleIndex);
        int TempIndex = (mPlotScale == 0) ? 0 : mPlotScale - 1;

        // Worked example, forced, all samples 5.0: scale 2, step 0.1, so mMaxPlotY is about
        // (50+1)*0.1 = 5.1, mMaxY 5.6, and the axis top 6.1. Later the top is refit only when the
        // maximum falls below 4.6 or rises above 5.55.
        if (IsForceAdjusted ||
                (YMax < mMaxY - NUMBER_SCALE[mPlotScale]) ||
                (YMax > mMaxY - NUMBER_SCALE[mPlotScale] / 20.0f)) {

            mMaxPlotY = (float)(Math.ceil(YMax / NUMBER_SCALE[TempIndex]) + 1) * NUMBER_SCALE[TempIndex];
            mMaxY = mMaxPlotY + NUMBER_SCALE[mPlotScale] / 2.0f;
            mMaxPlotY += NUMBER_SCALE[mPlotScale];

            AdjustYAxis = true;
        }

        // Same example for the bottom: mMinPlotY is about (50-1)*0.1 = 4.9, mMinY 4.4, and the
        // axis bottom 3.9. It is refit only if the minimum rises above 5.4 or drops below 4.45.
        if (IsForceAdjusted ||
                (YMin > mMinY + NUMBER_SCALE[mPlotScale]) ||
                (YMin < mMinY + NUMBER_SCALE[mPlotScale] / 20.0f)) {

            mMinPlotY = (float)(Math.ceil(YMin / NUMBER_SCALE[TempIndex]) - 1) * NUMBER_SCALE[TempIndex];
            mMinY = mMinPlotY - NUMBER_SCALE[mPlotScale] / 2.0f;
            mMinPlotY -= NUMBER_SCALE[mPlotScale];

            AdjustYAxis = true;
        }

        return AdjustYAxis;
    }
}
