/*
 * Builds the rows of a list of ways to earn points, where each item is either a RewardBlock or one
 * of the strings "emailActive", "facebookActive", "twitterActive" or "instagramActive". The
 * constructor stores four connection flags and a Restaurant or GroupConnectReward, and no method
 * here changes them afterwards; getView reads them on every call to label the social rows.
 * RewardBlock rows get a name, a description and a points label chosen by block type. String rows
 * get a fixed label plus either " (COMPLETED)" or the points on offer, taken from the restaurant
 * when one was given and otherwise from the group reward.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.GroupConnectReward;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;

import java.text.DecimalFormat;
import java.util.List;

public class EarnPointsListAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Selected row, -1 meaning none; only the accessors read or write it, and getView does not
     * consult it.
     */
    private int selectedIndex = -1;
    private Boolean userConnectedEmail;
    private Boolean userConnectedFacebook;
    private Boolean userConnectedTwitter;
    private Boolean userConnectedInstagram;

    private Restaurant restaurant;
    private GroupConnectReward groupConnectReward;

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Builds an adapter with no items, no restaurant or group reward and no connection flags.
     */
    public EarnPointsListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * The four flags are Boolean objects that are unboxed when a matching social row is drawn with
     * a restaurant or group reward present, so each must be non-null by then.
     */
    public EarnPointsListAdapter(Context context, int resource, List<Object> items
            , Boolean userConnectedEmail, Boolean userConnectedFacebook, Boolean userConnectedTwitter, Boolean userConnectedInstagram
            , Restaurant restaurant, GroupConnectReward groupConnectReward) {
        super(context, resource, items);

        this.context = context;
        this.userConnectedEmail = userConnectedEmail;
        this.userConnectedFacebook = userConnectedFacebook;
        this.userConnectedTwitter = userConnectedTwitter;
        this.userConnectedInstagram = userConnectedInstagram;

        this.restaurant = restaurant;
        this.groupConnectReward = groupConnectReward;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Inflates a new row only when the list passes no recycled view; otherwise the recycled
        // one is refilled.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.earn_points_list_item, null);
        }

        Object earnPointsItem = getItem(position);

        TextView rewardBlockNameTextView = (TextView) v.findViewById(R.id.rewardBlockNameTextView);
        TextView rewardBlockPointsTextView = (TextView) v.findViewById(R.id.rewardBlockPointsTextView);
        TextView blockDescriptionTextView = (TextView) v.findViewById(R.id.blockDescriptionTextView);
        // Hidden first because a recycled row may have shown a description; only RewardBlock rows
        // turn it back on, so social rows never show one.
        blockDescriptionTextView.setVisibility(View.GONE);


        // Matching is on the exact runtime class, so a subclass of RewardBlock, or any type other
        // than String, falls through both branches and the view is returned without new text.
        if (earnPointsItem.getClass() == RewardBlock.class) {
            RewardBlock rewardBlock = (RewardBlock) earnPointsItem;

            if (rewardBlock != null) {
                //Set the labels depending on what cards are represented by this cell

                //Name
                if (rewardBlockNameTextView != null) {
                    rewardBlockNameTextView.setText(rewardBlock.getName());
                }

                blockDescriptionTextView.setVisibility(View.VISIBLE);
                if (blockDescriptionTextView != null) {
                    blockDescriptionTextView.setText(rewardBlock.getRewardBlockDescription());
                }

                //Points
                if (rewardBlockPointsTextView != null) {
                    String rewardBlockPointsText = "";

                    // equals is called on the block type, so it must be non-null. Passport blocks
                    // show no points, spend blocks show their multiplier, and other blocks show
                    // fixed points when present and non-negative: 10 gives "(10)" and -1 gives an
                    // empty label.
                    if (rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                        rewardBlockPointsText = "";
                    } else if (rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
                        // "0.#" keeps at most one decimal and drops a trailing zero, so a
                        // multiplier of 2.0 shows "(2x points)" and 1.5 shows "(1.5x points)".
                        DecimalFormat df = new DecimalFormat("0.#");
                        rewardBlockPointsText = "(" + df.format(rewardBlock.getMultiplier()) + "x points)";
                    } else if (rewardBlock.getPoints() != null) {
                        if (rewardBlock.getPoints() < 0) {
                            rewardBlockPointsText = "";
                        } else {
                            rewardBlockPointsText = "(" + rewardBlock.getPoints() + ")";
                        }
                    } else {
                        rewardBlockPointsText = "";
                    }

                    rewardBlockPointsTextView.setText(rewardBlockPointsText);
                }

                // Asks each text view to be measured again, because the new text can change its
                // size.
                rewardBlockNameTextView.requestLayout();
                rewardBlockPointsTextView.requestLayout();
                blockDescriptionTextView.requestLayout();
            }

        } else if (earnPointsItem.getClass() == String.class) {
            String actionVal = (String) earnPointsItem;

            String actionDesc = "";
            String labelStr = "";

            if (actionVal != null) {
                if ((rewardBlockNameTextView != null) && (rewardBlockPointsTextView != null)) {
                    // Restaurant point values take precedence; the group reward is used only when
                    // no restaurant was supplied, and with neither, both labels end up as empty
                    // strings.
                    if (restaurant != null) {
                        // Each branch sets a fixed label and shows " (COMPLETED)" when that
                        // channel is already connected, otherwise the points on offer, e.g. " (50
                        // Points)" for an email value of 50. A string matching none of the four
                        // leaves both texts empty.
                        if (getItem(position).equals("emailActive")) {
                            labelStr = "Join our Email List";
                            if (this.userConnectedEmail) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + restaurant.getConnectionEmailPoints() + " Points)";
                            }
                        } else if (getItem(position).equals("facebookActive")) {
                            labelStr = "Like us on Facebook";
                            if (this.userConnectedFacebook) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + restaurant.getConnectionFacebookPoints() + " Points)";
                            }
                        } else if (getItem(position).equals("twitterActive")) {
                            labelStr = "Follow on Twitter";
                            if (this.userConnectedTwitter) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + restaurant.getConnectionTwitterPoints() + " Points)";
                            }
                        } else if (getItem(position).equals("instagramActive")) {
                            labelStr = "Follow on Instagram";
                            if (this.userConnectedInstagram) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + restaurant.getConnectionInstagramPoints() + " Points)";
                            }
                        }
                    } else if (groupConnectReward != null) {
                        if (getItem(position).equals("emailActive")) {
                            labelStr = "Join our Email List";
                            if (this.userConnectedEmail) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + groupConnectReward.getEmailPoints() + " Points)";
                            }
                        } else if (getItem(position).equals("facebookActive")) {
                            labelStr = "Like us on Facebook";
                            if (this.userConnectedFacebook) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + groupConnectReward.getFacebookPoints() + " Points)";
                            }
                        } else if (getItem(position).equals("twitterActive")) {
                            labelStr = "Follow on Twitter";
                            if (this.userConnectedTwitter) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + groupConnectReward.getTwitterPoints() + " Points)";
                            }
                        } else if (getItem(position).equals("instagramActive")) {
                            labelStr = "Follow on Instagram";
                            if (this.userConnectedInstagram) {
                                actionDesc = " (COMPLETED)";
                            } else {
                                actionDesc = " (" + groupConnectReward.getInstagramPoints() + " Points)";
                            }
                        }
                    }

                    // Setting both texts even when they are empty clears whatever a recycled row
                    // showed before.
                    rewardBlockNameTextView.setText(labelStr);
                    rewardBlockPointsTextView.setText(actionDesc);
                }
            }

        }
        return v;
    }
}
