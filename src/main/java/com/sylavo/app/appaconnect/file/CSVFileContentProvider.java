/*
 * Exports one recording as a CSV file. The file name is built from the recording's name and date,
 * and CreateFile chooses a formatter by recording type before handing over to the parent class.
 * The content methods delegate to that formatter, so they work only after CreateFile has set it.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.app.appaconnect.SystemReference;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CSVFileContentProvider extends FileContentProvider {

    private static final String CSV_FILE_NAME_FORMAT = "%s_%s.csv";

    private final Calendar recordCalendar = Calendar.getInstance();

    private final Context mContext;

    private CSVFileFormatter fileFormatter = null;

    public CSVFileContentProvider(SQLiteDAO sqLiteDAO, long recordingInfoID, Context context) {
        super(sqLiteDAO, recordingInfoID);
        mContext = context;
    }

    @Override
    public String getFileName() {
        recordCalendar.setTime(mRecordingInfo.mRecordingDate);
        // The characters \ / : * ? " < > | in the name become underscores, so a name like A/B:1
        // gives A_B_1 followed by an underscore and the date stamp; the date part is formatted
        // with a fixed locale constant instead of the device default.
        return String.format(CSV_FILE_NAME_FORMAT,
                mRecordingInfo.mRecordingName.replaceAll("[\\\\/:*?\"<>|]", "_"),
                new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", SystemReference.SQLITE_DATE_LOCALE)
                        .format(recordCalendar.getTime()));
    }

    @Override
    public boolean CreateFile(File dstFile) throws IOException {
        // pick the formatter matching the recording type
        switch (mRecordingInfo.mRecordingType) {
            case 0:
                fileFormatter = new RecordByAppCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
                break;
            case 1:
                fileFormatter = new DataLogCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
                break;
            case 2:
                fileFormatter = new MemoryCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
                break;
            case 3:
            case 4:
            case 5:
                fileFormatter = new Memory3SetsCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
                break;
            case 6:
            	fileFormatter = new AP6001CSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
                break;
            case 7:
            	fileFormatter = new AP6001OutputCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
                break;
            default:
                return false;
        }

        // The formatter has to be assigned first, since the overridden content methods below call
        // into it.
        return super.CreateFile(dstFile);
    }

    @Override
    protected String getNextContent() {
        // fileFormatter stays null until CreateFile picks one.
        return fileFormatter.getNextContent();
    }

    @Override
    protected boolean hasNextContent() {
        return fileFormatter.hasNextContent();
    }

}
