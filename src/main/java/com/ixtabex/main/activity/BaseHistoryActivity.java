/*
 * Base for the blow-history list. On creation it runs a one-off data migration on a background
 * task when one is needed, shows a progress dialog while it runs, and then refreshes the list.
 * Clicks on list rows go through listener to the subclass's showDetail. Each resume reloads the
 * adapter and switches between the column header and the empty-list text.
 */
package com.ixtabex.main.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.ixtabex.main.IBACDeviceReceiver;
import com.ixtabex.main.R;
import com.ixtabex.main.adapter.BaseHistoryAdapter;
import com.ixtabex.main.compatibility.HistoryMigration;
import com.ixtabex.main.db.BlowSampleTable;
import com.ixtabex.main.listener.RecyclerListener;
import com.ixtabex.main.listener.RecyclerViewListener;
import com.ixtabex.main.model.BlowHistory;
import com.ixtabex.main.model.BlowSample;
import com.ixtabex.main.model.IBACDevice;
import com.ixtabex.main.utils.PrefManager;
import com.ixtabex.main.view.ProgressDialog;
import com.ixtabex.main.view.RecycleViewHolder;

import java.util.Date;

public abstract class BaseHistoryActivity extends BaseActivity {

    /**
     * Set by the subclass; onResume dereferences it, so it must be assigned before the first
     * resume.
     */
    protected BaseHistoryAdapter adapter;
    protected RecyclerViewListener<BlowHistory> listener = new RecyclerListener<BlowHistory>() {
        @Override
        public void onItemClick(RecycleViewHolder<BlowHistory> holder, BlowHistory blowHistory) {
            super.onItemClick(holder, blowHistory);
            showDetail(blowHistory);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The migration runs off the main thread, and onPostExecute then refreshes the list by
        // calling onResume.
        if(HistoryMigration.isMigrationNeeded(this)) {
            new AsyncMigration(this).execute();
        }
    }

    /**
         * Method show details of  an history item
         *
         * @param blowHistory item to show
         */
    protected abstract void showDetail(BlowHistory blowHistory);

    /**
     * Method inserts dummy results, only for testing
     */
    public void insertDummy() {
        // Writes ten rows that share one BlowSample object, changing its name, phone id, image,
        // result and start date before each insert; results run 0.0, 1.7, 3.4 and so on up to
        // 15.3. Nothing is written when no paired device is found.
        BlowSampleTable table = new BlowSampleTable(this);
        BluetoothDevice bluetoothDevice = new IBACDeviceReceiver(null).getPairedDevice();
        if (bluetoothDevice == null) {
            return;
        }
        BlowSample blowSample = new BlowSample(new IBACDevice(bluetoothDevice));
        PrefManager prefManager = new PrefManager(this);
        for (int i = 0; i < 10; i++) {
            blowSample.setName("Test " + (i+1));
            blowSample.setPhoneId(prefManager.getUniqueDeviceId());
            blowSample.setImage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            blowSample.setResult(i * 1.7);
            blowSample.setStart_date(new Date());
            table.insertSample(blowSample);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataChanged();

        // An empty adapter hides the column header and shows the empty text; otherwise the
        // reverse.
        if(adapter.isEmpty()) {
            findViewById(R.id.llHeader).setVisibility(View.GONE);
            findViewById(R.id.tvEmptyText).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.llHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.tvEmptyText).setVisibility(View.GONE);
        }
    }

    private class AsyncMigration extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog mProgressDialog;
        private final Context mContext;

        public AsyncMigration(Context context) {
            mProgressDialog = new ProgressDialog(context, false);
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show(getString(R.string.data_migration));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HistoryMigration.migrateData(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.dismiss();
            // Calling onResume directly reruns the adapter refresh and empty-state check on the
            // main thread once the migrated data is in place.
            onResume();
        }

    }

}
