/*
 * Finds nearby iBAC devices by two routes and reports matches to one listener. Classic discovery
 * runs through this receiver's broadcasts after register, while scanLeDevice runs a low-latency
 * BLE scan from the application's RxBleClient; both filter each device through isIBACDevice. A BLE
 * scan that errors falls back to register, which cancels the BLE subscription and starts classic
 * discovery. The registered flag and mScanSubscription track which route is live, and unRegister
 * stops both.
 */
package com.ixtabex.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.ixtabex.main.app.IBACApplication;
import com.ixtabex.main.listener.IBACDeviceFoundListener;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class IBACDeviceReceiver extends BroadcastReceiver {
	
	private static final String TAG = IBACDeviceReceiver.class.getSimpleName();
	private boolean mScanFinished;
	private Subscription mScanSubscription;

	/**
	 * Covers the three discovery broadcasts handled in onReceive: start, each found device, and
	 * finish.
	 */
	public static IntentFilter getIntentFilter() {
		IntentFilter foundDevicesIntentFilter = new IntentFilter();
		foundDevicesIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		foundDevicesIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		foundDevicesIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		return foundDevicesIntentFilter;
	}
	private IBACDeviceFoundListener listener;
	private BluetoothAdapter bluetoothAdapter;
	private boolean registered;

	/**
	 * Re-reads the default adapter first if none was held; a device without Bluetooth has no
	 * adapter and reports false.
	 */
	public boolean isBluetoothEnable() {
		getBluetoothAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	public boolean isScanning() {
		return bluetoothAdapter.isDiscovering();
	}


	public IBACDeviceReceiver(@NonNull IBACDeviceFoundListener listener) {
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
			listener.startScanning();
		} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// ACTION_FOUND fires for every visible device, so only those passing the address and
			// name check reach the listener.
			if (isIBACDevice(device)) {
				listener.onDeviceFound(device);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// Cancels any discovery still running, then tells the listener scanning has ended.
			stopScanning();
			listener.stopScanning();
		}
	}

	public final void scanIBACDevices() {
		if (!isBluetoothEnable()) listener.bluetoothEnable(false);
		if (!bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.startDiscovery();
		}
	}

	public final void stopScanning() {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	public void register(@NonNull Activity activity) {
		// Cancels a running BLE scan so only classic discovery reports devices; the flag keeps the
		// receiver from being registered twice, while discovery is requested on every call.
		if (isBleScanning()) unsubscribeScan();
		if (!registered) {
			activity.registerReceiver(this, getIntentFilter());
			registered = true;
		}
		scanIBACDevices();
	}

	public void unRegister(@NonNull Activity activity) {
		if (isBluetoothEnable()) stopScanning();
		if (registered) {
			activity.unregisterReceiver(this);
			registered = false;
		}
		if (isBleScanning()) mScanSubscription.unsubscribe();
	}

	public void switchBluetoothOn(@NonNull Activity activity) {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The outcome of the enable request returns to the activity's onActivityResult with
		// request code 1003.
		activity.startActivityForResult(enableBtIntent, 1003);
	}

	/**
	 *
	 * @param device - it is an IBAC device if both its mac address prefix and its name are valid
	 */
	private boolean isIBACDevice(@NonNull BluetoothDevice device) {
		// Example: an address starting 4C:4E:03 named "iBAC 123" matches; the same address with a
		// null name, or an address outside the five prefixes, does not.
		String address = device.getAddress();
		if (address.startsWith("00:80:25") ||
		    address.startsWith("10:00:E8") ||
		    address.startsWith("00:07:80") ||
		    address.startsWith("80:EA:CA") ||
		    address.startsWith("4C:4E:03")) {
			String name = device.getName();
			return name != null && (name.contains("iBAC") || name.startsWith("BlueMod") || name.startsWith("BM+") || name.startsWith("Bluegiga") || name.startsWith("VFD"));
		}
		return false;
	}

	public List<BluetoothDevice> getPairedDevices() {
		List<BluetoothDevice> devices = new ArrayList<>();
		if (!isBluetoothEnable()) return devices;
		final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			if (isIBACDevice(device)) devices.add(device);
		}
		return devices;
	}

	public BluetoothDevice getPairedDevice() {
		if (!isBluetoothEnable()) return null;
		final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		// Returns whichever matching device the bonded set yields first, or null when Bluetooth is
		// off or none match.
		for (BluetoothDevice device : pairedDevices) {
			if (isIBACDevice(device)) return device;
		}
		return null;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		if(bluetoothAdapter ==null){
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return bluetoothAdapter;
	}


	public void scanLeDevice(final Activity parentActivity) {
		// The listener is told scanning started before the scan exists; any earlier BLE
		// subscription is cancelled so only one runs.
		listener.startScanning();
		RxBleClient rxBleClient = IBACApplication.getInstance().getRxBleClient();
		if(isBleScanning()) mScanSubscription.unsubscribe();
		// The timeout raises an error when eight seconds pass without a new result, which reaches
		// onError and its fallback rather than onCompleted.
		mScanSubscription = rxBleClient.scanBleDevices(
				new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
						.build()
		)
				.timeout(8,TimeUnit.SECONDS)
				.subscribe(new Subscriber<ScanResult>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// fall back to classic discovery
						register(parentActivity);
					}

					@Override
					public void onNext(ScanResult scanResult) {
						BluetoothDevice device = scanResult.getBleDevice().getBluetoothDevice();
						if(isIBACDevice(device)){
							listener.onDeviceFound(device);
						}
					}
				});
	}

	/**
	 * True whenever a subscription object is held, even one already unsubscribed in unRegister,
	 * since only unsubscribeScan clears it.
	 */
	public boolean isBleScanning(){
		return mScanSubscription != null;
	}

	public void unsubscribeScan(){
			mScanSubscription.unsubscribe();
			mScanSubscription = null;
	}

}
