/*
 * Lists menus by name only, one row per POSMenu, and reuses recycled rows. Rows come from the menu
 * times layout and show just the menu name.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.POSMenu;

import java.util.List;

public class MenuTimeListAdapter extends ArrayAdapter {

    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public MenuTimeListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public MenuTimeListAdapter(Context context, int resource, List<POSMenu> POSMenus) {
        super(context, resource, POSMenus);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated against the parent without attaching, so the layout's own size attributes
            // apply while the list still adds the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_times_list_item, parent, false);
        }

        POSMenu posMenu = (POSMenu) getItem(position);

        if (posMenu != null) {
            TextView nameTextView = (TextView) convertView.findViewById(R.id.menuNameTextView);

            // Guards against the layout lacking this text view; a null item or a missing view
            // leaves the row's existing text.
            if (nameTextView != null) {
                nameTextView.setText(posMenu.getName());
            }
        }
        return convertView;
    }
}
