/*
 * Binds a list of Beer objects to two-line rows showing each beer's name and style. A row is
 * inflated only when the list offers no recycled view. The selected index is kept for callers, and
 * binding ignores it.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.Beer;

import java.util.List;

public class BeerListAdapter extends ArrayAdapter {
    private Context context;
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public BeerListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public BeerListAdapter(Context context, int resource, List<Beer> beers) {
        super(context, resource, beers);
        // Stored but not read by getView, which takes its context from getContext().
        this.context = context;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.beer_list_item, parent, false);
        }

        Beer p = (Beer) getItem(position);

        // A null item leaves a recycled row showing the previous beer's text, and each text view
        // is set only if the layout contains it.
        if (p != null) {
            TextView tt1 = (TextView) v.findViewById(R.id.beerNameTextView);
            TextView tt2 = (TextView) v.findViewById(R.id.beerStyleTextView);

            if (tt1 != null) {
                tt1.setText(p.getName());
            }

            if (tt2 != null) {
                tt2.setText(p.getStyle());
            }
        }
        return v;
    }
}
