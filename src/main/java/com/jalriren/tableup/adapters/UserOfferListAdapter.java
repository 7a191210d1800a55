/*
 * Shows each user offer as a quantity prefix plus the reward name, adding an expiry date in
 * MM/dd/yyyy form when one is present. Both strings start empty and are written on every bind. So
 * an entry without a linked offer shows blank text, even on a recycled row.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.UserOffer;

import java.text.SimpleDateFormat;
import java.util.List;

public class UserOfferListAdapter extends ArrayAdapter {

    /**
     * Set only by the three-argument constructor. getView uses getContext() instead.
     */
    private Context context;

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
    public UserOfferListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

    }

    public UserOfferListAdapter(Context context, int textViewResourceId, List<UserOffer> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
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
            view = vi.inflate(R.layout.user_offer_list_item, null);
        }

        UserOffer item = (UserOffer)getItem(position);
        String rewardDetail = "";
        String qty = "";
        // A new formatter is built per row, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        if (item != null) {
            TextView offerText = (TextView) view.findViewById(R.id.userOfferTextView);
            TextView offerQty = (TextView) view.findViewById(R.id.quantity);
            if (offerText != null) {
                // With quantity 2 and a reward named "Free Drink", the views read "(2x) " and
                // "Free Drink (Expires MM/dd/yyyy)". Without an expiration date, the suffix is
                // dropped.
                if (item.getExpirationDate() != null) {
                    String strDate = sdf.format(item.getExpirationDate());
                    if (item.getOffer() != null) {
                        // The reward is read through the offer with no check, so getReward must be
                        // non-null whenever the offer is set.
                        rewardDetail = item.getOffer().getReward().getName() + " (Expires " + strDate + ")";
                        qty = "(" + item.getQuantity() + "x) ";
                    }
                }
                else {
                    if (item.getOffer() != null) {
                        rewardDetail = item.getOffer().getReward().getName();
                        qty = "(" + item.getQuantity() + "x) ";
                    }
                }
                // Set even when both strings are empty, clearing any text left from a previous
                // bind.
                offerQty.setText(qty);
                offerText.setText(rewardDetail);
            }
            // Requests a fresh measure and layout of both views after their text may have changed
            // length.
            offerQty.requestLayout();
            offerText.requestLayout();
        }

        return view;
    }
}
