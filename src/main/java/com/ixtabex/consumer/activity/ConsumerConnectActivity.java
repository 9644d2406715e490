/*
 * Main consumer screen. It wires the test, settings, history and info buttons, opens the
 * first-setting screen on first launch, and sends blow results and camera starts to the consumer
 * screens. A click goes first to the inherited onClick and then, by view id, to one of four
 * navigation methods. A finished blow passes from handleBlowResult to showResult, which runs the
 * inherited handling and then opens ConsumerResultActivity with the sample.
 */
package com.ixtabex.consumer.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.ixtabex.main.R;
import com.ixtabex.main.activity.BaseConnectActivity;
import com.ixtabex.main.activity.FirstSettingActivity;
import com.ixtabex.main.activity.SettingActivity;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.PrefManager;

@RequiresApi(api = Build.VERSION_CODES.M)
public class ConsumerConnectActivity extends BaseConnectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        findViewById(R.id.btnTest).setOnClickListener(this);
        findViewById(R.id.btSettings).setOnClickListener(this);
        findViewById(R.id.btHistory).setOnClickListener(this);
        findViewById(R.id.btnInfo).setOnClickListener(this);

        // The first-setting screen opens on top of this one, and this screen is not finished, so
        // it stays beneath it.
        if (new PrefManager(this).isFirstTimeLaunch()) {
            startActivity(new Intent(this, FirstSettingActivity.class));
        }
    }

    public void historyView(View view) {
        startActivity(new Intent(this, ConsumerHistoryActivity.class));
    }

    public void settingView(View view) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void infoView(View view) {
        startActivity(new Intent(this, InfoListActivity.class));
    }

    @Override
    public void showResult(BlowSample blowSample) {
        super.showResult(blowSample);
        ConsumerResultActivity.launchActivity(this, blowSample);
    }

    @Override
    public void onClick(View v) {
        // The inherited handler sees every click first. Ids not matched below get no further
        // action here.
        super.onClick(v);

        if (v.getId() == R.id.btnTest) {
            newTestView(v);
        } else if (v.getId() == R.id.btHistory) {
            historyView(v);
        } else if (v.getId() == R.id.btSettings) {
            settingView(v);
        } else if (v.getId() == R.id.btnInfo) {
            infoView(v);
        }
    }

    @Override
    protected void handleBlowResult(BlowSample result) {
        showResult(result);
    }

    @Override
    protected void startCameraActivity(IBACDevice device) {
        // The camera launcher ignores a null device and does nothing while a camera launch is
        // already flagged.
        ConsumerCameraActivity.launchActivity(ConsumerConnectActivity.this, device);
    }
}
