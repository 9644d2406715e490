/*
 * Single-method strategy. The result is a boxed Integer, so an implementation may return null.
 */
package com.ixtabex.main.utils;

/**
 * Chooses the LED color the device shows when a test ends.
 */
public interface FinalColorPicker {

    Integer selectFinalColor();
}
