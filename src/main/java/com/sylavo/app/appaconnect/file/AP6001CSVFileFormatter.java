/*
 * Writes a recording's readings as CSV text: a header line first, then one row per reading with a
 * 1-based index, the date and time of that sample, the reading and its unit. Callers alternate
 * hasNextContent and getNextContent. The title call also builds the row format. A shared calendar
 * starts at the recording date and moves forward by the recording's time offset in seconds for
 * each row.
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

public class AP6001CSVFileFormatter extends CSVFileFormatter {

	/**
	 * Built in two passes: each %s is filled with the separator and each %% becomes %, so with
	 * separator ; the first pass yields "%s";"%s";... with five quoted slots for the second pass.
	 */
	public static final String CSV_DATA_LOG_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

    public static final String CSV_DATA_LOG_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

    protected ArrayList<ReadingInfo> mReadingArray;

    private final Calendar mRecordCalendar = Calendar.getInstance();
    
	/**
	 * The date column uses the default locale's long date style, while the time column below uses
	 * a fixed 24-hour HH:mm:ss pattern.
	 */
	private final DateFormat mLocaleDateFormat = DateFormat
            .getDateInstance(DateFormat.LONG, Locale.getDefault());
    
    private final DateFormat mLocaleTimeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * -1 means the title is still due; afterwards it is the position of the next reading, and
     * reaching the list size ends the output.
     */
    protected int mDataIndex = -1;

    protected String mCSVColumnTitleFormat;
    protected String mCSVRowFormat;

    public AP6001CSVFileFormatter(Context context, SQLiteDAO sqLiteDAO, RecordingInfo recordingInfo) {
        super(context, sqLiteDAO, recordingInfo);
        mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
        // An empty list is treated like a missing one, so hasNextContent is false at once and not
        // even a title is written.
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
        return mDataIndex != mReadingArray.size();
    }

    @Override
    public String getNextContent() {
        // check end of data
        if (mDataIndex == mReadingArray.size()) {
            return null;
        }

        // return title if first time
        if (mDataIndex == -1) {
            // The title must come first because getTitle also builds mCSVRowFormat, which the row
            // branch relies on.
            mDataIndex++;
            return getTitle();
        }

        // create next line
        final Date recordDate = new Date(mRecordCalendar.getTimeInMillis());
        mRecordCalendar.add(Calendar.SECOND, mRecordingInfo.mRecordingTimeOffset);
        // Post-increment makes the printed index 1-based: reading 0 is written with index 1.
        final ReadingInfo readingInfo = mReadingArray.get(mDataIndex++);
        return String.format(Locale.getDefault(), mCSVRowFormat,
                mDataIndex,
                mLocaleDateFormat.format(recordDate),
                mLocaleTimeFormat.format(recordDate),
                readingInfo.getReadingString(mDesiredLocaleContext),
                readingInfo.getUnitString(mDesiredLocaleContext));
    }

    private String getTitle() {
        mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_COLUMN_TITLE,
                mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
        mCSVRowFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_ROW_FORMAT,
                mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
        return String.format(Locale.getDefault(),
                mCSVColumnTitleFormat,
                mDesiredLocaleContext.getString(R.string.index),
                mDesiredLocaleContext.getString(R.string.date),
                mDesiredLocaleContext.getString(R.string.time),
                mDesiredLocaleContext.getString(R.string.output_voltage),
                mDesiredLocaleContext.getString(R.string.unit));
    }
}
