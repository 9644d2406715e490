/*
 * Lists frequently asked questions from two string arrays, titles and contents, which the adapter
 * receives as lists paired by index. A divider decoration draws separators between the rows.
 */
package com.ixtabex.consumer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtabex.consumer.list.FaqAdapter;
import com.ixtabex.main.R;

import java.util.Arrays;

public class FaqFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        String[] titles = getResources().getStringArray(R.array.faq_titles);
        String[] contents = getResources().getStringArray(R.array.faq_contents);

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new FaqAdapter(getContext(), Arrays.asList(titles), Arrays.asList(contents)));
        // VERTICAL orientation draws horizontal lines between the stacked items, which matches the
        // vertical linear layout manager set above.
        list.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        return view;
    }
}
