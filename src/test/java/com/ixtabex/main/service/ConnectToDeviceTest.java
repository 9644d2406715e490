/*
 * Checks ConnectToDevice's retry and busy rules by recording each listener callback as a string,
 * in order. With every connect refused, the clock is moved to one millisecond short of two seconds
 * and then by that last millisecond, which pins when the final failure arrives. With connects
 * allowed, a second connect call made while one is running is turned away.
 */
package com.ixtabex.main.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ixtabex.host.ClassicTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ClassicTester.class, ClassicTester.Link.class})
public class ConnectToDeviceTest {

    @Test
    public void triesThreeTimesASecondApartAndConnectsOneDeviceAtATime() {
        BluetoothDevice tester = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:25:4A:10:07");
        List<String> heard = new ArrayList<>();
        ConnectToDevice connector = new ConnectToDevice(RuntimeEnvironment.getApplication(), new ConnectToDevice.IBACDeviceConnectListener() {
            public void start(@NonNull BluetoothDevice device) {
                heard.add("start");
            }

            public void alert(@NonNull BluetoothDevice device, String message) {
                heard.add(message);
            }

            public void attempt(@NonNull BluetoothDevice device, int attempt) {
                heard.add("attempt " + attempt);
            }

            public void connected(@NonNull BluetoothDevice device, @NonNull BluetoothSocket socket) {
                heard.add("connected");
            }

            public void failed(@NonNull BluetoothDevice device) {
                heard.add("failed");
            }
        });

        ClassicTester.refusal = new IOException("read failed, socket might closed or timeout, read ret: -1");
        connector.connect(tester);
        // The three tries fall at 0, 1000 and 2000 ms. By 1999 ms two have failed, reported as
        // attempt 2 and then attempt 1, and the third try's failure needs the last millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(Arrays.asList("start", "attempt 2", "attempt 1"), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("start", "attempt 2", "attempt 1", "failed"), heard);
        // Once it has given up, the connector is no longer running, so the next connect call
        // starts afresh.
        assertFalse(connector.isRunning());

        heard.clear();
        ClassicTester.refusal = null;
        connector.connect(tester);
        // This call comes while the first is still running, so it only raises the "Already
        // Running" alert and makes no attempt of its own.
        connector.connect(tester);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start", "Already Running", "connected"), heard);
        // Four attempts in all: the three refused above and the one that connected.
        assertEquals(4, ClassicTester.attempts);
        assertFalse(connector.isRunning());
    }
}
