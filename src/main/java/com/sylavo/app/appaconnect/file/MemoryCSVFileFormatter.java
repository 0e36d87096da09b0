/*
 * Writes a recording's readings as a CSV table with one row per reading: index, function, reading
 * and unit. The first getNextContent call returns the localized title and builds the row format
 * used by every later call; hasNextContent stays true until every reading has been written, so 3
 * readings give 4 lines.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * MemoryCSVFileFormatter is for the MemoryCSVFile format of Excel.
 *
 */
public class MemoryCSVFileFormatter extends CSVFileFormatter
{
	/**
	 * Separators are inserted by a first String.format in getTitle, which also turns %%d and %%s
	 * into the placeholders filled per row.
	 */
	private static final String CSV_MEMORY_ROW_FORMAT			= "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

	private static final String CSV_MEMORY_COLUMN_TITLE		= "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

	protected ArrayList<ReadingInfo> mReadingArray;
	protected int mDataIndex = -1;
	protected String mCSVColumnTitleFormat;
	protected String mCSVRowFormat;

	public MemoryCSVFileFormatter(Context context, SQLiteDAO sqLiteDAO, RecordingInfo recordingInfo)
	{
		super(context, sqLiteDAO, recordingInfo);
			
		this.mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
		
		// Folding an empty list into null makes hasNextContent return false at once, so no title
		// is written for a recording without readings.
		if(	(mReadingArray == null) || 
			(mReadingArray.size() < 1) )
		{
			mReadingArray = null;
		}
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
			readingInfo = mReadingArray.get(mDataIndex++);
			
			// mDataIndex is incremented before formatting, so the reading at position 0 is printed
			// with index 1.
			return String.format(	Locale.getDefault(),
									mCSVRowFormat,
									mDataIndex,
									readingInfo.getFunctionString(mDesiredLocaleContext),
									readingInfo.getReadingString(mDesiredLocaleContext),
									readingInfo.getUnitString(mDesiredLocaleContext) );
		}

	}
	
	private String getTitle()
	{
		mCSVColumnTitleFormat = String.format(	Locale.getDefault(), 
				CSV_MEMORY_COLUMN_TITLE,
				mCSVSeparator, mCSVSeparator,mCSVSeparator);

		mCSVRowFormat = String.format(	Locale.getDefault(),
								CSV_MEMORY_ROW_FORMAT,
								mCSVSeparator, mCSVSeparator,mCSVSeparator);

		String titleContent = String.format(	Locale.getDefault(), 
												mCSVColumnTitleFormat, 
												mDesiredLocaleContext.getString(R.string.index),
												mDesiredLocaleContext.getString(R.string.function),
												mDesiredLocaleContext.getString(R.string.reading),
												mDesiredLocaleContext.getString(R.string.unit)
												);

		return titleContent;
	}
}
