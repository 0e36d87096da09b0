/*
 * Writes a recording's readings as a CSV table where each row merges three consecutive readings:
 * the first one's function plus the reading and unit of all three. The first getNextContent call
 * returns the localized title and, as a side effect, builds the row format used by every later
 * call, so rows cannot be produced before it.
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
 * Memory3SetsCSVFileFormatter is for the MemoryCSVFile format of Excel.
 *
 */
public class Memory3SetsCSVFileFormatter extends CSVFileFormatter
{
	/**
	 * Two-stage template: the first String.format in getTitle puts the separator into each %s and
	 * turns %%d/%%s into placeholders, so with a comma it becomes eight quoted columns like
	 * "%d","%s",...
	 */
	private static final String CSV_MEMORY_ROW_FORMAT			= "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

	private static final String CSV_MEMORY_COLUMN_TITLE		= "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

	protected ArrayList<ReadingInfo> mReadingArray;
	/**
	 * -1 means the title is still pending; afterwards it is the position of the next group of
	 * three.
	 */
	protected int mDataIndex = -1;
	protected String mCSVColumnTitleFormat;
	protected String mCSVRowFormat;

	public Memory3SetsCSVFileFormatter(Context context, SQLiteDAO sqLiteDAO, RecordingInfo recordingInfo)
	{
		super(context, sqLiteDAO, recordingInfo);
			
		this.mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
		
		// Folding an empty list into null lets hasNextContent test once; getNextContent
		// dereferences the list, so call it only after hasNextContent returns true.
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
		// Needs a full group of three ahead: with 7 readings rows start at 0 and 3, then 9 <= 7
		// fails so the seventh is not written; with one reading even the title is skipped.
		if( mDataIndex +3 <= mReadingArray.size())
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
			ReadingInfo readingInfo0,readingInfo1,readingInfo2;
			readingInfo0 = mReadingArray.get(mDataIndex++);
			readingInfo1 = mReadingArray.get(mDataIndex++);
			readingInfo2 = mReadingArray.get(mDataIndex++);
			
			// mDataIndex has already moved past the group, so the first row shows 3/3 = 1.
			return String.format(	Locale.getDefault(),
									mCSVRowFormat,
									mDataIndex/3,
									readingInfo0.getFunctionString(mDesiredLocaleContext),
									readingInfo0.getReadingString(mDesiredLocaleContext),
									readingInfo0.getUnitString(mDesiredLocaleContext),
									readingInfo1.getReadingString(mDesiredLocaleContext),
									readingInfo1.getUnitString(mDesiredLocaleContext),
									readingInfo2.getReadingString(mDesiredLocaleContext),
									readingInfo2.getUnitString(mDesiredLocaleContext) );
		
		}

	}
	
	private String getTitle()
	{
		mCSVColumnTitleFormat = String.format(	Locale.getDefault(), 
				CSV_MEMORY_COLUMN_TITLE,
				mCSVSeparator, mCSVSeparator,mCSVSeparator, mCSVSeparator,mCSVSeparator, mCSVSeparator,mCSVSeparator);

		mCSVRowFormat = String.format(	Locale.getDefault(),
								CSV_MEMORY_ROW_FORMAT,
								mCSVSeparator, mCSVSeparator,mCSVSeparator, mCSVSeparator,mCSVSeparator, mCSVSeparator,mCSVSeparator);
		
		String titleContent = String.format(	Locale.getDefault(), 
												mCSVColumnTitleFormat, 
												mDesiredLocaleContext.getString(R.string.index),
												mDesiredLocaleContext.getString(R.string.function),
												mDesiredLocaleContext.getString(R.string.reading),
												mDesiredLocaleContext.getString(R.string.unit),
												mDesiredLocaleContext.getString(R.string.reading),
												mDesiredLocaleContext.getString(R.string.unit),
												mDesiredLocaleContext.getString(R.string.reading),
												mDesiredLocaleContext.getString(R.string.unit)
												);
		return titleContent;
	}
}
