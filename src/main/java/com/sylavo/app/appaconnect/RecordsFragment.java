/*
 * Shows the readings held by the activity-scoped RecordingActivityViewModel as a list, one row per
 * record set, with a time or number label followed by one text cell per reading. The fragment gets
 * the shared view model in onCreate, inflates its layout in onCreateView, and in onViewCreated
 * binds a RecordsAdapter to the activity's records list view. Row count, row items and cell text
 * are all read from the view model on each adapter call, so a redraw shows whatever the view model
 * holds at that moment.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RecordsFragment extends Fragment {

    /**
     * Obtained from requireActivity(), so every fragment of that activity asking for this class
     * gets the same instance.
     */
    private RecordingActivityViewModel mRecordingViewModel;
    private RecordsAdapter mRecordsAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate so the view model already exists when onViewCreated builds the adapter
        // that needs it.
        mRecordingViewModel = new ViewModelProvider(requireActivity()).get(RecordingActivityViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        return inflater.inflate(R.layout.fragment_records, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter lives in a field and is built once; when the fragment's view is re-created,
        // only the binding to the new list view is redone.
        if (mRecordsAdapter == null) {
            // The cast means this fragment can only be hosted by RecordingActivity; any other host
            // throws ClassCastException here.
            mRecordsAdapter = new RecordsAdapter((RecordingActivity) requireActivity(), mRecordingViewModel);
        }
        ((ListView) requireActivity().findViewById(R.id.records_listView)).setAdapter(mRecordsAdapter);
    }

    /**
     * Bridges the view model to a ListView: each position is a record set, and
     * getReading(position, i) for i from 0 to getReadingCountOfOneRecord() - 1 gives its columns.
     */
    static class RecordsAdapter extends BaseAdapter {
        private final ArrayList<ReadingInfo> mRecordList;
        private final LayoutInflater mInflator;
        private final RecordingActivity mActivity;
        private final RecordingActivityViewModel mRecordingViewModel;

        public RecordsAdapter(RecordingActivity activity, RecordingActivityViewModel recordingViewModel) {
            super();
            this.mRecordList = new ArrayList<>();
            this.mActivity = activity;
            this.mRecordingViewModel = recordingViewModel;
            this.mInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            this.mRecordList.clear();
        }

        @Override
        public int getCount() {
            // Read on every call rather than cached, so the count follows the view model's current
            // record sets.
            return this.mRecordingViewModel.getRecordSetAmount();
        }

        @Override
        public Object getItem(int position) {
            // A row's item is its first reading, read like getCount from the view model.
            return this.mRecordingViewModel.getReading(position, 0);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when record sets are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row's cells are built only when a new view is inflated and filled on every call;
            // recycled views reuse the TextViews kept in their ViewHolder.
            ViewHolder viewHolder;
            View view;
            int readingsCount;
            if (convertView == null) {
                View record = this.mInflator.inflate(R.layout.list_item_record_data_3_elements, null);
                viewHolder = new ViewHolder();
                viewHolder.records_timeOffset = record.findViewById(R.id.records_index);
                LinearLayout recordDataLayout = record.findViewById(R.id.record_data_layout);
                // The number of cells is fixed when the row is built, so the view model's reading
                // count must not grow while recycled rows exist, or the fill loop below indexes
                // past record_readings.
                readingsCount = this.mRecordingViewModel.getReadingCountOfOneRecord();
                for (int i = 0; i < readingsCount; i++) {
                    TextView readingTextView = new TextView(this.mActivity);
                    // WRAP_CONTENT width with weight 1 shares the row's leftover width evenly
                    // among the cells.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    params.gravity = Gravity.CENTER;
                    params.setMargins(5, 5, 5, 5);
                    readingTextView.setTextAppearance(R.style.APPATheme_TextAppearance_ListItem);
                    readingTextView.setLayoutParams(params);
                    readingTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    readingTextView.setId(View.generateViewId());
                    recordDataLayout.addView(readingTextView);
                    viewHolder.record_readings.add(readingTextView);
                }
                // Storing the holder as the tag lets the else branch recover the cells without
                // findViewById.
                record.setTag(viewHolder);
                view = record;
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // Three label cases, checked in order: absolute record time, elapsed offset, or a
            // 1-based row number.
            SimpleDateFormat formatter = new SimpleDateFormat(SystemReference.TIME_FORMAT, Locale.getDefault());
            if (this.mRecordingViewModel.isRecordTimeAvailable()) {
                String readableTime = formatter.format(this.mRecordingViewModel.getRecordTimeOfReading(position));
                viewHolder.records_timeOffset.setText(readableTime);
            } else if (this.mRecordingViewModel.isRecordIntervalAvailable()) {
                Calendar calendarTime = Calendar.getInstance();
                //set a dummy date so the formatter can parse
                calendarTime.set(2024,1,1,0,0,0);
                //add seconds to the date
                calendarTime.add(Calendar.SECOND, this.mRecordingViewModel.getTimeOffsetOfReading(position));
                String readableTime = formatter.format(calendarTime.getTime());
                viewHolder.records_timeOffset.setText(readableTime);
            } else {
                // Position 0 is labelled 1.
                viewHolder.records_timeOffset.setText(String.format(Locale.getDefault(),"%d", position+1));
            }
            // Re-read here because a recycled view skips the branch that set it above.
            readingsCount = this.mRecordingViewModel.getReadingCountOfOneRecord();
            for (int i = 0; i < readingsCount; i++) {
                ReadingInfo lReading = this.mRecordingViewModel.getReading(position, i);
                // The unit string is appended directly after the reading, with no separator.
                viewHolder.record_readings.get(i).setText(lReading.getReadingString(mActivity) + lReading.getUnitString(mActivity));
            }
            return view;
        }
    }

    /**
     * Per-row cache: index i of record_readings is the cell for reading i of the record set.
     */
    static class ViewHolder {
        TextView records_timeOffset;
        ArrayList<TextView> record_readings = new ArrayList<>();
    }
}
