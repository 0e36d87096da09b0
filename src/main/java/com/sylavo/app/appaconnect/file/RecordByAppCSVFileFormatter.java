/*
 * Writes a recording's readings as a CSV table of index, date, time, function, reading and unit.
 * Times are not stored per reading: a calendar starts at the recording's date and is stepped
 * forward by the recording's time offset in seconds for each row. The first getNextContent call
 * returns the localized title and builds the row format; each later call emits one reading until
 * all are written.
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

/**
 * RecordByAppCSVFileFormatter is for the recording format of Excel.
 *
 */
public class RecordByAppCSVFileFormatter extends CSVFileFormatter
{

    /**
     * This could be used to format a date to the given locale.
     */
    private final DateFormat localeDateFormat;
    /**
     * Formats the time of day as HH:mm:ss.
     */
    private final DateFormat localeTimeFormat;

    /**
     * Shared cursor for row timestamps; getNextContent mutates it, so rows must be produced in
     * order and only once.
     */
    private final Calendar mRecordCalendar = Calendar.getInstance();
	
	protected ArrayList<ReadingInfo> mReadingArray;
	protected int mDataIndex;
	protected String mCSVColumnTitleFormat;
	protected String mCSVRowFormat;
	
	private final static String CSV_RECORD_BY_APP_COLUMN_TITLE	= "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

	private final static String CSV_RECORD_BY_APP_ROW_FORMAT	= "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
	
	public RecordByAppCSVFileFormatter(Context context, SQLiteDAO sqLiteDAO, RecordingInfo recordingInfo)
	{
		super(context, sqLiteDAO, recordingInfo);
		
		this.mDataIndex = -1;
		
		this.mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
		
		if(	(mReadingArray == null) || 
			(mReadingArray.size() < 1) )
		{
			mReadingArray = null;
		}
	    this.localeDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
	    // Fixed 24-hour pattern, independent of the default locale, whereas the date column
	    // follows the default locale's long format.
	    this.localeTimeFormat = new SimpleDateFormat("HH:mm:ss");

		// Runs even when the reading list is empty; mRecordingDate is dereferenced here, so it
		// must be set.
		mRecordCalendar.setTime(mRecordingInfo.mRecordingDate);
	}
	
	@Override
	public boolean hasNextContent()
	{
		if(mReadingArray == null)
			return false;
		if( mDataIndex != mReadingArray.size() )
			return true;
		else
			return false;
	}

	@Override
	public String getNextContent()
	{
		if(mDataIndex == mReadingArray.size())
			return null;
		if(mDataIndex == -1)
		{
			mDataIndex++;
			return getTitle();
		}
		else
		{
			ReadingInfo readingInfo;
			// each row advances the recording time by the recording interval
			Date recordingDate = new Date(mRecordCalendar.getTimeInMillis());
			// The time is read before the add, so the first row shows the start time; with an
			// offset of 5 and a start of 10:00:00, rows show 10:00:00, 10:00:05, 10:00:10.
			mRecordCalendar.add(Calendar.SECOND, mRecordingInfo.mRecordingTimeOffset);
			readingInfo = mReadingArray.get(mDataIndex++);
			
			// Index is 1-based because mDataIndex was already incremented.
			return String.format(	Locale.getDefault(),
					mCSVRowFormat, 
					 mDataIndex,
					 localeDateFormat.format(recordingDate),
					 localeTimeFormat.format(recordingDate),
					readingInfo.getFunctionString(mDesiredLocaleContext),
					readingInfo.getReadingString(mDesiredLocaleContext),
					readingInfo.getUnitString(mDesiredLocaleContext));
		}

	}
	
	private String getTitle()
	{
		mCSVColumnTitleFormat = String.format(	Locale.getDefault(), 
				CSV_RECORD_BY_APP_COLUMN_TITLE,
				mCSVSeparator, mCSVSeparator,mCSVSeparator, mCSVSeparator, mCSVSeparator);

		mCSVRowFormat = String.format(	Locale.getDefault(),
								CSV_RECORD_BY_APP_ROW_FORMAT,
								mCSVSeparator, mCSVSeparator,mCSVSeparator, mCSVSeparator, mCSVSeparator);
		
		String titleContent = String.format(	Locale.getDefault(), 
												mCSVColumnTitleFormat, 
												mDesiredLocaleContext.getString(R.string.index),
												mDesiredLocaleContext.getString(R.string.date),
												mDesiredLocaleContext.getString(R.string.time),
												mDesiredLocaleContext.getString(R.string.function),
												mDesiredLocaleContext.getString(R.string.reading),
												mDesiredLocaleContext.getString(R.string.unit));
		
		return titleContent;
	}
}
