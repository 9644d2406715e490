/*
 * Turns a Bluetooth LE breath-test device's stream of samples into one result, using RxAndroidBle.
 * connect opens one shared connection. Once it is up, changeNotification listens on the response
 * characteristic, reads the device's stored calibration values, sends the start command and passes
 * each measuring reply to a DataProcessor chosen by MAC address. The processor keeps baseline,
 * breath-volume and sensor-cell state across samples, sets the device LED through
 * writeCharacteristic, and reports progress, alerts and the final value to the IBACDataListener.
 * terminateTestConnection stops the device and tears the connection down from its error path; the
 * device handle is static, so all instances share it.
 */
package com.ixtabex.main;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import com.ixtabex.main.FHR_Database.DatabaseHelper;
import com.ixtabex.main.FHR_Database.DeviceEntry;
import com.ixtabex.main.app.IBACApplication;
import com.ixtabex.main.listener.IBACDataListener;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.ConvertUtils;
import com.ixtabex.main.utils.FinalColorPicker;
import com.ixtabex.main.view.AlertDialog;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.internal.util.BleConnectionCompat;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

/**
 * Each instance serves one connect, measure and terminate cycle. A new DataProcessor is built each
 * time the connection comes up, so per-test state starts fresh. Only the SharedPreferences buffers
 * and the device database used by DataProcessorDupdatedComputation carry over between tests.
 */
public class RxAndroidBleConnection {
    private static final String TAG = RxAndroidBleConnection.class.getSimpleName();
    /**
     * Static, so every instance shares it. The constructor looks a device up while this is null
     * or holds another device; the teardown path in terminateTestConnection sets it back to null.
     */
    private static RxBleDevice mBleDevice;
    private Context mContext;
    private DataProcessor mDataProcessor;
    private BluetoothGatt mBluetoothGatt;
    private IBACDataListener mListener;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Any emission here ends the connection observable through takeUntil; triggerDisconnect uses
     * this to close the RxAndroidBle connection.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    /**
     * Built in connect and shared through ConnectionSharingAdapter, so changeNotification, every
     * writeCharacteristic and terminateTestConnection join one connection instead of each opening
     * its own. It is null before connect and after teardown.
     */
    private Observable<RxBleConnection> connectionObservable;
    /**
     * Commands go to COMMAND_CHARACTERISTIC; replies arrive as notifications on
     * RESPONSE_CHARACTERISTIC.
     */
    private static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110");
    private static final UUID RESPONSE_CHARACTERISTIC = UUID.fromString("3F3E3D3C-3B3A-3938-3736-353433323130");
    /**
     * Optional; while it is null, pickColor falls back to green.
     */
    private FinalColorPicker mFinalColorPicker;
    /**
     * Needs IBACApplication's RxBleClient to be ready. The MAC check ignores case, so the same
     * address written in another case reuses the held device instead of looking it up again.
     */
    public RxAndroidBleConnection(Context context, String macAddress, IBACDataListener listener) {
        mContext = context;
        mListener = listener;

        // While the requested device is still held, it is not looked up again.
        if (mBleDevice == null || !mBleDevice.getMacAddress().equalsIgnoreCase(macAddress)) {
            mBleDevice = IBACApplication.getInstance().getRxBleClient().getBleDevice(macAddress);
        } else {
            Log.e(TAG, "Warning BLE device is not null");
        }
        // The raw BluetoothDevice is kept for the extra GATT connection that connect opens.
        mBluetoothDevice = mBleDevice.getBluetoothDevice();
        }

    public void setColorPicker (FinalColorPicker finalColorPicker) {
        mFinalColorPicker = finalColorPicker;
    }
    /**
     * Chooses the sample decoder by comparing the MAC address as text, ignoring case. Both sides
     * share the same colon-separated hex layout, so the text order matches the order of the hex
     * numbers. Addresses below the first boundary get DataProcessorCA, those from it up to the
     * second get DataProcessorD, and those at or above the second get
     * DataProcessorDupdatedComputation.
     */
    private DataProcessor getDataProcessorTypeInstance() {
        String mac = mBleDevice.getMacAddress();

        if (mac.compareToIgnoreCase("80:EA:CA:00:05:05") >= 0){
            if (mac.compareToIgnoreCase("80:EA:CA:00:06:64") >= 0){
                return new DataProcessorDupdatedComputation();
            }else{
                return new DataProcessorD();
            }
        } else {
            return new DataProcessorCA();
        }
    }

