/*
 * Builds one list row per reward, showing its name and cost: points when the reward has them,
 * otherwise the item count of its first milestone. When a signed-in user's currentBalance covers a
 * reward's points, that row's name and cost are shown bold in the success color. Both views are
 * reset to the normal color and weight on every bind, because a recycled row may still carry the
 * highlight.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.User;

import java.util.List;

public class RewardListAdapter extends ArrayAdapter {
    /**
     * Starts at -1 and changes only through setSelectedIndex; callers read it back with
     * getSelectedIndex.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private Context context;
    private Integer currentBalance;

    /**
     * Sets neither context nor balance; getView's styling and highlight read both, so rows rely on
     * the longer constructor.
     */
    public RewardListAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * currentBalance is the points figure that each reward's cost is compared against for
     * highlighting.
     */
    public RewardListAdapter(Context context, int resource, Integer currentBalance, List<Reward> rewards) {
        super(context, resource, rewards);
        this.context = context;
        this.currentBalance = currentBalance;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    // Returns a view with the information of a reward
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse the recycled view if there is one
        if(convertView == null) {
            // Inflating against the parent with attachToRoot false keeps the row's layout params,
            // and ListView attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_reward_list_item, parent, false);
        }

        Reward reward = (Reward) this.getItem(position);
        if(reward != null) {
            TextView rewardNameTextView = (TextView) convertView.findViewById(R.id.rewardNameTextView);
            TextView rewardPointsTextView = (TextView) convertView.findViewById(R.id.rewardPointsTextView);

            if (rewardNameTextView != null) {
                rewardNameTextView.setText(reward.getName());
            }

            // How many points or items does this reward cost
            String pointsText = "";
            if (rewardPointsTextView != null) {
                // Points take priority: 200 points shows "(200 points)". With null points and a
                // first milestone of 5 items, the row shows "(5 items)".
                if(reward.getPoints() != null) {
                    if(reward.getPoints() >= 0) {
                        pointsText = "(" + reward.getPoints() + " points)";
                        rewardPointsTextView.setText(pointsText);
                    }
                }
                else {
                    // check if there are reward milestones to get number of items
                    if(reward.getRewardMilestones() != null && reward.getRewardMilestones().size() > 0) {
                        // Only the first milestone sets the item cost; later ones are ignored.
                        RewardMilestone milestone = reward.getRewardMilestones().get(0);
                        if(milestone.getNumberOfItems() != null) {
                            if(milestone.getNumberOfItems() >= 0) {
                                pointsText = "(" + milestone.getNumberOfItems() + " items)";
                                rewardPointsTextView.setText(pointsText);
                            }
                        }
                        else {
                            pointsText = "";
                            rewardPointsTextView.setText(pointsText);
                        }
                    }
                    else {
                        pointsText = "";
                        rewardPointsTextView.setText(pointsText);
                    }
                }
            }

            // a recycled row may still carry an affordable reward's styling
            rewardNameTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_description));
            rewardNameTextView.setTypeface(null, Typeface.NORMAL);
            rewardPointsTextView.setTextColor(context.getResources().getColor(R.color.app_home_color_description));
            rewardPointsTextView.setTypeface(null, Typeface.NORMAL);

            // The highlight needs a signed-in user with an id and a reward priced in points: a
            // balance of 300 against a cost of 250 makes the row bold, and rewards priced in items
            // never highlight.
            if(User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                if(reward.getPoints() != null && currentBalance >= reward.getPoints()) {
                    rewardNameTextView.setTextColor(context.getResources().getColor(R.color.success_font_color));
                    rewardNameTextView.setTypeface(null, Typeface.BOLD);
                    rewardPointsTextView.setTextColor(context.getResources().getColor(R.color.success_font_color));
                    rewardPointsTextView.setTypeface(null, Typeface.BOLD);

                }
            }
        }
        return convertView;
    }

}
