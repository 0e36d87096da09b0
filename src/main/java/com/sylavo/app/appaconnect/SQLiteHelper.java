/*
 * Opens the app's SQLite database and hands out one shared writable connection, creating the three
 * tables from SQLiteDAO's statements on first use and upgrading older schemas through SQLiteDAO.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Static, so every getDatabase caller in the process shares this connection until it is
     * closed.
     */
    private static SQLiteDatabase database;
    private static final String DB_NAME = "MySQLite.db";
    /**
     * Raising this makes onUpgrade run on existing databases with their old number, while new
     * installs get the latest schema straight from onCreate.
     */
    private static final int DB_VERSION = 3;

    public SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * A connection that is null or was closed, e.g. through SQLiteDAO.close, is replaced by a new
     * one.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            database = new SQLiteHelper(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteDAO.INSTRUMENT_TABLE_CREATE_SQL_STRING);
        db.execSQL(SQLiteDAO.RECORD_LIST_TABLE_CREATE_SQL_STRING);
        db.execSQL(SQLiteDAO.RECORD_DATA_TABLE_CREATE_SQL_STRING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Wraps the db passed in, since the static field is not set until getWritableDatabase
            // returns.
            SQLiteDAO dao = new SQLiteDAO(db);
            dao.updateInstrumentDatabase(oldVersion);
        }
    }
}
