/*
 * Checks the classic-discovery list in IBACDeviceListActivity. Starting the activity begins
 * discovery, and system discovery broadcasts are then sent through the application context. Only
 * testers are listed, each once, and tapping a row finishes with RESULT_OK and the device in the
 * result extras. broadcast idles the main looper after each send, so the activity's receiver has
 * handled it before the next assertion.
 */
package com.ixtabex.main.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.model.IBACDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IBACDeviceListActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The phone's Bluetooth reports a discovery event, as the system broadcasts it. */
    private void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        // Start and finish events carry no device, so the extra is added only when one is given.
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothDevice device(String address, String name) {
        // getRemoteDevice returns the shadowed device for the address, and its name is set on the
        // shadow so the broadcast device reports it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Job 13: classic discovery lists each tester once, and a tap returns it with RESULT_OK. */
    @Test
    public void discoveryListsEachTesterOnceAndTapReturnsIt() {
        IBACDeviceListActivity activity = Robolectric.buildActivity(IBACDeviceListActivity.class,
                new Intent(context, IBACDeviceListActivity.class)).setup().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        TextView title = activity.findViewById(R.id.title_scanning_devices);
        View progress = activity.findViewById(R.id.progressBar);
        RecyclerView list = activity.findViewById(R.id.found_devices);

        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Three other devices, one of them unnamed, are ignored: the list stays empty and the
        // title still reads scanning.
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:55", "Headset"));
        broadcast(BluetoothDevice.ACTION_FOUND, device("10:00:E8:00:00:02", "Speaker"));
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:80:25:00:00:03", null));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.scanning), title.getText().toString());

        BluetoothDevice tester = device("00:80:25:12:34:56", "iBAC 1");
        broadcast(BluetoothDevice.ACTION_FOUND, tester);
        // The tester found twice is listed once, and the BlueMod+SR device with its other address
        // is listed too, which gives 2 rows.
        broadcast(BluetoothDevice.ACTION_FOUND, tester);
        broadcast(BluetoothDevice.ACTION_FOUND, device("10:00:E8:AB:CD:EF", "BlueMod+SR"));
        assertEquals(context.getString(R.string.title_found_devices), title.getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(View.GONE, progress.getVisibility());

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row shows "(ST)iBAC" rather than the broadcast name "iBAC 1", while the address is
        // the device's own.
        assertEquals("(ST)iBAC", ((TextView) row.findViewById(R.id.ibac_name_textview)).getText().toString());
        assertEquals("00:80:25:12:34:56", ((TextView) row.findViewById(R.id.ibac_address_textview)).getText().toString());
        row.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // fromBundle reads the picked device back out of the result extras.
        IBACDevice picked = IBACDevice.fromBundle(shadowOf(activity).getResultIntent().getExtras());
        assertEquals("00:80:25:12:34:56", picked.getDeviceAddress());
    }
}
