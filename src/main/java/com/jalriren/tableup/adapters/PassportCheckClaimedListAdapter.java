/*
 * Lists the items on a ticket for a reward block and shows each item's name and whether its
 * milestone reward has been claimed. When the item belongs to a menu item group, the name comes
 * from the matching group in the reward block; otherwise it comes from the item's menu item.
 * Drawing a row also writes the claimed state back into the TicketItem.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;

import java.util.List;

public class PassportCheckClaimedListAdapter extends ArrayAdapter {

    private int selectedIndex = -1;
    private RewardBlock rewardBlock;


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PassportCheckClaimedListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public PassportCheckClaimedListAdapter(Context context, int resource, RewardBlock rewardBlock, Ticket claimedTicket, List<TicketItem> items) {
        // Only the item list and the reward block are kept; group names are looked up in the
        // reward block in getView.
        super(context, resource, items);
        this.rewardBlock = rewardBlock;

    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.passport_item_list_item, parent, false);
        }

        TicketItem ti = (TicketItem) getItem(position);

        if (ti != null) {
            TextView itemNameTextView = (TextView) convertView.findViewById(R.id.ticketItemNameTextView);
            TextView claimedByTextView = (TextView) convertView.findViewById(R.id.claimedByTextView);
            TextView claimTextView = (TextView) convertView.findViewById(R.id.claimTextView);

            // The group id is a boxed Integer, so it is checked for null before the comparison
            // unboxes it; zero or a negative value means no group.
            if (ti.getMenuItemGroupId() != null && ti.getMenuItemGroupId() > 0) {
                // Cleared first so a recycled row shows a blank name when no group in the reward
                // block matches; if several groups match, the last one wins.
                itemNameTextView.setText("");
                for (MenuItemGroup mig : rewardBlock.getMenuItemGroups()) {
                    // intValue compares the numbers rather than Integer object identity.
                    if (mig.getMenuItemGroupId().intValue() == ti.getMenuItemGroupId().intValue()) {
                        itemNameTextView.setText(mig.getName());
                    }
                }

            } else {
                itemNameTextView.setText(ti.getMenuItem().showItemName());
            }
            // Both branches set the same text, colors and visibility, because recycled rows keep
            // whatever the previous item set.
            if (ti.getMilestoneClaimedUser() != null) {
                // Rendering records the claimed state on the model, so the flag follows the
                // claimed user each time the row is drawn.
                ti.setItemClaimed(true);
                claimedByTextView.setText("Claimed by " + ti.getMilestoneClaimedUser().getFirstname());
                claimedByTextView.setVisibility(View.VISIBLE);
                claimTextView.setTextColor(Color.WHITE);
                claimTextView.setBackgroundColor(Color.RED);
                claimTextView.setText("Already Claimed");

            } else {
                ti.setItemClaimed(false);
                // INVISIBLE keeps the claimed-by line's space, so rows keep the same height in
                // both states.
                claimedByTextView.setVisibility(View.INVISIBLE);
                claimTextView.setText("Tap To Claim");
                claimTextView.setBackgroundColor(Color.LTGRAY);
                claimTextView.setTextColor(Color.BLACK);
            }
        }
        return convertView;
    }
}
