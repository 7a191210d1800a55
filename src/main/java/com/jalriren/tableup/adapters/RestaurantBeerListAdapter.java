/*
 * Fills beer_list_item rows from a list of Restaurant objects: the first text view gets the
 * restaurant name, and the second gets its address line, city and state. Rows are recycled, and a
 * null item or a missing text view leaves that part of the row as it was.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.Restaurant;

import java.util.List;

public class RestaurantBeerListAdapter extends ArrayAdapter {

    /**
     * Stays -1 until setSelectedIndex is called; drawing rows does not use it.
     */
    private int selectedIndex = -1;
    private Context context;


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public RestaurantBeerListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public RestaurantBeerListAdapter(Context context, int resource, List<Restaurant> restaurants) {
        super(context, resource, restaurants);
        this.context = context;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.beer_list_item, parent, false);
        }

        //grab an item from the list
        Restaurant item = (Restaurant) getItem(position);

        if (item != null) {
            //set the data on the UI
            TextView beerNameTextView = (TextView) convertView.findViewById(R.id.beerNameTextView);
            TextView beerStyleTextView = (TextView) convertView.findViewById(R.id.beerStyleTextView);
            if (beerNameTextView != null) {
                beerNameTextView.setText(item.getName());
            }

            if (beerStyleTextView != null) {
                // Joined as address1 - city, state; a null field appears as the text null, because
                // Java string concatenation prints null that way.
                beerStyleTextView.setText(item.getAddress1() + " - " + item.getCityName() + ", " + item.getState());
            }
        }


        return convertView;
    }
}
