/*
 * Holds the recording picked for display with its readings in one flat list, and from the
 * recording type decides how those readings group into records. A record is a run of
 * mReadingCountOfOneRecord consecutive readings, so getRecordSetAmount and getReading turn record
 * and reading indexes into flat positions. setSelectedRecording must be called before any getter
 * that reads mSelectedRecordingInfo, which is null until then.
 */
package com.sylavo.app.appaconnect;

import androidx.lifecycle.ViewModel;

import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecordingActivityViewModel extends ViewModel
{
    private RecordingInfo mSelectedRecordingInfo;
    /**
     * Final and refilled in place, so every holder keeps the same list object.
     */
    private final ArrayList<ReadingInfo> mReadings = new ArrayList<>();
    private boolean mIsRecordTimeAvailable = false;
    private boolean mIsRecordIntervalAvailable = false;
    private int mReadingCountOfOneRecord = 1;

    private SQLiteDAO mSQLiteDAO;

    /**
     * Copies the readings into its own cleared list, then recomputes the grouping settings for the
     * new recording type.
     */
    void setSelectedRecording(RecordingInfo recordingInfo, ArrayList<ReadingInfo> readings)
    {
        mSelectedRecordingInfo = recordingInfo;
        mReadings.clear()
        ;
        mReadings.addAll(readings);

        updateParameters();
    }

    /**
     * AP6001 output groups two readings per record, the three insulation types group three, and
     * every other type one. Only app-recorded and AP6001 types have record times, and only data
     * logs have an interval.
     */
    private void updateParameters()
    {
        switch (mSelectedRecordingInfo.mRecordingType)
        {
            // recorded by app
            case SQLiteDAO.RECORDING_TYPE_APP_RECORDED:
            case SQLiteDAO.RECORDING_TYPE_AP6001:
            case SQLiteDAO.RECORDING_TYPE_AP6001_OUTPUT:
                mIsRecordTimeAvailable = true;
                mIsRecordIntervalAvailable = false;
                if (mSelectedRecordingInfo.mRecordingType == SQLiteDAO.RECORDING_TYPE_AP6001_OUTPUT)
                    mReadingCountOfOneRecord = 2;
                else
                    mReadingCountOfOneRecord = 1;
                break;

            // data log
            case SQLiteDAO.RECORDING_TYPE_DMM_DATA_LOG:
                mIsRecordTimeAvailable = false;
                mIsRecordIntervalAvailable = true;
                mReadingCountOfOneRecord = 1;
                break;

            // auto save
            case SQLiteDAO.RECORDING_TYPE_DMM_MEMORY:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_RESISTANCE:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_PI:
            case SQLiteDAO.RECORDING_TYPE_INSULATION_DAR:
                mIsRecordTimeAvailable = false;
                mIsRecordIntervalAvailable = false;
                if (mSelectedRecordingInfo.mRecordingType == SQLiteDAO.RECORDING_TYPE_DMM_MEMORY)

                    mReadingCountOfOneRecord = 1;
                else
                    mReadingCountOfOneRecord = 3;
                break;

            default:
                mIsRecordTimeAvailable = false;
                mIsRecordIntervalAvailable = false;
                mReadingCountOfOneRecord = 1;
                break;
        }
    }

    public int getReadingCountOfOneRecord()
    {
        return mReadingCountOfOneRecord;
    }

    public boolean isRecordTimeAvailable()
    {
        return mIsRecordTimeAvailable;
    }

    public boolean isRecordIntervalAvailable()
    {
        return mIsRecordIntervalAvailable;
    }

    /**
     * Integer division drops an incomplete last record: 7 readings at 2 per record give 3 records.
     * The divisor is always 1, 2 or 3, never zero.
     */
    public int getRecordSetAmount()
    {
        return mReadings.size()/getReadingCountOfOneRecord();
    }

    /**
     * With 3 readings per record, record 2, reading 1 is flat index 2 * 3 + 1 = 7.
     */
    public ReadingInfo getReading(int recordIndex, int readingIndex)
    {
        return mReadings.get(recordIndex * getReadingCountOfOneRecord() + readingIndex);
    }

    /**
     * Adds recordIndex times the recording's time offset in seconds to its start date; with an
     * offset of 10, record 4 falls 40 seconds after the start.
     */
    public Date getRecordTimeOfReading(int recordIndex)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mSelectedRecordingInfo.mRecordingDate);
        cal.add(Calendar.SECOND, mSelectedRecordingInfo.mRecordingTimeOffset*recordIndex);

        return cal.getTime();
    }

    /**
     * The same product as getRecordTimeOfReading without the start date, for example 10 * 4 = 40.
     */
    public int getTimeOffsetOfReading(int index)
    {
        return mSelectedRecordingInfo.mRecordingTimeOffset * index;

    }
}
