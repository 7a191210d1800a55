/*
 * Lists nested modifier groups by name in a simple one-text row and reuses recycled rows. Only the
 * group name is shown.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.wrappers.NestedModifierGroup;

import java.util.List;

public class ModifierGroupAdapter extends ArrayAdapter {

    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public ModifierGroupAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ModifierGroupAdapter(Context context, int resource, List<NestedModifierGroup> modifierGroups) {
        super(context, resource, modifierGroups);

    }


    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A new row is inflated only when the list has no recycled one, and it is inflated
            // without a parent.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_layout, null);
        }

        NestedModifierGroup mg = (NestedModifierGroup) getItem(position);

        // A null entry leaves a recycled row showing whatever text it had before.
        if (mg != null) {
            TextView mgTextView = (TextView) convertView.findViewById(R.id.textView);
            // Skips the text update if the layout has no view with this id.
            if (mgTextView != null) {
                mgTextView.setText(mg.getName());
            }
        }
        return convertView;
    }
}
