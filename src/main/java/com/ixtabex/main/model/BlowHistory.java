/*
 * Holds one stored breath test: its id, its name and its raw result. It lazily derives an
 * AlcoholicValue from that result for display. Instances come either from a database Cursor row or
 * from a Bundle that stores the object as a Serializable under the key "BlowHistory".
 */
package com.ixtabex.main.model;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ixtabex.main.utils.PrefManager;

import java.io.Serializable;

public class BlowHistory implements Serializable
{
    BlowHistory() {}

    /**
     * Reads the cursor's current row by the column names "id", "name" and "result", so the cursor
     * must already be positioned on a row.
     */
    BlowHistory(@NonNull Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        result = cursor.getDouble(cursor.getColumnIndex("result"));
    }

    public static BlowHistory fromBundle(@NonNull Bundle bundle) {
        if (!bundle.containsKey("BlowHistory")) {
            // Returns null when the key is absent. A BlowSample bundle uses the key "BlowSample",
            // so it also yields null here.
            return null;
        }
        return (BlowHistory) bundle.getSerializable("BlowHistory");
    }

    public static BlowHistory fromCursor(@NonNull Cursor cursor) {
        // An empty cursor gives null. A non-empty cursor is read at its current position, which
        // this method does not move.
        if (cursor.getCount() > 0) {
            return new BlowHistory(cursor);
        }
        return null;
    }

    private String name;

    private double result;

    private long id;
    private AlcoholicValue alcoholicValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getResult() {
        return result;
    }

    public void setResult(double result) {
        this.result = result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public boolean isHigherThanAccurateLimit() {
        return getAlcoholicValue().isHigherThanAccurateLimit();
    }

    public String getSampleValue(@NonNull PrefManager prefManager) {
        return getSampleValue(prefManager.isPercentage());
    }


    @SuppressWarnings("WeakerAccess")
    public String getSampleValue(boolean percentage) {
        AlcoholicValue value = getAlcoholicValue();
        // Formats the value with two decimals in the default locale, then appends the per mille
        // sign, or "%" when percentage is true. A result of 0.4 gives "0.08%", or "0.79" plus the
        // per mille sign, through the 2100 ratio in AlcoholicValue.
        return value.getBloodValue(percentage)+(!percentage?"\u2030":value.getBloodValUnitPercentage());
    }

    public AlcoholicValue getAlcoholicValue() {
        if (alcoholicValue == null) {
            // The value is built once from the current result, so a later setResult does not
            // refresh this cached object.
            alcoholicValue = new AlcoholicValue(this);
        }
        return alcoholicValue;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BlowHistory", this);
        return bundle;
    }
}
