/*
 * Lists menu item groups by name and description. It uses the same row layout as menu items, with
 * the price field hidden, and refills recycled rows on each call.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.MenuItemGroup;

import java.util.List;

public class MenuItemGroupAdapter extends ArrayAdapter {

    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public MenuItemGroupAdapter(Context context, int resource) {
        super(context, resource);
    }

    public MenuItemGroupAdapter(Context context, int resource, List<MenuItemGroup> MenuItemGroups) {
        super(context, resource, MenuItemGroups);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The shared child_menu_item layout includes a price view, which groups do not use.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.child_menu_item, null);
        }

        // The group comes from the list given to the constructor; a null entry leaves a recycled
        // row showing its previous content.
        MenuItemGroup mi = (MenuItemGroup) getItem(position);
        if (mi != null) {
            TextView nameTextView = (TextView) convertView.findViewById(R.id.menuItemName);
            TextView descriptionTextView = (TextView) convertView.findViewById(R.id.menuItemDescription);
            TextView priceTextView = (TextView) convertView.findViewById(R.id.menuItemPrice);
            // Set on every call, because a recycled row keeps its visibility; groups have no price
            // to show.
            priceTextView.setVisibility(View.GONE);
            nameTextView.setText(mi.getName());
            descriptionTextView.setText(mi.getDescription());
        }
        return convertView;
    }
}
