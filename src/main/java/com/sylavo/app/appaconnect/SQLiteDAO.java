/*
 * Stores and reads back paired instruments and saved recordings in one SQLite database. Three
 * tables are used: an instrument table matched by Bluetooth address, a recording list table with
 * one row per recording, and a recording data table whose ListID column holds the rowid of the
 * owning list row. A caller creates a recording with createNewRecording, keeps the returned rowid,
 * passes it to attachRecordReading for the readings, and later reads rows back with
 * getRecordingList and getRecordingReadings. The connection is SQLiteHelper's shared database or,
 * during an upgrade, the database passed in, and updateInstrumentDatabase brings older instrument
 * tables up to the current columns.
 */
package com.sylavo.app.appaconnect;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sylavo.app.appaconnect.btdevice.APPADMMDevice;
import com.sylavo.lib.protocol.ReadingInfo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SQLiteDAO {

    private static final String TAG = SQLiteDAO.class.getSimpleName();
    public static final String INSTRUMENT_TABLE_NAME = "InstrumentTable";
    public static final String COLUMN_INSTRUMENT_BT_ADDRESS = "BTAddress";
    public static final String COLUMN_INSTRUMENT_NAME = "Name";
    public static final String COLUMN_INSTRUMENT_MODEL = "Model";
    public static final String COLUMN_INSTRUMENT_STATUS = "Status";
    public static final String COLUMN_INSTRUMENT_BTDEVICE_CLASS = "BTDeviceClass";
    /**
     * No column is declared as a key, so nothing in the schema keeps BTAddress unique.
     */
    public static final String INSTRUMENT_TABLE_CREATE_SQL_STRING = "CREATE TABLE " +
            INSTRUMENT_TABLE_NAME + " (" +
            COLUMN_INSTRUMENT_BT_ADDRESS + " TEXT, " +
            COLUMN_INSTRUMENT_NAME + " TEXT, " +
            COLUMN_INSTRUMENT_MODEL + " INTEGER, " +
            COLUMN_INSTRUMENT_STATUS + " INTEGER, " +
            COLUMN_INSTRUMENT_BTDEVICE_CLASS + " TEXT)";
    //Instrument Status
    public static final int INSTRUMENT_STATUS_UNKNOWN = -1;
    public static final int INSTRUMENT_STATUS_NOT_SUPPORTED = 0;
    public static final int INSTRUMENT_STATUS_SUPPORTED = 1;
    //Recording data and list
    public static final String RECORD_LIST_TABLE_NAME = "RecordingListTable";
    public static final String COLUMN_RECORD_LIST_ID = "ListID";
    public static final String COLUMN_RECORD_LIST_NAME = "Name";
    public static final String COLUMN_RECORD_LIST_TYPE = "Type";
    public static final String COLUMN_RECORD_LIST_DATE = "Date";
    public static final String COLUMN_RECORD_TIMEOFFSET = "TimeOffset";
    /**
     * This table has no ListID column; each row's implicit rowid is the recording id that data
     * rows refer to and that getRecordingList returns.
     */
    public static final String RECORD_LIST_TABLE_CREATE_SQL_STRING = "CREATE TABLE " +
            RECORD_LIST_TABLE_NAME + " (" +
            COLUMN_RECORD_LIST_NAME + " TEXT, " +
            COLUMN_RECORD_LIST_TYPE + " INTEGER, " +
            COLUMN_RECORD_LIST_DATE + " TEXT, " +
            COLUMN_RECORD_TIMEOFFSET + " INTEGER)";
    /**
     * The only values createNewRecording accepts for the Type column.
     */
    public static final int RECORDING_TYPE_APP_RECORDED = 0;
    public static final int RECORDING_TYPE_DMM_DATA_LOG = 1;
    public static final int RECORDING_TYPE_DMM_MEMORY = 2;
    public static final int RECORDING_TYPE_INSULATION_RESISTANCE = 3;
    public static final int RECORDING_TYPE_INSULATION_PI = 4;
    public static final int RECORDING_TYPE_INSULATION_DAR = 5;
    public static final int RECORDING_TYPE_AP6001 = 6;
    public static final int RECORDING_TYPE_AP6001_OUTPUT = 7;

    public static final String COLUMN_RECORD_READING = "Reading";
    public static final String COLUMN_RECORD_UNIT = "Unit";
    public static final String COLUMN_RECORD_SCALE = "Scale";
    public static final String COLUMN_RECORD_FUNCTION = "Function";
    public static final String RECORD_DATA_TABLE_NAME = "RecordingDataTable";
    /**
     * One row per reading, stored as integers: the value plus unit, scale and function indexes;
     * there is no column giving reading order.
     */
    public static final String RECORD_DATA_TABLE_CREATE_SQL_STRING = "CREATE TABLE " + RECORD_DATA_TABLE_NAME +
            " (" + COLUMN_RECORD_LIST_ID + " INTEGER, " +
            COLUMN_RECORD_READING + " INTEGER, " +
            COLUMN_RECORD_UNIT + " INTEGER, " +
            COLUMN_RECORD_SCALE + " INTEGER, " +
            COLUMN_RECORD_FUNCTION + " INTEGER)";
    /**
     * Dates are written as text in this pattern and parsed back with the same pattern and locale,
     * so changing either makes rows already stored fail to parse.
     */
    public static final String SQLITE_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    /**
     * SQLite's implicit row id, used as the recording key.
     */
    public static final String KEY_ID = "rowid";
    public static final int RECORD_IS_NOT_OL = 0;
    public static final int RECORD_IS_OL = 1;
    private final SQLiteDatabase db;

    public SQLiteDAO(Context context) {
        // Takes the process-wide connection from SQLiteHelper, so close() on this DAO closes it
        // for every other DAO sharing it; getDatabase opens a new one on the next request.
        db = SQLiteHelper.getDatabase(context);
    }

    public SQLiteDAO(SQLiteDatabase database) {
        // Used from SQLiteHelper.onUpgrade with the database that is being upgraded.
        db = database;
    }

    public void close() {
        db.close();
    }

    /**
     * create a new recording in recording list
     * @param name name of recording
     * @param type type of recording
     * @param timeOffset time offset of the recording
     * @param date date of the recording
     * @return return the key of the new recording if successful otherwise -1
     */
    public long createNewRecording(String name, int type, int timeOffset, Date date){
        String strDate;

        // Type must be one of the eight RECORDING_TYPE constants, 0 through 7; e.g. type 8 returns
        // -1 without touching the database.
        if (type != RECORDING_TYPE_APP_RECORDED &&
                type != RECORDING_TYPE_DMM_DATA_LOG &&
                type != RECORDING_TYPE_DMM_MEMORY &&
                type != RECORDING_TYPE_INSULATION_RESISTANCE &&
                type != RECORDING_TYPE_INSULATION_PI &&
                type != RECORDING_TYPE_INSULATION_DAR &&
                type != RECORDING_TYPE_AP6001 &&
                type != RECORDING_TYPE_AP6001_OUTPUT) {
            return -1;
        }
        // Negative offsets are rejected; 0 is accepted.
        if (timeOffset < 0){
            return -1;
        }
        // Name must be non-null and non-empty and date non-null; insert itself also returns -1 on
        // failure, so callers see a single failure value.
        if (name != null && !name.equals("") && date !=null) {
            // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat(SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);

            strDate = formatter.format(date);
            ContentValues values = new ContentValues();
            values.put(COLUMN_RECORD_LIST_NAME, name);
            values.put(COLUMN_RECORD_LIST_TYPE, type);
            values.put(COLUMN_RECORD_TIMEOFFSET, timeOffset);
            values.put(COLUMN_RECORD_LIST_DATE, strDate);
            return db.insert(RECORD_LIST_TABLE_NAME, null, values);
        } else {
            return -1;
        }
    }

    /**
     * Returns true when a row with that rowid existed and changed; the name is not checked here as
     * it is in createNewRecording.
     */
    public boolean updateRecordingName(long rowID, String newName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORD_LIST_NAME, newName);

        String where = KEY_ID + "=" + rowID;

        return db.update(RECORD_LIST_TABLE_NAME, values, where, null) > 0;
    }

    /**
     * Same pattern as updateRecordingName; the offset is written as given.
     */
    public boolean updateRecordingTimeOffset(long rowID, int timeOffset) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORD_TIMEOFFSET, timeOffset);
        String where = KEY_ID + "=" + rowID;
        return db.update(RECORD_LIST_TABLE_NAME, values, where, null) > 0;
    }

    /**
     * Readings are deleted before the list row, so no data row is left whose ListID points at a
     * deleted recording.
     */
    public void removeRecording(long rowID) {
        String where = COLUMN_RECORD_LIST_ID + "=" + rowID;
        db.delete(RECORD_DATA_TABLE_NAME, where, null);

        where = KEY_ID + "=" + rowID;
        db.delete(RECORD_LIST_TABLE_NAME, where, null);
    }

    /**
     * Fetches every list row (index -1) and removes each one together with its readings.
     */
    public void removeAllRecordings() {
        ArrayList<RecordingInfo> records = getRecordingList(-1);
        // getRecordingList gives null, not an empty list, when there are no recordings.
        if (records == null) {
            return;
        }
        for (RecordingInfo record : records) {
            removeRecording(record.mRecordingID);
        }
    }

    /**
     * Index -1 returns every recording, any other value at most the one with that rowid; rows come
     * newest first by rowid, and the result is null when nothing matches.
     */
    public ArrayList<RecordingInfo> getRecordingList(long index) {
        String where;
        String[] columns = {KEY_ID,
                COLUMN_RECORD_LIST_NAME,
                COLUMN_RECORD_LIST_TYPE,
                COLUMN_RECORD_LIST_DATE,
                COLUMN_RECORD_TIMEOFFSET};
        if (index == -1) {
            where = null;
        } else {
            where = KEY_ID + "=" + index;
        }
        Cursor cursor = db.query(RECORD_LIST_TABLE_NAME, columns, where, null, null, null, KEY_ID + " DESC", null);
        ArrayList<RecordingInfo> recordingList = null;

        if (cursor.moveToFirst()) {
            recordingList = new ArrayList<>();
            do {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat(SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
                ParsePosition parsePosition = new ParsePosition(0);
                // The ParsePosition form of parse returns null instead of throwing when the stored
                // text does not match SQLITE_DATE_FORMAT, so date can be null.
                Date date = dateFormat.parse(cursor.getString(3), parsePosition);
                // Cursor indexes follow the columns array: 0 rowid, 1 name, 2 type, 3 date, 4 time
                // offset.
                RecordingInfo info = new RecordingInfo(
                        cursor.getString(1),
                        date,
                        cursor.getInt(2),
                        cursor.getLong(0),
                        cursor.getInt(4));
                recordingList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return recordingList;
    }

    /**
     * Inserts one data row per reading, all tagged with index; one ContentValues is reused, and
     * every field is overwritten on each pass, so no value carries over from the previous reading.
     */
    public void attachRecordReading(long index, ArrayList<ReadingInfo> recordingList) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORD_LIST_ID, index);

        for (ReadingInfo reading : recordingList) {
            values.put(COLUMN_RECORD_READING, reading.getReading());
            values.put(COLUMN_RECORD_UNIT, reading.getUnitIndex());
            values.put(COLUMN_RECORD_SCALE, reading.getScaleIndex());
            values.put(COLUMN_RECORD_FUNCTION, reading.getFunctionIndex());
            while (db.inTransaction()) {
                Log.e(TAG, "The database is in transaction!");
            }
            db.insert(RECORD_DATA_TABLE_NAME, null, values);
        }
    }

    /**
     * Single-reading form: inserts one data row tagged with index.
     */
    public void attachRecordReading(long index, ReadingInfo reading) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORD_LIST_ID, index);

        values.put(COLUMN_RECORD_READING, reading.getReading());
        values.put(COLUMN_RECORD_UNIT, reading.getUnitIndex());
        values.put(COLUMN_RECORD_SCALE, reading.getScaleIndex());
        values.put(COLUMN_RECORD_FUNCTION, reading.getFunctionIndex());
        db.insert(RECORD_DATA_TABLE_NAME, null, values);
    }

    /**
     * Returns all readings of the recording with that rowid, or null for -1 or when it has none,
     * so an unknown id looks the same as an empty recording.
     */
    public ArrayList<ReadingInfo> getRecordingReadings(long index) {
        String where;
        String[] columns = {COLUMN_RECORD_READING, COLUMN_RECORD_UNIT, COLUMN_RECORD_SCALE, COLUMN_RECORD_FUNCTION};
        if (index == -1) {
            return null;
        } else {
            where = COLUMN_RECORD_LIST_ID + "=" + index;
        }
        Cursor cursor = db.query(RECORD_DATA_TABLE_NAME, columns, where, null, null, null, null);
        ArrayList<ReadingInfo> readingList = null;
        if (cursor.moveToFirst()) {
            readingList = new ArrayList<>();
            do {
                ReadingInfo reading = new ReadingInfo();
                reading.setReading(cursor.getInt(0));
                reading.setUnitIndex(cursor.getInt(1));
                reading.setScale(cursor.getInt(2));
                reading.setFunctionIndex(cursor.getInt(3));
                readingList.add(reading);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return readingList;
    }

    /**
     * Always inserts; calling it again with the same address adds a second row rather than
     * replacing the first.
     */
    public void addInstrument(String btAddress, String name, int model, int status, String btDeviceClass) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INSTRUMENT_BT_ADDRESS, btAddress);
        values.put(COLUMN_INSTRUMENT_NAME, name);
        values.put(COLUMN_INSTRUMENT_MODEL, model);
        values.put(COLUMN_INSTRUMENT_STATUS, status);
        values.put(COLUMN_INSTRUMENT_BTDEVICE_CLASS, btDeviceClass);

        db.insert(INSTRUMENT_TABLE_NAME, null, values);
    }

    /**
     * The address is bound as a parameter; String.valueOf turns a null address into the text
     * "null", which only matches a row stored with that text.
     */
    public boolean updateInstrumentName(String btAddress, String name) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INSTRUMENT_NAME, name);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
        return db.update(INSTRUMENT_TABLE_NAME, values, where, new String[]{String.valueOf(btAddress)}) > 0;
    }

    public void removeInstrument(String btAddress) {
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
        db.delete(INSTRUMENT_TABLE_NAME, where, new String[]{String.valueOf(btAddress)});
    }

    /**
     * Returns true when any row with that address was updated.
     */
    public boolean updateInstrumentStatus(String btAddress, int status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INSTRUMENT_STATUS, status);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
        return db.update(INSTRUMENT_TABLE_NAME, values, where, new String[]{String.valueOf(btAddress)}) > 0;
    }

    /**
     * Setting a model also marks the instrument supported, in the same update.
     */
    public boolean updateInstrumentModelID(String btAddress, int modelID) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INSTRUMENT_MODEL, modelID);
        values.put(COLUMN_INSTRUMENT_STATUS, INSTRUMENT_STATUS_SUPPORTED);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
        return db.update(INSTRUMENT_TABLE_NAME, values, where, new String[]{String.valueOf(btAddress)}) > 0;
    }

    public void updateInstrumentBTDeviceClass(String btAddress, String btDeviceClass) {
        ContentValues values = new ContentValues();
        // btDeviceClass must not be null. An empty name marks the instrument as not supported as
        // well as storing the empty class.
        if (btDeviceClass.equals("")) {
            //this instrument is not compatible, set the status to not support
            values.put(COLUMN_INSTRUMENT_STATUS, INSTRUMENT_STATUS_NOT_SUPPORTED);
        }
        // Stored even when empty; for a non-empty class the status column is left as it was.
        values.put(COLUMN_INSTRUMENT_BTDEVICE_CLASS, btDeviceClass);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
        db.update(INSTRUMENT_TABLE_NAME, values, where, new String[]{String.valueOf(btAddress)});
    }

    /**
     * Each block runs when the stored schema predates it, so upgrading from version 1 runs both in
     * order: add Status and mark every instrument supported, then add BTDeviceClass and fill it
     * for supported ones.
     */
    public void updateInstrumentDatabase(int oldVersion) {
        if (oldVersion < 2) {//update instrument status
            // Existing rows get NULL in the new column until the loop below fills it.
            db.execSQL("ALTER TABLE " + INSTRUMENT_TABLE_NAME + " ADD COLUMN " + COLUMN_INSTRUMENT_STATUS + " Integer");
            String[] columns = {COLUMN_INSTRUMENT_BT_ADDRESS};
            Cursor cursor = db.query(INSTRUMENT_TABLE_NAME, columns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    updateInstrumentStatus(cursor.getString(0), INSTRUMENT_STATUS_SUPPORTED);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (oldVersion < 3) {//add BTDeviceClass to Instrument table
            db.execSQL("ALTER TABLE " + INSTRUMENT_TABLE_NAME + " ADD COLUMN " + COLUMN_INSTRUMENT_BTDEVICE_CLASS + " TEXT");
            String[] columns = {COLUMN_INSTRUMENT_BT_ADDRESS};
            // The text '1' is compared with an INTEGER-affinity column, so SQLite converts it and
            // rows with status 1 match.
            String where = COLUMN_INSTRUMENT_STATUS + "='" + INSTRUMENT_STATUS_SUPPORTED + "'";
            Cursor cursor = db.query(INSTRUMENT_TABLE_NAME, columns, where, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Every instrument supported before version 3 is given the APPADMMDevice
                    // class; unsupported ones keep a NULL class.
                    updateInstrumentBTDeviceClass(cursor.getString(0), APPADMMDevice.class.getName());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * A null address returns all instruments, otherwise those with that address; null when none
     * match. The array is sized from the cursor count and filled in cursor order as i advances
     * once per row.
     */
    public Instrument[] getInstruments(String btAddress) {
        String where;
        String[] whereArgs;
        String[] columns = {COLUMN_INSTRUMENT_BT_ADDRESS,
                COLUMN_INSTRUMENT_NAME,
                COLUMN_INSTRUMENT_MODEL,
                COLUMN_INSTRUMENT_STATUS,
                COLUMN_INSTRUMENT_BTDEVICE_CLASS};
        if (btAddress == null) {
            where = null;
            whereArgs = null;
        } else {
            where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
            whereArgs = new String[]{btAddress};
        }
        Cursor cursor = db.query(INSTRUMENT_TABLE_NAME, columns, where, whereArgs, null, null, null);
        Instrument[] info = null;
        if (cursor.moveToFirst()) {
            info = new Instrument[cursor.getCount()];
            int i = 0;
            do {
                info[i] = new Instrument();
                info[i].mBTAddress = cursor.getString(0);
                info[i].mName = cursor.getString(1);
                info[i].mModel = cursor.getInt(2);
                info[i].mStatus = cursor.getInt(3);
                info[i++].mBTDeviceClass = cursor.getString(4);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return info;
    }

    /**
     * Holder for one instrument row, one field per column.
     */
    public static class Instrument {
        public String mBTAddress;
        public String mName;
        public int mModel;
        public int mStatus;
        public String mBTDeviceClass;
    }
}
