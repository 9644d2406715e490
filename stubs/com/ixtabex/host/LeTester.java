/*
 * Plays a Bluetooth LE breath tester against Robolectric's Bluetooth shadows: advertise() injects
 * scan results and accepts GATT connections, each wrapped in a Link that forwards events to the
 * app and queues its command writes for request(), whose answers and streamed samples come back as
 * notifications on the main handler.
 */
package com.ixtabex.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the breath tester that talks Bluetooth LE (addresses starting 80:EA:CA or
 * 4C:4E:03), a device Robolectric's Bluetooth shadows only carry. Once {@link #advertise()} puts it
 * in range, it advertises under a name holding "iBAC", takes connections, offers one service with
 * the command characteristic and the notifying response characteristic, and answers the ASCII
 * requests written to the first on the second: "#G0" / "#G1" with "#g0" / "#g1" and its stored
 * calibration as four ASCII hex digits, one connection event (30 ms) on; "#M14" by streaming "#r"
 * samples of the {@link Breath} it is given (cell, pressure and temperature as 24-bit counts, one
 * every {@link Breath#period} ms of the phone's clock) until "#m"; "#Q" by restarting at once,
 * which drops the link without answering the write. It keeps every request in {@link #requests}
 * and computes no reading: the app does.
 */
public class LeTester {

    private static final UUID COMMAND = UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110");
    private static final UUID RESPONSE = UUID.fromString("3F3E3D3C-3B3A-3938-3736-353433323130");
    private static final UUID SERVICE = UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * What the sensors see during one test, in raw counts a sample: at rest for {@code rest}
     * samples, then a blow of {@code blow} samples whose pressure climbs by {@code rise} over
     * {@code ramp} samples and falls back as fast when it ends. The cell climbs by {@code peak}
     * over the first {@code cellRise} samples of the blow, holds, and falls back over
     * {@code cellFall} samples once the blow ends.
     */
    public static class Breath {
        public int period = 10;
        public int rest = 110;
        public int blow = 100;
        public int pressure = 0x4000;
        public int rise = 200;
        public int ramp = 5;
        public int cell = 0x8000;
        public int peak = 40;
        public int cellRise = 40;
        public int cellFall = 40;
        public int temperature = 253;

        int[] sample(int i) {
            int s = i - rest;
            int after = s - blow + 1;
            int flow = s < 0 ? 0 : s < blow ? Math.min(s + 1, ramp) : Math.max(0, ramp - after);
            int fuel = s < 0 ? 0 : peak * Math.min(Math.min(s, blow - 1) + 1, cellRise) / cellRise;
            if (after > 0) {
                fuel = fuel * Math.max(0, cellFall - after) / cellFall;
            }
            return new int[]{cell + fuel, pressure + rise * flow / ramp, temperature};
        }
    }

    public final String address;
    /** The stored calibrations, as the tester sends them: four ASCII hex digits each. */
    public String flowCalibration = "01F4";
    public String alcoholCalibration = "0190";
    public Breath breath = new Breath();
    /** Every request written to the command characteristic, in order. */
    public final List<String> requests = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> links = new CopyOnWriteArrayList<>();
    private volatile boolean inRange;
    private Runnable advertising;
    private Runnable streaming;
    private int sample;
    private int sent;

    public LeTester(String address) {
        this.address = address;
    }

    /** Puts the tester in range: while no phone is linked it advertises every 100 ms. */
    public void advertise() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("iBAC-LE");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // The scan result carries no scan record, so the app sees only the device's address, its
        // shadow name and the fixed RSSI, not real advertising data.
        ScanResult result = new ScanResult(device, null, -50, 0);
        inRange = true;
        handler.post(advertising = new Runnable() {
            @Override
            public void run() {
                if (links.isEmpty()) {
                    // Every registered scan callback gets the result whatever its filters or
                    // settings, unlike a real scanner, which applies the ScanFilters it was
                    // started with.
                    for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                handler.postDelayed(this, 100);
            }
        });
    }

    /** How many samples the tester has sent. */
    public int samplesSent() {
        return sent;
    }

    /** The tester leaves range: its links drop and it neither advertises nor sends any more. */
    public void goAway() {
        inRange = false;
        handler.removeCallbacks(advertising);
        drop();
    }

    private void drop() {
        handler.removeCallbacks(streaming);
        for (BluetoothGatt gatt : links) {
            shadowOf(gatt).notifyDisconnection(address);
        }
        links.clear();
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(RESPONSE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        response.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(response);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(response);
        shadowOf(gatt).setGattCallback(new Link(gatt, shadowOf(gatt).getGattCallback(), response));
        if (inRange) {
            links.add(gatt);
            handler.post(() -> shadowOf(gatt).notifyConnection(address));
        }
    }

    private void request(Link link, String request) {
        requests.add(request);
        if (request.equals("#G0")) {
            answer(link, "#g0" + flowCalibration);
        } else if (request.equals("#G1")) {
            answer(link, "#g1" + alcoholCalibration);
        } else if (request.equals("#M14")) {
            sample = 0;
            handler.postDelayed(streaming = () -> stream(link), breath.period);
        } else if (request.equals("#m")) {
            handler.removeCallbacks(streaming);
        } else if (request.equals("#Q")) {
            drop();
        }
    }

    /** Answers come with the link's next connection event, 30 ms on. */
    private void answer(Link link, String answer) {
        handler.postDelayed(() -> link.send(answer.getBytes(StandardCharsets.US_ASCII)), 30);
    }

    private void stream(Link link) {
        int[] values = breath.sample(sample++);
        byte[] bytes = new byte[11];
        bytes[0] = '#';
        bytes[1] = 'r';
        for (int v = 0; v < 3; v++) {
            bytes[2 + 3 * v] = (byte) (values[v] >> 16);
            bytes[3 + 3 * v] = (byte) (values[v] >> 8);
            bytes[4 + 3 * v] = (byte) values[v];
        }
        link.send(bytes);
        sent++;
        handler.postDelayed(streaming, breath.period);
    }

    /** One GATT link: passes the link's events on to the phone and takes its writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic response;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic response) {
            this.gatt = gatt;
            this.phone = phone;
            this.response = response;
        }

        void send(byte[] value) {
            response.setValue(value);
            // Delivered synchronously on the main thread, whereas real Android calls
            // BluetoothGattCallback methods on a binder thread by default.
            phone.onCharacteristicChanged(gatt, response);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String request = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            // A restart leaves the write unanswered.
            if (!request.equals("#Q")) {
                phone.onCharacteristicWrite(gatt, characteristic, status);
            }
            handler.post(() -> request(this, request));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
