/*
 * Lists the info page titles from the info_pages string array in a vertical list with dividers.
 * InfoPageActivity reads the same array, where one index picks both a title and, by enum order,
 * the page content, so the two must stay in step.
 */
package com.ixtabex.consumer.activity;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixtabex.consumer.list.InfoPagesAdapter;
import com.ixtabex.main.R;
import com.ixtabex.main.activity.BaseActivity;

public class InfoListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_list);

        findViewById(R.id.btnFinish).setOnClickListener(this);

        RecyclerView pages = findViewById(R.id.PagesList);

        String[] items = getResources().getStringArray(R.array.info_pages);
        pages.setLayoutManager(new LinearLayoutManager(this));
        pages.setAdapter(new InfoPagesAdapter(this, items));
        pages.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }
}
