/*
 * Shows the stored recordings as a list whose rows give each recording's name, date and type, and
 * turns a tap on a row into a dialog of actions: show, share as CSV, rename and delete. Each
 * action is forwarded to the hosting RecordingActivity through
 * OnRecordListFragmentInteractionListener. Rename and delete also patch the adapter's own copy of
 * the list, so the rows change without a reload. The listener is only assigned in onResume, so
 * before the first resume the refresh, rename, delete and share paths do nothing. Row positions
 * index straight into the adapter's list, which updateRecordInformations clears and refills from
 * the listener.
 */
package com.sylavo.app.appaconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.sylavo.app.appaconnect.btdevice.APPADMMModule;

import java.text.DateFormat;
import java.util.ArrayList;

public class RecordListFragment extends Fragment
{
    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance RecordingActivity
     * fills in showRecords.
     */
    private RecordingActivityViewModel mRecordingViewModel;

    /**
     * The host activity, cast again on every resume; it stays null until the first onResume.
     */
    private OnRecordListFragmentInteractionListener mListener;

    private RecordListAdapter mRecordListAdapter;

    private ListView listView;

    /**
     * Dialog rows are mapped to these values by index in createListItemMenu, so that method, not
     * the declaration order here, decides which actions are offered and in what order.
     */
    private enum MENU_ACTION
    {
        SHOW_RECORDING,
        RENAME,
        SAVE_CSV_FILE,
        SHARE_CSV_FILE,
        DELETE
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mRecordingViewModel =
                new ViewModelProvider(getActivity()).get(RecordingActivityViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Created once per fragment instance and reused if the view is built again, so rows
        // already loaded are kept until the next refresh.
        if(mRecordListAdapter == null)
            mRecordListAdapter = new RecordListAdapter((RecordingActivity) getActivity());

        listView = getActivity().findViewById(R.id.recordlist_listView);
        listView.setAdapter(mRecordListAdapter);

        // The clicked position is the index into the adapter's list that every menu action later
        // uses.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                createListItemMenu(position);
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The host must be a RecordingActivity; any other activity makes this cast throw.
        // Reassigning here and then refreshing reloads the list each time the fragment comes back
        // to the foreground.
        mListener = (RecordingActivity) getActivity();

        updateRecordInformations();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the rows from the listener's current data; it is called on resume and by the
     * activity after all recordings are deleted.
     */
    public void updateRecordInformations()
    {
        if(mListener != null)
        {
            // Cleared before the fetch, so a null result from the listener leaves the list empty
            // rather than showing old rows.
            mRecordListAdapter.clear();

            ArrayList<RecordingInfo> recordInformations = mListener.getRecordInformations();

            if(recordInformations != null)
            {
                mRecordListAdapter.addRecordInfos(recordInformations);
            }

            // Needed after any change to the backing list; without it the ListView keeps drawing
            // the old rows.
            mRecordListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds parallel lists of labels and actions so the index the dialog reports maps straight to
     * an action. For example, tapping the third label, rename, gives which = 2, and
     * menuAction.get(2) is RENAME.
     */
    private void createListItemMenu(final int position)
    {
        final RecordingActivity activity = (RecordingActivity) getActivity();

        // getActivity() is null once the fragment is detached, and then no dialog is shown.
        if (activity != null)
        {
            ArrayList<String> menuLabels = new ArrayList<>();
            final ArrayList<MENU_ACTION> menuAction = new ArrayList<>();

            // show recording
            menuLabels.add(getString(R.string.show_recording));
            menuAction.add(MENU_ACTION.SHOW_RECORDING);

            // share CSV file
            menuLabels.add(getString(R.string.share_csv_file));
            menuAction.add(MENU_ACTION.SHARE_CSV_FILE);
            // rename
            menuLabels.add(getString(R.string.rename));
            menuAction.add(MENU_ACTION.RENAME);
            // delete item
            menuLabels.add(getString(R.string.delete));
            menuAction.add(MENU_ACTION.DELETE);


            final String[] menu_item_array = menuLabels.toArray(
                    new String[menuLabels.size()]);

            new AlertDialog.Builder(activity)
                    .setItems(menu_item_array, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // position was captured when the dialog was built, so the chosen
                            // action applies to the row that was tapped.
                            switch(menuAction.get(which))
                            {
                                case SHOW_RECORDING:
                                    showRecording(position);
                                    break;

                                case RENAME:
                                    renameRecording(position);
                                    break;

                                case SHARE_CSV_FILE:
                                    shareRecords_CSVfile(position);
                                    break;

                                case DELETE:
                                    removeRecord(position);
                                    break;

                                default:
                                    break;
                            }

                        }

                    })
                    .show();

        }
    }

    /**
     * Looks up the row's RecordingInfo and hands it to the activity, which loads its readings and
     * switches to the records view.
     */
    private void showRecording(int position)
    {
        RecordingInfo recordInfo = mRecordListAdapter.getRecord(position);

        RecordingActivity activity = (RecordingActivity) getActivity();
        if (activity != null)
        {
            activity.showRecords(recordInfo);
        }


    }

    /**
     * Asks for a new name in a single-line field pre-filled with the current one. On OK an empty
     * entry is ignored; otherwise the name is written through the listener by recording ID and
     * then copied into the adapter's entry, so the row shows it at once.
     */
    private void renameRecording(final int position)
    {

        final RecordingActivity activity = (RecordingActivity) getActivity();

        if(activity == null)
            return;



        final EditText input = new EditText(activity);
        input.setSingleLine();

        String originName = mRecordListAdapter.getRecord(position).mRecordingName;
        input.setText(originName);

        // show dialog and wait for getting file name from user's input
        new AlertDialog.Builder(activity)
                .setTitle(originName)
                .setMessage(activity.getString(R.string.rename_the_recording))
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The listener may be gone by the time the dialog is confirmed; then
                        // nothing is renamed.
                        if(mListener == null)
                            return;

                        String new_name = input.getText().toString();

                        if (new_name.equals(""))
                        {
                            // nothing happen
                            return;
                        }

                        mListener.renameRecord(
                                mRecordListAdapter.getRecord(position).mRecordingID, new_name);

                        mRecordListAdapter.renameRecord(position, new_name);
                        mRecordListAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    /**
     * Deletes from the store by recording ID first, then drops the row at the same position, which
     * shifts every later row up by one.
     */
    private void removeRecord(int position)
    {
        if(mListener != null)
        {
            mListener.removeRecord(mRecordListAdapter.getRecord(position).mRecordingID);
            // update table
            mRecordListAdapter.removeRecordInformation(position);
            mRecordListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes only the recording ID; the activity builds the CSV file and starts the share chooser.
     */
    private void shareRecords_CSVfile(int position)
    {
        if(mListener != null)
        {
            mListener.shareRecording_CSVfile(mRecordListAdapter.getRecord(position).mRecordingID);
        }
    }


    /**
     * Keeps its own list of RecordingInfo objects filled from the listener. Positions given to its
     * methods are not range-checked here, so an out-of-range position throws from ArrayList.
     */
    static class RecordListAdapter extends BaseAdapter
    {
        private final ArrayList<RecordingInfo> mRecordList;
        private final LayoutInflater mInflator;
        private final RecordingActivity mActivity;

        /**
         * The activity is kept only to be tested for null in getView; the inflater comes from its
         * system service.
         */
        RecordListAdapter(RecordingActivity activity)
        {
            super();
            mRecordList = new ArrayList<>();
            mActivity = activity;
            mInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addRecordInfos(ArrayList<RecordingInfo> list)
        {
            // Appends to what is already there, so callers clear first to avoid duplicate rows.
            mRecordList.addAll(list);
        }

        void removeRecordInformation(int position)
        {
            mRecordList.remove(position);
        }

        RecordingInfo getRecord(int position)
        {
            return mRecordList.get(position);
        }

        void renameRecord(int position, String new_name)
        {
            // Changes the RecordingInfo object in place; the store is not touched here.
            mRecordList.get(position).mRecordingName = new_name;
        }

        public void clear()
        {
            mRecordList.clear();
        }

        @Override
        public int getCount()
        {
            return mRecordList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mRecordList.get(i);
        }

        /**
         * The position itself serves as the ID, so IDs shift when rows are removed.
         */
        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Reuses a recycled row when one is passed in, taking its cached TextViews from the tag
         * instead of searching the layout again.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // General ListView optimization code.
            ViewHolder viewHolder;

            // Codes for ViewHolder Pattern
            if (view == null)
            {
                // Inflated without a parent, so the row root's layout parameters are not resolved
                // against the list here.
                view = mInflator.inflate(R.layout.list_item_record_info, null);
                viewHolder = new ViewHolder();
                viewHolder.recordName = view.findViewById(R.id.record_name);
                viewHolder.recordDate = view.findViewById(R.id.record_date);
                viewHolder.recordType = view.findViewById(R.id.record_type);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Formats the date in the device's default locale and date-time style.
            DateFormat df = DateFormat.getDateTimeInstance();
            RecordingInfo recordingInfo = mRecordList.get(i);

            viewHolder.recordName.setText(recordingInfo.mRecordingName);  // 1. name
            viewHolder.recordDate.setText(df.format(recordingInfo.mRecordingDate));  // 2. date
            // The type text comes from APPADMMModule.getRecordingTypeStringID for the stored
            // recording type.
            if(mActivity != null)  // 3. type
                viewHolder.recordType.setText(
                        APPADMMModule.getRecordingTypeStringID(recordingInfo.mRecordingType));

            return view;
        }
    }

    /**
     * Caches a row's three TextViews; it is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder
    {
        TextView recordDate;
        TextView recordName;
        TextView recordType;
    }


    /**
     * Callbacks the host activity implements. Recordings are addressed by their mRecordingID, and
     * getRecordInformations may return null.
     */
    public interface OnRecordListFragmentInteractionListener
    {
        ArrayList<RecordingInfo> getRecordInformations();

        void showRecords(RecordingInfo recordingInfo);

        void renameRecord(long id, String new_name);

        void removeRecord(long id);

        void shareRecording_CSVfile(long id);
    }
}
