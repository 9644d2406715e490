/*
 * Extends the stored breath test with the device address, location, photo bytes and path, start
 * date, feeling, test id and a posting flag. It formats the date and values for display, for a
 * server and for a response Bundle. Objects are created new from an IBACDevice, rebuilt from a
 * database Cursor row, or restored from a Bundle that holds the whole object as a Serializable
 * under "BlowSample". All alcohol figures come from the inherited result through AlcoholicValue.
 */
package com.ixtabex.main.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

//todo: remove unnecessary picture compress, date , jpeg, blobs??
public class BlowSample extends BlowHistory
{
    /**
     * Holds "UNKNOWN" when the no-argument constructor is used.
     */
    private String macAddress;
    private double latitude;
    private double longitude;
    private float accuracy;
    private String locationAddress;
    private String imagePath = null;
    /**
     * Holds "UNKNOWN", or "(Android " plus the platform release plus ")", depending on the
     * constructor. For stored rows it holds whatever the cursor column contains.
     */
    private String deviceUnit;
    private String mErrorLog;
    private String phoneId;
    /**
     * Holds PNG bytes from setImage or the database blob, and is set to null by getBundle.
     */
    private byte[] image;
    /**
     * Stays null for objects built by the public constructors until setStart_date is called. Every
     * timestamp getter and getTimeToSober read it through getDate.
     */
    private Date start_date;
    private Feeling feeling;
    /**
     * Boxed so that rows read without a usable "posted" column leave it null.
     */
    private Integer post;
    private Date stop_date;
    private String mColorCode;

    public static final String BUNDLE_MAC = "mac";
    public static final String BUNDLE_ALCOHOL_VALUE = "alcoholValue";
    public static final String BUNDLE_IMAGE = "base64Image";
    public static final String BUNDLE_TIME = "time";
    public static final String BUNDLE_UNIT = "unit";

    public static final long TEST_ID_OPTIONAL_SAMPLE = -1L;
    public static final long TEST_ID_UNAVAILABLE = -2L;

    /**
     * Starts as TEST_ID_UNAVAILABLE and keeps that value unless a testId column or setTestId
     * changes it.
     */
    private long mTestId = TEST_ID_UNAVAILABLE;


    public BlowSample() {
        macAddress = "UNKNOWN";
        deviceUnit = "UNKNOWN";
    }

    /**
     * Reads each column by the name of its BlowSampleTable.COLUMN constant after the inherited id,
     * name and result. The cursor must already sit on a row.
     */
    private BlowSample(@NonNull Cursor cursor) {
        super(cursor);
        macAddress = cursor.getString(cursor.getColumnIndex(BlowSampleTable.COLUMN.macAddress.name()));
        latitude = cursor.getDouble(cursor.getColumnIndex(BlowSampleTable.COLUMN.latitude.name()));
        longitude = cursor.getDouble(cursor.getColumnIndex(BlowSampleTable.COLUMN.longitude.name()));
        accuracy = cursor.getFloat(cursor.getColumnIndex(BlowSampleTable.COLUMN.accuracy.name()));
        locationAddress = cursor.getString(cursor.getColumnIndex(BlowSampleTable.COLUMN.locationAddress.name()));
        imagePath = cursor.getString(cursor.getColumnIndex(BlowSampleTable.COLUMN.imagePath.name()));
        deviceUnit = cursor.getString(cursor.getColumnIndex(BlowSampleTable.COLUMN.deviceUnit.name()));
        mErrorLog = cursor.getString(cursor.getColumnIndex(BlowSampleTable.COLUMN.mErrorLog.name()));
        phoneId = cursor.getString(cursor.getColumnIndex(BlowSampleTable.COLUMN.phoneId.name()));
        image = cursor.getBlob(cursor.getColumnIndex(BlowSampleTable.COLUMN.image.name()));
        mColorCode = cursor.getString(cursor.getColumnIndex(BlowSampleTable.COLUMN.colorCode.name()));
        int longStartDateCol = cursor.getColumnIndex(BlowSampleTable.COLUMN.start_date_integer.name());
        int startDateCol = cursor.getColumnIndex(BlowSampleTable.COLUMN.start_date.name());
        // Chooses the start date in this order: the integer column as epoch milliseconds, then the
        // text column parsed with TIME_STAMP_FORMAT, then epoch 0.
        if (longStartDateCol >= 0) {
            start_date = new Date(cursor.getLong(longStartDateCol));
        } else if (startDateCol >= 0) {
            try {
                start_date = DateUtils.TIME_STAMP_FORMAT.parse(cursor.getString(startDateCol));
            } catch (Exception e) {
                e.printStackTrace();
                // An unparseable text date also falls back to epoch 0, so one bad value does not
                // fail the whole row.
                start_date = new Date(0);
            }

        } else {
            start_date = new Date(0);
        }
        // The column is only read when its index is at least 1; otherwise post stays null.
        if (cursor.getColumnIndex("posted") >= 1)
        {
            post = cursor.getInt(cursor.getColumnIndex("posted"));
        }

        // The same index rule applies to testId; otherwise the default TEST_ID_UNAVAILABLE
        // remains.
        if (cursor.getColumnIndex("testId") >= 1)
        {
            mTestId = cursor.getLong(cursor.getColumnIndex("testId"));
        }

        int feelingIndex = cursor.getColumnIndex("feeling");

        // A stored -1 maps back to a null feeling through Feeling.fromIntDatabase.
        if (feelingIndex > -1) {
            feeling = Feeling.fromIntDatabase(cursor.getInt(feelingIndex));
        }
    }