    /**
     * establishConnection(false) asks for a direct connection, not auto-connect. takeUntil ends it
     * on the first disconnect trigger, and the sharing adapter lets later subscribers reuse the
     * live connection.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return mBleDevice.establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * When the device is already connected, this call emits the disconnect trigger and does not
     * reconnect. The listener hears connecting in both cases, but hears connected only when a
     * connection comes up.
     */
    public void connect() {
        IBACDevice device = new IBACDevice(mBleDevice.getBluetoothDevice());

        mListener.connecting(device);

        // The connection state is read from the static device, so it reflects whichever instance
        // last connected it.
        if (isConnected()) {
            triggerDisconnect();
        } else {
            Log.i(TAG, "Connecting");
            BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                }
            };
            // This is a separate GATT connection whose callback only defers to the base class. It
            // is kept so that terminateTestConnection can disconnect and close it; one left from
            // an earlier connect is closed first.
            if (mBluetoothGatt != null) mBluetoothGatt.close();
            mBluetoothGatt = new BleConnectionCompat(mContext).connectGatt(mBluetoothDevice, false, gattCallback);
            // A new observable replaces any earlier one; later writes and the notification setup
            // all go through this one.
            connectionObservable = prepareConnectionObservable();
            // This callback runs on the main thread. changeNotification is called before
            // mDataProcessor is set, but its notification handler is also observed on the main
            // thread. So no sample can be handled until this callback returns, and by then the
            // processor exists.
            connectionObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(connection -> {
                Log.i(TAG, "iBAC device connected");
                changeNotification();
                mDataProcessor = getDataProcessorTypeInstance();
                mListener.connected(device);
            }, e -> {
                Log.e(TAG, e.getMessage());
                if (e instanceof BleDisconnectedException) {
                    mListener.alert(AlertDialog.AlertMessage.connectionLost(mContext));
                }
            });
        }
    }

    /**
     * Runs the device handshake. Setting up the notification comes first, so no reply is missed;
     * then the first request is written. Replies then drive the order of steps: flow calibration,
     * alcohol calibration, START, then measuring samples. Each measuring sample goes to
     * mDataProcessor.
     */
    private void changeNotification() {

        connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(RESPONSE_CHARACTERISTIC))
                .doOnNext(notificationObservable -> {
                    // Devices at or above the second MAC boundary skip the flow request and ask
                    // for the alcohol value first. These are the same devices that get
                    // DataProcessorDupdatedComputation, which never reads mFlowCalibrationValue.
                    if (mBleDevice.getMacAddress().compareToIgnoreCase("80:EA:CA:00:06:64") >= 0){
                        writeCharacteristic(IbacRequestV1_5.REQUEST_GET_VALUE_ALCOHOL.code.getBytes());
                    } else {
                        writeCharacteristic(IbacRequestV1_5.REQUEST_GET_VALUE_FLOW.code.getBytes());
                    }
                })
                .flatMap(notificationObservable -> notificationObservable)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    // This is the hex of the whole reply without its first four hex digits, which
                    // hold the two-byte "#r" prefix of a measuring reply. The processors read
                    // fixed positions from what remains.
                    String charactersticValue = ConvertUtils.bytesToHex(bytes).substring(4); // cut off request
                    Log.i(TAG, "charactersticValue" + charactersticValue);

                    // The reply type comes from the raw bytes read as UTF-8 text and matched by
                    // prefix in getEnum.
                    IbacResponseV1_5 ibacResponse = IbacResponseV1_5.getEnum(new String(bytes, Charset.forName("UTF8")));
                    switch (ibacResponse) {
                        case RESPONSE_MEASURING:
                            // mMeasureCnt starts at 0 and is raised after processData, so the
                            // processor sees 0 on the first reply. At count 100, the 101st reply,
                            // the listener is told it is ready and the LED turns blue before that
                            // same sample is processed.
                            if (mDataProcessor.mMeasureCnt == 100) {
                                mListener.ready();
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_BLUE.code.getBytes());
                            }
                            // After a processor has finished, replies still arrive and are
                            // counted, but they are no longer processed.
                            if (!mDataProcessor.mFinishedMeasurement)
                            mDataProcessor.processData(charactersticValue);
                            mDataProcessor.mMeasureCnt++;

                            break;
                        case RESPONSE_ECHO:
                            break;
                        // The alcohol reply stores the calibration value and sends START;
                        // measuring replies only follow after this step.
                        case RESPONSE_GET_ALCOHOL:
                            Log.v(TAG, "Read Alcohol Calibration: " + parseStoredValue(charactersticValue));
                            mDataProcessor.mStoredIntegratedAlcoholValue = parseStoredValue(charactersticValue);
                            writeCharacteristic(IbacRequestV1_5.REQUEST_START.code.getBytes());

                            break;
                        // Only devices below the second MAC boundary reach this step, since the
                        // others start with the alcohol request. It stores the flow value and then
                        // asks for the alcohol value.
                        case RESPONSE_GET_FLOW:
                            Log.v(TAG, "Read Flow Calibration: " + parseStoredValue(charactersticValue));
                            mDataProcessor.mFlowCalibrationValue = parseStoredValue(charactersticValue);
                            writeCharacteristic(IbacRequestV1_5.REQUEST_GET_VALUE_ALCOHOL.code.getBytes());
                            break;
                        default:
                            break;
                    }
                }, throwable -> {
                    Log.e(TAG, "Change notification throwable: " + throwable.getLocalizedMessage());
                    if (throwable instanceof BleDisconnectedException) {
                        mListener.alert(AlertDialog.AlertMessage.connectionLost(mContext));
                    } else if (throwable instanceof BleGattException) {
                        mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(throwable.getLocalizedMessage()));
                    }
                });

    }

    /**
     * Writes one command and returns at once, without waiting. Each call is its own subscription
     * on the shared connection, and success is only logged, so callers get no signal when the
     * write completes.
     */
    private void writeCharacteristic(byte[] bytes) {
        connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(COMMAND_CHARACTERISTIC, bytes))
                .subscribe(
                        characteristicValue -> {
                            Log.d(TAG, "data written");
                        },
                        throwable -> {
                            Log.e(TAG, "data error" + throwable.getLocalizedMessage());
                            // Only failures whose message contains "Disconnected" reach the user.
                            // Once the blow has been flagged stopped, a lost link shows as the
                            // mouth-alcohol alert; before that it shows as a lost connection.
                            if (throwable.getMessage().contains("Disconnected")) {
                                if (mDataProcessor.mBlowStopped) {
                                    mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.mouth_alcohol)));
                                } else {
                                    mListener.alert(AlertDialog.AlertMessage.connectionLost(mContext));
                                }
                            }
                        }
                );

    }

    /**
     * Sends STOP, then RESTART. The connection is only torn down when the RESTART write fails or
     * times out.
     */
    public void terminateTestConnection() {
        if (connectionObservable != null) {

            writeCharacteristic(IbacRequestV1_5.REQUEST_STOP.code.getBytes());

            // The RESTART write must finish within one second, or the timeout error starts
            // teardown.
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(COMMAND_CHARACTERISTIC, IbacRequestV1_5.REQUEST_RESTART_DEVICE.code.getBytes()))
                    .timeout(1, TimeUnit.SECONDS)
                    .subscribe(
                            characteristicValue -> {
                                Log.d(TAG, "RESTART written");
                            },
                            throwable -> {
                                triggerDisconnect();
                                mBluetoothGatt.disconnect();
                                mBluetoothGatt.close();

                                // Clearing the static device makes the next constructor look the
                                // device up again. The null observable sends any later call of
                                // this method to the else branch.
                                mBleDevice = null;
                                connectionObservable = null;
                            }
                    );
        } else {
            // Reached when connect never built an observable, or after teardown.
            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty("Unknown error"));
        }
    }

    /**
     * Reads the library's own state for the shared static device.
     */
    private boolean isConnected() {
        return mBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * The value sent is only a signal; takeUntil reacts to any emission.
     */
    private void triggerDisconnect() {
        disconnectTriggerSubject.onNext(null);
    }

    /**
     * Takes the last 8 hex digits, that is the last four bytes of the reply. The text that
     * ConvertUtils.hexToAscii returns for them is parsed as base 16, so the text "01F4" gives 500.
     * Too short a value, or text that isn't hex, throws; substring throws
     * StringIndexOutOfBoundsException, which this catch does not handle.
     */
    private long parseStoredValue(String value) {
        try {
            return Long.parseLong(ConvertUtils.hexToAscii(value.substring(value.length() - 8)), 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Wrong flow calibration value: ", e);
            if (mDataProcessor != null) {
                mDataProcessor.mErrorOccured = true;
            }
            // On a bad value, the device is stopped, its LED set red and the user alerted. The 0
            // returned is still stored by the caller as the calibration value.
            writeCharacteristic(IbacRequestV1_5.REQUEST_STOP.code.getBytes());
            writeCharacteristic(IbacRequestV1_5.REQUEST_LED_RED.code.getBytes());
            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty("Wrong flow calibration value"));
            return 0;
        }
    }

    /**
     * State shared by all three decoders. changeNotification raises mMeasureCnt, reads
     * mFinishedMeasurement and fills both calibration values. writeCharacteristic reads
     * mBlowStopped, and parseStoredValue sets mErrorOccured. All other fields are used only inside
     * processData.
     */
    private abstract class DataProcessor {

        /**
         * Takes the hex payload of one measuring reply. Every decoder reads characters 0 to 5 as
         * cell, 6 to 11 as pressure and 12 to 17 as temperature, each a 24-bit value.
         */
        abstract void processData(String charactersticValue);

        final static double HUMAN_BREATHE_INDEX = 1.25;
        final static double MAXIMAL_SAMPLE = 200000.0;//not used

        /**
         * Raw pressure at the baseline sample; it stays 0 until that sample, so earlier spans are
         * measured from zero.
         */
        long mPressureOffset = 0;
        int mMeasureCnt = 0;
        int mAreaCnt = 0;
        /**
         * Both calibration values are filled by changeNotification before START is sent; they stay
         * 0 if the device never answers.
         */
        long mFlowCalibrationValue = 0;
        long mStoredIntegratedAlcoholValue = 0;
        long mPrevioustime;
        double mPreviousSpan = 0;//actual pressure value
        double mSumArea = 0;//integral of pressure values
        double mCellArea = 0;//integral of cell value
        long mCellOffset = 0;
        double mCellPeakSpan = 0;
        double mCellPreviousSpan = 0;
        double mPeakFlowRate = 0;
        double mCheckResult = 0;

        /**
         * Set once, at the first sample flagged as stopped. The timeout checks in processData
         * count from it.
         */
        long mMouthAlcoholTimeout;//timeout for mouth alcohol reached

        /**
         * Once true, changeNotification stops passing samples to processData.
         */
        boolean mFinishedMeasurement = false;
        /**
         * Also set by parseStoredValue on a bad calibration reply. When true, the final step
         * raises an error alert instead of a result.
         */
        boolean mErrorOccured = false;

        /**
         * True from flow start until the cell output falls far enough to end the test; cell area
         * only grows while it holds.
         */
        boolean mPeakHoldRoutine = false;

        boolean mMinSampleProvided = false;//flow reach minimal sample
        boolean mFlowStarted = false;
        /**
         * Each switch enables one correction step in the final calculation. All start on, and no
         * code in this class changes them.
         */
        boolean mCompTemperature = true;//temp comp on/off
        boolean mCompFHR = true;
        boolean mCompVolume = true;//volume comp on/off
        boolean mCompFlow = true;//flow comp on/off
        boolean mCompLinear = true;//linearisation result on/off
        boolean mCompGradient = true;
        boolean mUsingCircBuffer = true;
        boolean mCompRepeatTest = true;
        /**
         * Makes sure only the first stop sets mMouthAlcoholTimeout.
         */
        boolean isMouthAlcoholSet = false;

        /**
         * Only DataProcessorDupdatedComputation sets these, and it uses them only for the flow
         * time it logs.
         */
        long startTime = 0, endTime = 0;
        SharedPreferences sharedpreferences;

        /**
         * writeCharacteristic also reads this to choose between its two disconnect alerts.
         */
        boolean mBlowStopped = false;// need to check mouth alcohol

        /**
         * The circular-buffer fields are used only by DataProcessorDupdatedComputation. The buffer
         * holds up to four recent rounded results, which are saved in SharedPreferences.
         */
        final static int MAX_CIRC_BUFFER_COUNT = 4;
        int circBufferFull = 0;
        int circBufferCount = 0;
        long[] circBuffer = new long[MAX_CIRC_BUFFER_COUNT];

        /**
         * Newest buffered result from the previous test. It stays 0 when no saved buffer was
         * loaded.
         */
        double lastCheckResult;

        /**
         * Index into the repeat-factor table, loaded from and saved to SharedPreferences; it stays
         * within 0 to 9.
         */
        int repeatTestCounter;

    }

    /**
     * Decoder for devices below the first MAC boundary. The baseline comes from the fourth sample,
     * and pressure is scaled by the flow calibration. Volume is a trapezoid sum of pressure span
     * over time, and the test ends when the cell output falls to 70% of its peak.
     */
    private class DataProcessorCA extends DataProcessor {
        private final static long FIXED_LPM = 1000;
        private final static long MINIMAL_SAMPLE = 120000;

        private LinkedList<Double> pressureQueue = new LinkedList<>();

        @Override
        public void processData(String charactersticValue) {
            // Each field is six hex digits, so it parses to 0 to 16777215; a payload shorter than
            // 18 digits throws.
            long currentPressure = Long.parseLong(charactersticValue.substring(6, 12), 16);
            long currentCell = Long.parseLong(charactersticValue.substring(0, 6), 16);
            // This is long division, so a raw value of 301 gives 30 and tenths are dropped.
            long currentTemperature = Long.parseLong(charactersticValue.substring(12, 18), 16) / 10;

            Log.v(TAG, "#####################################");
            Log.v(TAG, "Current temperature = " + currentTemperature);

            // Ten seconds after the first stop, the test is ended and the user alerted. The rest
            // of this sample is still processed.
            if (mBlowStopped) {
                Log.d(TAG, "mMouthAlcoholTimeout: " + mMouthAlcoholTimeout + ", Current time: " + System.currentTimeMillis());
                if (mMouthAlcoholTimeout + 10 * 1000 <= System.currentTimeMillis()) {
                    Log.e(TAG, "Timeouted!");
                    // Ends the measurement, so later samples don't terminate and alert again.
                    mFinishedMeasurement = true;
                    terminateTestConnection();
                    mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.mouth_alcohol)));
                }
            }

            // The fourth measuring reply, at count 3, fixes both baselines. Flow detection starts
            // with the next reply.
            if (mMeasureCnt == 3) {
                mPressureOffset = currentPressure;
                mCellOffset = currentCell;
                Log.v(TAG, "Pressure offset = " + mPressureOffset);
                Log.v(TAG, "Cell offset = " + mCellOffset);
            }

            // Pressure rise scaled to the device's flow calibration: a pressure of 1500 over a
            // baseline of 1000, with calibration 2000, gives 500 × 1000 / 2000 = 250.
            double PressureSpan = (double)(currentPressure - mPressureOffset) * FIXED_LPM / mFlowCalibrationValue;

            Log.d(TAG, "PressureSpan QUEUE size = " + pressureQueue.size());

            final int QUEUE_SIZE = 6;

            // The oldest value is dropped only once the queue already holds seven. So after the
            // add it holds the last seven spans, including samples from before flow started.
            if (pressureQueue.size() > QUEUE_SIZE) {
                pressureQueue.poll();
                Log.d(TAG, "PressureSpan QUEUE size = " + Arrays.toString(pressureQueue.toArray()));
            }

            pressureQueue.add(PressureSpan);

            double CellSpan = (currentCell - mCellOffset);

            Log.d(TAG,"PressureSpan = " +  PressureSpan);

            if (mMeasureCnt > 3) {
                // Flow counts as started once raw pressure is at least 20 counts above baseline.
                // This sample only records the starting span and time; areas begin with the next
                // one.
                if (currentPressure >= mPressureOffset + 20 && !mFlowStarted) { // flow started

                    mListener.capturePhoto();
                    writeCharacteristic(IbacRequestV1_5.REQUEST_LED_AMBER.code.getBytes());
                    mPreviousSpan = PressureSpan;
                    mPrevioustime = System.currentTimeMillis();
                    mFlowStarted = true;
                    mPeakHoldRoutine = true;

                } else if (mFlowStarted) {

                    mAreaCnt++;

                    long time = System.currentTimeMillis();
                    // At zero span this curve gives 14.294, so only a negative span brings it down
                    // to 0 or below.
                    double linearFlowRate = 0.00000003 * PressureSpan * PressureSpan * PressureSpan
                            - 0.0003 * PressureSpan * PressureSpan + 1.2804 * PressureSpan + 14.294;
                    Log.d(TAG, "LinearFlowRate: " + linearFlowRate);

                    if (mPeakFlowRate < linearFlowRate) {
                        mPeakFlowRate = linearFlowRate;
                    }
                    double averageSpan = (mPreviousSpan + PressureSpan) / 2;
                    Log.d(TAG, "AverageSpan = " + averageSpan);
                    Log.d(TAG, "ActualFlowRate = " + PressureSpan);
                    Log.d(TAG, "ElapsedTime: " + (time - mPrevioustime));
                    // Trapezoid step over the wall-clock interval in milliseconds: spans 200 and
                    // 240 over 50 ms give 220 × 50 = 11000.
                    double rectangleArea = averageSpan * (time - mPrevioustime);

                    Log.d(TAG, "RectangleArea = " + rectangleArea);
                    Log.d(TAG, "ActualFlowRate = " + PressureSpan);
                    // A negative interval, which System.currentTimeMillis can give if the wall
                    // clock moves back, adds nothing.
                    if (time - mPrevioustime >= 0) {
                        mSumArea += rectangleArea;
                    }

                    Log.d(TAG, "SumArea = " + mSumArea);

                    // Fires once, when the volume first reaches 120000. The user is told to stop
                    // and the LED takes the picked color.
                    if (!mMinSampleProvided && mSumArea >= MINIMAL_SAMPLE) {
                        mMinSampleProvided = true;
                        mListener.stopBlowing();
                        Integer color = pickColor();
                        writeCharacteristic(mapColorToRequest(color).code.getBytes());
                    }

                    Log.d(TAG,"-------------------------------------");

                    Log.d(TAG,"Current cell = " + currentCell);
                    Log.d(TAG,"CellSpan = " +  CellSpan);

                    if (CellSpan > mCellPeakSpan) {
                        mCellPeakSpan = CellSpan;
                    }

                    Log.d(TAG,"CellPeakSpan = " +  mCellPeakSpan);


                    // Once the minimum sample is in, a cell peak below 1 ends the measurement, or
                    // the cell must fall below 70% of its peak, truncated: a peak of 15 needs a
                    // span below 10.
                    if (mMinSampleProvided && mPeakHoldRoutine && (CellSpan < (long) (mCellPeakSpan * 0.7) || mCellPeakSpan < 1)) {
                        Log.d(TAG,"Output dropped to 70%");
                        mPeakHoldRoutine = false;

                        // Ends the test. The cell area is divided by 50 and truncated, then each
                        // enabled correction multiplies it and truncates again. At 30 degrees the
                        // temperature curve gives 990747.58, a factor of about 1.0093, so an area
                        // of 1000 becomes 1009.
                        mCellArea = (long) (mCellArea / 50);

                        if (mCompTemperature) {
                            double TempCompValue = -2.0578*currentTemperature*currentTemperature + 766.22*currentTemperature + 969613;
                            Log.e(TAG, "TempCompValue: " + TempCompValue);
                            mCellArea = (long) (mCellArea * (1000000/TempCompValue));
                            Log.e(TAG, "TempCompArea: " + mCellArea);
                        }

                        if (mCompFHR) {

                        }

                        // Volume is mSumArea in units of 10000, truncated. For 300000 the volume
                        // is 30, the curve gives 753.87 and the factor is 1500 / 753.87 ≈ 1.99, so
                        // 1009 becomes 2007.
                        if (mCompVolume) {
                            long Volume = (long) (mSumArea / 10000);
                            Log.e(TAG, "Volume: " + Volume);
                            double VolCompValue =  0.0005*Volume*Volume - 0.09*Volume + 756.12;
                            Log.e(TAG, "VolCompValue: " + VolCompValue);

                            mCellArea = (long) (mCellArea * (1500/VolCompValue));
                            Log.e(TAG, "VolCompArea: " + mCellArea);
                        }

                        // Uses the highest linear flow rate seen during the blow.
                        if (mCompFlow) {
                            Log.e(TAG, "FlowRate: " + mPeakFlowRate);
                            double FlowCompValue = 0.0011*mPeakFlowRate*mPeakFlowRate - 4.9838*mPeakFlowRate + 6470.4;
                            Log.e(TAG, "FlowCompValue: " + FlowCompValue );
                            mCellArea = (long) (mCellArea * (1500/FlowCompValue));
                            Log.e(TAG, "FlowCompArea: " + mCellArea);
                        }

                        // Scales by the device's stored alcohol calibration: 2007 × 400 / 4000 ≈
                        // 200.7. A stored value of 0 gives an infinite or NaN result in this
                        // double division.
                        mCheckResult = (mCellArea * 400) / mStoredIntegratedAlcoholValue;
                        Log.e(TAG, "CheckResult: " + mCheckResult);

                        // The correction applies only below 300: 200 gives 0.0003 × 40000 + 0.879
                        // × 200 − 1.3847 ≈ 186.42.
                        if (mCompLinear && mCheckResult < 300) {
                            double LinearReading = 0.0003 * mCheckResult * mCheckResult + 0.879 * mCheckResult - 1.3847;
                            if (LinearReading < 0) LinearReading = 0;//"Below valid reading range"
                            mCheckResult = LinearReading;
                            Log.e(TAG, "LinearReading: " + LinearReading);
                        }

                        mFinishedMeasurement = true;
                        if (mFlowStarted && !mErrorOccured) {
                            // Results of 30 or less are shown as 0. The value passed on is
                            // mCheckResult / 1000 × 1.25, so 186.42 shows as about 0.233.
                            if (mCheckResult <= 30) mCheckResult = 0;

                            mListener.showResult(mCheckResult / 1000 * HUMAN_BREATHE_INDEX);
                        } else {
                            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty("Unknown error"));
                        }
                        writeCharacteristic(IbacRequestV1_5.REQUEST_STOP.code.getBytes());
                        // Returning skips the cell-area, mouth-alcohol and stop checks and the
                        // stored previous values for this last sample.
                        return;
                    }

                    // Cell trapezoid area accumulates after the end check, so the sample that ends
                    // the test adds no cell area.
                    if (mPeakHoldRoutine) {
                        double averageCellSpan = (mCellPreviousSpan + CellSpan) / 2;
                        Log.d(TAG, "AverageCellSpan = " +  averageCellSpan);
                        double cellRectangleArea = averageCellSpan * (time - mPrevioustime);
                        Log.d(TAG, "CellRectangleArea = " + cellRectangleArea);
                        if (time - mPrevioustime >= 0) {
                            mCellArea += cellRectangleArea;
                        }
                        Log.d(TAG, "CellSumArea = " +  mCellArea);
                    }

                    // Interim result used only for the mouth-alcohol check. Every sample that
                    // meets both limits raises the alert again.
                    Double currentResult = ((mCellArea / 500) * 400) / mStoredIntegratedAlcoholValue;
                    Log.i(TAG, "Current result = " + currentResult);
                    final double MOUTH_ALCOHOL_THRESHOLD = 1500;
                    final double MOUTH_ALCOHOL_THRESHOLD_SUMARIA = 200000;
                    if (mSumArea >= MOUTH_ALCOHOL_THRESHOLD_SUMARIA && currentResult >= MOUTH_ALCOHOL_THRESHOLD) {
                        Log.i(TAG, "Possible mouth alcohol");
                        Log.i(TAG, "Cell area = " + mCellArea);
                        Log.i(TAG, "Cell peak span = " + mCellPeakSpan);
                        mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.mouth_alcohol)));
                    }

                    final double MIDDLE_RATE = 0.85;
                    // The blow counts as stopped when the flow curve reaches 0 or below, or when
                    // the newest of seven queued spans is under 85% of the oldest. For example, an
                    // oldest span of 200 and a newest of 160 is below 170.
                    if (linearFlowRate <= 0
                            || (pressureQueue.size() > QUEUE_SIZE
                            && pressureQueue.getLast() < pressureQueue.getFirst() * MIDDLE_RATE)) {

                        if (!isMouthAlcoholSet) {
                            mMouthAlcoholTimeout = System.currentTimeMillis();
                            isMouthAlcoholSet = true;
                        }
                        mBlowStopped = true;
                        Log.i(TAG, "linearFlowRate <= 0");

                        // If the volume is still under the minimum when the blow stops, the test
                        // fails. It is marked finished, so no later samples are processed.
                        if (mSumArea < MINIMAL_SAMPLE) {
                            mFinishedMeasurement = true;
                            Log.i(TAG, "mSumArea < MINIMAL_SAMPLE");
                            mErrorOccured = true;

                            // Twenty writes in all, two reds then two offs, repeated; each write
                            // is a separate subscription.
                            for (int i = 0; i < 5; i++) {
                                writeCharacteristic (IbacRequestV1_5.REQUEST_LED_RED.code.getBytes());
                                writeCharacteristic (IbacRequestV1_5.REQUEST_LED_RED.code.getBytes());
                                writeCharacteristic (IbacRequestV1_5.REQUEST_LED_OFF.code.getBytes());
                                writeCharacteristic (IbacRequestV1_5.REQUEST_LED_OFF.code.getBytes());
                            }

                            terminateTestConnection();

                            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.stopped_blowing_too_early)));
                        }
                    }
                    // In this decoder, the previous values always advance, even on a zero or
                    // negative interval.
                    mPreviousSpan = PressureSpan;
                    mPrevioustime = time;
                    mCellPreviousSpan = CellSpan;

                }

            }
        }

    }

    /**
     * Any color not listed falls to BLUE, because default shares that case.
     */
    private IbacRequestV1_5 mapColorToRequest(Integer color) {
        switch (color) {
            default:
            case Color.BLUE:
                return IbacRequestV1_5.REQUEST_LED_BLUE;
            case Color.GREEN:
                return IbacRequestV1_5.REQUEST_LED_GREEN;
            case Color.RED:
                return IbacRequestV1_5.REQUEST_LED_RED;
            case Color.MAGENTA:
                return IbacRequestV1_5.REQUEST_LED_PINK;
        }
    }

    /**
     * Returns green when no picker was set.
     */
    private Integer pickColor() {
        if (mFinalColorPicker != null) {
            return mFinalColorPicker.selectFinalColor();
        } else {
            return Color.GREEN;
        }
    }
    /**
     * Decoder for devices between the two MAC boundaries. The pressure baseline comes from sample
     * 100, and the cell baseline follows the signal until flow starts. Volume sums a flow-rate
     * curve over time and stops growing once the blow stops. The test ends only after a stop, when
     * the cell output falls to 70% of its peak.
     */
    private class DataProcessorD extends DataProcessor {
        private final static long FIXED_LPM = 248;
        private final static long MINIMAL_SAMPLE = 120000;

        private LinkedList<Double> pressureQueue = new LinkedList<>();

        @Override
        public void processData(String charactersticValue) {
            long currentPressure = Long.parseLong(charactersticValue.substring(6, 12), 16);
            long currentCell = Long.parseLong(charactersticValue.substring(0, 6), 16);
            long currentTemperature = Long.parseLong(charactersticValue.substring(12, 18), 16) / 10;

            Log.v(TAG, "#####################################");
            Log.v(TAG, "Current temperature = " + currentTemperature);

            if (mBlowStopped) {
                Log.d(TAG, "mMouthAlcoholTimeout: " + mMouthAlcoholTimeout + ", Current time: " + System.currentTimeMillis());
                if (mMouthAlcoholTimeout + 10 * 1000 <= System.currentTimeMillis()) {
                    Log.e(TAG, "Timeouted!");
                    // Ends the measurement, so later samples don't terminate and alert again.
                    mFinishedMeasurement = true;
                    terminateTestConnection();
                    mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.mouth_alcohol)));
                }
            }

            // The pressure baseline is taken at count 100, the same sample at which
            // changeNotification reports ready; flow detection starts after it.
            if (mMeasureCnt == 100) {
                mPressureOffset = currentPressure;
            }

            // The cell baseline is updated on every sample before flow, so it ends as the last
            // pre-flow reading.
            if (!mFlowStarted) {
                mCellOffset = currentCell;
                Log.v(TAG, "Pressure offset = " + mPressureOffset);
                Log.v(TAG, "Cell offset = " + mCellOffset);
                Log.v(TAG, "Temperature = " + currentTemperature);
            }

            // Same scaling with a factor of 248: a rise of 500 at calibration 2000 gives 62.
            double PressureSpan = (double)(currentPressure - mPressureOffset) * FIXED_LPM / mFlowCalibrationValue;

            Log.d(TAG, "PressureSpan QUEUE size = " + pressureQueue.size());

            final int QUEUE_SIZE = 6;

            if (pressureQueue.size() > QUEUE_SIZE) {
                pressureQueue.poll();
                Log.d(TAG, "PressureSpan QUEUE size = " + Arrays.toString(pressureQueue.toArray()));
            }

            pressureQueue.add(PressureSpan);

            double CellSpan = (currentCell - mCellOffset);

            Log.d(TAG,"PressureSpan = " +  PressureSpan);

            if (mMeasureCnt > 100) {
                if (currentPressure >= mPressureOffset + 20 && !mFlowStarted) { // flow started

                    mListener.capturePhoto();
                    writeCharacteristic(IbacRequestV1_5.REQUEST_LED_AMBER.code.getBytes());
                    mPreviousSpan = PressureSpan;
                    mPrevioustime = System.currentTimeMillis();
                    mFlowStarted = true;
                    mPeakHoldRoutine = true;

                } else if (mFlowStarted) {

                    mAreaCnt++;

                    long time = System.currentTimeMillis();
                    // For a span of 62 this gives −0.0283 + 1.8516 + 3.6 ≈ 5.42.
                    double linearFlowRate = -0.00000736 * PressureSpan * PressureSpan + 0.029865 * PressureSpan + 3.6;
                    Log.d(TAG, "LinearFlowRate: " + linearFlowRate);

                    if (mPeakFlowRate < linearFlowRate) {
                        mPeakFlowRate = linearFlowRate;
                    }
                    double averageSpan = (mPreviousSpan + PressureSpan) / 2;
                    Log.d(TAG, "AverageSpan = " + averageSpan);
                    Log.d(TAG, "ActualFlowRate = " + PressureSpan);
                    Log.d(TAG, "ElapsedTime: " + (time - mPrevioustime));

                    //use flow value for sum instead sampled values
                    double rectangleArea = linearFlowRate * (time - mPrevioustime);

                    Log.d(TAG, "RectangleArea = " + rectangleArea);
                    Log.d(TAG, "ActualFlowRate = " + PressureSpan);
                    // Area grows only on a positive interval and only until the blow is flagged
                    // stopped, so mSumArea covers just the blow. For example, 5.42 over 40 ms adds
                    // 216.9.
                    if (time - mPrevioustime > 0 && !mBlowStopped) {
                        mSumArea += rectangleArea;
                    }

                    Log.d(TAG, "SumArea = " + mSumArea);

                    if (!mMinSampleProvided && mSumArea >= MINIMAL_SAMPLE) {
                        mMinSampleProvided = true;
                        mListener.stopBlowing();
                        Integer color = pickColor();
                        writeCharacteristic(mapColorToRequest(color).code.getBytes());
                    }

                    Log.d(TAG,"-------------------------------------");

                    Log.d(TAG,"Current cell = " + currentCell);
                    Log.d(TAG,"CellSpan = " +  CellSpan);

                    if (CellSpan > mCellPeakSpan) {
                        mCellPeakSpan = CellSpan;
                    }

                    Log.d(TAG,"CellPeakSpan = " +  mCellPeakSpan);


                    // Unlike DataProcessorCA, the end needs the blow flagged stopped too, and the
                    // low-peak exit is a peak under 3.
                    if ((mMinSampleProvided && mPeakHoldRoutine && (CellSpan < (long) (mCellPeakSpan * 0.7) || mCellPeakSpan < 3)) && mBlowStopped) {
                        Log.d(TAG,"Output dropped to 70%");
                        mPeakHoldRoutine = false;

                        // The corrections run in the order volume, flow, temperature, each
                        // truncating the area.
                        mCellArea = (long) (mCellArea / 50);

                        // Here volume is the raw sum: 120000 gives 0.1149 × 120000 − 1924 = 11864,
                        // a factor of 6000 / 11864 ≈ 0.506.
                        if (mCompVolume) {
                            long Volume = (long) (mSumArea);
                            Log.e(TAG, "Volume: " + Volume);
                            double VolCompValue =  0.1149 * Volume - 1924;
                            Log.e(TAG, "VolCompValue: " + VolCompValue);

                            mCellArea = (long) (mCellArea * (6000/VolCompValue));
                            Log.e(TAG, "VolCompArea: " + mCellArea);
                        }

                        // A peak flow of 10 gives 3683.7 − 1056.5 = 2627.2, a factor of about
                        // 0.761.
                        if (mCompFlow) {
                            Log.e(TAG, "FlowRate: " + mPeakFlowRate);
                            double FlowCompValue = -105.65 * mPeakFlowRate + 3683.7;
                            double FlowCompFactor = 2000/FlowCompValue;
                            mCellArea = (long) (mCellArea * FlowCompFactor);
                            Log.e(TAG, "FlowCompArea: " + mCellArea);
                        }

                        if (mCompTemperature) {
                            double TempCompValue = -2.0578*currentTemperature*currentTemperature + 766.22*currentTemperature + 969613;
                            Log.e(TAG, "TempCompValue: " + TempCompValue);
                            mCellArea = (long) (mCellArea * (1000000/TempCompValue));
                            Log.e(TAG, "TempCompArea: " + mCellArea);
                        }

                        if (mCompFHR) {

                        }

                        mCheckResult = (mCellArea * 400) / mStoredIntegratedAlcoholValue;
                        Log.e(TAG, "CheckResult: " + mCheckResult);

                        // Same correction as DataProcessorCA, then scaled by 0.93: 200 becomes
                        // about 173.4.
                        if (mCompLinear && mCheckResult < 300) {
                            double LinearReading = 0.0003 * mCheckResult * mCheckResult + 0.879 * mCheckResult - 1.3847;
                            if (LinearReading < 0) LinearReading = 0;//"Below valid reading range"
                            mCheckResult = 0.93 * LinearReading;
                            Log.e(TAG, "LinearReading: " + LinearReading);
                        }

                        mFinishedMeasurement = true;
                        if (mFlowStarted && !mErrorOccured) {
                            if (mCheckResult <= 30) mCheckResult = 0;

                            mListener.showResult(mCheckResult / 1000 * HUMAN_BREATHE_INDEX);
                        } else {
                            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty("Unknown error"));
                        }
                        writeCharacteristic(IbacRequestV1_5.REQUEST_STOP.code.getBytes());
                        return;
                    }

                    if (mPeakHoldRoutine) {
                        double averageCellSpan = (mCellPreviousSpan + CellSpan) / 2;
                        Log.d(TAG, "AverageCellSpan = " +  averageCellSpan);
                        double cellRectangleArea = averageCellSpan * (time - mPrevioustime);
                        Log.d(TAG, "CellRectangleArea = " + cellRectangleArea);
                        if (time - mPrevioustime > 0) {
                            mCellArea += cellRectangleArea;
                        }
                        Log.d(TAG, "CellSumArea = " +  mCellArea);
                    }

                    Double currentResult = ((mCellArea / 500) * 400) / mStoredIntegratedAlcoholValue;
                    Log.i(TAG, "Current result = " + currentResult);
                    final double MOUTH_ALCOHOL_THRESHOLD = 1500;
                    final double MOUTH_ALCOHOL_THRESHOLD_SUMARIA = 200000;
                    if (mSumArea >= MOUTH_ALCOHOL_THRESHOLD_SUMARIA && currentResult >= MOUTH_ALCOHOL_THRESHOLD) {
                        Log.i(TAG, "Possible mouth alcohol");
                        Log.i(TAG, "Cell area = " + mCellArea);
                        Log.i(TAG, "Cell peak span = " + mCellPeakSpan);
                        mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.mouth_alcohol)));

                    }

                    final double MIDDLE_RATE = 0.85;
                    final double FLOW_RATE = 0.7;
                    // Stopped once the flow falls below 70% of its peak, or on the same 85%
                    // pressure-queue drop. This check runs on every sample, but the timeout is
                    // only set on the first.
                    if (linearFlowRate < mPeakFlowRate *  FLOW_RATE
                            || (pressureQueue.size() > QUEUE_SIZE
                            && pressureQueue.getLast() < pressureQueue.getFirst() * MIDDLE_RATE)) {

                        if (!isMouthAlcoholSet) {
                            mMouthAlcoholTimeout = System.currentTimeMillis();
                            isMouthAlcoholSet = true;
                        }
                        mBlowStopped = true;
                        Log.i(TAG, "linearFlowRate <= 0");

                        if (mSumArea < MINIMAL_SAMPLE) {
                            mFinishedMeasurement = true;
                            Log.i(TAG, "mSumArea < MINIMAL_SAMPLE");
                            mErrorOccured = true;

                            for (int i = 0; i < 5; i++) {
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_RED.code.getBytes());
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_RED.code.getBytes());
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_OFF.code.getBytes());
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_OFF.code.getBytes());
                            }

                            terminateTestConnection();

                            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.stopped_blowing_too_early)));
                        }
                    }

                    // Previous values advance only on a positive interval. A sample in the same
                    // millisecond keeps the old time, so the next interval covers both samples.
                    if (time - mPrevioustime > 0){
                    mPreviousSpan = PressureSpan;
                    mPrevioustime = time;
                    mCellPreviousSpan = CellSpan;
                    }

                }

            }
        }
    }

    /**
     * Decoder for devices at or above the second MAC boundary. It works on raw pressure with a
     * logarithmic flow curve and a monotonic clock, and ends when the cell output falls to 30% of
     * its peak. The result is then averaged with earlier results saved in SharedPreferences and
     * scaled for repeated tests. The time since the last test comes from a device database entry
     * that this class reads on construction and rewrites at the end.
     */
    private class DataProcessorDupdatedComputation extends DataProcessor{
        private final static long MINIMAL_SAMPLE = 120000;
        private double flowCompFactor;
        private double volCompFactor;
        private double GradientCompFactor;

        private LinkedList<Double> pressureQueue = new LinkedList<>();
        private long mTemperatureOffset;
        private int mRecoveryCount;
        private List<DeviceEntry> mDeviceList = new ArrayList<>();
        private DatabaseHelper mDb;
        private long mTslt;

        /**
         * Looks up the database entry for this MAC, keeps the time since it in mTslt, and deletes
         * it. If several entries match, each is deleted and the last one in list order sets mTslt.
         * With no match, mTslt stays 0, which later clears the saved buffer.
         */
        DataProcessorDupdatedComputation () {
            super();
            mDb = new DatabaseHelper(mContext);
            mDeviceList.addAll(mDb.getAllDevices());
            int deviceCount = mDb.getDevicesCount();
            boolean deviceFound = false;
            // The loop is bounded by the database count, so it expects getAllDevices and
            // getDevicesCount to agree.
            for (int i = 0; i < deviceCount; i++) {
                DeviceEntry entry = mDeviceList.get(i);
                if(entry.getDevice().equals(mBleDevice.getMacAddress())){
                    Log.d(TAG, "DeviceFound: " + entry.getDevice() + " " + entry.getTimestamp());
                    mTslt = new Date().getTime() - entry.getTimestamp();
                    Log.d(TAG, "DeviceTSLT: " + mTslt);
                    mDb.deleteDevice(entry);
                    deviceFound = true;
                }
            }
            if (!deviceFound) {
                Log.d(TAG, "DeviceNotFound: " + "Using -10% FHR as default." );
            }
        }
        /**
         * Inserts an entry for this MAC and keeps it at the front of the list. The next
         * construction for the same MAC finds it there.
         */
        private void createFHRentry (String device){
            long fhrEntryID = mDb.insertDevice(device);
            DeviceEntry deviceEntry = mDb.getDevice(fhrEntryID);
            if (deviceEntry != null)
                mDeviceList.add(0, deviceEntry);
        }
        @Override
        void processData(String charactersticValue) {

            long currentPressure = Long.parseLong(charactersticValue.substring(6, 12), 16);
            long currentCell = Long.parseLong(charactersticValue.substring(0, 6), 16);
            // The division is still on longs before the conversion, so a raw value of 301 gives
            // 30.0, not 30.1.
            double currentTemperature = Long.parseLong(charactersticValue.substring(12, 18), 16) / 10;

            //# debug messages TODO: TOGGLE FOR VERBOSE LOG MESSAGE
            Log.v (TAG, "#####################################");
            Log.v (TAG, "Current temperature = " +  currentTemperature);

            if (mBlowStopped) {
                Log.d (TAG, "mMouthAlcoholTimeout: " + mMouthAlcoholTimeout + ", Current time: " + System.currentTimeMillis());
                // Twenty seconds, measured on SystemClock.elapsedRealtime, the same clock that
                // sets mMouthAlcoholTimeout here, so changes to the wall clock don't affect it.
                if (mMouthAlcoholTimeout + 20000 <= SystemClock.elapsedRealtime()) {
                    Log.e (TAG, "Timeouted!");
                    // Ends the measurement, so later samples don't terminate and alert again.
                    mFinishedMeasurement = true;
                    terminateTestConnection();

                    mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.mouth_alcohol)));
                }
            }

            if (mMeasureCnt == 100){
                mPressureOffset = currentPressure;
            }

            if (!mFlowStarted) {
                mCellOffset = currentCell;
                //# debug messages TODO: TOGGLE FOR VERBOSE LOG MESSAGE
                Log.v (TAG, "Pressure offset = " + mPressureOffset);
                Log.v (TAG, "Cell offset = " + mCellOffset);
                Log.v (TAG, "Temperature = " + currentTemperature);
            }

            // Raw counts, with no flow calibration; this is why these devices never request it.
            double PressureSpan = (currentPressure - mPressureOffset);

            Log.d(TAG, "PressureSpan QUEUE size = " + pressureQueue.size());

            final int QUEUE_SIZE = 6;

            if (pressureQueue.size() > QUEUE_SIZE) {
                pressureQueue.poll();
                //# debug messages TODO: TOGGLE FOR VERBOSE LOG MESSAGE
                Log.d(TAG, "PressureSpan QUEUE size = " + Arrays.toString(pressureQueue.toArray()));
            }

            pressureQueue.add(PressureSpan);

            double CellSpan = (currentCell - mCellOffset);

            //# debug messages TODO: TOGGLE FOR VERBOSE LOG MESSAGE
            Log.d (TAG,"PressureSpan = " +  PressureSpan);

            if (mMeasureCnt > 100) {
                if (currentPressure >= (mPressureOffset + 20) && !mFlowStarted) { // flow started

                    writeCharacteristic(IbacRequestV1_5.REQUEST_LED_AMBER.code.getBytes());
                    mListener.capturePhoto();
                    mPreviousSpan = PressureSpan;
                    mPrevioustime = SystemClock.elapsedRealtime();
                    startTime = mPrevioustime;
                    mFlowStarted = true;
                    mPeakHoldRoutine = true;

                } else if (mFlowStarted) {

                    mAreaCnt++;

                    // Counts the flow samples that arrive after the stop; this count feeds the
                    // gradient correction.
                    if (mBlowStopped) {
                        mRecoveryCount ++;
                    }

                    long time = SystemClock.elapsedRealtime();

                    final double b1 = 5.55;
                    final double b0 = -19.3;

                    // Logarithmic curve: a span of 100 gives 5.55 × 4.605 − 19.3 ≈ 6.26. Math.log
                    // returns −Infinity for 0 and NaN for a negative span.
                    final double linearFlowRate = b1 * Math.log(PressureSpan) + b0;

                    //TODO: TOGGLE FOR VERBOSE LOG MESSAGE
                    Log.d(TAG, "LinearFlowRate: " + linearFlowRate);

                    // For the first 49 flow samples the peak is reset, so it equals the current
                    // rate whenever that rate is positive. That means the 80% test below cannot
                    // fire yet, and only the pressure-queue test can.
                    if (mAreaCnt < 50) mPeakFlowRate = 0;//flow calibration

                    if (mPeakFlowRate < linearFlowRate) {
                        mPeakFlowRate = linearFlowRate;
                    }
                    double averageSpan = (mPreviousSpan + PressureSpan) / 2;
                    //TODO: TOGGLE FOR VERBOSE LOG MESSAGE
                    Log.d (TAG, "AverageSpan = " + averageSpan);
                    Log.d (TAG, "ActualFlowRate = " + PressureSpan);
                    Log.d (TAG, "ElapsedTime: " + (time - mPrevioustime));

                    // Flow times the interval, doubled: 6.26 over 40 ms adds about 500.8.
                    double rectangleArea = linearFlowRate * (time - mPrevioustime) * 2;

                    //TODO: TOGGLE FOR VERBOSE LOG MESSAGE
                    Log.d (TAG, "RectangleArea = " + rectangleArea);
                    Log.d (TAG, "ActualFlowRate = " + PressureSpan);
                    if (time - mPrevioustime > 0 && !mBlowStopped) {
                        mSumArea += rectangleArea;
                    }

                    Log.d (TAG, "SumArea = " + mSumArea);

                    if (!mMinSampleProvided && mSumArea >= MINIMAL_SAMPLE) {
                        mMinSampleProvided = true;
                        mListener.stopBlowing();
                        Integer color = pickColor();
                        writeCharacteristic(mapColorToRequest(color).code.getBytes());
                    }
                    Log.d (TAG,"-------------------------------------");
                    Log.d (TAG,"Current cell = " + currentCell);
                    Log.d (TAG,"CellSpan = " +  CellSpan);
                    if (CellSpan > mCellPeakSpan) {
                        mCellPeakSpan = CellSpan;
                    }
                    Log.d (TAG,"CellPeakSpan = " +  mCellPeakSpan);
                    // Ends once the blow is flagged stopped, the minimum sample is in and the cell
                    // output drops below 30% of its peak, truncated, or the peak stays under 10.
                    if ((mMinSampleProvided && mPeakHoldRoutine && (CellSpan < (long) (mCellPeakSpan * 0.3) || mCellPeakSpan < 10)) && mBlowStopped) {
                        Log.d(TAG, "Output dropped to 30%");
                        mPeakHoldRoutine = false;

                        // The area is divided by 350 and truncated. From here the corrections work
                        // on mCheckResult, each truncating the value.
                        mCellArea = (long) (mCellArea / 350);
                        mCheckResult = mCellArea;

                        if (mCompGradient) {
                            // After 100 samples since the stop, the factor is 2000 / (4722 − 39.8)
                            // ≈ 0.427.
                            GradientCompFactor = 2000.0 / (-0.398 * mRecoveryCount + 4722);
                            mCheckResult = (long) (mCheckResult * GradientCompFactor);
                        }

                        if (mCompVolume) {
                            // The cast applies before the division, so this is long division:
                            // 250000 gives 2500, a curve value of 3719 and a factor of about
                            // 0.538.
                            long Volume = (long) mSumArea / 100;
                            Log.e(TAG, "Volume: " + Volume);
                            double VolCompValue = 1.29 * Volume + 494;
                            Log.e(TAG, "VolCompValue: " + VolCompValue);
                            volCompFactor = 2000 / VolCompValue;
                            mCheckResult = (long) (mCheckResult * volCompFactor);
                            Log.e(TAG, "VolCompArea: " + mCheckResult);
                        }

                        if (mCompFlow) {
                            // Only peaks under 12 are corrected: 10 gives 2000 / 2278 ≈ 0.878.
                            // Higher peaks keep a factor of 1.
                            if (mPeakFlowRate < 12) {
                                long flowTime = endTime - startTime;
                                Log.e(TAG, "FlowTime: " + flowTime);
                                flowCompFactor = 2000 / (-168 * mPeakFlowRate + 3958);
                                mCheckResult = (long) (mCheckResult * flowCompFactor);
                                Log.e(TAG, "FlowCompArea: " + mCheckResult);
                            } else {
                                flowCompFactor = 1.0;
                                mCheckResult = (long) (mCheckResult * flowCompFactor);
                                Log.e(TAG, "FlowCompArea: " + mCheckResult);
                            }
                        }

                        if (mCompTemperature) {
                            // At 30 degrees the curve gives about 2177.8, a factor of roughly
                            // 0.918.
                            double TempCompValue = -0.00173 * currentTemperature * currentTemperature - 0.288 * currentTemperature + 2188;
                            Log.e(TAG, "TempCompValue: " + TempCompValue);
                            mCheckResult = (long) (mCheckResult * (2000 / TempCompValue));
                            Log.e(TAG, "TempCompArea: " + mCheckResult);
                        }

                        Log.e(TAG, "CheckResult: " + mCheckResult);
                        // Scaled by the stored alcohol calibration; anything at or below 25 is
                        // then set to 0.
                        mCheckResult = (mCheckResult * 400) / mStoredIntegratedAlcoholValue;

                        if (mCheckResult <= 25) mCheckResult = 0;

                        // Piecewise correction. Values up to 440 become 0.985x + 7.53, so a 0
                        // becomes 7.53. Above 440 the quadratic applies: 500 gives 531.25.
                        if (mCompLinear) {
                            double LinearReading;
                            if (mCheckResult <= 440) {
                                LinearReading = 0.985 * mCheckResult + 7.53;
                            } else {
                                LinearReading = -0.000195 * mCheckResult * mCheckResult + 1.46 * mCheckResult - 150;
                            }
                            if (LinearReading < 0) LinearReading = 0;//"Below valid reading range"
                            mCheckResult = LinearReading;
                            Log.e(TAG, "LinearReading: " + LinearReading);
                        }

                        // average the result with the recent results kept in a persisted circular buffer
                        if (mUsingCircBuffer && mCheckResult > 30) {
                            // Whole minutes since the last test: 754000 ms is 754 s, so seconds is
                            // 34 and minutes 12.
                            long seconds = mTslt / 1000 % 60;
                            long minutes = (mTslt / 1000 - seconds) / 60;
                            long roundedResult = Math.round(mCheckResult);
                            sharedpreferences = mContext.getSharedPreferences("Circular_Buffer", Context.MODE_PRIVATE);
                            // A missing counter reads as 5, meaning no saved buffer. Saved
                            // counters are always 1 to 4, so index count − 1 below is valid.
                            circBufferCount = sharedpreferences.getInt("circular_buffer_counter", 5);
                            if (circBufferCount == 5) {
                                circBufferCount = 0;
                                circBuffer[0] = 0;
                                circBuffer[1] = 0;
                                circBuffer[2] = 0;
                            } else {
                                for (int i = 0; i < circBufferCount; i++) {
                                    circBuffer[i] = sharedpreferences.getLong("circ_buff_data_" + i, 0);
                                }
                                // Only a loaded buffer sets lastCheckResult; without one it stays
                                // 0.
                                lastCheckResult = circBuffer[circBufferCount - 1];
                            }

                            // The saved entries are discarded when there is no time since the last
                            // test, when it is 10 minutes or more, or when the new result is
                            // outside 90% to 110% of the newest entry. With a newest entry of 200,
                            // 215 is kept and 225 resets.
                            if (circBufferCount > 0 && (mTslt == 0 || minutes >= 10
                                    || roundedResult < circBuffer[circBufferCount - 1] * 0.9
                                    || roundedResult > circBuffer[circBufferCount - 1] * 1.1)) {
                                circBufferCount = 0;
                                circBufferFull = 0;
                                for (int i = 0; i < MAX_CIRC_BUFFER_COUNT; i++) {
                                    circBuffer[i] = 0;
                                }
                            }

                            // The count grows to 4. After that, each result shifts the entries
                            // left and drops the oldest, so [a, b, c, d] plus e becomes [b, c, d,
                            // e].
                            if (circBufferCount < MAX_CIRC_BUFFER_COUNT) {
                                circBufferCount++;
                            } else {
                                circBufferFull = 1;
                            }

                            if (circBufferCount == MAX_CIRC_BUFFER_COUNT && circBufferFull == 1) {
                                for (int i = 0; i < circBufferCount - 1; i++) {
                                    circBuffer[i] = circBuffer[i + 1];
                                }
                            }
                            circBuffer[circBufferCount - 1] = roundedResult;

                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt("circular_buffer_counter", circBufferCount);
                            for (int i = 0; i < circBufferCount; i++) {
                                editor.putLong("circ_buff_data_" + i, circBuffer[i]);
                            }
                            // commit writes synchronously, so the next test reads these values
                            // even if the app stops right after.
                            editor.commit();

                            long circBufferSum = 0;
                            for (int i = 0; i < circBufferCount; i++) {
                                circBufferSum += circBuffer[i];
                            }
                            // Integer average of the kept entries: 200, 210 and 205 give 615 / 3 =
                            // 205.
                            mCheckResult = circBufferSum / circBufferCount;
                        }

                        // scale the result depending on how many tests were repeated shortly after each other
                        if (mCompRepeatTest) {
                            // The repeat counter indexes the factor table; it is loaded, changed
                            // by the elapsed time and the result, then saved.
                            long seconds = mTslt / 1000 % 60;
                            long minutes = (mTslt / 1000 - seconds) / 60;
                            double[] repeatFactors = {1.0, 1.01, 1.05, 1.07, 1.12, 1.17, 1.2, 1.21, 1.22, 1.23};
                            sharedpreferences = mContext.getSharedPreferences("Repeat_Test_Counter", Context.MODE_PRIVATE);
                            repeatTestCounter = sharedpreferences.getInt("repeat_test_data", 0);
                            double repeatFactor;
                            // After more than 60 minutes, the factor is 1.0 and the counter
                            // restarts at 1. From 11 to 60 minutes, the counter drops once for
                            // each full 10 minutes, up to five, without going below 0: 25 minutes
                            // drops it twice. That factor is used, and the counter is not raised.
                            if (minutes > 10) {
                                if (minutes > 60) {
                                    repeatTestCounter = 0;
                                    repeatFactor = repeatFactors[repeatTestCounter];
                                    repeatTestCounter = 1;
                                } else {
                                    for (int i = 1; i < 6; i++) {
                                        if (minutes >= i * 10 && repeatTestCounter > 0) {
                                            repeatTestCounter--;
                                        }
                                    }
                                    repeatFactor = repeatFactors[repeatTestCounter];
                                }
                            } else if (!(mCheckResult > lastCheckResult * 1.1) && !(mCheckResult < lastCheckResult * 0.9)) {
                                repeatFactor = repeatFactors[repeatTestCounter];
                                if (repeatTestCounter < 9) {
                                    repeatTestCounter++;
                                }
                            } else {
                                repeatTestCounter = 0;
                                repeatFactor = repeatFactors[repeatTestCounter];
                                repeatTestCounter = 1;
                            }
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt("repeat_test_data", repeatTestCounter);
                            editor.commit();
                            mCheckResult *= repeatFactor;
                        }

                        Log.d(TAG, "Temperature " + mTemperatureOffset);
                        Log.d(TAG, ":FCOMP: " + flowCompFactor);

                        // Records this test so the next processor for this MAC can measure the
                        // time since it.
                        createFHRentry(mBleDevice.getMacAddress());

                        mFinishedMeasurement = true;
                        if (mFlowStarted && !mErrorOccured) {
                            if (mCheckResult <= 30) mCheckResult = 0;

                            mListener.showResult(mCheckResult / 1000 * HUMAN_BREATHE_INDEX);
                        } else {
                            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty("Unknown error"));
                        }
                        writeCharacteristic(IbacRequestV1_5.REQUEST_STOP.code.getBytes());
                        return;
                    }

                    final double MOUTH_ALCOHOL_THRESHOLD = 1500;
                    final double MOUTH_ALCOHOL_THRESHOLD_SUMARIA = 200000;
                    // Cell trapezoid area, weighted by 1.16; it accumulates only on positive
                    // intervals.
                    if (mPeakHoldRoutine) {
                        double averageCellSpan = (mCellPreviousSpan + CellSpan) / 2;
                        Log.d(TAG, "AverageCellSpan = " +  averageCellSpan);
                        double cellRectangleArea = averageCellSpan * (time - mPrevioustime) * 1.16;
                        Log.d(TAG, "CellRectangleArea = " + cellRectangleArea);
                        if (time - mPrevioustime > 0) {
                            mCellArea += cellRectangleArea;
                        }
                        Log.d (TAG, "CellSumArea = " +  mCellArea);
                    }
                    // Uses the same divisor of 350 as the final step. Each sample meeting both
                    // limits alerts again.
                    Double currentResult = ((mCellArea / 350) * 400) / mStoredIntegratedAlcoholValue;
                    Log.i(TAG, "Current result = " + currentResult);

                    if (mSumArea >= MOUTH_ALCOHOL_THRESHOLD_SUMARIA && currentResult >= MOUTH_ALCOHOL_THRESHOLD) {
                        Log.i(TAG, "Possible mouth alcohol");
                        Log.i(TAG, "Cell area = " + mCellArea);
                        Log.i(TAG, "Cell peak span = " + mCellPeakSpan);
                        mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.mouth_alcohol)));

                    }

                    final double FLOW_RATE = 0.8;
                    // Stop detection runs only until the first stop, at 80% of peak flow or the
                    // 85% pressure-queue drop. That first stop also sets endTime and the timeout.
                    if (!mBlowStopped && (linearFlowRate < mPeakFlowRate * FLOW_RATE
                            || (pressureQueue.size() > QUEUE_SIZE
                            && pressureQueue.getLast() < pressureQueue.getFirst() * 0.85))) {

                        if (!isMouthAlcoholSet) {
                            mMouthAlcoholTimeout = SystemClock.elapsedRealtime();
                            isMouthAlcoholSet = true;
                        }
                        mBlowStopped = true;
                        endTime = SystemClock.elapsedRealtime ();
                        Log.i (TAG, "linearFlowRate <= 0");

                        if (mSumArea < MINIMAL_SAMPLE) {
                            mFinishedMeasurement = true;

                            Log.i(TAG, "mSumArea < MINIMAL_SAMPLE");

                            mErrorOccured = true;

                            // Twenty writes, alternating red and off.
                            for (int i = 0; i < 5; i++) {
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_RED.code.getBytes());
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_OFF.code.getBytes());
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_RED.code.getBytes());
                                writeCharacteristic(IbacRequestV1_5.REQUEST_LED_OFF.code.getBytes());
                            }

                            terminateTestConnection();

                            mListener.alert(AlertDialog.AlertMessage.blowSampleEmpty(mContext.getString(R.string.stopped_blowing_too_early)));
                        }
                    }

                    // As in DataProcessorD, previous values advance only on a positive interval.
                    if (time - mPrevioustime > 0){
                        mPreviousSpan = PressureSpan;
                        mPrevioustime = time;
                        mCellPreviousSpan = CellSpan;
                    }



                }
            }
        }
    }

    /**
     * Reply prefixes sent by the device. Measuring replies carry the two-byte "#r" prefix that
     * changeNotification cuts off.
     */
    private enum IbacResponseV1_5 {
        RESPONSE_MEASURING("#r"),
        RESPONSE_ECHO("#e"),
        RESPONSE_GET_FLOW("#g0"),
        RESPONSE_GET_ALCOHOL("#g1"),
        UNKNOWN("UNKNOWN");

        private final String code;

        IbacResponseV1_5(String code) {
            this.code = code;
        }

        /**
         * Returns the first code, in declaration order, that prefixes the reply. Anything else
         * maps to UNKNOWN, which changeNotification ignores.
         */
        public static IbacResponseV1_5 getEnum(String value) {
            for (IbacResponseV1_5 v : values()) {
                if (value.startsWith(v.code)) return v;
            }
            return UNKNOWN;
        }
    }

    /**
     * Command texts, sent as their getBytes() encoding through writeCharacteristic.
     */
    private enum IbacRequestV1_5 {
        REQUEST_ECHO("#E"),
        REQUEST_CANCEL("#C"),
        REQUEST_START("#M14"),
        REQUEST_STOP("#m"),
        REQUEST_RESTART_DEVICE("#Q"),
        REQUST_ALTERNATIVE_SHUTDOWN("#O"),
        REQUEST_VERSION("#V"),
        REQUEST_LED_OFF("#B000"),
        REQUEST_LED_RED("#B100"),
        REQUEST_LED_AMBER("#B110"),
        REQUEST_LED_GREEN("#B010"),
        REQUEST_LED_BLUE("#B001"),
        REQUEST_LED_PINK("#B101"),
        REQUEST_CALIBRATION("$comp 1"),
        REQUEST_GET_VALUE_FLOW("#G0"),
        REQUEST_GET_VALUE_ALCOHOL("#G1");

        private final String code;
        IbacRequestV1_5(String code) {
            this.code = code;
        }
    }
}
