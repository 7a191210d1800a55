/*
 * Links the signed-in user to a restaurant check by the number they type. When no one is signed
 * in, the button opens LoginActivity instead; the user must then tap it again. JoinCheckTask
 * fetches the ticket for that user and stores the reply in the activity field ticketReturn. On
 * success it marks the user as on the check. If the intent flagged a ready reward with a
 * milestone, RedeemPOSRewardTask runs next, and both its outcomes lead on to showCheckDetail.
 * Otherwise showCheckDetail runs at once. showCheckDetail reads ticketReturn, so it may only run
 * after a successful JoinCheckTask. It sends pay-at-table visits that have a menu to
 * ReviewOrderActivity and all others to CheckDetailActivity, then closes this screen.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class JoinCheckActivity extends AppCompatActivity {

    private Context context;
    private Restaurant restaurant;
    /**
     * Set from the intent; together with rewardMilestone it decides whether a reward is redeemed
     * right after joining.
     */
    private boolean isRedeemReady;
    /**
     * Set from the intent; together with posMenu it routes showCheckDetail to the pay flow.
     */
    private boolean isPayAtTable;
    private POSMenu posMenu;
    private RewardMilestone rewardMilestone;
    private EditText checkNumberEditText;
    /**
     * Written by JoinCheckTask on its background thread, then read on the main thread by
     * onPostExecute, RedeemPOSRewardTask and showCheckDetail.
     */
    private TicketReturn ticketReturn;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_check);

        context = this;

        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        // A missing extra counts as false, so no redemption or pay-at-table flow happens unless
        // the caller asks for it.
        isRedeemReady = intent.getBooleanExtra("isRedeemReady", false);
        rewardMilestone = (RewardMilestone) intent.getSerializableExtra("rewardMilestone");
        isPayAtTable = intent.getBooleanExtra("isPayAtTable", false);
        posMenu = (POSMenu) intent.getSerializableExtra("posMenu");

        getSupportActionBar().setTitle("Connect To My Check");

        TextView restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        restaurantNameTextView.setText(restaurant.getName());

        checkNumberEditText = (EditText) findViewById(R.id.checkNumberEditText);

        Button joinCheckButton = (Button) findViewById(R.id.joinCheckButton);
        joinCheckButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A missing user or one without an id sends the user to log in; the join is not
                // retried on return, so the user taps again.
                if (User.getCurrentUser(context) == null || User.getCurrentUser(context).getUserId() == null) {
                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    startActivity(loginIntent);
                } else if (checkNumberEditText.getText().toString().trim().length() > 0) {
                    new JoinCheckTask(checkNumberEditText.getText().toString().trim()).execute();
                }
            }
        });
    }

    private void showCheckDetail() {
        // Both the flag and a menu are needed; if the menu extra is missing, the user sees the
        // plain check detail instead.
        if (isPayAtTable && posMenu != null) {
            // pay at table: review and pay the joined check (ReviewOrderActivity shows "Check Paid", then the check)
            User.getCurrentUser(context).setCurrentTicket(ticketReturn.getTicket());
            Intent payIntent = new Intent(context, ReviewOrderActivity.class);
            payIntent.putExtra("restaurant", restaurant);
            payIntent.putExtra("posMenu", posMenu);
            // This branch passes the whole TicketReturn, while the detail branch below passes only
            // the ticket and its balance.
            payIntent.putExtra("ticket", ticketReturn);
            payIntent.putExtra("isPayAtTable", true);
            startActivity(payIntent);
            finish();
            return;
        }
        Intent intent = new Intent(context, CheckDetailActivity.class);
        intent.putExtra("ticket", ticketReturn.getTicket());
        intent.putExtra("currentBalance", ticketReturn.getCurrentBalance());
        // Copying into an ArrayList gives putExtra a Serializable list; a null card list becomes
        // an empty one.
        ArrayList<PassportCard> passportCards = new ArrayList<PassportCard>();
        if (ticketReturn.getPassportCards() != null) {
            passportCards.addAll(ticketReturn.getPassportCards());
        }
        intent.putExtra("passportCards", passportCards);
        intent.putExtra("isFromJoinCheck", true);
        startActivity(intent);
        // Finishing closes this screen, so going back from the check does not return to the number
        // entry.
        finish();
    }

    /**
     * Shows the server's message when it has text, otherwise the generic retry text; onOk decides
     * what happens after the user taps OK.
     */
    private void showProblem(com.jalriren.tableup.models.Error errorMessage, DialogInterface.OnClickListener onOk) {
        String message = "Something went wrong.  Please try again.";
        if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
            message = errorMessage.getMessage();
        }
        new AlertDialog.Builder(context)
                .setTitle("There was a problem")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    // Puts the user on the check with that number
    private class JoinCheckTask extends AsyncTask<Void, Void, Boolean> {

        private final String mTicketId;
        /**
         * Kept per task, so this failure's message cannot leak into another task's dialog.
         */
        private com.jalriren.tableup.models.Error errorMessage;

        JoinCheckTask(String ticketId) {
            mTicketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("getting check...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/ticketMobileAPI/getTicketByTicketId";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // The user id is read again on the background thread; the click handler checked it
            // before starting the task.
            builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            builder.queryParam("ticketId", mTicketId);

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                TicketReturnWrapper wrapper = restTemplate.getForObject(builder.build().toUriString(), TicketReturnWrapper.class);

                if (wrapper != null) {
                    // ticketReturn is stored even when it lacks a ticket, but only a reply with a
                    // ticket counts as success.
                    ticketReturn = wrapper.getTicketReturn();
                    if (ticketReturn != null && ticketReturn.getTicket() != null) {
                        return true;
                    } else {
                        // A reply without a ticket hands back the wrapper's error, if any, for
                        // showProblem to display.
                        errorMessage = wrapper.getError();
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("This ticket was not found.");
                }
                return false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // Success marks the user as on the check before any redemption or navigation.
                User.getCurrentUser(context).setUserOnCheck(true);

                if (isRedeemReady && rewardMilestone != null) {
                    // The redemption needs the reward id from the milestone and the id of the
                    // ticket that was just joined.
                    new RedeemPOSRewardTask(rewardMilestone.getReward().getRewardId(), ticketReturn.getTicket().getTicketId()).execute();
                } else {
                    showCheckDetail();
                }
            } else {
                // On failure the dialog only closes, so the user can fix the number and try again.
                showProblem(errorMessage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        }
    }

    // Redeems the milestone's reward on the joined check, as PunchCardActivity does
    private class RedeemPOSRewardTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;
        private final Integer mTicketId;
        private com.jalriren.tableup.models.Error errorMessage;
        /**
         * Kept so onPostExecute can read the redemption date after a success.
         */
        private RewardRedemptionWrapperWrapper wrapper;

        RedeemPOSRewardTask(Integer rewardId, Integer ticketId) {
            mRewardId = rewardId;
            mTicketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Redeeming...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> uriVariables = new HashMap<String, String>();
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemPOSDiscountRewardForUser";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // The milestone id comes from the activity field, not from the task's constructor
            // arguments.
            builder.queryParam("rewardMilestoneId", rewardMilestone.getRewardMilestoneId());
            builder.queryParam("rewardId", mRewardId.toString());
            builder.queryParam("ticketId", mTicketId.toString());
            builder.queryParam("userId", User.getCurrentUser(context).getUserId());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                wrapper = restTemplate.getForObject(builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, uriVariables);

                // Success means a redemption wrapper came back with no error message; an error
                // message is kept for the dialog instead.
                if (wrapper != null && wrapper.getRewardRedemptionWrapper() != null) {
                    if (wrapper.getRewardRedemptionWrapper().getErrorMessage() != null) {
                        errorMessage = wrapper.getRewardRedemptionWrapper().getErrorMessage();
                    } else {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                // Network or parsing failures return false with no message, which shows the
                // generic text before moving on to the check.
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Either way the guest is on the check now: show it after the answer
            DialogInterface.OnClickListener toCheck = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    showCheckDetail();
                }
            };

            if (success) {
                // Reached only on success, which guarantees the redemption wrapper is non-null;
                // the date shown is the redemption's creation time.
                Date redeemed = wrapper.getRewardRedemptionWrapper().getRewardRedemption().getRedemption().getDateCreated();
                new AlertDialog.Builder(context)
                        .setTitle("Success")
                        .setMessage("You've redeemed this reward on " + new SimpleDateFormat("MMMM dd, yyyy").format(redeemed)
                                + " at " + new SimpleDateFormat("hh:mm a").format(redeemed) + ".")
                        .setPositiveButton(android.R.string.ok, toCheck)
                        .show();
            } else {
                // Even after a failed redemption, tapping OK still opens the check, because the
                // join itself succeeded.
                showProblem(errorMessage, toCheck);
            }
        }
    }
}
