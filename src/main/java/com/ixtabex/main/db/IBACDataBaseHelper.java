/*
 * Opens and versions the IBAC.db SQLite file. onCreate runs BlowSampleTable's create statement for
 * a new install, and onUpgrade brings a version 1 file to version 2 by adding colorCode with
 * default '-'. openDatabase hands out the writable database, and close does nothing, so the one
 * shared connection survives every TableProperty close().
 */
package com.ixtabex.main.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

public class IBACDataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "IBAC.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * each new step needs its own branch there.
     */
    private static final int DATABASE_VERSION = 2;
    private Context context;
    private SQLiteDatabase sqliteDatabase;

    public IBACDataBaseHelper(@NonNull final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(BlowSampleTable.getCreateTableQuery());
    }

    public Context getContext() {
        return context;
    }

    public synchronized SQLiteDatabase openDatabase() throws SQLException {
        return getWritableDatabase();
    }

    // The shared database stays open; closing is intentionally a no-op.
    @Override
    public synchronized void close() {
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Runs only for files older than version 2, so a file that already has colorCode never
        // gets the ALTER again.
        if (oldVersion < 2) {
            final String UPGRADE_TO_V2 = "ALTER TABLE " + BlowSampleTable.TABLE_NAME +
                    " ADD COLUMN colorCode TEXT DEFAULT('-');";
            sqLiteDatabase.execSQL(UPGRADE_TO_V2);
        }
    }

    /**
     * Unlike TableProperty.execSQL, errors here are printed and swallowed, so the caller gets no
     * sign that the statement failed.
     */
    public void execSQL(@NonNull final SQLiteDatabase sqLiteDatabase, @NonNull final String sql) {
        try {
            sqLiteDatabase.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
