/*
 * Builds one list row per reward milestone, showing the milestone reward's name and, in
 * parentheses, the number of items needed to reach it, such as "(8)" for a milestone of eight
 * items.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.RewardMilestone;

import java.util.List;

public class RewardMilestoneListAdapter extends ArrayAdapter {
    /**
     * Starts at -1 and changes only through setSelectedIndex; callers read it back with
     * getSelectedIndex.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public RewardMilestoneListAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The milestones become the adapter's items, which getView reads back by position.
     */
    public RewardMilestoneListAdapter(Context context, int resource, List<RewardMilestone> milestones) {
        super(context, resource, milestones);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    // Returns a view with the information of a reward milestone
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse the recycled view if there is one
        if(convertView == null) {
            // Inflating against the parent with attachToRoot false keeps the row's layout params,
            // and ListView attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.reward_list_item, parent, false);
        }

        RewardMilestone rewardMilestone = (RewardMilestone) this.getItem(position);
        if(rewardMilestone != null) {
            TextView rewardNameTextView = (TextView) convertView.findViewById(R.id.rewardNameTextView);
            TextView rewardPointsTextView = (TextView) convertView.findViewById(R.id.rewardPointsTextView);

            if (rewardNameTextView != null) {
                // The name shown is the milestone reward's name, so every milestone is expected to
                // carry a reward.
                rewardNameTextView.setText(rewardMilestone.getReward().getName());
            }

            // How many items does this milestone need
            String pointsText = "";
            if (rewardPointsTextView != null) {
                // A null count clears the label; a count of zero or more, such as 8, shows "(8)".
                if(rewardMilestone.getNumberOfItems() != null) {
                    if(rewardMilestone.getNumberOfItems() >= 0) {
                        pointsText = "(" + rewardMilestone.getNumberOfItems() + ")";
                        rewardPointsTextView.setText(pointsText);
                    }
                }
                else {
                    pointsText = "";
                    rewardPointsTextView.setText(pointsText);
                }
            }


        }
        return convertView;
    }

}
