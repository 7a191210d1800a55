/*
 * Shows menu items as rows with a name, a description and a price, and reuses recycled row views.
 * Prices are held as whole cents and formatted as US dollars; a zero or negative price shows no
 * price at all.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.CGMenuItem;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter {

    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public MenuItemAdapter(Context context, int resource) {
        super(context, resource);
    }

    public MenuItemAdapter(Context context, int resource, List<CGMenuItem> CGMenuItems) {
        super(context, resource, CGMenuItems);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, so every field below is set on each call to overwrite
        // the previous item's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.child_menu_item, null);
        }

        CGMenuItem mi = (CGMenuItem) getItem(position);
        if (mi != null) {
            TextView nameTextView = (TextView) convertView.findViewById(R.id.menuItemName);
            TextView descriptionTextView = (TextView) convertView.findViewById(R.id.menuItemDescription);
            TextView priceTextView = (TextView) convertView.findViewById(R.id.menuItemPrice);
            nameTextView.setText(mi.showItemName());

            // The cent amount is divided by 100 as a double before formatting; for example, 1250
            // becomes 12.5 and prints as "$12.50".
            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
            String moneyString = formatter.format((double) mi.getPrice() / 100);

            // The string is formatted first but used only for positive prices; otherwise the price
            // is blanked so a recycled row loses its old price.
            if (mi.getPrice() > 0) {
                priceTextView.setText(moneyString);
            } else {
                priceTextView.setText("");
            }
            descriptionTextView.setText(mi.getDescription());
        }
        return convertView;
    }
}
