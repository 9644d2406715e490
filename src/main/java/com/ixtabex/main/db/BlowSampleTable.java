/*
 * Stores blow samples in a SQLite table and reads them back, either as full BlowSample objects or
 * as small BlowHistory rows for a list. The enum constants double as column names through
 * toString(), so getContentValues, the history projection and the id key all depend on them
 * spelling the SQL columns exactly. Writes go through TableProperty.insert and update, which open
 * the database themselves. The read methods call open() first because find and getDatabase use the
 * handle that open() sets. close() reaches the helper's close, which does nothing, so the
 * connection stays open between calls.
 */
package com.ixtabex.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class BlowSampleTable extends TableProperty {

    /**
     * IBACDataBaseHelper's version 2 migration alters the table by this name as well, so a rename
     * affects both the create statement and the upgrade.
     */
    public static String TABLE_NAME = "BlowSampleTable";

    public enum COLUMN {
        id, name, macAddress,
        latitude, longitude,
        accuracy, locationAddress,
        imagePath, image,
        result, mErrorLog, deviceUnit,
        phoneId, start_date,
        start_date_integer,
        stop_date, updated_at,
        created_at, colorCode
    }

    public BlowSampleTable(@NonNull final IBACDataBaseHelper dbHelper) {
        // Passing id as the primary column lets the inherited find, update and delete build their
        // "id = ?" clauses; without it they return null or -1.
        super(dbHelper, TABLE_NAME, COLUMN.id.toString());
    }

    public BlowSampleTable(@NonNull final Context context) {
        this(new IBACDataBaseHelper(context));
    }

    public static BlowSampleTable getTable(@NonNull final IBACDataBaseHelper dbHelper) {
        return new BlowSampleTable(dbHelper);
    }

    @NonNull
    public static String getCreateTableQuery() {
        // Run by IBACDataBaseHelper.onCreate for a new database, so colorCode is created here
        // directly, while version 1 databases get it from onUpgrade. The two timestamp columns
        // fill themselves when an insert leaves them out.
        return "CREATE TABLE `" + TABLE_NAME + "` (" +
                " `id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                " `name` TEXT NOT NULL," +
                " `macAddress` TEXT," +
                " `latitude` REAL," +
                " `longitude` REAL," +
                " `accuracy` REAL," +
                " `locationAddress` TEXT," +
                " `imagePath` TEXT," +
                " `image` BLOB," +
                " `result` REAL," +
                " `mErrorLog` TEXT," +
                " `deviceUnit` TEXT," +
                " `phoneId` TEXT," +
                " `start_date` TEXT," +
                " `stop_date` TEXT," +
                " `updated_at` TIMESTAMP DEFAULT (datetime('now','localtime'))," +
                " `created_at` TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                " `colorCode` TEXT);";
    }

    /**
     * Returns the new row id and writes it back into the sample, so a later updateBlowSample
     * targets the same row. If the insert throws, the trace is printed, the sample keeps its old
     * id and -1 is returned.
     */
    public long insertSample(@NonNull final BlowSample blowSample) {
        long id = -1;
        try {
            id = this.insert(getContentValues(blowSample));
            blowSample.setId(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public long updateBlowSample(@NonNull final BlowSample blowSample) {
        // Returns the number of rows changed: 0 when no row has the sample's id, or -1 from
        // TableProperty when no primary column is set.
        return this.update(blowSample.getId(), getContentValues(blowSample));
    }

    /**
     * Return a blow sample from database
     * <p>
     * Opens the database itself before reading.
     *
     * @param blowSampleId (id of the blow sample to return)
     * @return blow sample
     */
    public BlowSample getBlowSample(@NonNull final long blowSampleId) {
        open();
        BlowSample blowSample;
        // find queries through the handle set by open() just above, so the open must come first.
        Cursor cursor = find(blowSampleId);
        cursor.moveToFirst();
        blowSample = BlowSample.fromCursor(cursor);
        cursor.close();
        close();
        return blowSample;
    }

    public List<BlowHistory> getBlowHistories() {
        final List<BlowHistory> blowHistories = new ArrayList<>();
        // open database
        open();
        // Only id, name and result are selected, so BlowHistory.fromCursor can read no other
        // columns from this cursor.
        final String[] projection = {
                COLUMN.id.toString(), COLUMN.name.toString(), COLUMN.result.toString()
        };
        // newest entries first
        Cursor dbCursor = getDatabase().query(TABLE_NAME, projection, null, null, null, null,
                COLUMN.updated_at.toString().concat(" DESC"));
        dbCursor.moveToFirst();
        // moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (dbCursor.moveToFirst()) {
            do {
                blowHistories.add(BlowHistory.fromCursor(dbCursor));
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
        close();
        return blowHistories;
    }

    public BlowSample getBlowSample(@NonNull final BlowHistory blowHistory) {
        return getBlowSample(blowHistory.getId());
    }

    @NonNull
    public ContentValues getContentValues(@NonNull final BlowSample blowSample) {
        // id, updated_at and created_at are never put. Inserts therefore get an autoincremented id
        // and the column defaults for both timestamps, and updates leave the stored timestamps
        // unchanged.
        final ContentValues values = new ContentValues();
        values.put(COLUMN.name.toString(), blowSample.getName());
        values.put(COLUMN.macAddress.toString(), blowSample.getMacAddress());
        values.put(COLUMN.result.toString(), blowSample.getResult());
        values.put(COLUMN.latitude.toString(), blowSample.getLatitude());
        values.put(COLUMN.longitude.toString(), blowSample.getLongitude());
        values.put(COLUMN.accuracy.toString(), blowSample.getAccuracy());
        values.put(COLUMN.locationAddress.toString(), blowSample.getLocationAddress());
        byte[] image = blowSample.getImage();
        // Only one of the two image columns is written: a non-null byte array goes to image and
        // the path is skipped; otherwise the path is stored and image is left untouched.
        if (image != null) {
            values.put(COLUMN.image.toString(), image);
        } else {
            values.put(COLUMN.imagePath.toString(), blowSample.getImagePath());
        }
        values.put(COLUMN.mErrorLog.toString(), blowSample.getErrorLog());
        values.put(COLUMN.deviceUnit.toString(), blowSample.getDeviceUnit());
        values.put(COLUMN.phoneId.toString(), blowSample.getPhoneId());
        // The sample's date is stored as text in start_date, formatted with
        // DateUtils.TIME_STAMP_FORMAT; stop_date is not written here.
        values.put(COLUMN.start_date.toString(), DateUtils.TIME_STAMP_FORMAT.format(blowSample.getDate()));
        values.put(COLUMN.colorCode.toString(), blowSample.getColorCode());
        return values;
    }
}
