/*
 * Shows a list of guest names, one string per row, in the guestsTextView of guest_list_item.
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

public class GuestListAdapter extends ArrayAdapter {
    /**
     * Starts at -1 for no selection; only the accessors use it, and getView ignores it.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public GuestListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public GuestListAdapter(Context context, int resource, List<String> guests) {
        super(context, resource, guests);
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflated with no parent, so the row gets default layout parameters rather than ones
            // taken from the list.
            v = vi.inflate(R.layout.guest_list_item, null);
        }

        // Each item is cast to String, so the list must hold only strings.
        String guestName = (String) getItem(position);

        if (guestName != null) {
            TextView guestsTextView = (TextView) v.findViewById(R.id.guestsTextView);

            if (guestsTextView != null) {
                guestsTextView.setText(guestName);
            }
        }

        return v;
    }

}
