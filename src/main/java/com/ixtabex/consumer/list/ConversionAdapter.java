/*
 * Lists beverages as a conversion table, one row per beverage, with an image, a name and two
 * quantity/volume pairs. All inputs are parallel collections indexed by row position, and the row
 * count comes from the beverage list alone. For example, row 2 shows mImages[2],
 * mBeverages.get(2), mQuantities[2][0..1] and mVolumes[2][0..1].
 */
package com.ixtabex.consumer.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtabex.main.R;
import com.ixtabex.main.adapter.RecyclerViewAdapter;

import java.util.List;

public class ConversionAdapter extends RecyclerViewAdapter {

    private List<String> mBeverages;
    /**
     * Drawable resource ids, one per beverage.
     */
    private int[] mImages;
    /**
     * One entry per beverage, each holding at least two strings: column 0 and column 1.
     */
    private String[][] mVolumes;
    /**
     * Shaped like mVolumes: two strings per beverage, matching the same two columns.
     */
    private String[][] mQuantities;

    public ConversionAdapter(@NonNull Context context, List<String> beverages, int[] images,
                             String[][] volumes, String[][] quantities) {
        super(context, R.layout.conversion_table_item);
        this.mBeverages = beverages;
        this.mImages = images;
        this.mVolumes = volumes;
        this.mQuantities = quantities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = getInflater().inflate(getLayout(), parent, false);
        return new ViewHolder(v);
    }

    /**
     * Every field is set on every bind, so recycled holders never keep values from another row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder hold = (ViewHolder) holder;
        hold.image.setImageResource(mImages[position]);
        hold.beverage.setText(mBeverages.get(position));
        hold.quantityOne.setText(mQuantities[position][0]);
        hold.quantityTwo.setText(mQuantities[position][1]);
        hold.volumeOne.setText(mVolumes[position][0]);
        hold.volumeTwo.setText(mVolumes[position][1]);
    }

    /**
     * The images, quantities and volumes arrays must have at least this many entries, or binding
     * throws.
     */
    @Override
    public int getItemCount() {
        return mBeverages.size();
    }

    /**
     * Looks up the six views once per inflated row, so binding only sets their content.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView beverage;
        TextView volumeOne;
        TextView volumeTwo;
        TextView quantityOne;
        TextView quantityTwo;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            beverage = itemView.findViewById(R.id.beverage_text);
            volumeOne = itemView.findViewById(R.id.volume_one);
            volumeTwo = itemView.findViewById(R.id.volume_two);
            quantityOne = itemView.findViewById(R.id.quantity_one);
            quantityTwo = itemView.findViewById(R.id.quantity_two);
        }
    }

}
