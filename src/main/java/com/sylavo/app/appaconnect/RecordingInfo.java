/*
 * Mutable holder for one recording's metadata; its fields are public and written directly, as the
 * list adapter does on rename. The no-argument form gives ID -1 and the current time.
 */
package com.sylavo.app.appaconnect;

import java.util.Calendar;
import java.util.Date;

public class RecordingInfo
{
    public String mRecordingName;
    public Date mRecordingDate;
    public int mRecordingType;
    public long mRecordingID;
    public int mRecordingTimeOffset;

    RecordingInfo()
    {
        mRecordingName = "";
        mRecordingDate = Calendar.getInstance().getTime();
        mRecordingType = 0;
        mRecordingID = -1;
        mRecordingTimeOffset = 0;
    }

    RecordingInfo(String name, Date date, int type, long id, int timeOffset)
    {
        // A null name is stored as an empty string.
        mRecordingName = (name == null) ? "" : name;
        mRecordingDate = date;
        mRecordingType = type;
        mRecordingID = id;
        mRecordingTimeOffset = timeOffset;
    }
}
