/*
 * Shows one reward passport: onCreate reads the restaurant, reward block, passport card, card list
 * and current ticket from the launching intent, fills the header text, and lists the block's
 * reward milestones in a ListView made tall enough for every row. One button opens the card
 * screen. Another opens a restaurant list, a check-joining screen or the login screen, depending
 * on application settings and whether a user is signed in. Tapping a milestone passes the
 * restaurant, card, ticket and card list on to the milestone detail screen. All state is stored in
 * fields during onCreate and read later by the click listeners.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriren.tableup.adapters.RewardMilestoneListAdapter;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;

import java.util.ArrayList;
import java.util.List;

public class PassportDetailActivity extends Activity {
    private LinearLayout restaurantNameLayout;
    private Restaurant restaurant;
    private RewardBlock rewardBlock;
    private Context context;
    private ListView rewardMilestonesListView;
    private RewardMilestoneListAdapter rewardMilestoneListAdapter;
    private RewardMilestone selectedRewardMilestone;
    private PassportCard passportCard;
    private List<PassportCard> passportCards;
    private Integer currentBalance;
    private Ticket currentTicket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport_detail);

        // The activity is kept in a field so the anonymous listeners below can build intents with
        // it.
        context = this;

        Intent intent = getIntent();
        restaurant = (Restaurant)intent.getSerializableExtra("restaurant");
        rewardBlock = (RewardBlock)intent.getSerializableExtra("rewardBlock");
        passportCard = (PassportCard)intent.getSerializableExtra("passportCard");
        passportCards = (ArrayList<PassportCard>)intent.getSerializableExtra("passportCards");
        // Falls back to 0 when the launching intent has no such extra.
        currentBalance = intent.getIntExtra("currentBalance",0);
        currentTicket = (Ticket)intent.getSerializableExtra("currentTicket");

        TextView txtName = (TextView) findViewById(R.id.restaurantNameTextView);
        TextView txtAddress = (TextView) findViewById(R.id.restaurantAddressTextView);
        restaurantNameLayout = (LinearLayout) findViewById(R.id.restaurantNameLayout);

        // The restaurant extra is optional. Without it the name, the address and their layout are
        // made INVISIBLE, so they still take up their space on screen.
        if(restaurant != null) {
            txtName.setText(restaurant.getName());
            txtAddress.setText(restaurant.getAddress1() + " - " + restaurant.getCityName() + ", " + restaurant.getState());
        } else {
            txtAddress.setVisibility(View.INVISIBLE);
            txtName.setVisibility(View.INVISIBLE);
            restaurantNameLayout.setVisibility(View.INVISIBLE);
        }

        TextView title = (TextView)findViewById(R.id.passportNameTextView);
        TextView itemsHeader = (TextView)findViewById(R.id.itemsHeader);
        // The card may be absent, for example before any items are collected; the header then
        // shows a total of 0.
        if(passportCard != null) {
            itemsHeader.setText(String.format("My Current Total: %d", passportCard.getNumberOfItems()));
        } else {
            itemsHeader.setText("My Current Total: 0");
        }
        // rewardBlock is used here and again for the description and the milestone list with no
        // null check, so the launching intent must always supply it.
        title.setText(rewardBlock.getName());

        Button cardButton = (Button)findViewById(R.id.viewCardButton);
        cardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //launch the card that contains this passport
                Intent cardIntent = new Intent(context, PassportCardActivity.class);
                cardIntent.putExtra("rewardBlock", rewardBlock);
                cardIntent.putExtra("restaurant", restaurant);
                startActivity(cardIntent);
            }
        });

        Button connectCheckButton = (Button)findViewById(R.id.connectCheckButton);
        // With connect-check off, the button is removed with GONE and the card button gets new
        // params that only center it horizontally. These replace any rules it had in the layout
        // file.
        if (!ApplicationSettings.getInstance(context).getIsConnectCheck()) {
            connectCheckButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cardButton.setLayoutParams(layoutParams);
        }
        connectCheckButton.setOnClickListener(new View.OnClickListener() {
            // A user counts as signed in only when the current user and its id are both non-null.
            // With group loyalty on, the user picks a restaurant from the list; otherwise the
            // check screen opens for this restaurant.
            public void onClick(View v) {
                //launch the connect check activity
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                    //it's already set up
                    if (ApplicationSettings.getInstance(context).getIsGroupLoyalty()) {
                        Intent intent = new Intent(context, RestaurantListActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intentCheck = new Intent(context, JoinCheckActivity.class);
                        intentCheck.putExtra("restaurant", restaurant);
                        startActivity(intentCheck);
                    }
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // Login is started for a result with request code 1.
                    startActivityForResult(intent, 1);
                }
            }
        });

        TextView description = (TextView) findViewById(R.id.passportDescriptionTextView);
        description.setText(rewardBlock.getRewardBlockDescription());

        rewardMilestonesListView = (ListView)findViewById(R.id.rewardMilestonesListView);
        rewardMilestoneListAdapter = new RewardMilestoneListAdapter(this, R.layout.reward_list_item, rewardBlock.getRewardMilestones());
        rewardMilestonesListView.setAdapter(rewardMilestoneListAdapter);
        //calculate height of view!!
        ViewGroup.LayoutParams layoutParams = rewardMilestonesListView.getLayoutParams();
        // The list gets a fixed pixel height equal to all its rows plus dividers, so it shows
        // every milestone at once instead of scrolling inside its own bounds.
        layoutParams.height =  calculateHeight(rewardMilestonesListView);//this is in pixels
        rewardMilestonesListView.setLayoutParams(layoutParams);
        rewardMilestonesListView.requestLayout();
        rewardMilestonesListView.setItemsCanFocus(true);

        //set the on click listener
        rewardMilestonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //open the detail view for the selected reward milestone
                selectedRewardMilestone = (RewardMilestone) rewardMilestoneListAdapter.getItem(position);
                Intent intent = new Intent(context, MilestoneRewardDetailActivity.class);
                intent.putExtra("reward", selectedRewardMilestone.getReward());
                // The milestone id is sent as a String, so the receiving screen has to parse it
                // back.
                intent.putExtra("rewardMilestoneId", selectedRewardMilestone.getRewardMilestoneId().toString());
                intent.putExtra("restaurant", restaurant);
                intent.putExtra("passportCard", passportCard);
                intent.putExtra("ticket", currentTicket);
                // The cast picks the Serializable overload of putExtra. The list was read back as
                // an ArrayList in onCreate, so the cast holds, and null also passes.
                intent.putExtra("passportCards", (ArrayList<PassportCard>) passportCards);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds each row through the adapter with no recycled view, measures it, and adds up the
     * heights plus one divider between each pair of rows. For example, three rows of 60 px with a
     * 2 px divider give 180 + 2 × 2 = 184.
     */
    private int calculateHeight(ListView view){
        int totalHeight = 0;

        for (int i = 0; i < view.getCount(); i++) {
            View child = view.getAdapter().getView(i, null, view);
            // UNSPECIFIED in both directions lets each row report its natural size with no parent
            // limit.
            child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += child.getMeasuredHeight();

        }
        // Math.max keeps the divider count at 0 for an empty list, so an empty adapter gives a
        // height of 0 rather than minus one divider.
        return totalHeight + (view.getDividerHeight() * Math.max(view.getCount() - 1, 0));
    }
}
