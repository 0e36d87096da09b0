/*
 * Writes a recording's readings as CSV where consecutive readings form pairs, the first a voltage
 * and the second a current. Each row holds a row number, date, time, then the reading and unit of
 * both. A header comes first and also builds the row template. Each row advances a shared
 * calendar, started at the recording date, by the recording's time offset in seconds.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AP6001OutputCSVFileFormatter extends CSVFileFormatter {

	/**
	 * Seven quoted columns; the first formatting pass puts the separator between them and turns %%
	 * into %, leaving the slots for the second pass.
	 */
	public static final String CSV_DATA_LOG_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

    public static final String CSV_DATA_LOG_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

    protected ArrayList<ReadingInfo> mReadingArray;

    private final Calendar mRecordCalendar = Calendar.getInstance();
    
	private final DateFormat mLocaleDateFormat = DateFormat
            .getDateInstance(DateFormat.LONG, Locale.getDefault());
    
    private final DateFormat mLocaleTimeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * -1 means the title is pending. After that the index moves by two per row, and the end is
     * reached when fewer than two readings are left, so a lone last voltage makes no row.
     */
    protected int mDataIndex = -1;

    protected String mCSVColumnTitleFormat;
    protected String mCSVRowFormat;

    public AP6001OutputCSVFileFormatter(Context context, SQLiteDAO sqLiteDAO, RecordingInfo recordingInfo) {
        super(context, sqLiteDAO, recordingInfo);
        mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
        // An empty list becomes null, so hasNextContent returns false before any title.
        if (mReadingArray == null || mReadingArray.size() < 1) {
            mReadingArray = null;
        }
        mRecordCalendar.setTime(mRecordingInfo.mRecordingDate);
    }

    @Override
    public boolean hasNextContent() {
        if (mReadingArray == null) {
            return false;
        }
        // True while at least two readings remain from the index: with four readings it holds at
        // -1 (title), 0 and 2, and turns false at 4. With a single reading only the title is
        // produced.
        return mDataIndex < mReadingArray.size() - 1;
    }

    @Override
    public String getNextContent() {
        // check end of data
        if (mDataIndex >= mReadingArray.size() - 1) {
            return null;
        }

        // return title if first time
        if (mDataIndex == -1) {
            // Moving to 0 marks the title done; getTitle must run before any row because it sets
            // mCSVRowFormat.
            mDataIndex++;
            return getTitle();
        }

        // create next line
        final Date recordDate = new Date(mRecordCalendar.getTimeInMillis());
        mRecordCalendar.add(Calendar.SECOND, mRecordingInfo.mRecordingTimeOffset);
        
        // Vout
        final ReadingInfo voltageInfo = mReadingArray.get(mDataIndex++);
        // Iout
        final ReadingInfo currentInfo = mReadingArray.get(mDataIndex++);
        
        // After the two increments the index is even, so halving gives a 1-based row number: the
        // first pair leaves the index at 2 and prints 1.
        return String.format(Locale.getDefault(), mCSVRowFormat,
                mDataIndex/2,
                mLocaleDateFormat.format(recordDate),
                mLocaleTimeFormat.format(recordDate),
                voltageInfo.getReadingString(mDesiredLocaleContext),
                voltageInfo.getUnitString(mDesiredLocaleContext),
                currentInfo.getReadingString(mDesiredLocaleContext),
                currentInfo.getUnitString(mDesiredLocaleContext));
    }

    private String getTitle() {
        mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_COLUMN_TITLE,
                mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
        mCSVRowFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_ROW_FORMAT,
                mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
        return String.format(Locale.getDefault(),
                mCSVColumnTitleFormat,
                mDesiredLocaleContext.getString(R.string.index),
                mDesiredLocaleContext.getString(R.string.date),
                mDesiredLocaleContext.getString(R.string.time),
                mDesiredLocaleContext.getString(R.string.output_voltage),
                mDesiredLocaleContext.getString(R.string.unit),
                mDesiredLocaleContext.getString(R.string.output_current),
                mDesiredLocaleContext.getString(R.string.unit));
    }
}
