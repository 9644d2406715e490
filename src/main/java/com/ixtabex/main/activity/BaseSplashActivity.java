/*
 * Splash base class: the subclass chooses the next screen in startApp, and this class only lays
 * out the splash and times the hand-off.
 */
package com.ixtabex.main.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.ixtabex.main.R;

/**
 * Shows the splash for a second, then hands off to startApp and finishes.
 */
public abstract class BaseSplashActivity extends AppCompatActivity {

    protected abstract void startApp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Runs on the UI thread 1000 ms after onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startApp();
                // finish runs after startApp, so the splash is closed and Back does not return to
                // it.
                finish();
            }
        }, 1000);
    }
}
