/*
 * Splash screen for the consumer build. When the app starts, it opens the consumer connect screen.
 */
package com.ixtabex.consumer.activity;

import android.content.Intent;

import com.ixtabex.main.activity.BaseSplashActivity;

public class ConsumerSplashActivity extends BaseSplashActivity {
    @Override
    protected void startApp() {
        startActivity(new Intent(this, ConsumerConnectActivity.class));
    }
}
