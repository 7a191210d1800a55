/*
 * Shows the loyalty screen for one restaurant, or for a restaurant group when ApplicationSettings
 * says so: a restaurant header, then rows for the point balance, ways to earn points and
 * passport-style reward blocks, plus a button for the user's check. checkRewardsForUser starts a
 * chain of AsyncTasks. A rewards fetch fills the shared reward fields, builds loyaltyOptions and
 * sets the adapter, then starts an offers fetch. That fetch may put an offers row first and, in
 * connect-check mode, starts a ticket fetch that labels the check button. Row clicks and the
 * button read these fields and pass copies of the lists to other activities. The screen reloads
 * after a successful login result and on the local "updateOffersForUser" broadcast.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.LoyaltyOptionAdapter;
import com.jalriren.tableup.models.CurrentTier;
import com.jalriren.tableup.models.GroupConnectReward;
import com.jalriren.tableup.models.LoyaltyOption;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserOffer;
import com.jalriren.tableup.models.wrappers.RewardWrapper;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;
import com.jalriren.tableup.models.wrappers.UserOffersWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Every field below is written on the main thread or inside a doInBackground and read later by
 * onPostExecute and the click handlers. Each fetch overwrites the values from the one before.
 */
public class RestaurantLoyaltyActivity extends AppCompatActivity {
    private ListView loyaltyListView;
    private Restaurant restaurant;
    /**
     * Balance label such as "You Have 120 Points", rebuilt by each rewards task after a successful
     * fetch.
     */
    private String pointString;
    /**
     * The four raw lists that follow come straight from the rewards response and are replaced on
     * every successful fetch.
     */
    private List<Reward> rewards;
    private List<RewardMilestone> redeemedMilestones;
    private List<PassportCard> passportCards;
    private List<RewardBlock> rewardBlocks;
    private Integer currentBalance;
    /**
     * The three lists from here on are derived from the raw lists by the generate methods, so they
     * are only valid after a successful rewards fetch.
     */
    private List<Reward> eligibleRewards;
    private List<RewardBlock> eligiblePointBlocks;
    private List<RewardBlock> eligibleLoyaltyItems;
    /**
     * Shared by all four tasks: each onPreExecute puts a new dialog here, and
     * dismissProgressDialog only closes the one stored last.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to this activity in onCreate so the anonymous listeners and inner tasks can use it as a
     * Context.
     */
    private Context context;
    private LoyaltyOptionAdapter loyaltyOptionAdapter;
    private TextView restaurantNameTextView;
    private TextView restaurantAddressTextView;
    private LinearLayout restaurantNameLayout;
    private Button viewCheckButton;
    /**
     * Filled only by getCurrentTicketForUser, which runs in connect-check mode; the check button
     * logic treats null as having no check.
     */
    private Ticket currentTicket;
    private TicketReturn ticketReturn;
    private List<UserOffer> userOffers;
    private TextView rewardBalanceTextView;
    private List<CurrentTier> currentTiers;
    /**
     * Holds a mix of LoyaltyOption and RewardBlock objects, which the click handler tells apart by
     * exact class. checkRewardsForUser replaces it with an empty list, and the tasks then add to
     * it in order.
     */
    private List<Object> loyaltyOptions;
    /**
     * Assigned only by the group rewards task, so in single-restaurant mode it stays null unless a
     * group fetch ran earlier.
     */
    private GroupConnectReward groupConnectReward;

