/*
 * Legacy sample with location, image path, timestamps and an AlcoholicValue, which can be saved to
 * and read back from a file under the app's samples directory through Java object serialization.
 * save writes six strings in a fixed order (breath value, address, longitude, latitude, image
 * path, timestamp), and the file-reading constructor reads them back in that same order, so the
 * two must change together. Fields outside those six, such as MAC address, phone id, accuracy and
 * error log, are not stored and keep their defaults after a read. The no-argument constructor
 * leaves the AlcoholicValue null until setSampleValueFloat is called, and the value getters depend
 * on it.
 */
package com.ixtabex.main.compatibility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

//Legacy sample format, kept for migrating old data
public class BlowSampleOld {

    /**
     * Subdirectory under the app files dir, shared with HistoryMigration, which lists it to find
     * the files to migrate.
     */
    protected static String samplesPath = "/samples";

    public static final String UTC_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Pattern used both to format and to parse timeStamp; getTimestampAsDate only succeeds on
     * strings written in this form, and kk counts hours 1 to 24.
     */
    public static final String TIMESTAMP_FORMAT = "EEE MMM dd kk:mm:ss z yyyy";

    private String macAddress = "";
    private String locationCoordinatesLong = "0";
    private String locationCoordinatesLat = "0";
    /**
     * Stays "0" unless set; the file does not carry it, so a sample read from disk always reports
     * "0" here.
     */
    private String mLocationAccuracy = "0";
    private String locationAddress = "";
    private boolean isCurrentLocation = false;
    private String imagePath = null;

    private String mErrorLog;
    private AlcoholicValue mAlcoholicValue;
    private String phoneId = "";
    private String timeStamp = "";
    private String timeStampServer = "";

    String TAG = "IBAC BlowSample";

