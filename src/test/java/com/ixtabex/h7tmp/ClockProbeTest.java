package com.ixtabex.h7tmp;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockProbeTest {
    @Test
    public void probe() {
        long a = System.currentTimeMillis();
        long e = SystemClock.elapsedRealtime();
        long d = new java.util.Date().getTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        System.out.println("PROBE ctm " + a + " -> " + System.currentTimeMillis() + " date " + d + " -> " + new java.util.Date().getTime() + " er " + e + " -> " + SystemClock.elapsedRealtime());
    }
}