    // Reloads the rewards when offers for the user are updated
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarts the whole fetch chain, which also clears loyaltyOptions so rows are not
            // added twice.
            checkRewardsForUser();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_loyalty);
        // Stored before any task starts, because every task's onPreExecute checks this field
        // before building its dialog.
        context = this;

        // Get the passed in restaurant
        restaurant = (Restaurant) getIntent().getSerializableExtra("restaurant");

        // The header inflated below is added as non-selectable, so it fills list position 0 and
        // every adapter index is the click position minus 1.
        loyaltyListView = (ListView) findViewById(R.id.loyaltyListView);

        // Inflate the restaurant header
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.loyalty_restaurant_header, loyaltyListView,
                false);

        // Add the header to the list
        loyaltyListView.addHeaderView(header, null, false);

        ImageView homeImageView = (ImageView) findViewById(R.id.homeImageView);
        // A null setting counts as false here, so the photo is cleared only when the setting is
        // explicitly true.
        if ((ApplicationSettings.getInstance(context).getHideHomeScreenPhoto() != null) &&
                ApplicationSettings.getInstance(context).getHideHomeScreenPhoto()) {
            // Resource id 0 clears the image view rather than loading a drawable.
            homeImageView.setImageResource(0);
        }

        if (ApplicationSettings.getInstance(context).getHasHomeBackgroundImage()) {
            View rootView = getWindow().getDecorView();
            ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
            // The first child of android.R.id.content is the root of the layout set by
            // setContentView, so the background covers the whole screen content.
            ViewGroup mContainer = (ViewGroup) container.getChildAt(0);
            mContainer.setBackgroundResource(R.drawable.backgroundimg);
        }

        // The results reach onPostExecute through the main thread, so they cannot arrive before
        // onCreate finishes setting the listeners and header text below.
        checkRewardsForUser();

        // Listen for a click
        loyaltyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get the clicked object (the header takes position 0)
                final Object object = loyaltyOptionAdapter.getItem(position - 1);
                // The exact-class test matches only LoyaltyOption itself, not its subclasses. For
                // example, a click at position 1 reads adapter item 0, which is the offers row
                // when one was added first.
                if (object.getClass() == LoyaltyOption.class) {
                    LoyaltyOption lo = (LoyaltyOption) object;

                    // Open the reward activity with all of the available rewards to redeem points
                    if (lo.getLoyaltyOptionType() == LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeBalance) {
                        // Launch Rewards activity if user logged in
                        if ((User.getCurrentUser(context) != null) && (User.getCurrentUser(context).getUserId() != null)) {

                            // Launch an activity showing the different rewards available
                            Intent rewardContentIntent = new Intent(context, RewardsActivity.class);

                            // Serialize the entire list, then un-serialize in the activity
                            ArrayList<Reward> serializedEligibleRewards = new ArrayList<Reward>();
                            // The list is copied into an ArrayList so it can go into the Intent as
                            // a Serializable extra.
                            serializedEligibleRewards.addAll(eligibleRewards);
                            rewardContentIntent.putExtra("eligibleRewards", serializedEligibleRewards);
                            rewardContentIntent.putExtra("restaurant", restaurant);
                            rewardContentIntent.putExtra("ticket", currentTicket);

                            // currentBalance is an Integer, so it can be null when the response
                            // had no balance; String.valueOf then logs "null".
                            Log.i("Loyalty", "currentBalance "+ String.valueOf(currentBalance));
                            rewardContentIntent.putExtra("currentBalance", currentBalance);
                            startActivity(rewardContentIntent);

                        } else {
                            // Have the user log in, then show the reward options again
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            // Request code 1 is the one onActivityResult checks, so a successful
                            // login reloads this screen.
                            startActivityForResult(loginIntent, 1);
                        }
                    } else if (lo.getLoyaltyOptionType() == LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeEarnPoints) {

                        // Launch an activity showing the different ways to earn points
                        Intent earnPointIntent = new Intent(context, EarnPointsActivity.class);

                        // Serialize the entire list, then un-serialize in the activity
                        ArrayList<RewardBlock> serializedRewardBlocks = new ArrayList<RewardBlock>();
                        // Already sorted by multiplier in ascending order by
                        // generateEarnPointBlocks.
                        serializedRewardBlocks.addAll(eligiblePointBlocks);
                        earnPointIntent.putExtra("eligiblePointBlocks", serializedRewardBlocks);
                        earnPointIntent.putExtra("restaurant", restaurant);
                        // Null unless the group flow fetched a connect reward.
                        earnPointIntent.putExtra("groupConnectReward", groupConnectReward);
                        startActivity(earnPointIntent);
                    } else if (lo.getLoyaltyOptionType() == LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeOffer) {
                        // Launch the url to view offers for this user
                        String offerUrl = "https://app.loyalty.example/r/" + getString(R.string.group_id)
                                + "/offers/" + User.getCurrentUser(context).getUserId();

                        // The offers row is only added while a user with an id is logged in, which
                        // is what lets this URL read the current user's id.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setComponent( ComponentName.unflattenFromString("com.android.chrome") );
                        i.setData( Uri.parse( offerUrl) );
                        startActivity(i);
                    }
                } else if (object.getClass() == RewardBlock.class) {
                    // Launch a passport or punch card activity for further info.
                    RewardBlock rb = (RewardBlock) object;

                    // A null punch-card flag counts as false, so those blocks open the passport
                    // detail screen.
                    if ((rb.getShowPunchCard() != null) && (rb.getShowPunchCard())) {
                        Intent punchCardIntent = new Intent(context, PunchCardActivity.class);
                        punchCardIntent.putExtra("rewardBlock", rb);
                        punchCardIntent.putExtra("restaurant", restaurant);
                        punchCardIntent.putExtra("ticket", currentTicket);
                        startActivity(punchCardIntent);
                    } else {
                        // Returns null when no passport card points to this block, and that null
                        // is passed on as the extra.
                        PassportCard passportCard = getPassportForRewardBlock(rb);

                        Intent passportCardIntent = new Intent(context, PassportDetailActivity.class);
                        passportCardIntent.putExtra("rewardBlock", rb);
                        passportCardIntent.putExtra("restaurant", restaurant);
                        passportCardIntent.putExtra("passportCard", passportCard);
                        passportCardIntent.putExtra("currentBalance", currentBalance);
                        passportCardIntent.putExtra("currentTicket", currentTicket);

                        // Serialize the entire list, then un-serialize in the activity
                        ArrayList<PassportCard> passportCardsOut = new ArrayList<PassportCard>();
                        // The full passport list goes along with the selected card so the detail
                        // screen can use the others too.
                        passportCardsOut.addAll(passportCards);
                        passportCardIntent.putExtra("passportCards", passportCardsOut);
                        startActivity(passportCardIntent);
                    }
                }
            }
        });

        viewCheckButton = (Button) findViewById(R.id.viewCheckButton);

        // Stays hidden unless updateViewCheck runs with connect check turned on.
        viewCheckButton.setVisibility(View.GONE);
        viewCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launch the check screen if using connect check
                if ((User.getCurrentUser(context) != null) && (User.getCurrentUser(context).getUserId() != null)) {
                    // Opens the check when the user's on-check flag is set and the ticket is open,
                    // or when the ticket's status is CLOSEDUNCLAIMED whatever the flag says.
                    if ((((User.getCurrentUser(context).getUserOnCheck() != null) && (currentTicket != null) &&
                            (currentTicket.isOpen())) ||
                            ((currentTicket != null) && (currentTicket.getTicketStatus().getName().equals("CLOSEDUNCLAIMED"))))) {

                        Intent checkIntent = new Intent(context, CheckDetailActivity.class);

                        // Serialize the entire list, then un-serialize in the activity
                        ArrayList<UserOffer> serializedUserOffers = new ArrayList<UserOffer>();
                        // userOffers is still null if the offers fetch was skipped or failed, so
                        // an empty list is sent in that case.
                        if (userOffers != null) serializedUserOffers.addAll(userOffers);
                        checkIntent.putExtra("userOffers", serializedUserOffers);
                        checkIntent.putExtra("ticket", currentTicket);
                        checkIntent.putExtra("currentBalance", currentBalance);

                        // Serialize the entire list, then un-serialize in the activity
                        ArrayList<PassportCard> passportCardsOut = new ArrayList<PassportCard>();
                        passportCardsOut.addAll(passportCards);
                        checkIntent.putExtra("passportCards", passportCardsOut);
                        startActivity(checkIntent);
                    } else if (ApplicationSettings.getInstance(context).getIsGroupLoyalty()){
                        Intent checkInOutIntent = new Intent(context, RestaurantListActivity.class);

                        startActivity(checkInOutIntent);
                    } else {
                        Intent checkInOutIntent = new Intent(context, JoinCheckActivity.class);
                        checkInOutIntent.putExtra("restaurant", restaurant);
                        startActivity(checkInOutIntent);
                    }
                } else {
                    // Launch the log in screen
                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    // Same request code as the balance row, so returning with RESULT_OK reloads
                    // the rewards.
                    startActivityForResult(loginIntent, 1);
                }
            }
        });

        restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        restaurantAddressTextView = (TextView) findViewById(R.id.restaurantAddressTextView);
        restaurantNameLayout = (LinearLayout) findViewById(R.id.restaurantNameLayout);

        // Initialize values
        if (restaurant != null) {
            restaurantNameTextView.setText(restaurant.getName());

            // For example, "12 Main St", "Springfield" and "IL" become "12 Main St - Springfield,
            // IL".
            String fullAddressString = restaurant.getAddress1() + " - "
                    + restaurant.getCityName() + ", "
                    + restaurant.getState();
            restaurantAddressTextView.setText(fullAddressString);
        } else {
            // With no restaurant in the intent, the header keeps its space but shows nothing.
            restaurantNameTextView.setVisibility(View.INVISIBLE);
            restaurantAddressTextView.setVisibility(View.INVISIBLE);
            restaurantNameLayout.setVisibility(View.INVISIBLE);
        }

        // Reload when offers for the user are updated
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("updateOffersForUser"));
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the window goes away, because a still-showing dialog would
        // leak its window.
        dismissProgressDialog();

        // Stop the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("Loyalty", "calling onActivityResult");
        // Both login launches use request code 1, so this one branch covers the balance row and
        // the check button.
        if (requestCode == 1) {

            // A cancelled or failed login leaves the current list as it is.
            if(resultCode == RESULT_OK){
                // Reload the rewards now that the user has logged in
                checkRewardsForUser();
            }
        }
    }

    private void checkRewardsForUser() {
        // The new empty list lets the next fetch build a fresh set of rows. The old adapter keeps
        // its old list until a task sets a new adapter.
        loyaltyOptions = new ArrayList<>();

        // Single-restaurant mode (the else branch) needs a non-null restaurant, because
        // LongRunningGetRewards reads its id while building the URL.
        if (ApplicationSettings.getInstance(context).getIsGroupLoyalty()) {
            LongRunningGetGroupRewards longRunningGetGroupRewards = new LongRunningGetGroupRewards();
            longRunningGetGroupRewards.execute();
        } else {
            // Hit the server and see what rewards are available for the particular restaurant
            LongRunningGetRewards longRunningGetRewards = new LongRunningGetRewards();
            longRunningGetRewards.execute();
        }
    }

    private void updateViewCheck(){

        // When connect check is off, this method changes nothing, so the button keeps whatever
        // visibility it had.
        if (ApplicationSettings.getInstance(context).getIsConnectCheck()){

            // Label the button by whether the user is on an open or unclaimed check
            viewCheckButton.setVisibility(View.VISIBLE);
            // Since && binds tighter than ||, this reads as (user flag true and ticket open) or
            // (ticket status CLOSEDUNCLAIMED). A closed, unclaimed ticket therefore shows "View My
            // Check" even when the user is not flagged.
            if ((User.getCurrentUser(context) != null) && (User.getCurrentUser(context).getUserOnCheck() != null) &&
                    (User.getCurrentUser(context).getUserOnCheck()) && (currentTicket != null) && (currentTicket.getIsOpen()) ||
                    (currentTicket != null) && (currentTicket.getTicketStatus().getName().equals("CLOSEDUNCLAIMED"))) {
                viewCheckButton.setText("View My Check");
            } else {
                viewCheckButton.setText("Connect To My Check");
            }

        }
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog was made or it is already gone, so the tasks and onDestroy
        // can all call it.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
        }
    }

    private void showRewardsProblem() {
        // Shown by both rewards tasks when the response is null or the request throws. The
        // positive button has no listener, so it only closes the alert.
        new AlertDialog.Builder(context)
                .setTitle("There was a problem")
                .setMessage("Something went wrong getting the rewards.  Please try again.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Fetches the user's current ticket. It runs only from the offers task in connect-check mode,
     * stores the ticket, updates the user's on-check flag and then labels the check button.
     */
    private class getCurrentTicketForUser extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(final Void... params) {

            // The full endpoint is the base URL, then the prefix, then this path, all joined with
            // no separators added.
            final String url = RestaurantLoyaltyActivity.this.context.getResources().getString(R.string.api_url_base) +
                    RestaurantLoyaltyActivity.this.context.getResources().getString(R.string.api_url_prefix) +
                    "/ticketMobileAPI/getCurrentTicketForUser";

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            // Without a logged-in user no request is made, and onPostExecute only relabels the
            // button from the ticket it already has.
            if ((User.getCurrentUser(context) == null) || (User.getCurrentUser(context).getUserId() == null)) {
                // The user is null, so don't do anything
                return false;
            }

            builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            builder.queryParam("groupId", getString(R.string.group_id));
            // The Jackson converter lets RestTemplate turn the JSON body into the wrapper class.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                Log.i("Loyalty", "Inside calling URL is -- " + builder.build().toUriString());
                // Make the network request, getting the current ticket as JSON
                TicketReturnWrapper ticketWrapper = restTemplate.getForObject(builder.build().toUriString(),
                        TicketReturnWrapper.class);

                // A null body returns false and leaves ticketReturn and currentTicket as they
                // were.
                if (ticketWrapper != null) {
                    ticketReturn = ticketWrapper.getTicketReturn();
                    // The ticket can come back null, and onPostExecute then marks the user as not
                    // on a check.
                    currentTicket = ticketWrapper.getTicketReturn().getTicket();
                    return true;
                }
                // Just return false and don't use anything
                return false;
            } catch (Exception e) {
                // Any failure, network or parsing, is only printed and counts as failure, not as a
                // crash.
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Create and show a progress dialog
            if (RestaurantLoyaltyActivity.this.context != null) {
                // This replaces the shared dialog field. That works here because the tasks run one
                // after another, each closing its dialog before starting the next.
                progressDialog = new ProgressDialog(RestaurantLoyaltyActivity.this.context);
                progressDialog.setMessage("looking for checks...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Once the activity is destroyed, the result is dropped so no dialog or view is
            // touched.
            if (isDestroyed()) {
                return;
            }
            // Dismiss the progress dialog if it was shown
            dismissProgressDialog();

            // On success, the user's on-check flag follows whether a ticket was returned, and the
            // label below is then based on that flag.
            if (success) {

                // If the current ticket is not null, then connect to that check
                if (currentTicket != null) {
                    // update the user for the current ticket
                    User.getCurrentUser(context).setUserOnCheck(true);
                } else {
                    // Clears the flag, so a user who has left a check gets "Connect To My Check".
                    User.getCurrentUser(context).setUserOnCheck(false);
                }

                // Update the view check screen in case of connect check-in
                updateViewCheck();

            } else {
                // On failure the label is still refreshed, using whatever currentTicket held
                // before.
                updateViewCheck();
            }
        }
    }

    /**
     * Fetches the current user's offers after the rewards rows are built. It may put an offers row
     * at the top, then starts the ticket step or refreshes the button.
     */
    private class LongRunningGetUserOffers extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(final Void... params) {

            final String url = getString(R.string.api_url_base) +
                    getString(R.string.api_url_prefix) +
                    "/offerMobileAPI/listByUser";

            // The URL has no {placeholders}, so this empty map substitutes nothing.
            HashMap<String, String> uriVariables = new HashMap<String, String>();

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("restaurantGroupId", getString(R.string.group_id));
            // Returns true with no request when logged out, so onPostExecute still sets the
            // adapter. Its user check runs before userOffers.size() is read, so a null userOffers
            // is never read there.
            if ((User.getCurrentUser(context) == null) || (User.getCurrentUser(context).getUserId() == null)) {
                return true;
            }
            builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            Log.i("Loyalty", "Inside calling URL is -- " + builder.build().toUriString());

            try {

                // Make the network request, getting the offers for user
                UserOffersWrapper offerWrapper = restTemplate.getForObject(builder.build().toUriString(),
                        UserOffersWrapper.class, uriVariables);

                if (offerWrapper != null) {
                    // Stays as returned; a null list here would fail the size check below only for
                    // a logged-in user.
                    userOffers = offerWrapper.getUserOffers();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Create and show a progress dialog
            if (RestaurantLoyaltyActivity.this.context != null) {
                progressDialog = new ProgressDialog(RestaurantLoyaltyActivity.this.context);
                progressDialog.setMessage("Fetching offers...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (isDestroyed()) {
                return;
            }
            // Dismiss the progress dialog if it was shown
            dismissProgressDialog();

            // On failure the adapter set by the rewards task stays in place, since it already
            // wraps the same loyaltyOptions list.
            if (success) {

                // Add the offers option at the top
                if ((User.getCurrentUser(context) != null) && (User.getCurrentUser(context).getUserId() != null) &&
                        userOffers.size() > 0) {
                    // For example, 3 offers give "You have 3 Offers", and the next line swaps in
                    // the singular text when there is exactly 1.
                    String offerSpendingPointString = "You have " + userOffers.size() + " Offers";
                    if (userOffers.size() == 1) {
                        offerSpendingPointString = "You Have 1 Offer";
                    }

                    // Index 0 puts offers above the balance and earn rows, which moves every later
                    // row down by one adapter index.
                    loyaltyOptions.add(0, new LoyaltyOption(offerSpendingPointString,
                            "Tap to view offers before they expire", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeOffer));
                }

                // Populate the list view
                loyaltyOptionAdapter = new LoyaltyOptionAdapter(context, R.layout.app_option_list_item, loyaltyOptions);
                // A new adapter is made so the list shows the inserted row.
                loyaltyListView.setAdapter(loyaltyOptionAdapter);
            }

            // The ticket fetch happens only in connect-check mode; its onPostExecute does the
            // button labelling itself.
            if (ApplicationSettings.getInstance(context).getIsConnectCheck()){
                // Check to see if the user is still on a ticket, and if so, then
                // make call to see if the current ticket still exists. If so, allow the
                // ticket to be viewed by calling the getCurrentTicketForUser method
                getCurrentTicketForUser getTicket = new getCurrentTicketForUser();
                getTicket.execute();

            } else {
                // Update the view check screen in case of connect check-in
                updateViewCheck();
            }
        }
    }

    /**
     * Group-wide version of the rewards fetch. Unlike the single-restaurant task, it also reads
     * the connect reward and tiers and sorts reward blocks by name.
     */
    private class LongRunningGetGroupRewards extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(final Void... params) {

            final String url = RestaurantLoyaltyActivity.this.context.getResources().getString(R.string.api_url_base) +
                    RestaurantLoyaltyActivity.this.context.getResources().getString(R.string.api_url_prefix) +
                    "/restaurantRewardAPI/getRewardsAndRewardBlocksForRestaurantGroup";

            HashMap<String, String> uriVariables = new HashMap<String, String>();

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // The group id comes from a string resource, so this task does not need the restaurant
            // extra.
            builder.queryParam("restaurantGroupId", RestaurantLoyaltyActivity.this.context.getResources().getString(R.string.group_id));
            builder.queryParam("showItems", "false");
            // userId is added whenever a user object exists, even if its id is null.
            if ((User.getCurrentUser(context) != null)) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            Log.i("Loyalty", "Inside calling URL is -- " + builder.build().toUriString());

            try {

                // Make the network request, getting the rewards as JSON
                RewardWrapper rewardWrapper = restTemplate.getForObject(builder.build().toUriString(),
                        RewardWrapper.class, uriVariables);

                if (rewardWrapper != null) {
                    // Read first, because onPostExecute uses it to decide whether to show the Earn
                    // Points row.
                    groupConnectReward = rewardWrapper.getRewardWrapper().getConnectReward();

                    // Then update the rest of the values
                    rewards = rewardWrapper.getRewardWrapper().getRewards();
                    passportCards = rewardWrapper.getRewardWrapper().getPassportCards();
                    rewardBlocks = rewardWrapper.getRewardWrapper().getRewardBlocks();
                    currentBalance = rewardWrapper.getRewardWrapper().getCurrentBalance();
                    redeemedMilestones = rewardWrapper.getRewardWrapper().getRedeemedMilestones();
                    currentTiers = rewardWrapper.getRewardWrapper().getCurrentTiers();
                    // The generate methods read the fields assigned just above, so those
                    // assignments have to come first.
                    eligibleRewards = generateEligibleRewards();

                    // Sort reward blocks by name
                    Collections.sort(rewardBlocks, new Comparator<RewardBlock>() {
                        @Override
                        public int compare(RewardBlock rb1, RewardBlock rb2) {
                            // Case-insensitive, so "apple" and "Banana" sort as apple, Banana.
                            // Collections.sort is stable, so blocks that later tie on multiplier
                            // keep this name order.
                            return rb1.getName().compareToIgnoreCase(rb2.getName());
                        }
                    });

                    // Filters the name-sorted list, then re-sorts by multiplier, with ties staying
                    // in name order.
                    eligiblePointBlocks = generateEarnPointBlocks();
                    // Passport blocks keep the name order from the sort above.
                    eligibleLoyaltyItems = generateLoyaltyItems();
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                // Returning false leads to the problem alert in onPostExecute.
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Create and show a progress dialog
            if (RestaurantLoyaltyActivity.this.context != null) {
                // Each rewards fetch shows its own dialog, which onPostExecute closes before the
                // offers task makes the next one.
                progressDialog = new ProgressDialog(RestaurantLoyaltyActivity.this.context);
                progressDialog.setMessage("Loading...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // After destruction the result is dropped, and the offers task is never started.
            if (isDestroyed()) {
                return;
            }
            // Dismiss the progress dialog if it was shown
            dismissProgressDialog();

            if (success) {

                // Add points the user has to spend
                if ((User.getCurrentUser(context) != null) && (User.getCurrentUser(context).getUserId() != null)) {

                    // For example, a balance of 120 gives "You Have 120 Points".
                    pointString = "You Have " + String.valueOf(currentBalance) + " Points";
                    // The balance row appears only when at least one reward costs points. A
                    // logged-out user gets a row of the same type, and the click handler sends
                    // that row to login.
                    if (eligibleRewards.size() > 0) {
                        loyaltyOptions.add(new LoyaltyOption(pointString,
                                "Tap to view available rewards", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeBalance));
                    }
                } else {
                    if (eligibleRewards.size() > 0) {
                        loyaltyOptions.add(new LoyaltyOption("Login to see your points",
                                "", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeBalance));
                    }
                }

                // Add earn points option if there are point blocks or a connect reward
                if ((eligiblePointBlocks.size() > 0) || (groupConnectReward != null)) {
                    // In group mode a connect reward alone is enough to show Earn Points, even
                    // with no point blocks.
                    loyaltyOptions.add(new LoyaltyOption("Earn Points",
                            "View the different ways you can earn points", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeEarnPoints));
                }

                // Add the reward blocks next
                for (RewardBlock rb : eligibleLoyaltyItems) {
                    // Reward blocks come after the option rows, in name order.
                    loyaltyOptions.add(rb);
                }

                // Populate the list view
                loyaltyOptionAdapter = new LoyaltyOptionAdapter(context, R.layout.app_option_list_item, loyaltyOptions);
                // Setting the adapter here shows the rewards before the offers request finishes.
                loyaltyListView.setAdapter(loyaltyOptionAdapter);

                // Finally, get the user offers so that any "Special Offers" can be added to the view
                LongRunningGetUserOffers getOffers = new LongRunningGetUserOffers();
                // Next step in the chain: offers, then possibly the ticket.
                getOffers.execute();
            } else {
                // Nothing is added to the list, and the offers and ticket steps are skipped.
                showRewardsProblem();
            }
        }
    }

    /**
     * Single-restaurant version of the rewards fetch. It needs restaurant to be non-null and does
     * not touch groupConnectReward or currentTiers.
     */
    private class LongRunningGetRewards extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(final Void... params) {

            final String url = getString(R.string.api_url_base) +
                    getString(R.string.api_url_prefix) +
                    "/restaurantRewardAPI/getRewardsAndRewardBlocks";

            HashMap<String, String> uriVariables = new HashMap<String, String>();

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // This dereferences restaurant, so a missing restaurant extra in single-restaurant
            // mode throws before the try block.
            builder.queryParam("restaurantId", restaurant.getRestaurantId());
            builder.queryParam("showItems", "false");
            if ((User.getCurrentUser(context) != null)) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            Log.i("Loyalty", "Inside calling URL is -- " + builder.build().toUriString());

            try {

                // Make the network request, getting the rewards as JSON
                RewardWrapper rewardWrapper = restTemplate.getForObject(builder.build().toUriString(),
                        RewardWrapper.class, uriVariables);

                if (rewardWrapper != null) {
                    // Same fields as the group task except the connect reward and tiers.
                    rewards = rewardWrapper.getRewardWrapper().getRewards();
                    passportCards = rewardWrapper.getRewardWrapper().getPassportCards();
                    rewardBlocks = rewardWrapper.getRewardWrapper().getRewardBlocks();
                    currentBalance = rewardWrapper.getRewardWrapper().getCurrentBalance();
                    redeemedMilestones = rewardWrapper.getRewardWrapper().getRedeemedMilestones();
                    eligibleRewards = generateEligibleRewards();
                    // Without the name sort used by the group task, blocks that tie on multiplier
                    // keep the order the server sent.
                    eligiblePointBlocks = generateEarnPointBlocks();
                    eligibleLoyaltyItems = generateLoyaltyItems();
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Create and show a progress dialog
            if (RestaurantLoyaltyActivity.this.context != null) {
                progressDialog = new ProgressDialog(RestaurantLoyaltyActivity.this.context);
                // The dialog message differs from the group task's, but it is dismissed the same
                // way.
                progressDialog.setMessage("Fetching Reward Details...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Once destroyed, the rest of the chain is skipped.
            if (isDestroyed()) {
                return;
            }
            // Dismiss the progress dialog if it was shown
            dismissProgressDialog();

            if (success) {

                // Add points the user has to spend
                if ((User.getCurrentUser(context) != null) && (User.getCurrentUser(context).getUserId() != null)) {

                    // Same balance text as the group flow, for example "You Have 0 Points" when
                    // the balance is 0.
                    pointString = "You Have " + String.valueOf(currentBalance) + " Points";
                    if (eligibleRewards.size() > 0) {
                        loyaltyOptions.add(new LoyaltyOption(pointString,
                                "Tap to view available rewards", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeBalance));
                    }
                } else {
                    if (eligibleRewards.size() > 0) {
                        loyaltyOptions.add(new LoyaltyOption("Login to see your points",
                                "", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeBalance));
                    }
                }

                // Add earn points option if the eligible point blocks list exists
                if (eligiblePointBlocks.size() > 0) {
                    // Only point blocks count here, because this flow has no connect reward.
                    loyaltyOptions.add(new LoyaltyOption("Earn Points",
                            "View the different ways you can earn points", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeEarnPoints));
                }

                // Add the reward blocks next
                for (RewardBlock rb : eligibleLoyaltyItems) {
                    // Passport blocks follow in the order the server sent.
                    loyaltyOptions.add(rb);
                }

                // Populate the list view
                loyaltyOptionAdapter = new LoyaltyOptionAdapter(context, R.layout.app_option_list_item, loyaltyOptions);
                loyaltyListView.setAdapter(loyaltyOptionAdapter);

                // Finally, get the user offers so that any "Special Offers" can be added to the view
                LongRunningGetUserOffers getOffers = new LongRunningGetUserOffers();
                // Starts the offers step, which may add a row at index 0 and set a new adapter.
                getOffers.execute();
            } else {
                // A failed fetch leaves any rows from the last load on screen, because the old
                // adapter still holds its own list.
                showRewardsProblem();
            }
        }
    }

    // Generates loyalty items
    private List<RewardBlock> generateLoyaltyItems() {

        // Keeps only blocks of type "PASSPORTLOYALTY" and keeps their incoming order. Blocks with
        // a null type are dropped here and also in generateEarnPointBlocks.
        List<RewardBlock> eligibleLoyaltyItems = new ArrayList<>();

        // Only add items of a certain type
        for (RewardBlock rb : rewardBlocks) {

            if (rb.getRewardBlockType() != null) {
                if (rb.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                    eligibleLoyaltyItems.add(rb);
                }
            }
        }

        return eligibleLoyaltyItems;
    }

    // Only generates the spending points, not the loyalty passport / punch cards
    private List<RewardBlock> generateEarnPointBlocks() {

        // The opposite of generateLoyaltyItems: non-null types other than "PASSPORTLOYALTY". The
        // result is sorted by multiplier from low to high.
        List<RewardBlock> eligibleLoyaltyPointBlocks = new ArrayList<>();

        // Only add items of a certain type
        for (RewardBlock rb : rewardBlocks) {

            if (rb.getRewardBlockType() != null) {
                if (!rb.getRewardBlockType().equals("PASSPORTLOYALTY")) {

                    // Set the multiplier to 1.0 if null
                    if (rb.getMultiplier() == null) {
                        // This changes the shared RewardBlock objects, so the default of 1.0 is
                        // also passed to any screen that later receives them. It also keeps the
                        // comparator below from hitting a null multiplier.
                        rb.setMultiplier(1.0);
                    }

                    eligibleLoyaltyPointBlocks.add(rb);
                }
            }
        }

        // Ascending, for example multipliers 2.0, null and 1.5 come out as 1.5, 1.0 (from null)
        // and 2.0 sorted to 1.0, 1.5, 2.0.
        Collections.sort(eligibleLoyaltyPointBlocks, new Comparator<RewardBlock>() {
            public int compare(RewardBlock one, RewardBlock other) {
                return one.getMultiplier().compareTo(other.getMultiplier());
            }
        });

        return eligibleLoyaltyPointBlocks;
    }

    /**
     * Linear search that returns the first card whose block id matches, or null when none does.
     */
    private PassportCard getPassportForRewardBlock(final RewardBlock rb) {

        for (PassportCard pc : passportCards) {
            // Comparing intValue() compares the numbers, not the Integer objects, so equal ids
            // always match.
            if (pc.getRewardBlock().getRewardBlockId().intValue() == rb.getRewardBlockId().intValue()) {
                return pc;
            }
        }

        return null;
    }

    private List<Reward> generateEligibleRewards() {
        // Drops rewards with null or non-positive points, then sorts by cost from low to high. For
        // example, points 250, 0, 50 and 100 become 50, 100, 250.
        List<Reward> eligibleRewards = new ArrayList<>();
        for (Reward rw : rewards) {
            // Only keep rewards that cost points
            if ((rw.getPoints() != null) && ((rw.getPoints().intValue() > 0))) {
                eligibleRewards.add(rw);
            }
        }

        // Sort rewards by points
        Collections.sort(eligibleRewards, new Comparator<Reward>() {
            public int compare(Reward one, Reward other) {
                // Every reward here has non-null points because of the filter above, so compareTo
                // never sees null.
                return one.getPoints().compareTo(other.getPoints());
            }
        });

        return eligibleRewards;
    }
}
