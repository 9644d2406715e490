/*
 * Holds one breath reading, clamped to the range 0 to HIGH_LIMIT when built, and derives blood
 * values, unit labels, a sober status and a time to sober from it. Readings below SOBER_MASK count
 * as zero in every derived value, while the raw getter and the limit checks see the clamped
 * reading. The default locale's country picks the unit: US gets percent BAC, every other country
 * gets promille.
 */
package com.ixtabex.main.compatibility;

import java.util.Locale;

public class AlcoholicValue {

    /* First True Value with Accuracy limit = 0.03 means if value < 0.03 should have no alcohol*/
    private static final double SOBER_MASK = 0.03;

    private static final double ACCURACY_LIMIT = 2.0;

    private static final double HIGH_LIMIT = 14.238;
    private static final double DISSIPATION_FACTOR_BRAC_PER_HR = 0.0762;
    private static final int DEFAULT_BRAC_TO_BAC_RATIO = 2100;

    public static final int WAITING_TO_GET_SOBER = 2;
    public static final int YOU_ARE_SOBER = 3;

    private double mBracValue;

    /**
     * @param pBracValue from blow
     */
    public AlcoholicValue(double pBracValue) {
        mBracValue = pBracValue < 0 ? 0 : pBracValue;
        // Negative input becomes 0 and anything above HIGH_LIMIT becomes HIGH_LIMIT, so isInvalid
        // holds exactly for readings clamped at the top.
        mBracValue = mBracValue > HIGH_LIMIT ? HIGH_LIMIT : mBracValue;
    }

    private double getBreathValForView() {
        return mBracValue < SOBER_MASK ? 0 : mBracValue;
    }

    public double getBreathValRaw() {
        return mBracValue;
    }

    private Locale getLocaleUsed() {
        return Locale.getDefault();
    }

    public double getBloodValByLocale() {
        return getLocaleUsed().getCountry().equals("US") ? getBloodValBACPercentage() : getBloodValPromille();
    }

    public String getBloodValShortUnit() {
        return getLocaleUsed().getCountry().equals("US") ? "%BAC" : "‰";
    }

    public String getBloodValLongUnit() {
        return getLocaleUsed().getCountry().equals("US") ? "%BAC, 1 g/dL" : "‰, 1 mg/g";
    }

    // For US % BAC = (mcg alcohol/mL blood) * (100 mL/dL) = g alcohol / dL blood, e.g. 0,15
    public double getBloodValBACPercentage() {
        // Example: 0.5 gives 0.5 * 2100 / 10000 = 0.105, while 0.02 is below SOBER_MASK and gives
        // 0.
        return getBreathValForView() * ratioBrACtoBAC() / 10000;
    }

    // For Europe m = (mcg alcohol/mL blood) = mg alcohol / g blood, e.g. 0,7
    public double getBloodValPromille() {
        // Example: 0.5 gives 0.5 * 9.43 * 2100 / 10000, about 0.990.
        return getBreathValForView() * 9.43 * ratioBrACtoBAC() / 10000;
    }

    public boolean isHigherThanAccurateLimit() {
        return mBracValue >= ACCURACY_LIMIT;
    }

    public boolean isInvalid() {
        return mBracValue >= HIGH_LIMIT;
    }

    public int getSoberStatus() {
        return getBloodValBACPercentage() > 0.0 ? WAITING_TO_GET_SOBER : YOU_ARE_SOBER;
    }

    public long getTimeToSober() {
        // Example: 0.5 gives 0.5 * 3,600,000 / 0.0762, about 23,622,047 ms.
        return (long) ((getBreathValForView() * 3600 * 1000) / DISSIPATION_FACTOR_BRAC_PER_HR);
    }

    private double ratioBrACtoBAC() {
        return DEFAULT_BRAC_TO_BAC_RATIO;

    }
}
