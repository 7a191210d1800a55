/*
 * Shows a list of strings, one per row of the item layout, reusing recycled rows and writing each
 * string into the row's single text view. The selected index is stored for callers and is not used
 * while binding.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;

import java.util.List;

public class CashAdapter extends ArrayAdapter {
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public CashAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public CashAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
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
            v = vi.inflate(R.layout.item_list_layout, null);
        }

        String p = (String) getItem(position);

        // A null entry leaves a recycled row's previous text in place.
        if (p != null) {
            TextView tt = (TextView) v.findViewById(R.id.textView);

            if (tt != null) {
                tt.setText(p);
            }
        }
        return v;
    }
}
