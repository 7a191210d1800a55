/*
 * Lists claimed passport entries, where each item is either a single ClaimedPassportItem or a
 * ClaimedPassportItemGroup. getView writes the menu item's display name or the group's name into
 * the row and puts the claim count on the circle button as text.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.ClaimedPassportItem;
import com.jalriren.tableup.models.ClaimedPassportItemGroup;

import java.util.List;

public class GroupPassportItemAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Starts at -1 for no selection; only the accessors use it, and getView ignores it.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public GroupPassportItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public GroupPassportItemAdapter(Context context, int resource, List<Object> passportItems) {
        super(context, resource, passportItems);

        this.context = context;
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
            // Inflated against the parent without attaching, so the row takes layout parameters
            // from the list.
            v = vi.inflate(R.layout.passportcard_list_item, parent, false);
        }

        Object passportItem = getItem(position);

        if (passportItem != null) {
            TextView passportItemTextView = (TextView) v.findViewById(R.id.itemNameTextView);
            Button claimCircleButton = (Button) v.findViewById(R.id.claimCircleButton);

            // Classes are matched exactly. A single claim shows the menu item's display name and a
            // group claim shows the group's name; in both cases a count of 3 appears as "3" on the
            // button.
            if (passportItem.getClass() == ClaimedPassportItem.class) {
                ClaimedPassportItem claimedPassportItem = (ClaimedPassportItem) passportItem;

                passportItemTextView.setText(claimedPassportItem.getMenuItem().showItemName());
                claimCircleButton.setText(Integer.toString(claimedPassportItem.getNumberOfClaims()));
            } else if (passportItem.getClass() == ClaimedPassportItemGroup.class) {
                ClaimedPassportItemGroup claimedPassportItemGroup = (ClaimedPassportItemGroup) passportItem;

                passportItemTextView.setText(claimedPassportItemGroup.getMenuItemGroup().getName());
                claimCircleButton.setText(Integer.toString(claimedPassportItemGroup.getNumberOfClaims()));
            }

        }

        return v;
    }

}
