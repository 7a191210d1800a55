/*
 * Builds one list row per reward block of a restaurant, showing its name, description, a points
 * label, a detail line and a balance line, and makes the detail and balance lines open other
 * screens. What each row shows depends on the block type string. "PASSPORTLOYALTY" blocks count
 * matching items on the current ticket and read earned items from the passport card with the same
 * block id. "SPENDLOYALTY" blocks turn the ticket's loyalty total times the block multiplier into
 * points, and any other type uses the block's fixed points. The restaurant, ticket, passport cards
 * and balance given to the constructor are shared by every row and sent along as intent extras.
 */
package com.jalriren.tableup.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.PassportDetailActivity;
import com.jalriren.tableup.PassportLoyaltyDetailActivity;
import com.jalriren.tableup.PunchCardActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.RewardsActivity;
import com.jalriren.tableup.SpendBlockDetailActivity;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;

import java.util.ArrayList;
import java.util.List;

public class RewardBlockListAdapter extends ArrayAdapter {
    /**
     * Starts at -1 and changes only through setSelectedIndex; callers read it back with
     * getSelectedIndex.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private Context context;
    private Restaurant restaurant;
    private Ticket currentTicket;
    private Integer currentBalance;
    private List<PassportCard> passportCards;

    /**
     * Sets no restaurant, ticket, passport cards or balance; only the longer constructor supplies
     * the state that getView and its helpers read.
     */
    public RewardBlockListAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * rewardBlocks becomes the adapter's item list, while the other arguments are kept for every
     * row's text and for the extras of the screens it opens.
     */
    public RewardBlockListAdapter(Context context, int resource, Restaurant restaurant, Ticket currentTicket, List<PassportCard> passportCards, Integer currentBalance, List<RewardBlock> rewardBlocks) {
        super(context, resource, rewardBlocks);
        this.currentTicket = currentTicket;
        this.restaurant = restaurant;
        this.context = context;
        this.passportCards = passportCards;
        this.currentBalance = currentBalance;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    // Returns a view with the information of a reward block
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse the recycled view if there is one
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.reward_block_list_item, null);
        }

        // The adapter is a raw ArrayAdapter, so items come back as Object and must be cast.
        final RewardBlock rewardBlock = (RewardBlock) this.getItem(position);
        if(rewardBlock != null) {
            TextView rewardBlockNameTextView = (TextView) convertView.findViewById(R.id.rewardBlockNameTextView);
            TextView rewardBlockPointsTextView = (TextView) convertView.findViewById(R.id.rewardBlockPointsTextView);
            TextView blockDescriptionTextView = (TextView) convertView.findViewById(R.id.blockDescriptionTextView);
            final TextView detailsTextView = (TextView) convertView.findViewById(R.id.detailsTextView);
            final TextView rewardsTextView = (TextView) convertView.findViewById(R.id.rewardsTextView);

            if (rewardBlockNameTextView != null) {
                rewardBlockNameTextView.setText(rewardBlock.getName());
            }
            if (blockDescriptionTextView != null) {
                blockDescriptionTextView.setText(rewardBlock.getRewardBlockDescription());
            }
            if(detailsTextView != null) {
                detailsTextView.setText(this.generateDetailString(rewardBlock));
            }
            if(rewardsTextView != null) {
                rewardsTextView.setText(this.generateRewardsString(rewardBlock));
            }

            // How many points does this spend block have
            String pointsText = "";
            if (rewardBlockPointsTextView != null) {
                // Passport blocks show no label and spend blocks show their multiplier, so a
                // multiplier of 2 gives "(2x points)". Other types show fixed points such as
                // "(50)", and negative points leave the empty string.
                if(rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                    pointsText = "";
                }
                else {
                    if (rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
                        pointsText = "(" + rewardBlock.getMultiplier() + "x points)";
                    } else {
                        if (rewardBlock.getPoints() != null) {
                            if (rewardBlock.getPoints() >= 0) {
                                pointsText = "(" + rewardBlock.getPoints() + ")";
                            }
                        } else {
                            pointsText = "";
                        }
                    }
                }
                rewardBlockPointsTextView.setText(pointsText);
            }

            // Spend blocks open the spend detail screen. Passport blocks open the passport loyalty
            // detail screen for a result with request code 1, which needs context to be an
            // Activity for the cast. A tap on any other type does nothing.
            detailsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
                        Intent intent = new Intent(context, SpendBlockDetailActivity.class);
                        intent.putExtra("rewardBlock", rewardBlock);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("ticket", currentTicket);

                        context.startActivity(intent);
                    }
                    else if(rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                        Intent intent = new Intent(context, PassportLoyaltyDetailActivity.class);
                        intent.putExtra("rewardBlock", rewardBlock);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("ticket", currentTicket);

                        ((Activity) context).startActivityForResult(intent, 1);
                    }
                }
            });

            // Spend blocks open the rewards list with the current balance. Passport blocks open
            // the punch card when showPunchCard is true; otherwise they open the passport detail
            // screen with the matching card and every card. A tap on any other type does nothing.
            rewardsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
                        Intent intent = new Intent(context, RewardsActivity.class);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("ticket", currentTicket);
                        intent.putExtra("currentBalance", currentBalance);

                        context.startActivity(intent);
                    }
                    else if(rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                        // A null showPunchCard is treated as false, so the passport detail screen
                        // opens.
                        if(rewardBlock.getShowPunchCard() != null && rewardBlock.getShowPunchCard()) {
                            Intent intent = new Intent(context, PunchCardActivity.class);
                            intent.putExtra("rewardBlock", rewardBlock);
                            intent.putExtra("restaurant", restaurant);
                            intent.putExtra("ticket", currentTicket);

                            context.startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(context, PassportDetailActivity.class);
                            intent.putExtra("rewardBlock", rewardBlock);
                            intent.putExtra("restaurant", restaurant);
                            intent.putExtra("passportCard", getPassportForRewardBlock(rewardBlock));
                            intent.putExtra("currentBalance", currentBalance);

                            // putExtra has no overload for a plain List, so the cards are copied
                            // into an ArrayList, which is Serializable.
                            ArrayList<PassportCard> passportCardList = new ArrayList<PassportCard>();
                            passportCardList.addAll(passportCards);
                            intent.putExtra("passportCards", passportCardList);
                            intent.putExtra("currentTicket", currentTicket);

                            context.startActivity(intent);
                        }
                    }
                }
            });

            rewardBlockNameTextView.requestLayout();
            rewardBlockPointsTextView.requestLayout();
            blockDescriptionTextView.requestLayout();
            detailsTextView.requestLayout();
            rewardsTextView.requestLayout();
        }
        return convertView;
    }

    /**
     * Scans the cards in order and returns the first whose block id equals this block's id, or
     * null when none matches. The ids are compared as int values, because == on two Integer
     * objects would compare references.
     */
    private PassportCard getPassportForRewardBlock(RewardBlock block) {
        PassportCard currentCard = null;
        for(PassportCard passportCard : passportCards) {
            if(passportCard.getRewardBlock().getRewardBlockId().intValue() == block.getRewardBlockId().intValue()) {
                currentCard = passportCard;
                break;
            }
        }
        return currentCard;
    }

    /**
     * Passport blocks give "1 Item On Check" or, for example, "3 Items On Check". Other types give
     * points rounded up plus " Points Available". Every result ends with a second line, "View
     * Details".
     */
    private String generateDetailString(RewardBlock rewardBlock) {
        Integer averagePartySize = 1;
        Double totalPoints = 0.0;

        Integer totalItems = this.numberOfTotalItems(rewardBlock);

        String detailString = "";
        if(rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
            if(totalItems == 1) {
                detailString = "1 Item On Check";
            }
            else
            {
                detailString = totalItems + " Items On Check";
            }
        }
        else {
            // Reading the ticket's users means every non-passport row needs a current ticket.
            averagePartySize = currentTicket.getUsers().size();
            if (rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
                if (currentTicket.getLoyaltyTotal() != null && rewardBlock.getMultiplier() != null) {
                    // The cast to double keeps cents before the division by 100: a loyalty total
                    // of 1250 with multiplier 3 gives 12.5 × 3 = 37.5. If the total or the
                    // multiplier is null, the points stay 0.
                    totalPoints = ((double) currentTicket.getLoyaltyTotal() / 100) * (double) rewardBlock.getMultiplier();
                }
            }
            else {
                if(rewardBlock.getPoints() != null) {
                    totalPoints = (double) rewardBlock.getPoints();
                }
            }

            // Math.ceil rounds partial points up, so 37.5 shows as "38 Points Available".
            detailString = Double.valueOf(Math.ceil(totalPoints)).intValue() + " Points Available";
        }

        detailString += "\nView Details";

        return detailString;
    }

    /**
     * Non-passport blocks show the shared currentBalance in points. Passport blocks show earned
     * items from the matching card, capped at the highest milestone when the punch card is shown:
     * 12 earned with a top milestone of 10 shows "My Balance 10 Items". Every result ends with
     * "View Rewards".
     */
    private String generateRewardsString(RewardBlock rewardBlock) {
        String rewardString = "";

        if(rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
            if(rewardBlock.getShowPunchCard() != null && rewardBlock.getShowPunchCard()) {


                RewardMilestone highestMilestone = getHighestRewardMileStoneForRewardBlock(rewardBlock);
                if (highestMilestone != null) {
                    // The cap applies only when earned items exceed the top milestone; equal
                    // counts show the earned value itself.
                    if (getPassportCardEarnedItems(rewardBlock) > highestMilestone.getNumberOfItems()) {
                        rewardString = "My Balance " + highestMilestone.getNumberOfItems() + " Items";
                    } else {
                        rewardString = "My Balance " + getPassportCardEarnedItems(rewardBlock) + " Items";
                    }
                }
                else {
                    rewardString = "My Balance " + getPassportCardEarnedItems(rewardBlock) + " Items";
                }
            }
            else {
                rewardString = "My Balance " + getPassportCardEarnedItems(rewardBlock) + " Items";
            }

        }
        else {
            rewardString = "My Balance " + currentBalance + " Points";
        }

        rewardString += "\nView Rewards";

        return rewardString;
    }

    /**
     * Returns the milestone with the largest numberOfItems, keeping the earliest one on ties, or
     * null when the block has no milestones.
     */
    private RewardMilestone getHighestRewardMileStoneForRewardBlock(RewardBlock rewardBlock) {
        RewardMilestone foundRewardMilestone = null;
        if(rewardBlock.getRewardMilestones().size() > 0) {

            foundRewardMilestone = rewardBlock.getRewardMilestones().get(0);

            for(RewardMilestone milestone : rewardBlock.getRewardMilestones()) {
                if(milestone.getNumberOfItems() > foundRewardMilestone.getNumberOfItems()) {
                    foundRewardMilestone = milestone;
                }
            }
        }

        return foundRewardMilestone;
    }

    /**
     * Counts ticket items that belong to the block. An item with a positive group id adds one for
     * each of the block's groups with that id, so a group listed twice counts twice. Any other
     * item adds at most one, and only when it matches one of the block's menu items.
     */
    private Integer numberOfTotalItems(RewardBlock rewardBlock) {
        Integer totalItems = 0;

        // go through each ticket item, see if there are any menuItems associated with the reward block (either direct added or through menuitemgroup)
        for (TicketItem ticketItem : currentTicket.getTicketItems()) {
            // If ticketItem is from menuItemGroup - verify it is for the reward block
            if(ticketItem.getMenuItemGroupId() != null && ticketItem.getMenuItemGroupId() > 0) {
                // see if this reward block is for this menuItemGroup
                for(MenuItemGroup menuItemGroup : rewardBlock.getMenuItemGroups()) {
                    // Group ids are compared by int value, because == on Integer objects would
                    // compare references.
                    if(ticketItem.getMenuItemGroupId().intValue() == menuItemGroup.getMenuItemGroupId().intValue()) {
                        totalItems += 1;
                    }
                }
            }
            else {
                // check if item is one of the reward block's menu items
                for(CGMenuItem rewardMenuItem : rewardBlock.getMenuItems()) {
                    // Null entries in the block's menu item list are skipped.
                    if (rewardMenuItem != null) {
                        if (ticketItem.getMenuItem() != null
                                && ticketItem.getMenuItem().getMenuItemId().intValue() == rewardMenuItem.getMenuItemId().intValue()) {
                            totalItems += 1;
                            break;
                        } else if (rewardMenuItem.getResourceId() != null && ticketItem.getMenuItem() != null && ticketItem.getMenuItem().getResourceId() != null && rewardMenuItem.getResourceId().equals(ticketItem.getMenuItem().getResourceId())) {
                            totalItems += 1;
                            break;
                        } else if (rewardMenuItem.getPosId() != null && ticketItem.getMenuItem() != null && ticketItem.getMenuItem().getPosId() != null && rewardMenuItem.getPosId().equals(ticketItem.getMenuItem().getPosId())) {
                            totalItems += 1;
                            break;
                        }
                    }
                }
            }
        }

        return  totalItems;
    }

    /**
     * Returns the item count of the first card whose block id matches, or 0 when the card list is
     * null or no card matches.
     */
    private Integer getPassportCardEarnedItems(RewardBlock rewardBlock) {
        Integer earnedItems = 0;

        if(passportCards != null) {
            for(PassportCard passportCard : passportCards) {
                if(passportCard.getRewardBlock().getRewardBlockId().intValue() == rewardBlock.getRewardBlockId().intValue()) {
                    earnedItems = passportCard.getNumberOfItems();
                    break;
                }
            }
        }

        return earnedItems;
    }

}
