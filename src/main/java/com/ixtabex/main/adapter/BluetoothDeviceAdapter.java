/*
 * Lists BluetoothDevice objects in rows built by BluetoothItemView from the history_item layout,
 * each holder getting the adapter's listener.
 */
package com.ixtabex.main.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.ixtabex.main.R;
import com.ixtabex.main.view.BluetoothItemView;

import java.util.List;

public class BluetoothDeviceAdapter extends RecyclerViewAdapter<BluetoothItemView,
        BluetoothDevice> {

    public BluetoothDeviceAdapter(@NonNull Context context) {
        super(context, R.layout.history_item);
    }

    @Override
    public BluetoothItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BluetoothItemView(getInflater().inflate(getLayout(), parent, false),
                getListener());
    }

    @Override
    public void notifyDataChanged(@NonNull List<BluetoothDevice> list) {
        this.list.clear();
        for (BluetoothDevice device : list) {
            this.list.add(device);
        }
        super.notifyDataChanged(list);
    }
}
