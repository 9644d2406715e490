/*
 * Shows IBACDevice entries, each row with a device name and address, and forwards row events to
 * the listener the constructor requires. addDevice grows the list one device at a time and skips
 * any whose address is already present, so a device reported repeatedly is listed once.
 */
package com.ixtabex.main.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.listener.RecyclerViewListener;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.view.RecycleViewHolder;

public class IBACDeviceAdapter extends RecyclerViewAdapter<IBACDeviceAdapter.IBACDeviceItemView,
        IBACDevice> {

    public IBACDeviceAdapter(@NonNull Context context, @NonNull RecyclerViewListener<IBACDevice>
            listener) {
        super(context, R.layout.ibac_list_item, listener);
    }

    @Override
    public IBACDeviceItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IBACDeviceItemView(getInflater().inflate(getLayout(), parent, false),
                getListener());
    }

    /**
     * Each accepted device triggers the sort hook and a full data-set refresh.
     */
    public void addDevice(IBACDevice device) {
        if (isAllowToAdd(device)) {
            list.add(device);
            notifyDataChanged();
        }
    }

    /**
     * Linear scan that matches on address alone, so two devices with the same address but
     * different names count as duplicates and the first one added is kept.
     */
    private boolean isAllowToAdd(IBACDevice device) {
        for (int i = 0; i < getList().size(); i++) {
            if (getItem(i).getDeviceAddress().equals(device.getDeviceAddress())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Static because it needs nothing from the adapter; its private constructor is still reachable
     * from the enclosing class.
     */
    static class IBACDeviceItemView extends RecycleViewHolder<IBACDevice> {

        private TextView tvName;
        private TextView tvMacAddress;

        private IBACDeviceItemView(@NonNull View itemView, RecyclerViewListener<IBACDevice> listener) {
            super(itemView, listener);
            tvName = itemView.findViewById(R.id.ibac_name_textview);
            tvMacAddress = itemView.findViewById(R.id.ibac_address_textview);
        }

        @Override
        public void setValue(IBACDevice ibacDevice) {
            super.setValue(ibacDevice);
            // There is no null check here, so binding a null item throws NullPointerException.
            tvName.setText(ibacDevice.getDeviceName());
            tvMacAddress.setText(ibacDevice.getDeviceAddress());
        }
    }
}
