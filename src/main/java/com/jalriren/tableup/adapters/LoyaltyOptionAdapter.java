/*
 * Renders a mixed list of loyalty options and reward blocks as rows with a name and a description.
 * The rows are styled with app colors and with the fonts and sizes held in ApplicationSettings.
 * getView inflates a fresh row for every position and then branches on the item's exact class. The
 * context field is filled only by the constructor that takes the item list, and getView reads
 * colors through it.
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
import com.jalriren.tableup.models.LoyaltyOption;
import com.jalriren.tableup.models.RewardBlock;

import java.util.List;

public class LoyaltyOptionAdapter extends ArrayAdapter {

    private int selectedIndex = -1;
    private Context context;
    private List<Object> items;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public LoyaltyOptionAdapter(Context context, int resource) {
        super(context, resource);
    }

    public LoyaltyOptionAdapter(Context context, int resource, List<Object> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The recycled convertView is ignored and a new row is inflated every time, so per-row
        // changes such as a zero description height never carry over to another item.
        View listItemView = LayoutInflater.from(getContext()).inflate(R.layout.app_option_list_item, parent, false);

        Object item = getItem(position);

        // The class match is exact, so a subclass of either model falls into neither branch and
        // the bare inflated row is returned.
        if (item.getClass() == LoyaltyOption.class) {
            LoyaltyOption loyaltyOption = (LoyaltyOption) item;
            if (loyaltyOption != null) {
                TextView nameTextView = (TextView) listItemView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView) listItemView.findViewById(R.id.descriptionTextView);

                nameTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_title));
                // Font and size are read from the settings singleton on every call, so a change
                // there shows up the next time a row is drawn.
                nameTextView.setTypeface(ApplicationSettings.getInstance(getContext()).getHomeTitleFont());
                nameTextView.setTextSize(ApplicationSettings.getInstance(getContext()).getHomeFontSize());
                if (nameTextView != null) {
                    nameTextView.setText(loyaltyOption.getName());
                }
                descriptionTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_description));
                descriptionTextView.setTypeface(ApplicationSettings.getInstance(getContext()).getHomeDescriptionFont());
                descriptionTextView.setTextSize(ApplicationSettings.getInstance(getContext()).getHomeDescriptionFontSize());
                if (descriptionTextView != null) {
                    // An empty description collapses the text view to zero height instead of
                    // leaving a blank gap under the name.
                    if (loyaltyOption.getLoyaltyOptionDescription().length() > 0) {
                        descriptionTextView.setText(loyaltyOption.getLoyaltyOptionDescription());
                    } else {
                        descriptionTextView.setHeight(0);
                    }
                }
            }
        } else if (item.getClass() == RewardBlock.class) {
            // Reward blocks are styled exactly like loyalty options so both kinds look alike in
            // one list.
            RewardBlock rewardBlock = (RewardBlock) item;
            if (rewardBlock != null) {
                TextView nameTextView = (TextView) listItemView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView) listItemView.findViewById(R.id.descriptionTextView);

                nameTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_title));
                nameTextView.setTypeface(ApplicationSettings.getInstance(getContext()).getHomeTitleFont());
                nameTextView.setTextSize(ApplicationSettings.getInstance(getContext()).getHomeFontSize());
                if (nameTextView != null) {
                    nameTextView.setText(rewardBlock.getName());
                }
                descriptionTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_description));
                descriptionTextView.setTypeface(ApplicationSettings.getInstance(getContext()).getHomeDescriptionFont());
                descriptionTextView.setTextSize(ApplicationSettings.getInstance(getContext()).getHomeDescriptionFontSize());
                if (descriptionTextView != null) {
                    // No height collapse is applied in this branch, so the description line is
                    // shown even when its text is empty.
                    descriptionTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(rewardBlock.getRewardBlockDescription());
                }
            }
        }
        return listItemView;
    }
}
