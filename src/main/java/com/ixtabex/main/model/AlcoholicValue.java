package com.ixtabex.main.model;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Locale;

/**
 *     Class represents the alcoholic value indexed from 0 to 14.5, and return values in:
 *          - breath value (double)
 *          - blood value (double) US etc: Percentage, other regions: Promille
 *          - status (enum)
 */
public class AlcoholicValue implements Serializable{

    private static final double ACCURACY_LIMIT = 2.0;

    private static final double HIGH_LIMIT = 14.5;

    private static final double SOBER_MASK = 0.03;

    @SuppressWarnings("SpellCheckingInspection")
    private static final double DISSIPATION_FACTOR_BRAC_PER_HR = 0.0762;

    private static final double DEADLINE_VALUE_BAC_PERCENTAGE = 0.5;

    @SuppressWarnings("WeakerAccess")
    public enum STATUS {WAITING_TO_GET_SOBER, YOU_ARE_SOBER, POSSIBILITY_OF_DEATH}

    private static final int DEFAULT_BRAC_TO_BAC_RATIO = 2100;

    private double value = 0.0;

    public AlcoholicValue(@NonNull BlowHistory sample)
    {
        this(sample.getResult());
    }

    /**
     * Clamps the reading to 0..14.5: a negative result becomes 0 and a larger one becomes 14.5.
     * isInvalid is therefore true exactly at the cap.
     */
    private AlcoholicValue(double val){
        if (val<0.0) {
            val = 0.0;
        }
        if (val>HIGH_LIMIT) {
            val = HIGH_LIMIT;
        }
        value = val;
    }

    /**
     * @return the value, or 0 when below the sober mask
     */
    private double getBreathValForView()
    {
        // Readings under 0.03 count as zero. They convert to 0 blood value, give YOU_ARE_SOBER and
        // a time to sober of 0.
        return value <SOBER_MASK ? 0 : value;
    }


    /**
     *
     * @return Alcohol bac as calculated by the machine
     * This does not take into consideration the unit in which the
     * device is set in.
     */
    // todo: get ride of depending on locale and refactor
    public double getBreathValRaw()
    {
        return value;
    }

    private boolean isUs() {
        // Read from the default locale on every call, so units follow locale changes at runtime.
        return Locale.getDefault().getCountry().equals("US");
    }

    public double getBloodValByLocale()
    {
        return isUs()?getBloodValBACPercentage():getBloodValPromille();
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public String getBloodValue(boolean percentage)
    {
        // Two decimals in the default locale, so the separator may be a comma.
        return String.format(Locale.getDefault(),"%.2f", percentage ? getBloodValByPercentage():getBloodValPromille());
    }

    public double getBloodValByPercentage()
    {
        return getBloodValBACPercentage();
    }

    public String getBloodValShortUnit()
    {
        return isUs()?"%BAC":"\u2030";
    }

    public String getBloodValLongUnit()
    {
        return isUs() ? "%BAC, 1 g/dL" : "\u2030, 1 mg/g";
    }

    /**
     *
     * @return double BAC units
     */
    @SuppressWarnings("unused")
    public double getBloodValBACPercentage()
    {
        // For example, 0.5 * 2100 / 10000 = 0.105.
        return this.getBreathValForView()*ratioBrACtoBAC()/10000;
    }

    /**
     *
     * @return blood value in promille
     */
    @SuppressWarnings("unused")
    public double getBloodValPromille()
    {
        // For example, 0.5 * 9.43 * 2100 / 10000 ≈ 0.990.
        return this.getBreathValForView()*9.43*ratioBrACtoBAC()/10000;
    }


    @SuppressWarnings("unused")
    public boolean isHigherThanAccurateLimit()
    {
        return value >= ACCURACY_LIMIT;
    }

    public boolean isInvalid() {
        return value >= HIGH_LIMIT;
    }

    public STATUS getStatus()
    {
        // Any reading at or above the mask gives WAITING_TO_GET_SOBER. POSSIBILITY_OF_DEATH is
        // never returned here.
        return this.getBloodValBACPercentage()>0?STATUS.WAITING_TO_GET_SOBER:STATUS.YOU_ARE_SOBER;
    }

    /**
     *
     * @return Returns Time to sober (in msec)
     */
    public long getTimeToSober()
    {
        // For example, a reading of 0.0762 gives one hour, 3,600,000 ms.
        return (long)(
                this.getBreathValForView() * 3600.0 * 1000.0 / DISSIPATION_FACTOR_BRAC_PER_HR
        );
    }

    private double ratioBrACtoBAC()
    {
        // todo: detect default ratio value
        return DEFAULT_BRAC_TO_BAC_RATIO;
    }

    // todo: remove...
    public String getBloodValUnitPercentage()
    {
        return "%";
    }

}
