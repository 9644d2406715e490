/*
 * Fills a vertical list with affection entries built from string resources. The values, function
 * titles and descriptions come straight from arrays, while the measure titles are generated in
 * code. All four lists go to the adapter together, so their positions match by index.
 */
package com.ixtabex.consumer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtabex.consumer.list.AffectionsAdapter;
import com.ixtabex.main.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AffectionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        String[] measureValues = getResources().getStringArray(R.array.affections_measure_values);
        String[] functionTitles = getResources().getStringArray(R.array.affections_functions_titles);
        String[] functionDescriptions = getResources().getStringArray(R.array.affections_functions_descriptions);

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new AffectionsAdapter(getContext(), createMeasureTitles(), Arrays.asList(measureValues),
                Arrays.asList(functionTitles), Arrays.asList(functionDescriptions)));

        return view;
    }

    /**
     * Builds one title for each hard-coded value, with an empty entry in front, so the list has 12
     * items. Index 0 is "" and index 1 is the format applied to 0.2. Because of the leading blank,
     * each formatted title sits one position later in the adapter than its value in the array.
     */
    private List<String> createMeasureTitles() {
        double[] values = new double[] {0.2, 0.3, 0.4, 0.5, 0.6, 0.8, 1.0, 1.2, 1.5, 3.0, 4.0};
        List<String> titles = new ArrayList<>();
        titles.add("");
        for (double value : values) {
            titles.add(String.format(getString(R.string.affections_measure_title), value));
        }
        return titles;
    }
}
