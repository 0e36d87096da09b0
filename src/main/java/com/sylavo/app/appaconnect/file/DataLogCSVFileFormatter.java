/*
 * Writes a data-log recording as CSV: a header first, then one row per reading with a 1-based
 * index, elapsed seconds, function name, reading and unit. The title call builds the row template,
 * so callers must go through hasNextContent and getNextContent in order, starting from the title.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Locale;

public class DataLogCSVFileFormatter extends CSVFileFormatter {

    public static final String CSV_DATA_LOG_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

    /**
     * Unlike the title, the second column is %d because it carries a whole elapsed time rather
     * than text.
     */
    public static final String CSV_DATA_LOG_ROW_FORMAT = "\"%%d\"%s\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

    protected ArrayList<ReadingInfo> mReadingArray;

    protected int mDataIndex = -1;

    protected String mCSVColumnTitleFormat;
    protected String mCSVRowFormat;

    public DataLogCSVFileFormatter(Context context, SQLiteDAO sqLiteDAO, RecordingInfo recordingInfo) {
        super(context, sqLiteDAO, recordingInfo);
        mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
        // An empty list is stored as null, so no title or rows are produced.
        if (mReadingArray == null || mReadingArray.size() < 1) {
            mReadingArray = null;
        }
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
            // Leaving -1 marks the title as written; getTitle sets mCSVRowFormat, which every row
            // needs.
            mDataIndex++;
            return getTitle();
        }

        // create next line
        final ReadingInfo readingInfo = mReadingArray.get(mDataIndex++);
        // mDataIndex is already incremented, so subtracting one restores the zero-based position
        // for elapsed time: with a 10-second offset the first row shows 0 and the third shows 20.
        return String.format(Locale.getDefault(), mCSVRowFormat,
                mDataIndex,
                (mDataIndex - 1) * mRecordingInfo.mRecordingTimeOffset,
                readingInfo.getFunctionString(mDesiredLocaleContext),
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
                mDesiredLocaleContext.getString(R.string.time_second),
                mDesiredLocaleContext.getString(R.string.function),
                mDesiredLocaleContext.getString(R.string.reading),
                mDesiredLocaleContext.getString(R.string.unit));
    }
}
