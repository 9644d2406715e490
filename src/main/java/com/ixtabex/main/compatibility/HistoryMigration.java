/*
 * Moves samples from the legacy samples directory into the sample table: each file is read as a
 * BlowSampleOld, copied field by field into a BlowSample and inserted. isMigrationNeeded and
 * migrateData use the same check, a null listFiles result, so both treat a missing or unlistable
 * directory as nothing to do, while an empty directory still counts as needed. A file and its
 * image are deleted only after a positive row id, so a file that fails stays on disk and is read
 * again by a later call.
 */
package com.ixtabex.main.compatibility;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.model.BlowSample;

import java.io.File;

/**
 * Migrates samples stored in the old file format into the sample table.
 */

public class HistoryMigration {
    private static final String TAG = "HistoryMigration";


    public static boolean isMigrationNeeded(Context context) {
        String migrateFilePath = context.getFilesDir() + BlowSampleOld.samplesPath;
        File file = new File(migrateFilePath);

        // listFiles returns null when the path is missing, is not a directory, or cannot be
        // listed.
        boolean anyErrors =
                file.listFiles() == null;

        if (anyErrors) {
            Log.v(TAG, "No old application data directory: " + migrateFilePath);
            return false;
        }

        return true;
    }

    //Note: This should be called in background thread
    public static void migrateData(Context context) {

        String migrateFilePath = context.getFilesDir() + BlowSampleOld.samplesPath;
        File file = new File(migrateFilePath);

        boolean anyErrors =
                file.listFiles() == null;

        if (anyErrors) {
            Log.v(TAG, "No old application data directory: " + migrateFilePath);
            return;
        }
        BlowSampleTable sampleTable = new BlowSampleTable(context);
        // Each file is handled inside its own try, so one bad file is logged and skipped without
        // stopping the rest.
        for (File sampleFile : file.listFiles()) {
            try {
                BlowSampleOld blowSampleOld = new BlowSampleOld(sampleFile.getName(), context.getFilesDir());
                BlowSample blowSample = new BlowSample();
                blowSample.setResult(blowSampleOld.getAlcoholicValue().getBreathValRaw());

                blowSample.setImagePath(blowSampleOld.getImagePath());

                //migrating old sample location
                Location location = new Location("GPS");
                // The legacy file never stores accuracy, so this parses the default "0"; the
                // coordinates parse the stored strings and throw on non-numeric text, which skips
                // the file.
                float locationAccuracy = Float.parseFloat(blowSampleOld.getLocationAccuracy());
                location.setAccuracy(locationAccuracy);
                location.setLatitude(Double.parseDouble(blowSampleOld.getLocationCoordinatesLat()));
                location.setLongitude(Double.parseDouble(blowSampleOld.getLocationCoordinatesLong()));

                blowSample.setLocation(location);
                blowSample.setLocationAddress(blowSampleOld.getLocationAddress());
                blowSample.setErrorLog(blowSampleOld.getErrorLog());

                blowSample.setPhoneId(blowSampleOld.getPhoneId());
                // A null or empty timestamp gives a null start date; an unparsable one throws and
                // skips the file.
                blowSample.setStart_date(blowSampleOld.getTimestampAsDate());

                // load old image file if present; it is deleted once the row is saved
                File fileToDelete = null;
                if (!TextUtils.isEmpty(blowSample.getImagePath())) {

                    // The image is decoded into the sample and the path cleared, so the row holds
                    // the bitmap rather than a path to the old file.
                    blowSample.setImage(BitmapFactory.decodeFile(blowSample.getImagePath(), null));
                    fileToDelete = new File(blowSample.getImagePath());
                    blowSample.setImagePath("");
                }

                blowSample.setName(blowSampleOld.getTimeStamp());

                Log.v(TAG, "blowSample: " + blowSample.toString());

                long rowId = sampleTable.insertSample(blowSample);
                blowSample.setId(rowId);
                // A positive row id counts as success. Only then are the old sample file and its
                // image file removed.
                if (blowSample.getId() > 0) {
                    Log.d(TAG, "Result saved successfully..!!");

                    // .. delete current if saved successfully.
                    sampleFile.delete();
                    if (fileToDelete != null) {
                        fileToDelete.delete();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Fail to migrate old application records !", e);
            }
        }
    }
}
