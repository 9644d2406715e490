package com.ixtabex.main.utils;

public class BatteryUtils {

    public static int millivoltsToPercent(double millivolts) {
        // Linear map with a cap at 100 only: 4200 mV gives 99.8, rounded to 100; 3400 mV gives 6;
        // below about 3347 mV the result is negative.
        int percent = (int) Math.round(millivolts * .1176 - 394.12);

        if (percent > 100) percent = 100;
        return percent;
    }

    private static final double ADC_pV_new = 1.1730205278592376;
    private static final double battDivider = 2;  //voltage  divider to measure battery
    private static final double ADCgainTx = 3.0; //gain on battery signal

    public static double ADCtoMilivolt(long value) {
        double adcdata;
        adcdata = value * ADC_pV_new;
        // battDivider is applied twice, so the factor is 3 * 2 * 2 = 12; an input of 300 gives
        // about 351.9 * 12 = 4222.9.
        adcdata *= ADCgainTx * battDivider * battDivider; //Increase output of ADC to equivilant signal to device connected to divider and then gain

        return adcdata;
    }
}
