/*
 * Shows menu modifiers as rows with a radio button, a name and a US-dollar price. The row at
 * selectedIndex is checked and all others are unchecked. selectedIndex is read only inside
 * getView, so a new choice appears only when rows are rebound. The default of -1 matches no
 * position, so nothing starts checked.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.MenuModifier;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SingleModifierListAdapter extends ArrayAdapter {

    //define our member vars
    private int selectedIndex = -1;

    /**
     * Getters/Setters
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Initializer
     */
    public SingleModifierListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public SingleModifierListAdapter(Context context, int textViewResourceId, List<MenuModifier> objects) {
        super(context, textViewResourceId, objects);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Called as the system lays out each list item for the adapter
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflated with a null parent, so the layout params of the XML root are not applied.
            view = vi.inflate(R.layout.single_modifier_list_item, null);
        }

        MenuModifier item = (MenuModifier)getItem(position);

        if (item != null) {
            TextView modifierName = (TextView) view.findViewById(R.id.modifierNameLabel);
            TextView modifierPrice = (TextView) view.findViewById(R.id.modifierPriceLabel);
            RadioButton radioButton = (RadioButton)view.findViewById(R.id.singleModifierRadioButton);
            // Both states are set explicitly because a recycled row may still hold the previous
            // row's check.
            if (selectedIndex == position) {
                radioButton.setChecked(true);
            }
            else {
                radioButton.setChecked(false);
            }
            if (modifierName != null) {
                // Display the modifier name
                modifierName.setText(item.getName());
            }
            // The locale is fixed to US, so the $ format ignores the device locale.
            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
            // The stored price is divided by 100, so a price of 250 formats as $2.50.
            String moneyString = formatter.format(item.getPrice() / 100.0);
            if (modifierPrice != null) {
                modifierPrice.setText(moneyString);
            }
        }

        return view;
    }
}
