/*
 * Transforms bitmaps with an android.graphics.Matrix applied through Bitmap.createBitmap.
 */
package com.ixtabex.main.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * Returns a copy turned clockwise by degrees and, when mirror is set, flipped left to right
     * after turning, as a front-camera picture needs.
     */
    public static Bitmap processBitmap(Bitmap bitmap, int degrees, boolean mirror) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (mirror) {
            // postScale is applied after the rotation, so the flip acts on the already turned
            // image.
            matrix.postScale(-1, 1);
        }
        // The new bitmap covers the whole source, and true asks for filtering while the matrix is
        // applied.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
