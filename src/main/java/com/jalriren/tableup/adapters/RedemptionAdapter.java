package com.jalriren.tableup.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.R;
import com.jalriren.tableup.RestaurantActivity;
import com.jalriren.tableup.models.RewardRedemption;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter with one card per reward redemption. A card shows the restaurant name, the
 * redemption date, and the reward with its points. Tapping a card opens RestaurantActivity for
 * that restaurant.
 */
public class RedemptionAdapter extends RecyclerView.Adapter<RedemptionAdapter.RedemptionListViewHolder> {

    /**
     * The data source for the Adapter
     */
    private List<RewardRedemption> redemptions;
    /**
     * This has to be an Activity, because the card click handler casts it to one.
     */
    private Context context;

    /**
     * Constructor for the Adapter
     *
     * @param redemptions A list of RewardRedemptions for the adapter
     * @param context The context of the calling Activity
     */
    public RedemptionAdapter(List<RewardRedemption> redemptions, Context context) {
        this.redemptions = redemptions;
        this.context = context;
    }

    /**
     * Get's the total number of existing items
     * @return An Int count of all items in the Adapter
     */
    @Override
    public int getItemCount() {
        // The list must not be null. The adapter keeps the caller's reference, so the caller has
        // to notify it after changing the list.
        return redemptions.size();
    }

    /**
     * onBindViewHolder(ViewHolder, position) is called by the RecyclerView to set the values on a given viewholder.
     * In this case we grab the redemption from the list and fill in the viewholder with its details
     *
     * @param redemptionViewHolder The current viewHolder
     * @param i The position of that viewHolder in the Recyclerview
     */
    @Override
    public void onBindViewHolder(RedemptionListViewHolder redemptionViewHolder, int i) {
        RewardRedemption redemption = redemptions.get(i);
        redemptionViewHolder.redemption = redemption;
        redemptionViewHolder.nameTextView.setText(redemption.getRestaurant().getName());
        // The date goes into the cuisine text view as MM/dd/yyyy. The US locale keeps the digits
        // and order the same on every device.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        redemptionViewHolder.cuisineTextView.setText(sdf.format(redemption.getDateCreated()));

        //tag the image view with the restaurant id and then use the Ion library to go asynchronously get the image
        redemptionViewHolder.primaryImageView.setTag(redemption.getRestaurant().getRestaurantId());
        //stretch the image to fill the image view
        redemptionViewHolder.primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The placeholder is set before loading so a recycled card does not show the previous
        // restaurant's photo while the new one loads.
        redemptionViewHolder.primaryImageView.setImageResource(R.drawable.placeholder);
        redemptionViewHolder.primaryImageView.setTag(redemption.getRestaurant().getRestaurantId());
        Ion.with(redemptionViewHolder.primaryImageView)
                .placeholder(R.drawable.placeholder)
                .load(redemption.getRestaurant().getPrimaryPhotoURL());
        // This gives, for example, "Free Drink - 50 points".
        redemptionViewHolder.balanceTextView.setText((String.format("%s - %d points", redemption.getReward().getName(), redemption.getPoints())));
    }

    /**
     * Creates a new ViewHolder and inflates the contentView for a given viewHolder
     * @param parent The ViewGroup that we are inserting into
     * @param viewType The view type of the holder. (For this case we will have only one)
     * @return The inflated viewHolder
     */
    @Override
    public RedemptionListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.reward_list_card_layout, parent, false);

        return new RedemptionListViewHolder(itemView);
    }

    /**
     * A viewHolder that is used to hold the redemption details in the recyclerView
     */
    public class RedemptionListViewHolder extends RecyclerView.ViewHolder {
        //These are the items that exist in the card view
        protected TextView nameTextView;
        protected TextView cuisineTextView;
        protected TextView balanceTextView;
        protected ImageView primaryImageView;
        /**
         * This is reassigned on every bind, so a click opens the restaurant of the redemption the
         * card shows now, not the one it was created with.
         */
        protected RewardRedemption redemption;

        /**
         * Constructor for the viewHolder
         * Here we hookup all the references to the elements in the card layout
         * @param view The inflated card view
         */
        public RedemptionListViewHolder(View view) {
            super(view);

            nameTextView = (TextView) view.findViewById(R.id.name);
            cuisineTextView = (TextView) view.findViewById(R.id.cuisine);
            balanceTextView = (TextView) view.findViewById(R.id.balance);
            primaryImageView = (ImageView) view.findViewById(R.id.primaryImage);

            //set up a listener for what happens when this specific viewHolder is clicked
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //a rewardRedemption has been clicked, we now need to show the RestaurantActivity for its restaurant
                    Activity a = (Activity) context;
                    Intent intent = new Intent(a, RestaurantActivity.class);
                    // The restaurant travels as the "restaurant" extra, so RestaurantActivity has
                    // to read that same key.
                    intent.putExtra("restaurant", RedemptionListViewHolder.this.redemption.getRestaurant());
                    context.startActivity(intent);
                }
            });
        }
    }
}