    /**
     * Returns a fresh formatter on each call, so callers never share one SimpleDateFormat, which
     * is not thread-safe.
     */
    public static SimpleDateFormat createTimestampFormatter() {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ENGLISH);
    }

    public BlowSampleOld() {
    }

    //Read from file
    public BlowSampleOld(String fileName, File filesDir) throws StreamCorruptedException, IOException, ClassNotFoundException {
        // fileName is a bare name inside the samples directory, such as the names HistoryMigration
        // gets from listing that directory.
        File file = new File(filesDir + samplesPath + "/" + fileName);
        Log.d(TAG, "Reading from: " + file.getAbsolutePath());

        InputStream fileInputStream = new FileInputStream(file);
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);

            // The value was stored as a string; commas become dots so that a comma decimal
            // separator also parses, e.g. "0,123" becomes 0.123.
            double value = Double.parseDouble(((String) objectInputStream.readObject()).replace(",", "."));
            setSampleValueFloat(value);
            setLocationAddress((String) objectInputStream.readObject());
            setLocationCoordinatesLong((String) objectInputStream.readObject());
            setLocationCoordinatesLat((String) objectInputStream.readObject());
            setImagePath((String) objectInputStream.readObject());
            setTimeStamp((String) objectInputStream.readObject());

            // Closing the object stream also closes the underlying file stream, so on the normal
            // path the close in finally has nothing left to do.
            objectInputStream.close();
        } finally {
            // A read, cast or parse that throws still releases the file.
            fileInputStream.close();
        }

    }

    public void setMacAddress(String macAddress) {
        Log.d(TAG, "setMacAddress: " + macAddress);
        this.macAddress = macAddress;
    }

    public void setLocationCoordinatesLong(String locationCoordinatesLong) {
        Log.d(TAG, "setLocationCoordinatesLong: " + locationCoordinatesLong);
        this.locationCoordinatesLong = locationCoordinatesLong;
    }

    public void setLocationCoordinatesLat(String locationCoordinatesLat) {
        Log.d(TAG, "setLocationCoordinatesLat: " + locationCoordinatesLat);
        this.locationCoordinatesLat = locationCoordinatesLat;
    }

    public void setIsCurrentLocation(boolean isCurrentLocation) {
        Log.d(TAG, "setIsCurrentLocation: " + isCurrentLocation);
        this.isCurrentLocation = isCurrentLocation;
    }

    public void setLocationAddress(String locationAddress) {
        Log.d(TAG, "setLocationAddress: " + locationAddress);
        this.locationAddress = locationAddress;
    }

    public void setSampleValueFloat(double pBracValue) {
        // Replaces the whole AlcoholicValue, whose constructor clamps the reading, so
        // getSampleValue can differ from the argument.
        mAlcoholicValue = new AlcoholicValue(pBracValue);
    }

    public AlcoholicValue getAlcoholicValue() {
        return mAlcoholicValue;
    }

    public boolean isHigherThanAccurateLimit() {
        return mAlcoholicValue.isHigherThanAccurateLimit();
    }

    public String getSampleValueStringWithLocaleShortUnit() {
        // Two decimals with a dot separator followed by the locale unit, e.g. a 0.4 reading gives
        // "0.08%BAC" in the US and "0.79‰" elsewhere.
        return new StringBuffer().append(String.format(Locale.ENGLISH, "%.2f", mAlcoholicValue.getBloodValByLocale())).append(mAlcoholicValue.getBloodValShortUnit()).toString();
    }

    public String getSampleValueString() {
        // Three decimals with a dot, e.g. 0.5 gives "0.500"; this string is both the saved value
        // and part of the file name.
        return String.format(Locale.ENGLISH, "%.3f", mAlcoholicValue.getBreathValRaw());
    }

    public void setImagePath(String imagePath) {
        Log.d(TAG, "setImagePath: " + imagePath);
        this.imagePath = imagePath;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setTimeStamp(Date date) {
        this.setTimeStamp(createTimestampFormatter().format(date));
    }

    public void setTimeStamp(String timeStamp) {
        Log.d(TAG, "setTimeStamp: " + timeStamp);
        this.timeStamp = timeStamp;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(UTC_DATEFORMAT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String convertedUtc = simpleDateFormat.format(new Date());
        Log.d(TAG, "converted to UTC: " + convertedUtc);

        timeStampServer = convertedUtc;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getLocationCoordinatesLong() {
        return locationCoordinatesLong;
    }

    public String getLocationCoordinatesLat() {
        return locationCoordinatesLat;
    }

    public boolean getIsCurrentLocation() {
        return isCurrentLocation;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public double getSampleValue() {
        return mAlcoholicValue.getBreathValRaw();
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public Date getTimestampAsDate() throws ParseException {
        // Null or empty yields null instead of an exception; any other text that does not match
        // TIMESTAMP_FORMAT throws ParseException.
        return (timeStamp == null || timeStamp.equals("")) ? null : createTimestampFormatter().parse(timeStamp);
    }

    public String getTimeStampServer() {
        return timeStampServer;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public String getLocationAccuracy() {
        return mLocationAccuracy;
    }

    public void setLocationAccuracy(String mLocationAccuracy) {
        this.mLocationAccuracy = mLocationAccuracy;
    }

    //Write the object to file
    public void save(Context context) throws IOException {
        File historyDirectory = new File(context.getFilesDir() + samplesPath);
        if (!historyDirectory.exists()) {
            // If the directory cannot be created, nothing is written and no exception reaches the
            // caller; only a debug log records it.
            if (!historyDirectory.mkdirs()) {
                Log.d(TAG, "Problem creating samples folder: " + historyDirectory.getAbsolutePath());
                return;
            }
        }
        Log.d(TAG, "Writing sample to: " + historyDirectory.getAbsolutePath());

        // The name joins timestamp and value, e.g. "sample <timestamp>_0.500.dat", so two samples
        // with the same timestamp and value map to the same file.
        String filename = "sample " + getTimeStamp() + "_" + getSampleValueString() + ".dat";
        File file = new File(historyDirectory, filename);

        Log.d(TAG, "Writing to: " + file.getAbsolutePath());
        OutputStream fileOutputStream = new FileOutputStream(file);
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

        // Each field is written as a String object; a null image path is written as null and read
        // back as null.
        objectOutputStream.writeObject(getSampleValueString());
        objectOutputStream.writeObject(getLocationAddress());
        objectOutputStream.writeObject(getLocationCoordinatesLong());
        objectOutputStream.writeObject(getLocationCoordinatesLat());
        objectOutputStream.writeObject(getImagePath());
        objectOutputStream.writeObject(getTimeStamp());

        // Closing the object stream flushes and closes fileOutputStream as well.
        objectOutputStream.close();

        fileOutputStream.flush();
        fileOutputStream.close();
    }

    public String getErrorLog() {
        return mErrorLog;
    }

    public void setErrorLog(String mErrorLog) {
        this.mErrorLog = mErrorLog;
    }

    @Override
    public String toString() {
        return "BlowSampleOld{" +
                "macAddress='" + macAddress + '\'' +
                ", locationCoordinatesLong='" + locationCoordinatesLong + '\'' +
                ", locationCoordinatesLat='" + locationCoordinatesLat + '\'' +
                ", mLocationAccuracy='" + mLocationAccuracy + '\'' +
                ", locationAddress='" + locationAddress + '\'' +
                ", isCurrentLocation=" + isCurrentLocation +
                ", imagePath='" + imagePath + '\'' +
                ", mErrorLog='" + mErrorLog + '\'' +
                ", mAlcoholicValue=" + mAlcoholicValue +
                ", phoneId='" + phoneId + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", timeStampServer='" + timeStampServer + '\'' +
                ", TAG='" + TAG + '\'' +
                '}';
    }
}
