/*
 * Maps feelings to database integers by ordinal, with -1 standing for null. Reordering the
 * constants changes what the stored numbers mean.
 */
package com.ixtabex.main.model;

import android.support.annotation.Nullable;

public enum Feeling {
    WORST,
    BAD,
    NEUTRAL,
    GOOD,
    BEST;

    public static final int INT_FOR_NULL = -1;

    public static Feeling fromIntDatabase(int i) {
        // Any negative number gives null, and values above 4 throw ArrayIndexOutOfBoundsException.
        return i < 0 ? null : Feeling.values()[i];
    }

    public static int toIntDatabase(@Nullable Feeling f) {
        return f == null ? INT_FOR_NULL : f.ordinal();
    }
}
