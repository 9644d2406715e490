/*
 * Shows a list of beverages, each with an icon, formatted volumes and formatted quantities, all
 * built in code and passed to the adapter. The icon array, the two tables and the hard-coded
 * beverage values each have 11 entries that line up by index. Changing one row therefore means
 * changing the same index in all of them.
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

import com.ixtabex.consumer.list.ConversionAdapter;
import com.ixtabex.main.R;

import java.util.ArrayList;
import java.util.List;

public class ConversionFragment extends Fragment {

    /**
     * Lines up by index with the beverage rows; some rows reuse the same drawable.
     */
    private static final int[] mImages = new int[] {
            R.drawable.icon_can_33,
            R.drawable.icon_can_50,
            R.drawable.icon_can_50,
            R.drawable.icon_can_50,
            R.drawable.icon_wine_glas,
            R.drawable.icon_wine_bottle,
            R.drawable.icon_wine_bottle,
            R.drawable.icon_wine_bottle,
            R.drawable.icon_wine_box,
            R.drawable.icon_drink,
            R.drawable.icon_liquor
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_conversion, container, false);
        String[] beverages = getResources().getStringArray(R.array.conversion_beverages);

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ConversionAdapter(getContext(), createBeveragesList(beverages), mImages,
                createVolumesList(), createQuantitiesList()));

        return view;
    }

    /**
     * Each row holds up to two formatted volumes, and an empty second string marks a row with only
     * one. For example, row 0 gives the format applied to 33, followed by "".
     */
    private String[][] createVolumesList() {

        String format = getString(R.string.conversion_volume_item);
        String[][] list = new String[11][];

        list[0] = new String[] {String.format(format, 33), ""};
        list[1] = new String[] {String.format(format, 33), String.format(format, 50)};
        list[2] = new String[] {String.format(format, 33), String.format(format, 50)};
        list[3] = new String[] {String.format(format, 33), String.format(format, 50)};
        list[4] = new String[] {String.format(format, 33), ""};
        list[5] = new String[] {String.format(format, 75), ""};
        list[6] = new String[] {String.format(format, 75), ""};
        list[7] = new String[] {String.format(format, 75), ""};
        list[8] = new String[] {String.format(format, 300), ""};
        list[9] = new String[] {String.format(format, 4), String.format(format, 6)};
        list[10] = new String[] {String.format(format, 35), String.format(format, 70)};

        return list;
    }

    /**
     * Has the same two-column shape as the volume table but uses the quantity format with decimal
     * values. Row 0 formats 1.9 and leaves the second cell empty.
     */
    private String[][] createQuantitiesList() {

        String format = getString(R.string.conversion_quantity_item);
        String[][] list = new String[11][];

        list[0] = new String[] {String.format(format, 1.9), ""};
        list[1] = new String[] {String.format(format, 2.9), String.format(format, 4.4)};
        list[2] = new String[] {String.format(format, 4.9), String.format(format, 6.9)};
        list[3] = new String[] {String.format(format, 5.9), String.format(format, 9.0)};
        list[4] = new String[] {String.format(format, 4.9), ""};
        list[5] = new String[] {String.format(format, 24.4), ""};
        list[6] = new String[] {String.format(format, 35.6), ""};
        list[7] = new String[] {String.format(format, 41.3), ""};
        list[8] = new String[] {String.format(format, 97.5), ""};
        list[9] = new String[] {String.format(format, 4.0), String.format(format, 6.0)};
        list[10] = new String[] {String.format(format, 35.0), String.format(format, 70.0)};

        return list;
    }

    /**
     * Combines each resource name with the value at the same index in one format call; item 0, for
     * example, pairs 2.25 with the first name. The resource array must hold at most 11 names, or
     * values[i] goes out of bounds.
     */
    private List<String> createBeveragesList(String[] list) {

        List<String> newList = new ArrayList<>();
        double[] values = new double[] {2.25, 3.5, 5.5, 7.2, 13.0, 13.0, 19.0, 22.0, 13.0, 40.0, 40.0};

        for (int i = 0; i < list.length; i++) {
            newList.add(String.format(getString(R.string.conversion_beverage_item), values[i], list[i]));
        }
        return newList;
    }
}
