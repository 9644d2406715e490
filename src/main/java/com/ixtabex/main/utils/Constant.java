/*
 * Holds app-wide numeric limits as static final fields.
 */
package com.ixtabex.main.utils;

public class Constant {

    /**
     * Raw breath reading at and above which a test ends as too high: the top of the 0 to 14.5
     * scale in AlcoholicValue.
     */
    public static final double OVERRANGE_ALCOHOL_LIMIT = 14.5;
}