    public BlowSample(@NonNull IBACDevice device) {
        macAddress = device.getDeviceAddress();
        // Location, image, start date and the other fields stay unset in this constructor.
        deviceUnit = "(Android ".concat(Build.VERSION.RELEASE).concat(")");
    }

    public static BlowSample fromBundle(@NonNull Bundle bundle) {
        // Only the "BlowSample" key is accepted, so a BlowHistory bundle gives null.
        if (!bundle.containsKey("BlowSample")) {
            return null;
        }
        return (BlowSample) bundle.getSerializable("BlowSample");
    }

    public static BlowSample fromCursor(@NonNull Cursor cursor) {
        // An empty cursor gives null, and a non-empty cursor is read at its current position.
        if (cursor.getCount() > 0) {
            return new BlowSample(cursor);
        }
        return null;
    }

    public String getDeviceUnit() {
        return deviceUnit;
    }

    /**
     * Checks the given value rather than this sample's result, and returns true when that value is
     * 2.0 or more.
     */
    public boolean isHigherThanAccurateLimit(@NonNull AlcoholicValue alcoholicValue) {
        return alcoholicValue.isHigherThanAccurateLimit();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(@NonNull IBACDevice device) {
        macAddress = device.getDeviceAddress();
    }

    public String getLocationAddress () {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    /**
     * Unlike the inherited String overload, returns the raw breath value of the given
     * AlcoholicValue, which is clamped to the range 0 to 14.5 and carries no unit.
     */
    public double getSampleValue (@NonNull AlcoholicValue alcoholicValue) {
        return alcoholicValue.getBreathValRaw();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * All three timestamp getters format the start date, so it must be set before they are called.
     */
    public String getTimeStamp() {
        return DateUtils.TIME_STAMP_FORMAT.format(getDate());
    }

    public Date getDate() {
        return getStart_date();
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public String getTimeStampUTC() {
        return DateUtils.UTC_DATE_FORMAT.format(getDate());
    }

    public String getTimeStampServerFormat() {
        return DateUtils.SERVER_RESPONSE_FORMAT.format(getDate());
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Rebuilds a Location from the three stored fields under the provider name "GPS", leaving the
     * other Location fields at their defaults.
     */
    public Location getLocation() {
        Location location = new Location("GPS");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Copies only latitude, longitude and accuracy.
     */
    public void setLocation(@NonNull Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getErrorLog() {
        return mErrorLog;
    }

    public void setErrorLog(String errorLog) {
        this.mErrorLog = errorLog;
    }

    @Override
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BlowSample", this);
        // The image is cleared after this object is stored, so later getImage and getBitmap calls
        // on this object return null.
        image = null;
        return bundle;
    }

    public Bundle getActionResponseBundle() {
        // Builds a flat response holding only the raw result, the server-format time, the device
        // unit and the address. The image and location are not included.
        Bundle bundle = new Bundle();
        bundle.putDouble(BUNDLE_ALCOHOL_VALUE, getResult());
        bundle.putString(BUNDLE_TIME, getTimeStampServerFormat());
        bundle.putString(BUNDLE_UNIT, getDeviceUnit());
        bundle.putString(BUNDLE_MAC, getMacAddress());
        return bundle;
    }


    @SuppressWarnings("unused")
    public Bitmap getBitmap() {
        // Null or empty bytes give null instead of being decoded.
        return (image == null || image.length <= 0)?null:BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @SuppressWarnings("unused")
    public File getImageFile() {
        return new File(getImagePath());
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(Bitmap imageBitmap) {
        if (imageBitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 does not reduce the image. A null
            // bitmap leaves the previous bytes in place.
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            image = bos.toByteArray();
        }
    }

    public Date getTimeToSober() {
        // Adds the AlcoholicValue sober time to the start date. A breath value of 0.0762 adds
        // roughly 3,600,000 ms (one hour), and values under 0.03 add nothing.
        return new Date(
                getDate().getTime() +
                        this.getAlcoholicValue().getTimeToSober()
        );
    }


    public boolean hasLocation() {
        // A position of exactly 0,0 counts as no location.
        return latitude != 0 || longitude != 0;
    }

    public boolean isToPost(){
        // The comparison unboxes post, so post must first be set from the "posted" column or
        // through setPost.
        return post==1;
    }

    public void setPost(Integer post) {
        this.post = post;
    }

    public void setColorCode(String colorCode) {
        this.mColorCode = colorCode;
    }

    public String getColorCode() {
        return mColorCode;
    }

    public long getTestId() {
        return mTestId;
    }

    public void setTestId(long testId) {
        this.mTestId = testId;
    }

    public Feeling getFeeling() {
        return feeling;
    }

    public void setFeeling(Feeling feeling) {
        this.feeling = feeling;
    }

    @Override
    public String toString() {
        // Prints every image byte through Arrays.toString, so the output grows with the size of
        // the photo.
        return "BlowSample{" +
                "macAddress='" + macAddress + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", locationAddress='" + locationAddress + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", deviceUnit='" + deviceUnit + '\'' +
                ", mErrorLog='" + mErrorLog + '\'' +
                ", phoneId='" + phoneId + '\'' +
                ", image=" + Arrays.toString(image) +
                ", start_date=" + start_date +
                ", stop_date=" + stop_date +
                ", color_code=" + mColorCode +
                '}';
    }
}
