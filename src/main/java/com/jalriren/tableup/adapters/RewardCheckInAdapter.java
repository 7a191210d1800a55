/*
 * Binds reward check-ins to RecyclerView cards that show the restaurant's name, first cuisine,
 * photo and points balance, and opens the restaurant screen when a card is tapped. Each holder
 * keeps the check-in it currently shows. Its click listener is set once, when the holder is
 * created, so after recycling the listener opens whichever check-in the holder was last bound to.
 * The constructor's context is cast to Activity in that listener.
 */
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
import com.jalriren.tableup.models.RewardCheckIn;

import java.util.List;

public class RewardCheckInAdapter extends RecyclerView.Adapter<RewardCheckInAdapter.RewardCheckInListViewHolder> {

    private Context context;

    @Override
    public int getItemCount() {
        // The count follows the list passed to the constructor, which is held as the same object
        // rather than copied.
        return this.checkIns.size();
    }

    private List<RewardCheckIn> checkIns;


    public RewardCheckInAdapter(List<RewardCheckIn> checkIns, Context ctx) {
        this.checkIns = checkIns;
        this.context = ctx;
    }

    @Override
    // Bind a reward check-in to its view holder
    public void onBindViewHolder(RewardCheckInListViewHolder checkInViewHolder, int i) {
        RewardCheckIn checkIn = checkIns.get(i);
        // Storing the check-in on the holder lets the listener attached in the holder's
        // constructor open the current item rather than the one first bound.
        checkInViewHolder.checkIn = checkIn;

        checkInViewHolder.nameTextView.setText(checkIn.getRestaurant().getName());
        checkInViewHolder.cuisineTextView.setText(checkIn.getRestaurant().getCuisine1());

        checkInViewHolder.primaryImageView.setTag(checkIn.getRestaurant().getRestaurantId());
        checkInViewHolder.primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The placeholder is set before loading, so a recycled card does not keep the previous
        // restaurant's photo while Ion fetches the new URL.
        checkInViewHolder.primaryImageView.setImageResource(R.drawable.placeholder);
        checkInViewHolder.primaryImageView.setTag(checkIn.getRestaurant().getRestaurantId());
        Ion.with(checkInViewHolder.primaryImageView)
                .placeholder(R.drawable.placeholder)
                .load(checkIn.getRestaurant().getPrimaryPhotoURL());

        // %d needs an integral value; for example, 120 points shows "Balance: 120 Points".
        checkInViewHolder.balanceTextView.setText(String.format("Balance: %d Points", checkIn.getPoints()));

    }

    @Override
    // Create the view and view's viewHolder class
    public RewardCheckInListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating against the parent with attachToRoot false applies the RecyclerView's layout
        // params without adding the view, since RecyclerView attaches it itself.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.reward_list_card_layout, viewGroup, false);

        return new RewardCheckInListViewHolder(itemView);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class RewardCheckInListViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameTextView;
        protected TextView cuisineTextView;
        protected TextView balanceTextView;
        protected ImageView primaryImageView;
        protected RewardCheckIn checkIn;


        /**
         * Looks up the card's views once per holder, so onBindViewHolder only sets their contents.
         */
        public RewardCheckInListViewHolder(View v) {
            super(v);
            nameTextView =  (TextView) v.findViewById(R.id.name);
            cuisineTextView = (TextView)  v.findViewById(R.id.cuisine);
            balanceTextView = (TextView)  v.findViewById(R.id.balance);
            primaryImageView = (ImageView)  v.findViewById(R.id.primaryImage);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context passed to the adapter must be an Activity, or this cast fails
                    // when a card is tapped.
                    Activity source = (Activity) context;
                    Intent intent = new Intent(source, RestaurantActivity.class);
                    intent.putExtra("restaurant", checkIn.getRestaurant());
                    context.startActivity(intent);
                }
            });
        }


    }
}
