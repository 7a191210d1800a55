/*
 * Shows one loyalty reward with its first milestone, compares the passport card's item count with
 * the count that milestone requires, and sets up one of three redemption flows. onCreate reads
 * everything from the launching Intent, fills the header views and wires the button listeners. A
 * tap opens a confirmation dialog whose positive button starts one of three AsyncTask inner
 * classes. Each task sends a GET to its own redemption endpoint on a background thread, unwraps
 * the nested JSON response, and on success calls showSuccessView to swap the redemption block for
 * the success block. The tasks use context, the views and the shared progressDialog field, so they
 * can only run after onCreate has assigned them.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriren.tableup.models.Error;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.RewardRedemption;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardRedemptionWrapper;
import com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds the state read from the Intent in onCreate plus the view references that showSuccessView
 * later toggles; rewardMilestoneId, rewardMilestone, context and redemption are also read or
 * written from the background half of the tasks.
 */
public class MilestoneRewardDetailActivity extends Activity {

    /**
     * Raw string extra; only RedeemPOSRewardTask sends it, while RedeemRewardTask sends the id
     * taken from rewardMilestone instead.
     */
    private String rewardMilestoneId;
    private Reward reward;
    private Restaurant restaurant;
    private PassportCard passportCard;
    private RewardMilestone rewardMilestone;
    /**
     * Items the first milestone requires; compared with currentBalance to decide whether any
     * redemption flow is offered.
     */
    private Integer rewardPoints;
    /**
     * Items on the passed passport card, or 0 when no card was passed, so without a card the user
     * only qualifies when the milestone requires zero or fewer items.
     */
    private Integer currentBalance;
    TextView rewardBalanceTextView;
    TextView balanceMessageTextView;
    RelativeLayout successBlock;
    RelativeLayout redemptionBlock;
    TextView successDateTextView;
    /**
     * Written from the response by RedeemPOSRewardTask and RedeemRewardTask on their background
     * thread; redeemAutoClaimReward leaves it untouched.
     */
    private RewardRedemption redemption;
    private Context context;
    /**
     * Shared by all three tasks: each onPreExecute replaces it with a new dialog, and
     * onPostExecute or onCancelled dismisses whichever one the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Forwarded to CheckHistoryActivity; it is copied into a new ArrayList there, so it must be
     * non-null by the time the view-check button is tapped.
     */
    private List<PassportCard> passportCards;
    /**
     * Ticket a POS discount is applied to; it comes from the Intent or, failing that, from the
     * stored user's current ticket, and may still be null.
     */
    private Ticket currentTicket;
    LinearLayout restaurantNameLayout;


    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milestone_reward_detail);

        // Kept as a field because the anonymous listeners and the inner tasks need an Activity
        // context for dialogs, intents and User.getCurrentUser.
        context = this;

        Intent intent = getIntent();

        rewardMilestoneId = intent.getStringExtra("rewardMilestoneId");
        reward = (Reward) intent.getSerializableExtra("reward");
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        passportCard = (PassportCard) intent.getSerializableExtra("passportCard");
        // Unchecked cast, hence the suppression on onCreate; the caller must have put this extra
        // as a serializable list of PassportCard or the cast fails.
        passportCards = (ArrayList<PassportCard>) intent.getSerializableExtra("passportCards");
        currentTicket = (Ticket) intent.getSerializableExtra("ticket");
        // Falls back to the stored user's ticket only when the caller passed none; getCurrentUser
        // is called twice, once to test for null and once to read.
        if(currentTicket == null && User.getCurrentUser(context) != null){
            currentTicket = User.getCurrentUser(context).getCurrentTicket();
        }

        setTitle("Reward Details");

        final TextView restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        final TextView restaurantAddressTextView = (TextView) findViewById(R.id.restaurantAddressTextView);

        restaurantNameLayout = (LinearLayout) findViewById(R.id.restaurantNameLayout);
        // Hidden by default so the restaurant header only appears when a restaurant extra was
        // passed.
        restaurantNameLayout.setVisibility(View.GONE);

        if(restaurant != null){

            restaurantNameLayout.setVisibility(View.VISIBLE);
            restaurantNameTextView.setText(restaurant.getName());
            restaurantAddressTextView.setText(restaurant.getAddress1() + " - " + restaurant.getCityName() + ", " + restaurant.getState());
        }

        // Only the first milestone is used; reward must be non-null and have at least one
        // milestone, otherwise this line throws and the activity fails to start.
        rewardMilestone = reward.getRewardMilestones().get(0);
        rewardPoints = rewardMilestone.getNumberOfItems();

        ((TextView)findViewById(R.id.rewardNameTextView)).setText(reward.getName());
        ((TextView)findViewById(R.id.rewardPointsTextView)).setText(String.format("%s items: %d",rewardMilestone.getRewardBlock().getName(), rewardMilestone.getNumberOfItems()));
        ((TextView)findViewById(R.id.rewardDescriptionTextView)).setText(reward.getDescription());

        // Its text is set below according to which of the three flows applies.
        TextView redemptionDescriptionTextView = (TextView)findViewById(R.id.redemptionDescriptionTextView);

        if(passportCard!=null) currentBalance = passportCard.getNumberOfItems();
        else currentBalance = 0;

        successDateTextView = (TextView)findViewById(R.id.successDateTextView);

        rewardBalanceTextView = (TextView)findViewById(R.id.rewardBalanceTextView);
        // Shows the raw count, for example a card with 7 items reads "Your Current Balance: 7
        // items".
        rewardBalanceTextView.setText("Your Current Balance: " + currentBalance + " items");

        balanceMessageTextView = (TextView)findViewById(R.id.balanceMessageTextView);

        redemptionBlock = (RelativeLayout)findViewById(R.id.redemptionBlock);
        successBlock = (RelativeLayout)findViewById(R.id.successBlock);

        // The success block stays hidden until a task succeeds and calls showSuccessView.
        successBlock.setVisibility(View.GONE);

        // Inclusive test: with rewardPoints 10, a balance of 10 qualifies and 9 does not. Both
        // values are Integers unboxed here, so a null item count on either model throws.
        if(currentBalance>=rewardPoints){

            balanceMessageTextView.setText("You Can Redeem This Reward!");
            balanceMessageTextView.setTextColor(getResources().getColor(R.color.success_font_color));

            Button submitButton = (Button)findViewById(R.id.submitButton);
            Button viewCheckButton = (Button)findViewById(R.id.viewCheckButton);
            Button connectNewCheckButton = (Button)findViewById(R.id.connectNewCheckButton);

            // POS dollar-discount rewards are either applied to a check or claimed at the counter;
            // every other type, including a null type, takes the show-your-server path. The name
            // match is exact and case-sensitive.
            if(reward.getRewardType() != null && reward.getRewardType().getName().equals("POSDOLLARDISCOUNT")){

                // Without a check (and no counter auto-redeem) or a known restaurant, the user has to pick a check first
                if(currentTicket == null && (reward.getIsCounterAutoRedeem() == null || !reward.getIsCounterAutoRedeem()) || restaurant == null){

                    // Because && binds tighter than ||, this branch runs whenever restaurant is
                    // null, whatever the ticket, and also when there is no ticket and
                    // isCounterAutoRedeem is null or false.
                    redemptionDescriptionTextView.setText("To redeem this reward, tap below to view your checks or connect to a new check, then tap the reward from the check details view and follow instructions to redeem.");
                    // Only the two navigation buttons remain; the user redeems from the check
                    // screens instead.
                    submitButton.setVisibility(View.GONE);

                    viewCheckButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Passes restaurant, which may be null on this path, and the balance;
                            // passportCards is copied into an ArrayList because putExtra needs a
                            // Serializable and the field is typed as List.
                            Intent intent = new Intent(context, CheckHistoryActivity.class);
                            intent.putExtra("restaurant", restaurant);
                            intent.putExtra("currentBalance", currentBalance);
                            ArrayList<PassportCard> cards = new ArrayList<PassportCard>();
                            cards.addAll(passportCards);
                            intent.putExtra("passportCards", cards);
                            startActivity(intent);
                        }
                    });

                    connectNewCheckButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, JoinCheckActivity.class);
                            intent.putExtra("restaurant", restaurant);
                            startActivity(intent);
                        }
                    });

                } else {

                    // Here restaurant is non-null and either a ticket exists or counter
                    // auto-redeem is true, so the single submit button covers both sub-cases
                    // below.
                    redemptionDescriptionTextView.setText("You can redeem this reward simply by tapping the below button. This reward will be applied directly to your check.");

                    viewCheckButton.setVisibility(View.GONE);
                    connectNewCheckButton.setVisibility(View.GONE);

                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A ticket takes priority: even when counter auto-redeem is on, a
                            // known ticket leads to the POS discount call.
                            if(currentTicket != null){
                                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                                        .setTitle("Redeem Reward")
                                        .setMessage("You are about to redeem this reward, which cannot be undone.  If your check subtotal is less than the discount being applied, you will forfeit the remainder.  Continue?")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Sends reward, ticket and restaurant ids;
                                                // restaurant is non-null on this branch.
                                                // dialog.cancel only closes the dialog, the started
                                                // task keeps running.
                                                new RedeemPOSRewardTask(reward.getRewardId(), currentTicket.getTicketId(), restaurant.getRestaurantId()).execute();
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                alert.show();
                            } else if((reward.getIsCounterAutoRedeem() != null && reward.getIsCounterAutoRedeem())){

                                // Reached only with no ticket, which on this branch means
                                // isCounterAutoRedeem is true; no ticket or milestone id is sent,
                                // only the reward id.
                                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                                        .setTitle("Redeem Reward")
                                        .setMessage("To redeem this reward, please provide your phone number to the counter person, then tap the Confirm button below.")
                                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The class really is named with a lowercase first
                                                // letter; the task sends only the reward id and the
                                                // user id.
                                                new redeemAutoClaimReward(reward.getRewardId()).execute();
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                alert.show();
                            }
                        }
                    });
                }
            } else {

                // Non-POS rewards: the success screen is shown to staff, so redemption is a single
                // confirmed tap with no check involved.
                redemptionDescriptionTextView.setText("You can redeem this reward simply by tapping the below button and showing your server");

                viewCheckButton.setVisibility(View.GONE);
                connectNewCheckButton.setVisibility(View.GONE);

                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                                .setTitle("Redeem Reward")
                                .setMessage("Please be sure you are in the restaurant and your server or bartender is present.  You will need to show them the next success screen.  If you are not in the restaurant, do not tap to redeem as you will lose this reward.")
                                .setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The milestone id this task sends comes from
                                        // rewardMilestone set in onCreate, that is the first
                                        // milestone, not from the rewardMilestoneId extra.
                                        new RedeemRewardTask( reward.getRewardId()).execute();
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        alert.show();
                    }
                });
            }

        } else {
            // Not enough items: the whole redemption block, including all three buttons, is
            // hidden, so no task can be started from this screen.
            balanceMessageTextView.setText("You Do Not Have Enough Points to Redeem This Reward");
            balanceMessageTextView.setTextColor(Color.RED);
            redemptionBlock.setVisibility(View.GONE);
        }

    }

    /**
     * Called from each task's onPostExecute on the UI thread; it relies on the views found in
     * onCreate and on reward being set.
     */
    public void showSuccessView(){

        // Pattern gives full weekday, full month name, unpadded day, four-digit year and 12-hour
        // time with an AM/PM marker, in the device's default locale and time zone, taken at the
        // moment of success rather than from the server's record.
        SimpleDateFormat format = new SimpleDateFormat("EEEE MMMM d, yyyy h:mm a");
        String dateStamp = format.format(new Date()) + "\nREWARD REDEEMED SUCCESSFULLY";

        balanceMessageTextView.setText(dateStamp);
        // Replaces the balance message text rather than adding a view, so the earlier "You Can
        // Redeem" line is gone after success.
        balanceMessageTextView.setTextColor(getResources().getColor(R.color.success_background_color));
        successBlock.setVisibility(View.VISIBLE);
        redemptionBlock.setVisibility(View.GONE);
        // The balance line is hidden, not recalculated; currentBalance keeps its pre-redemption
        // value.
        rewardBalanceTextView.setVisibility(View.GONE);

        // For POS discounts the success date view keeps its space but is not drawn (INVISIBLE, not
        // GONE), so the layout does not shift.
        if(reward.getRewardType() != null && reward.getRewardType().getName().equals("POSDOLLARDISCOUNT")){
            successDateTextView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Runs a POS discount redemption against one ticket; build and execute it on the UI thread,
     * and execute each instance once, as AsyncTask allows only a single run.
     */
    public class RedeemPOSRewardTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;
        private final Integer mTicketId;
        private final Integer mRestaurantId;
        /**
         * Set only on failure, either from the server's error payload or from a 404 or 422
         * response; it stays null for any other failure so onPostExecute falls back to a generic
         * message.
         */
        private Error errorMessage;

        RedeemPOSRewardTask(Integer rewardId, Integer ticketId, Integer restaurantId) {
            mRewardId = rewardId;
            mTicketId = ticketId;
            mRestaurantId = restaurantId;
        }

        @Override
        protected void onPreExecute(){

            // Creates a fresh dialog per run and stores it in the shared field that onPostExecute
            // and onCancelled dismiss.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Redeeming...");
            if(progressDialog!=null) progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> vars = new HashMap<String, String>();
            // Endpoint is the two string resources joined with a fixed path; the query string is
            // added by the builder below.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemPOSDiscountRewardForUser";

            RestTemplate restTemplate = new RestTemplate();
            // Parameters are appended in order; with rewardId 5 and ticketId 42 the query reads
            // ...&rewardId=5&ticketId=42 after the milestone id.
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("rewardMilestoneId", rewardMilestoneId);
            // mRewardId and mTicketId must be non-null, since toString runs here before the try
            // block.
            builder.queryParam("rewardId", mRewardId.toString());
            builder.queryParam("ticketId", mTicketId.toString());

            // userId is left out of the query entirely when no user is stored.
            if(User.getCurrentUser(context)!=null){
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            // Adds the Jackson converter so the JSON body can be mapped onto
            // RewardRedemptionWrapperWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                // vars is empty, so the built URI string has nothing substituted into it.
                RewardRedemptionWrapperWrapper rewardRedemptionWrapperWrapper = restTemplate.getForObject(builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, vars);

                // Unwraps two levels: the outer wrapper, then the inner wrapper carrying either an
                // error or the redemption. A null at either level counts as failure with no error
                // message.
                if(rewardRedemptionWrapperWrapper!=null){

                    if(rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper() != null){

                        // A server-reported error wins even if a redemption is also present in the
                        // same response.
                        if(rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper().getErrorMessage() != null){

                            errorMessage = rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper().getErrorMessage();
                            return false;
                        }
                        RewardRedemptionWrapper rewardRedemptionWrapper = rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper();
                        // If getRewardRedemption returns null this throws, and the generic catch
                        // below turns that into false.
                        redemption = rewardRedemptionWrapper.getRewardRedemption().getRedemption();

                        return true;
                    }
                }

                return false;

            } catch (HttpClientErrorException e){

                // HttpClientErrorException covers 4xx statuses; only 422 and 404 get specific
                // text, any other 4xx leaves the message null so the generic alert is shown.
                errorMessage = new Error();

                if(e.getStatusCode().value() == 422){
                    errorMessage.setMessage("You are already on the wait list.");
                } else if(e.getStatusCode().value() == 404){
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }

                return false;

            } catch (Exception e) {
                // Server errors, network failures and parsing errors all land here with
                // errorMessage still null.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Runs on the UI thread; the shared dialog is dismissed before either result is shown.
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }

            // success is never null here, since doInBackground returns only literal true or false.
            if (success) {

                showSuccessView();

            } else {
                // The server or status text is used when non-empty; an Error with an empty message
                // falls through to the generic retry text.
                if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())){
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }

        @Override
        protected void onCancelled() {

            // Cancellation only dismisses the dialog; no alert is shown and the view stays as it
            // was.
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Redeems a non-POS passport reward; same flow as RedeemPOSRewardTask but without a ticket,
     * and with the milestone id read from rewardMilestone.
     */
    public class RedeemRewardTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;
        private Error errorMessage;

        RedeemRewardTask(Integer rewardId) {
            mRewardId = rewardId;
        }

        @Override
        protected void onPreExecute(){

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Redeeming...");
            if(progressDialog!=null) progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> vars = new HashMap<String, String>();
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemPassportRewardForUser";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("rewardId", mRewardId.toString());
            // rewardMilestone is the first milestone chosen in onCreate; its id must be non-null
            // because toString runs outside the try.
            builder.queryParam("rewardMilestoneId", rewardMilestone.getRewardMilestoneId().toString());
            if(User.getCurrentUser(context)!=null){
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                // Logs the full request URL, including userId when present, at info level before
                // sending.
                Log.i("RewardRedeem", "Inside calling URL is -- " + builder.build().toUriString());

                RewardRedemptionWrapperWrapper rewardRedemptionWrapperWrapper = restTemplate.getForObject(builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, vars);

                if(rewardRedemptionWrapperWrapper!=null){

                    if(rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper() != null){

                        if(rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper().getErrorMessage() != null){

                            errorMessage = rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper().getErrorMessage();
                            return false;
                        }
                        RewardRedemptionWrapper rewardRedemptionWrapper = rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper();
                        // Stored on the activity field from the background thread; onPostExecute
                        // shows success without reading it.
                        redemption = rewardRedemptionWrapper.getRewardRedemption().getRedemption();

                        return true;
                    }
                }

                return false;

            } catch (HttpClientErrorException e){

                // Same status-to-message mapping as in RedeemPOSRewardTask.
                errorMessage = new Error();

                if(e.getStatusCode().value() == 422){
                    errorMessage.setMessage("You are already on the wait list.");
                } else if(e.getStatusCode().value() == 404){
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }

                return false;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if(progressDialog!=null) {
                progressDialog.dismiss();
            }

            if (success) {

                showSuccessView();

            } else {
                // Failure handling matches the POS task: specific text when available, otherwise
                // the generic retry message.
                if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())){
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }

        @Override
        protected void onCancelled() {

            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
        }
    }
    /**
     * Counter claim for POS rewards without a ticket: sends only rewardId and userId and treats
     * any non-error inner wrapper as success.
     */
    public class redeemAutoClaimReward extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;
        private Error errorMessage;

        redeemAutoClaimReward(Integer rewardId) {
            mRewardId = rewardId;
        }

        @Override
        protected void onPreExecute(){

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Redeeming...");
            if(progressDialog!=null) progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> vars = new HashMap<String, String>();
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemAutoClaimReward";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // No milestone id or ticket id is sent for counter claims.
            builder.queryParam("rewardId", mRewardId.toString());
            if(User.getCurrentUser(context)!=null){
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                Log.i("RewardRedeem", "Inside calling URL is -- " + builder.build().toUriString());

                RewardRedemptionWrapperWrapper rewardRedemptionWrapperWrapper = restTemplate.getForObject(builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, vars);

                if(rewardRedemptionWrapperWrapper!=null){

                    if(rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper() != null){

                        if(rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper().getErrorMessage() != null){

                            errorMessage = rewardRedemptionWrapperWrapper.getRewardRedemptionWrapper().getErrorMessage();
                            return false;
                        }

                        // Success here does not depend on a redemption payload, unlike the other
                        // two tasks.
                        return true;
                    }
                }

                return false;

            } catch (HttpClientErrorException e){

                // Same 422 and 404 message mapping as the other tasks.
                errorMessage = new Error();

                if(e.getStatusCode().value() == 422){
                    errorMessage.setMessage("You are already on the wait list.");
                } else if(e.getStatusCode().value() == 404){
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }

                return false;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if(progressDialog!=null) {
                progressDialog.dismiss();
            }

            // Success and failure are shown the same way as in the other two tasks.
            if (success) {

                showSuccessView();

            } else {
                if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())){
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }
}
