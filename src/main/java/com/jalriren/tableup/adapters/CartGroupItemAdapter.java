/*
 * Shows CGMenuItem rows with a name, a US-dollar price and a quantity spinner. The chosen quantity
 * for each item is kept in a map that the caller passes in and shares. Binding a row first
 * restores the spinner from the map, then installs a listener that writes spinner changes back.
 * The caller therefore reads the final quantities from that same map.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.CGMenuItem;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CartGroupItemAdapter extends ArrayAdapter {
    /**
     * Keyed by menu item id, and the value is a spinner position. It must hold an entry for each
     * item shown, because the value is unboxed for setSelection.
     */
    private Map<Integer, Integer> selectedMenuItemQuantity;

    public CartGroupItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public CartGroupItemAdapter(Context context, int resource, List<CGMenuItem> items, Map<Integer, Integer> selectedMenuItemQuantity) {
        super(context, resource, items);
        this.selectedMenuItemQuantity = selectedMenuItemQuantity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.cart_list_extra_item, null);
        }

        final CGMenuItem p = (CGMenuItem) getItem(position);

        TextView tt = (TextView) v.findViewById(R.id.menuItemName);
        TextView qt = (TextView) v.findViewById(R.id.menuItemPrice);
        final Spinner quantitySpinner = (Spinner) v.findViewById(R.id.quantitySpinner);

        quantitySpinner.setSelection(selectedMenuItemQuantity.get(p.getMenuItemId()));

        // A new listener replaces the old one on every bind, so a recycled spinner writes to the
        // item now at this position, not to the one it showed before.
        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedMenuItemQuantity.put(p.getMenuItemId(), quantitySpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (p != null) {
            if (tt != null) {
                tt.setText(p.showItemName());
            }

            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
            // Prices are integer cents: 1299 becomes 12.99 and formats as $12.99.
            String menuItemPriceString = formatter.format((double) p.getPrice().intValue() / 100);

            if (qt != null) {
                qt.setText(menuItemPriceString);
            }
        }
        return v;
    }
}
