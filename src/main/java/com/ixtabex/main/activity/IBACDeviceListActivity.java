/*
 * Lists nearby breath-test devices so the user can pick one. The receiver is registered while the
 * screen is resumed and reports scan progress and each found device, which is added to the
 * adapter. Tapping a row returns that device's bundle with RESULT_OK and closes the screen.
 */
package com.ixtabex.main.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixtabex.main.IBACDeviceReceiver;
import com.ixtabex.main.R;
import com.ixtabex.main.adapter.IBACDeviceAdapter;
import com.ixtabex.main.listener.IBACDeviceFoundListener;
import com.ixtabex.main.listener.RecyclerListener;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.view.RecycleViewHolder;

public class IBACDeviceListActivity extends BaseActivity implements IBACDeviceFoundListener {

    private IBACDeviceReceiver ibacDeviceReceiver;
    private IBACDeviceAdapter mIBACDeviceAdapter;
    private TextView mTitleScanningDevicesTextView;

    private RecyclerListener<IBACDevice> listener = new RecyclerListener<IBACDevice>() {
        @Override
        public void onItemClick(RecycleViewHolder<IBACDevice> holder, IBACDevice ibacDevice) {
            super.onItemClick(holder, ibacDevice);
            finish(ibacDevice);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.ibac_list);
        ibacDeviceReceiver = new IBACDeviceReceiver(this);
        mTitleScanningDevicesTextView = findViewById(R.id.title_scanning_devices);
        // Cancelled is the default result, so leaving without picking a device reports no
        // selection.
        setResult(Activity.RESULT_CANCELED);
        mIBACDeviceAdapter = new IBACDeviceAdapter(this, listener);
        RecyclerView recyclerView = findViewById(R.id.found_devices);
        recyclerView.setAdapter(mIBACDeviceAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unRegister in onPause, matching the time the list is on
        // screen.
        ibacDeviceReceiver.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ibacDeviceReceiver.unRegister(this);
    }

    /**
     * Method finish activity and set IBAC device
     *
     * @param ibacDevice the selected device
     */
    private void finish(IBACDevice ibacDevice) {
        // Create the result Intent and include the IBACDevice device address
        Intent intent = new Intent();
        // The device's bundle becomes the result extras read by the calling activity.
        intent.putExtras(ibacDevice.getBundle());
        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void bluetoothEnable(boolean isEnabled) {

    }

    @Override
    public void startScanning() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        mIBACDeviceAdapter.addDevice(new IBACDevice(device));
        // The header switches to the found-devices title on the first device and is set again for
        // each later one.
        mTitleScanningDevicesTextView.setText(R.string.title_found_devices);
    }

    @Override
    public void stopScanning() {
        // The progress bar shown in startScanning is hidden when scanning ends.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }
}
