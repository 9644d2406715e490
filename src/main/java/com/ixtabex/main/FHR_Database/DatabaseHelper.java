/*
 * Keeps a local SQLite list of device address strings, each stamped with the time it was added, in
 * one table named fhr_database. Callers insert a device, read one row by id or all rows newest
 * first, count rows, change a row's address, or delete a row by id. Rows are handed out as
 * DeviceEntry objects. Each method fetches the database from the helper; some close it afterwards,
 * and the next get call reopens it.
 */
package com.ixtabex.main.FHR_Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "devices_db";

    /**
     * Opens devices_db at version 1; raising DATABASE_VERSION makes the next open run onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_DEVICES_TABLE = "CREATE TABLE fhr_database("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,mac_address TEXT,timestamp INTEGER )";
        db.execSQL(CREATE_DEVICES_TABLE);

    }

    // Upgrading
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table with all stored devices and rebuilds it empty, so no rows
        // survive a version change.
        db.execSQL("DROP TABLE IF EXISTS fhr_database");

        // Create tables again
        onCreate(db);
    }

    // Inserting a device
    public long insertDevice(String device) {

        // get writable database as we want to write data
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mac_address", device);
        // The timestamp is wall-clock epoch milliseconds, the value getAllDevices sorts on.
        Date date = new Date();
        values.put("timestamp", date.getTime());
        // Returns the new row id, or -1 if SQLite rejects the insert.
        long id = db.insert("fhr_database", null, values);
        db.close();
        return id;
    }

    // Getting one device
    public DeviceEntry getDevice(long id) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("fhr_database", new String[]{
                        "id",
                        "mac_address",
                        "timestamp"},
                "id=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null);

        // When no row has this id, the method returns null instead of an entry.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        DeviceEntry deviceEntry = new DeviceEntry(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("mac_address")),
                cursor.getLong(cursor.getColumnIndex("timestamp")));
        cursor.close();
        return deviceEntry;
    }

    public List<DeviceEntry> getAllDevices() {

        List<DeviceEntry> deviceEntries = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM fhr_database ORDER BY timestamp DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        // Rows come newest first by timestamp; an empty table yields an empty list, not null.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DeviceEntry deviceEntry = new DeviceEntry();
                deviceEntry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                deviceEntry.setDevice(cursor.getString(cursor.getColumnIndex("mac_address")));
                deviceEntry.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));

                deviceEntries.add(deviceEntry);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return deviceEntries;
    }

    /**
     * Getting devices count
     */
    public int getDevicesCount() {
        String countQuery = "SELECT  * FROM fhr_database";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        // Counts by running a full select and reading the cursor's row count.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Updating a device
    public int updateDevice(DeviceEntry deviceEntry) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Only mac_address is written, so the row keeps its original timestamp and its place in
        // the newest-first order; returns the number of rows changed, 0 if the id no longer
        // exists.
        values.put("mac_address", deviceEntry.getDevice());


        // updating row
        return db.update("fhr_database", values, "id = ?",
                new String[]{String.valueOf(deviceEntry.getId())});
    }

    // Deleting a device
    public void deleteDevice(DeviceEntry deviceEntry) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by the entry's id alone; the address held in the entry plays no part.
        db.delete("fhr_database", "id = ?",
                new String[]{String.valueOf(deviceEntry.getId())});
        db.close();
    }

}
