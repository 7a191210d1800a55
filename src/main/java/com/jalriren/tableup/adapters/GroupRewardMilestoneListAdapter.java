/*
 * Lists the reward milestones of a group passport and marks each one as redeemed, reachable or not
 * yet reached. The constructor keeps the redeemed milestones and the PassportCard. getView asks
 * isMilestoneAlreadyRedeemed first and isMilestoneRedeemable second, so a redeemed milestone shows
 * "(REDEEMED)" even when the card holds enough items. Reachable rows are drawn in bold with the
 * required item count, and the rest in normal type.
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
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.RewardMilestone;

import java.util.List;

public class GroupRewardMilestoneListAdapter extends ArrayAdapter {
    private List<RewardMilestone> redeemedMilestones;
    private PassportCard passportCard;

    /**
     * Starts at -1 for no selection; only the accessors use it, and getView ignores it.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public GroupRewardMilestoneListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public GroupRewardMilestoneListAdapter(Context context, int resource, List<RewardMilestone> rewardMilestones, List<RewardMilestone> redeemedMilestones, PassportCard passportCard) {
        super(context, resource, rewardMilestones);

        this.passportCard = passportCard;
        this.redeemedMilestones = redeemedMilestones;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.group_reward_list_item, parent, false);
        }

        RewardMilestone rewardMilestone = (RewardMilestone) getItem(position);

        if (rewardMilestone != null) {
            TextView rewardMilestoneNameTextView = (TextView) v.findViewById(R.id.rewardNameTextView);
            TextView rewardMilestonePointsTextView = (TextView) v.findViewById(R.id.rewardPointsTextView);

            if ((rewardMilestonePointsTextView != null) && (rewardMilestoneNameTextView != null)) {
                rewardMilestoneNameTextView.setText(rewardMilestone.getReward().getName());
                // Both typefaces are reset to normal on each call, so a recycled row that was bold
                // does not stay bold.
                rewardMilestonePointsTextView.setTypeface(null, Typeface.NORMAL);
                rewardMilestoneNameTextView.setTypeface(null, Typeface.NORMAL);
                if (this.isMilestoneAlreadyRedeemed(rewardMilestone)) {
                    rewardMilestonePointsTextView.setText("(REDEEMED)");
                } else if (isMilestoneRedeemable(rewardMilestone)) {
                    rewardMilestonePointsTextView.setTypeface(null, Typeface.BOLD);
                    rewardMilestoneNameTextView.setTypeface(null, Typeface.BOLD);
                    // A milestone needing 5 items shows "(5)", in bold here because it is
                    // reachable.
                    rewardMilestonePointsTextView.setText("(" + rewardMilestone.getNumberOfItems() + ")");
                } else {
                    rewardMilestonePointsTextView.setText("(" + rewardMilestone.getNumberOfItems() + ")");
                }
            }
        }

        return v;
    }

    /**
     * Without a PassportCard the result is false. A card holding 5 items passes the count test for
     * a 5-item milestone but not a 6-item one, and the redeemed list is then walked by milestone
     * id, so it must be non-null at that point.
     */
    Boolean isMilestoneRedeemable(RewardMilestone testRewardMilestone) {
        Boolean returnVal = false;

        if (this.passportCard != null) {
            //For the testRewardMilestone to be redeemable the passportCard.NumberOfItems must be >= RewardMilestone.NumberOfITems
            if (this.passportCard.getNumberOfItems() >= testRewardMilestone.getNumberOfItems()) {
                returnVal = true;

                for (RewardMilestone redeemedMS : this.redeemedMilestones) {
                    returnVal = (redeemedMS.getRewardMilestoneId().intValue() == testRewardMilestone.getRewardMilestoneId().intValue()) ? false : true;
                }
            }
        }

        return returnVal;
    }

    /**
     * Returns true when any redeemed milestone has the same id. Ids are compared as int values, so
     * equal numbers match whatever the object identity. A null redeemed list means nothing counts
     * as redeemed.
     */
    Boolean isMilestoneAlreadyRedeemed(RewardMilestone testRewardMilestone) {
        Boolean returnVal = false;

        if (this.redeemedMilestones != null) {
            for (RewardMilestone redeemedMS : this.redeemedMilestones) {
                if (redeemedMS.getRewardMilestoneId().intValue() == testRewardMilestone.getRewardMilestoneId().intValue()) {
                    returnVal = true;
                }
            }
        }

        return returnVal;
    }

}
