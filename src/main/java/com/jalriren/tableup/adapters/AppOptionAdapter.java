/*
 * Builds rows for a list of AppOption items, each showing a name and a description. Colors come
 * from resources, and font faces and sizes come from the ApplicationSettings singleton. Rows are
 * recycled through convertView, but styling is reapplied on every bind, so a recycled row always
 * takes the current settings. The selected index is stored for callers and is not read when
 * binding.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.ApplicationSettings;
import com.jalriren.tableup.R;
import com.jalriren.tableup.models.AppOption;

import java.util.List;

public class AppOptionAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Holds the same list that is handed to ArrayAdapter; getView reads items through getItem, not
     * through this field.
     */
    private List<AppOption> items;
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public AppOptionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public AppOptionAdapter(Context context, int resource, List<AppOption> aAppOptions) {
        super(context, resource, aAppOptions);
        // getView uses this field for color lookups, and only this constructor assigns it.
        this.context = context;
        items = aAppOptions;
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
            // Inflating against the parent without attaching it lets the row's root layout
            // parameters be resolved for the list; the list attaches the row itself.
            v = vi.inflate(R.layout.app_option_list_item, parent, false);
        }

        AppOption p = (AppOption) getItem(position);

        if (p != null) {
            // The name view gets the title color, font and size, and the description view gets its
            // own color, font and size, on every bind.
            TextView nTextView = (TextView) v.findViewById(R.id.nameTextView);
            TextView dTextView = (TextView) v.findViewById(R.id.descriptionTextView);
            nTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_title));
            nTextView.setTypeface(ApplicationSettings.getInstance(getContext()).getHomeTitleFont());
            nTextView.setTextSize(ApplicationSettings.getInstance(getContext()).getHomeFontSize());
            if (nTextView != null) {
                nTextView.setText(p.getName());
            }

            dTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_description));
            dTextView.setTypeface(ApplicationSettings.getInstance(getContext()).getHomeDescriptionFont());
            dTextView.setTextSize(ApplicationSettings.getInstance(getContext()).getHomeDescriptionFontSize());
            if (dTextView != null) {
                dTextView.setText(p.getAppOptionDescription());
            }
        }
        return v;
    }
}
