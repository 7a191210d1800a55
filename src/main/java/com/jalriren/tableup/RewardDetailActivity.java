/*
 * Displays one loyalty reward, decides from the point balance and reward type which redemption
 * path is offered, and redeems it through a REST API. onCreate reads the reward, restaurant,
 * ticket, passport cards and point figures from the launching intent, fills the views and wires
 * the buttons. Confirmation dialogs start one of three AsyncTask inner classes: a plain
 * redemption, a POS discount applied to a connected ticket, or a counter auto-claim. Each task
 * calls its endpoint on a background thread, then on the UI thread calls showSuccessView or shows
 * an error dialog. The tasks share the activity's progressDialog, context and redemption fields.
 */
package com.jalriren.tableup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardRedemption;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RewardDetailActivity extends AppCompatActivity {

    // Members
    Reward reward;
    /**
     * Both come from int extras that default to 0 when missing, so an intent without them reads as
     * a zero-point reward with a zero balance, which still passes the redeem check.
     */
    private Integer rewardPoints, currentBalance;
    private String rewardDescription;
    private Restaurant restaurant;
    /**
     * Shared by all three tasks: each onPreExecute replaces it with a new dialog, and the matching
     * completion callback dismisses whatever this field holds at that time.
     */
    private ProgressDialog progressDialog;
    /**
     * The activity itself, kept so anonymous listeners and inner tasks can build intents and
     * dialogs without qualifying this.
     */
    private Context context;
    private Ticket currentTicket;
    /**
     * Filled on success by the plain and POS redemption tasks; the auto-claim task leaves it
     * unchanged.
     */
    private RewardRedemption redemption;
    private TextView rewardBalanceTextView, successDateTextView, restaurantNameTextView, restaurantAddressTextView, balanceMessageTextView;
    /**
     * onCreate hides successBlock, and showSuccessView swaps the two, hiding redemptionBlock and
     * showing successBlock.
     */
    private RelativeLayout redemptionBlock, successBlock;
    private LinearLayout restaurantNameLayout;
    /**
     * Received from the launching intent and forwarded to the check history screen by the
     * view-checks button.
     */
    private List<PassportCard> passportCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_detail);
        this.context = this;

        Intent intent = getIntent();

        // These are unchecked casts of Serializable extras, so a value of the wrong type under any
        // of these keys throws ClassCastException here.
        this.passportCards = (ArrayList<PassportCard>)intent.getSerializableExtra("passportCards");
        this.restaurant = (Restaurant)intent.getSerializableExtra("restaurant");
        this.reward = (Reward)intent.getSerializableExtra("reward");
        this.currentTicket = (Ticket)intent.getSerializableExtra("ticket");
        this.rewardPoints = intent.getIntExtra("rewardPoints", 0);
        this.rewardDescription = intent.getStringExtra("rewardDescription");
        this.currentBalance = intent.getIntExtra("currentBalance", 0);

        this.getSupportActionBar().setTitle("Reward Detail");

        restaurantNameTextView = (TextView)findViewById(R.id.restaurantNameTextView);
        restaurantAddressTextView = (TextView)findViewById(R.id.restaurantAddressTextView);
        restaurantNameLayout = (LinearLayout) findViewById(R.id.restaurantNameLayout);


        // With no restaurant extra, the name, the address and their container are hidden with
        // INVISIBLE, so they still take up layout space.
        if (this.restaurant != null) {
            restaurantNameTextView.setText(this.restaurant.getName());
            // Builds text of the form "address line - city, state" from four restaurant fields.
            String addressString = this.restaurant.getAddress1() + " - " + this.restaurant.getCityName() + ", " + this.restaurant.getState();
            restaurantAddressTextView.setText(addressString);
        } else {
            restaurantNameTextView.setVisibility(View.INVISIBLE);
            restaurantAddressTextView.setVisibility(View.INVISIBLE);
            restaurantNameLayout.setVisibility(View.INVISIBLE);

        }


        TextView rewardNameTextView = (TextView)findViewById(R.id.rewardNameTextView);
        // The reward extra is required: its name is read here unconditionally, and its id and type
        // are used by every redeem path.
        rewardNameTextView.setText(this.reward.getName());

        TextView rewardPointsTextView = (TextView)findViewById(R.id.rewardPointsTextView);
        rewardPointsTextView.setText("(" + this.rewardPoints + " points)");

        TextView rewardDescriptionTextView = (TextView)findViewById(R.id.rewardDescriptionTextView);
        rewardDescriptionTextView.setText(this.rewardDescription);

        TextView redemptionDescriptionTextView = (TextView) findViewById(R.id.redemptionDescriptionTextView);


        successDateTextView = (TextView)findViewById(R.id.successDateTextView);

        rewardBalanceTextView = (TextView)findViewById(R.id.rewardBalanceTextView);
        // Shows the balance passed in the intent, for example "Your Current Balance: 120";
        // showSuccessView hides this line after a redemption rather than updating it.
        rewardBalanceTextView.setText("Your Current Balance: " + this.currentBalance);

        balanceMessageTextView = (TextView)findViewById(R.id.balanceMessageTextView);

        redemptionBlock = (RelativeLayout)findViewById(R.id.redemptionBlock);
        successBlock = (RelativeLayout)findViewById(R.id.successBlock);
        // Hidden until a task succeeds and showSuccessView reveals it.
        successBlock.setVisibility(View.GONE);

        // Redeemable when the balance covers the cost: a balance of 120 against 100 points takes
        // this branch, while 80 against 100 goes to the else branch, which removes the whole
        // redemption block.
        if (currentBalance >= rewardPoints) {
            balanceMessageTextView.setText("You Can Redeem This Reward!");
            // The success colour comes from a resource, while the failure branch below uses plain
            // red.
            balanceMessageTextView.setTextColor(getResources().getColor(R.color.success_font_color));

            Button submitButton = (Button) findViewById(R.id.submitButton);
            Button viewCheckButton = (Button) findViewById(R.id.viewCheckButton);
            Button connectNewCheckButton = (Button) findViewById(R.id.connectNewCheckButton);

            // These five type names are matched case-insensitively. None of them equals
            // POSDOLLARDISCOUNT, so control then reaches the final else branch. That branch also
            // hides the view-check and connect buttons, leaving no redeem button visible for these
            // types.
            if (this.reward.getRewardType() != null && (
                    this.reward.getRewardType().getName().equalsIgnoreCase("TOASTCHECKFIXED") ||
                    this.reward.getRewardType().getName().equalsIgnoreCase("TOASTCHECKPERCENTAGE") ||
                    this.reward.getRewardType().getName().equalsIgnoreCase("TOASTITEMFIXED") ||
                    this.reward.getRewardType().getName().equalsIgnoreCase("TOASTITEMPERCENTAGE") ||
                    this.reward.getRewardType().getName().equalsIgnoreCase("TOASTITEMBOGO")))
            {
                //hide the submit button and redemption text view instructions
                submitButton.setVisibility(View.GONE);
                redemptionDescriptionTextView.setVisibility(View.GONE);
            }

            // Unlike the checks above, this type comparison is case-sensitive.
            if (this.reward.getRewardType() != null && this.reward.getRewardType().getName().equals("POSDOLLARDISCOUNT")) {
                // if currentTicket is null, they need to view their checks to apply the check.

                if (currentTicket == null && (this.reward.getIsCounterAutoRedeem() == null || this.reward.getIsCounterAutoRedeem() == false)) {
                    // show the view checks button, since the user must already have a check connected to do anything with POS type rewards.
                    redemptionDescriptionTextView.setText("To redeem this reward, tap below to view your checks or connect to a new check, then tap the reward from the check details view and follow instructions to redeem.");

                    // This branch runs only when no ticket was passed and the reward's auto-redeem
                    // flag is null or false. With nothing to apply the discount to, the submit
                    // button is removed and only the check buttons remain.
                    submitButton.setVisibility(View.GONE);

                    viewCheckButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, CheckHistoryActivity.class);
                            // Forwards the restaurant, the balance and the passport cards received
                            // in this screen's intent.
                            intent.putExtra("restaurant", restaurant);
                            intent.putExtra("currentBalance", currentBalance);
                            // putExtra needs a Serializable and List is not one, so the cards are
                            // copied into an ArrayList and cast to select the Serializable
                            // overload.
                            List<PassportCard> serializableCards = new ArrayList<PassportCard>();
                            serializableCards.addAll(passportCards);
                            intent.putExtra("passportCards", (Serializable) serializableCards);

                            startActivity(intent);
                        }
                    });

                    connectNewCheckButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In group-loyalty mode this opens the restaurant list with no extras;
                            // otherwise it opens JoinCheckActivity for the current restaurant.
                            if (ApplicationSettings.getInstance(context).getIsGroupLoyalty()) {
                                Intent intent = new Intent(context, RestaurantListActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, JoinCheckActivity.class);
                                intent.putExtra("restaurant", restaurant);
                                startActivity(intent);
                            }
                        }
                    });

                } else {

                    // Reached when a ticket was passed or the reward is a counter auto-redeem;
                    // only the submit button stays, and its handler picks the path at click time.
                    redemptionDescriptionTextView.setText("You can redeem this reward simply by tapping the below button. This reward will be applied directly to your check.");

                    viewCheckButton.setVisibility(View.GONE);
                    connectNewCheckButton.setVisibility(View.GONE);

                    // Inside these lambdas this is still the activity, so this.context and
                    // this.reward read the activity's fields. A ticket takes precedence: with one,
                    // the POS task runs even if the reward is also auto-redeem, and the auto-claim
                    // prompt appears only when there is no ticket.
                    submitButton.setOnClickListener((v) -> {
                	if (currentTicket != null) {

                        AlertDialog dialog = new AlertDialog.Builder(this.context)
                                .setTitle("Redeem Reward")
                                .setMessage("You are about to redeem this reward, which cannot be undone.  If your check subtotal is less than the discount being applied, you will forfeit the remainder.  Continue?")
                                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    
                                    // Starts the POS discount redemption with the reward id and
                                    // the connected ticket's id; the dialog is cancelled right
                                    // after, while the task keeps running.
                                    new RedeemPOSRewardTask(this.reward.getRewardId(), this.currentTicket.getTicketId()).execute();
					dialogInterface.cancel();
                                })
                                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.cancel())
                                .show();
                
            		} else if (this.reward.getIsCounterAutoRedeem() != null && this.reward.getIsCounterAutoRedeem() == true) {

                
                        // The auto-claim prompt uses the standalone listener classes, which hold
                        // this activity to reach its reward and start redeemAutoClaimReward.
                        AlertDialog dialog = new AlertDialog.Builder(this.context)
                                .setTitle("Redeem Reward")
                                .setMessage("To redeem this reward, please provide your phone number to the counter person, then tap the Confirm button below.")
                .		setPositiveButton("Confirm", new RedeemAutoClaimClickListener(this))
                .		setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                                .show();
                	}


		     }
		    );
                }
            } else {

                // Default path for any other type, including a null type: one confirmation dialog,
                // then RedeemRewardTask.
                redemptionDescriptionTextView.setText("You can redeem this reward simply by tapping the below button and showing your server");

                viewCheckButton.setVisibility(View.GONE);
                connectNewCheckButton.setVisibility(View.GONE);

                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle("Redeem Reward")
                                .setMessage("Please be sure you are in the restaurant and your server or bartender is present.  You will need to show them the next success screen.  If you are not in the restaurant, do not tap to redeem as you will lose this reward.")
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Passes only the reward id; the task adds the user id
                                        // itself when a current user exists.
                                        new RedeemRewardTask(reward.getRewardId()).execute();
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                });
            }

        } else {
            balanceMessageTextView.setText("You Do Not Have Enough Points to Redeem This Reward");
            balanceMessageTextView.setTextColor(Color.RED);
            // Without enough points the whole redemption block, with its buttons and instructions,
            // is removed, so no redeem action is reachable.
            redemptionBlock.setVisibility(View.GONE);
        }
    }

    // region Async Tasks

    public class RedeemRewardTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Id of the reward to redeem; toString is called on it when the query is built, so it must
         * not be null.
         */
        private final Integer mRewardId;
        /**
         * Set only from a server-reported error or from a 4xx response; it stays null for other
         * failures, which makes onPostExecute fall back to a generic message.
         */
        private com.jalriren.tableup.models.Error errorMessage;

        RedeemRewardTask(Integer rewardId) {
            mRewardId = rewardId;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; the new dialog replaces any earlier one in
            // the shared field.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Redeeming...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> urlVars = new HashMap<String, String>();
            com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper response;
            // The endpoint is the concatenation of two string resources and a fixed path.
            String apiUrl = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemRewardForUser";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(apiUrl);
            builder.queryParam("rewardId", mRewardId.toString());

            // The userId parameter is added only when a current user exists; otherwise the request
            // carries just rewardId.
            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            // Adds a Jackson converter so the JSON body can be mapped onto the wrapper class.
            restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
            // Logs the full request URL, including any userId, at info level.
            android.util.Log.i("Tobin", "Inside calling URL is -- " + builder.build().toUriString());
            try {
                // The URI string is already fully built, so the empty urlVars map has nothing to
                // expand.
                response = restTemplate.getForObject(builder.build().toUriString(), com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper.class, urlVars);
                // Unwrapping goes from the outer wrapper to the inner wrapper, then to either an
                // error message or a redemption. A null at either wrapper level fails with no
                // message, and an error object wins over any redemption.
                if (response != null) {
                    if (response.getRewardRedemptionWrapper() != null) {
                        com.jalriren.tableup.models.wrappers.RewardRedemptionWrapper rewardRedemptionWrapper = response.getRewardRedemptionWrapper();
                        if (rewardRedemptionWrapper.getErrorMessage() != null) {
                            this.errorMessage = rewardRedemptionWrapper.getErrorMessage();
                            return false;
                        }
                        else {
                            // Stores the result in the activity's redemption field from the
                            // background thread before success is reported.
                            redemption = rewardRedemptionWrapper.getRewardRedemption().getRedemption();
                            return true;
                        }
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // HTTP 4xx responses land here. Only 422 and 404 get text here, so any other
                // status leaves the message unset and the generic dialog is shown.
                if (e.getStatusCode().value() == 422) {
                    errorMessage.setMessage("You are already on the wait list.");
                }
                else if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                // Any other failure, such as a network error, a JSON mapping error or an exception
                // while unwrapping the response, returns false without an error object.
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            // When the task is cancelled, onPostExecute does not run, so the progress dialog is
            // dismissed here instead.
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) progressDialog.dismiss();

            // On failure the dialog shows the server or status message when it is non-empty, and
            // otherwise a generic retry message.
            if (success) {
                showSuccessView();
            } else {
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                                          .setTitle("There was a problem")
                                          .setMessage(errorMessage.getMessage())
                                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                          .show();
                }
                else {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }

            }
        }
    }

    /**
     * Counter auto-claim task started from RedeemAutoClaimClickListener. It calls the
     * redeemAutoClaimReward endpoint with rewardId and an optional userId, with the same wrapper
     * and error handling as RedeemRewardTask.
     */
    public class redeemAutoClaimReward extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;
        private com.jalriren.tableup.models.Error errorMessage;

        redeemAutoClaimReward(Integer rewardId) {
            mRewardId = rewardId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Redeeming...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> urlVars = new HashMap<String, String>();
            com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper response;
            String apiUrl = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemAutoClaimReward";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(apiUrl);
            builder.queryParam("rewardId", mRewardId.toString());

            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
            try {
                android.util.Log.i("Tobin", "Inside calling URL is -- " + builder.build().toUriString());
                response = restTemplate.getForObject(builder.build().toUriString(), com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper.class, urlVars);
                if (response != null) {
                    if (response.getRewardRedemptionWrapper() != null) {
                        com.jalriren.tableup.models.wrappers.RewardRedemptionWrapper rewardRedemptionWrapper = response.getRewardRedemptionWrapper();
                        if (rewardRedemptionWrapper.getErrorMessage() != null) {
                            this.errorMessage = rewardRedemptionWrapper.getErrorMessage();
                            return false;
                        }
                        else {
                            // Success needs only a present inner wrapper without an error message;
                            // no redemption object is read, so the activity's redemption field is
                            // not updated.
                            return true;
                        }
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 422) {
                    errorMessage.setMessage("You are already on the wait list.");
                }
                else if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) progressDialog.dismiss();

            // Same outcome handling as RedeemRewardTask: the success view, or else an error dialog
            // with the server or status message, falling back to the generic text.
            if (success) {
                showSuccessView();
            } else {
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
                else {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }

            }
        }
    }

    /**
     * POS discount task: sends both rewardId and ticketId so the discount is applied to that
     * ticket, and stores the returned redemption on success.
     */
    public class RedeemPOSRewardTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId, mTicketId;
        private com.jalriren.tableup.models.Error errorMessage;

        /**
         * Called only with the current ticket's id, which the submit handler checks is non-null
         * first.
         */
        RedeemPOSRewardTask(Integer rewardId, Integer ticket_id) {
            mRewardId = rewardId;
            mTicketId = ticket_id;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Redeeming...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> urlVars = new HashMap<String, String>();
            com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper response;
            String apiUrl = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemPOSDiscountRewardForUser";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(apiUrl);
            builder.queryParam("rewardId", mRewardId.toString());
            // Both ids are required, since toString on either null id would throw before the
            // request is made.
            builder.queryParam("ticketId", mTicketId.toString());

            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
            try {
                response = restTemplate.getForObject(builder.build().toUriString(), com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper.class, urlVars);
                if (response != null) {
                    if (response.getRewardRedemptionWrapper() != null) {
                        com.jalriren.tableup.models.wrappers.RewardRedemptionWrapper rewardRedemptionWrapper = response.getRewardRedemptionWrapper();
                        if (rewardRedemptionWrapper.getErrorMessage() != null) {
                            this.errorMessage = rewardRedemptionWrapper.getErrorMessage();
                            return false;
                        }
                        else {
                            // As in the plain task, the returned redemption is stored on the
                            // activity before success is reported.
                            redemption = rewardRedemptionWrapper.getRewardRedemption().getRedemption();
                            return true;
                        }
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 422) {
                    errorMessage.setMessage("You are already on the wait list.");
                }
                else if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) progressDialog.dismiss();

            if (success) {
                showSuccessView();
            } else {
                // Same message choice as the other tasks, folded into one expression: the server
                // or status message if non-empty, else the generic text.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage()) ? errorMessage.getMessage() : "Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    // endregion

    public void showSuccessView() {
        // Uses the device's default locale: full weekday and month names, day of month, four-digit
        // year, then 12-hour time with an AM/PM marker.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM d, yyyy h:mm a");
        String formattedDate = sdf.format(new Date());

        // The timestamp and a fixed success line go into the balance message view as two lines.
        formattedDate += "\nREWARD REDEEMED SUCCESSFULLY";

        balanceMessageTextView.setText(formattedDate);
        balanceMessageTextView.setTextColor(getResources().getColor(R.color.success_background_color));

        // Swaps the redemption block for the success block and hides the balance line.
        successBlock.setVisibility(View.VISIBLE);
        redemptionBlock.setVisibility(View.GONE);
        rewardBalanceTextView.setVisibility(View.GONE);

        // For POS discount rewards the success date view is made INVISIBLE, keeping its space; the
        // timestamp above still shows in the balance message.
        if (this.reward.getRewardType() != null && this.reward.getRewardType().getName().equals("POSDOLLARDISCOUNT")) {
            successDateTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds no menu items; returning true still lets the options menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

}
