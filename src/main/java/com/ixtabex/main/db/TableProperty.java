/*
 * Base for a single-table wrapper that pairs an IBACDataBaseHelper with a table name and an
 * optional primary column, and offers insert, find, update and delete keyed on that column.
 * insert, update and delete open the database themselves. find, execSQL, rawQuery and getDatabase
 * use the database field, which stays null until open() has run. The key-based methods return null
 * or -1 when no primary column was given, and close() only delegates to the helper.
 */
package com.ixtabex.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixtabex.main.model.BlowSample;

public abstract class TableProperty {

    private IBACDataBaseHelper dbHelper = null;
    private String tableName;
    private String primaryColumn;
    private SQLiteDatabase database;

    public TableProperty(@NonNull final IBACDataBaseHelper dbHelper,
                         @NonNull final String tableName, final String primaryColumn) {
        this.dbHelper = dbHelper;
        this.tableName = tableName;
        this.primaryColumn = primaryColumn;
    }

    public TableProperty(@NonNull final IBACDataBaseHelper dbHelper, @NonNull final String tableName) {
        this(dbHelper, tableName, null);
    }

    public static int getColumnIndex(@NonNull final Cursor cursor, @NonNull final String column) {
        return cursor.getColumnIndex(column);
    }

    /**
     * Builds a where clause with one placeholder per column: "name", "phoneId" gives "name =? AND
     * phoneId =? ", and no arguments give an empty string.
     */
    public static String getQueryString(@NonNull final String... args) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            values.append(args[i]).append((i == (args.length - 1)) ? " =? " : " =? AND ");
        }
        return values.toString();
    }

    public @NonNull
    IBACDataBaseHelper getDbHelper() {
        return dbHelper;
    }

    @NonNull
    public Context getContext() {
        return dbHelper.getContext();
    }

    public void open() {
        database = dbHelper.openDatabase();
    }

    public @NonNull
    SQLiteDatabase getDatabase() {
        return database;
    }

    public void close() {
        dbHelper.close();
    }

    protected String getTableName() {
        return tableName;
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes with an existing unique key replaces that row
     * instead of failing. The result is the new row id, or -1 on error.
     */
    public long insert(@NonNull ContentValues contentValues) {
        open();
        long id = database.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        close();
        return id;
    }

    /**
     * Returns a cursor positioned before the first row; the caller must move it and close it.
     */
    public Cursor find(String param) {
        if (TextUtils.isEmpty(primaryColumn)) {
            return null;
        }
        return database.query(tableName, null, primaryColumn.concat("= ? "), new String[]{param}, null, null, null);
    }

    public Cursor find(long param) {
        return this.find(String.valueOf(param));
    }

    public void eraseData(@NonNull final BlowSample blowSample) {

    }

    /**
     * Returns the number of rows changed. The key is bound as a string, so the long overload below
     * converts ids with String.valueOf.
     */
    public long update(@NonNull String param, @NonNull ContentValues contentValues) {
        if (TextUtils.isEmpty(primaryColumn)) {
            return -1;
        }
        open();
        long updated = database.update(tableName, contentValues, primaryColumn.concat("= ? "), new String[]{param});
        close();
        return updated;
    }

    public long update(long param, @NonNull ContentValues contentValues) {
        return this.update(String.valueOf(param), contentValues);
    }

    public long delete(@NonNull String param) {
        if (TextUtils.isEmpty(primaryColumn)) {
            return -1;
        }
        open();
        // Returns how many rows were deleted; at most one, since the primary column is unique.
        long deleted = database.delete(tableName, primaryColumn.concat("=?"), new String[]{param});
        close();
        return deleted;
    }

    public long delete(long param) {
        return this.delete(String.valueOf(param));
    }

    public void execSQL(@NonNull String query) {
        database.execSQL(query);
    }

    public Cursor rawQuery(@NonNull final String sql, @NonNull final String... selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * Deletes every row of BlowSampleTable through a handle taken straight from the helper,
     * bypassing the database field, so it does not depend on open() having run.
     */
    public void deleteCareTable() {
        dbHelper.openDatabase().delete("BlowSampleTable", null, null);
    }

}
