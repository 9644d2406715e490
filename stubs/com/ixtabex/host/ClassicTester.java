/*
 * Every socket shares one static link and static counters, so state carries from one connection to
 * the next until a test resets it.
 */
package com.ixtabex.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a classic Bluetooth breath tester (any address prefix but the two BLE models'),
 * the device at the far end of the RFCOMM socket. As the shadow of BluetoothDevice it hands out
 * that socket; {@link Link}, the socket's shadow, holds the tester's end of both streams. It
 * speaks the tester's byte protocol: each frame it sends is 126, a body, 127, followed by a 0;
 * it reads the app's frames (126,126 asks for test mode, others run from 126 to 127) and records
 * them in {@link #heard}. It answers the test-mode request with its firmware (version and
 * calibration count, each byte plus one) and the app's date with its calibration date; the rest
 * it sends when the test says, as the unit does when it has warmed up and when it is blown into.
 * Use it with @Config(shadows = {ClassicTester.class, ClassicTester.Link.class}).
 */
@Implements(BluetoothDevice.class)
public class ClassicTester extends ShadowBluetoothDevice {

    /** What the unit keeps in its memory: firmware version, blows since calibration, calibration day. */
    public static int[] version = {1, 2, 0};
    public static int calibrations;
    public static Calendar calibrated = Calendar.getInstance();
    /** When set, every connect on the socket fails with it, as with a unit that is off or busy. */
    public static volatile IOException refusal;
    /** Connection attempts the unit has seen. */
    public static volatile int attempts;
    /** The app's frames in arrival order, values joined by spaces. */
    public static final List<String> heard = new CopyOnWriteArrayList<>();

    private static Link link;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return Shadow.newInstanceOf(BluetoothSocket.class);
    }

    /** Warmed up: please wait, then ready. */
    public static void warmUp() {
        link.send(81);
        link.send(33);
    }

    /** A good blow: test in progress, photo capture, stop blowing, then the reading, a byte per digit plus one. */
    public static void blow(String reading) {
        link.send(49);
        link.send(67, 65, 80);
        link.send(65);
        int[] body = new int[reading.length() + 2];
        body[0] = 'a';
        body[1] = reading.length();
        for (int i = 0; i < reading.length(); i++) {
            body[i + 2] = reading.charAt(i) - '0' + 1;
        }
        link.send(body);
    }

    /** A failed blow: test in progress, then failure 1 (too short or weak), 2 (too long or strong) or 3 (out of bounds). */
    public static void blowFails(int failure) {
        link.send(49);
        link.send(113, 4, failure, failure, failure, failure);
    }

    /** The link breaks, as when the unit is switched off: the app's next read fails. */
    public static void drop() {
        link.inbox.add(-1);
    }

    /** The unit closes its end of the link: from then on each of the app's reads finds the stream's end (-1). */
    public static void hangUp() {
        link.inbox.add(-2);
    }

    /** The socket's shadow: its streams lead to the tester. */
    @Implements(BluetoothSocket.class)
    public static class Link {
        private final LinkedBlockingQueue<Integer> inbox = new LinkedBlockingQueue<>();
        private final List<Integer> frame = new ArrayList<>();

        @Implementation
        protected void connect() throws IOException {
            attempts++;
            if (refusal != null) {
                throw refusal;
            }
            link = this;
        }

        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    int value;
                    try {
                        value = inbox.take();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    if (value < 0) {
                        inbox.add(value);
                        if (value == -2) {
                            return -1;
                        }
                        throw new IOException("bt socket closed, read return: -1");
                    }
                    return value;
                }

                @Override
                public void close() {
                    inbox.add(-1);
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int value) {
                    received(value & 0xFF);
                }
            };
        }

        @Implementation
        protected void close() {
            inbox.add(-1);
        }

        private synchronized void received(int value) {
            frame.add(value);
            if (value != 127 && (frame.size() != 2 || value != 126)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            for (int v : frame) {
                text.append(text.length() == 0 ? "" : " ").append(v);
            }
            heard.add(text.toString());
            if (value == 126) {
                send(version[0] + 1, version[1] + 1, version[2] + 1, (calibrations >> 8) + 1, (calibrations & 0xFF) + 1);
            } else if (frame.size() > 2) {
                send(calibrated.get(Calendar.DAY_OF_MONTH), calibrated.get(Calendar.MONTH) + 2, calibrated.get(Calendar.YEAR) - 2000);
            }
            frame.clear();
        }

        private void send(int... body) {
            inbox.add(126);
            for (int value : body) {
                inbox.add(value & 0xFF);
            }
            inbox.add(127);
            inbox.add(0);
        }
    }
}
