/*
 * Shows one milestone reward passed in the intent, compares the items on the user's passport card
 * with the items the milestone needs, and lets the user redeem it after a confirmation dialog.
 * Confirming starts RedeemRewardTask, which shows a progress dialog, calls the redemption endpoint
 * with the reward, milestone and optional user ids, and stores the returned redemption in the
 * activity's field. On success showSuccessView swaps the redemption block for the success block
 * with a timestamp; on failure an alert shows the server's message, a status-specific message or a
 * generic one. The task reads and writes activity fields (progressDialog, rewardMilestone,
 * redemption), so onCreate must have filled them before the button is tapped.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.RewardRedemption;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardRedemptionWrapper;
import com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class GroupMilestoneRewardDetailActivity extends AppCompatActivity {

    /**
     * Created in the task's onPreExecute and dismissed in onPostExecute or onCancelled; it is a
     * field so those separate callbacks reach the same dialog.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private String rewardMilestoneId;
    private Reward reward;
    private PassportCard passportCard;
    private RewardMilestone rewardMilestone;
    /**
     * Number of items the milestone requires; onCreate compares it with currentBalance to decide
     * whether redeeming is offered.
     */
    private Integer rewardPoints;
    /**
     * Items on the passport card, or 0 when no card was passed.
     */
    private Integer currentBalance;
    RelativeLayout successBlock;
    RelativeLayout redemptionBlock;
    TextView rewardBalanceTextView;
    TextView balanceMessageTextView;
    TextView successDateTextView;
    /**
     * Read from the intent and false when the extra is missing, so a caller that omits it gets the
     * normal balance check.
     */
    private Boolean alreadyRedeemed;
    /**
     * Filled by doInBackground from the server response when redemption succeeds.
     */
    private RewardRedemption redemption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_milestone_reward_detail);
        context = this;
        Intent intent = getIntent();
        // rewardMilestone and reward are dereferenced below without null checks, so callers must
        // supply both extras; passportCard may be absent.
        rewardMilestone = (RewardMilestone)intent.getSerializableExtra("rewardMilestone");
        reward = (Reward)intent.getSerializableExtra("reward");
        passportCard = (PassportCard)intent.getSerializableExtra("passportCard");
        alreadyRedeemed = intent.getBooleanExtra("alreadyRedeemed", false);

        setTitle("Reward Details");
        rewardPoints = rewardMilestone.getNumberOfItems();;
        TextView rewardNameTextView = (TextView) findViewById(R.id.rewardNameTextView);
        rewardNameTextView.setText(reward.getName());
        TextView rewardItemsTextView = (TextView) findViewById(R.id.rewardItemsTextView);
        // Picks singular or plural text: a count of 1 gives "1 Item To Redeem", a count of 3 gives
        // "3 Items To Redeem".
        if (rewardMilestone.getNumberOfItems() == 1) {
            rewardItemsTextView.setText(String.format("%d Item To Redeem", rewardMilestone.getNumberOfItems()));
        } else {
            rewardItemsTextView.setText(String.format("%d Items To Redeem", rewardMilestone.getNumberOfItems()));
        }
        TextView rewardDescriptionTextView = (TextView) findViewById(R.id.rewardDescriptionTextView);
        rewardDescriptionTextView.setText(reward.getDescription());
        TextView redemptionDescriptionTextView = (TextView) findViewById(R.id.redemptionDescriptionTextView);

        // With no card the balance is 0, so any milestone needing at least one item is shown as
        // not redeemable.
        if (passportCard != null) {
            currentBalance = passportCard.getNumberOfItems();
        } else {
            currentBalance = 0;
        }

        successDateTextView =  (TextView) findViewById(R.id.successDateTextView);
        rewardBalanceTextView = (TextView) findViewById(R.id.rewardBalanceTextView);
        rewardBalanceTextView.setText("Your Current Balance: " + currentBalance + " items");
        balanceMessageTextView = (TextView) findViewById(R.id.balanceMessageTextView);
        redemptionBlock = (RelativeLayout) findViewById(R.id.redemptionBlock);
        successBlock = (RelativeLayout) findViewById(R.id.successBlock);
        // The success block stays hidden until showSuccessView reveals it after a successful
        // redemption.
        successBlock.setVisibility(View.GONE);
        Button btnRedeem = (Button) findViewById(R.id.submitButton);

        // The listener is attached unconditionally; the checks at the end of onCreate hide the
        // button when redeeming is not allowed.
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new AlertDialog.Builder(context))
                        .setTitle("Redeem Reward")
                        .setMessage("Please be sure you are at the restaurant and your server or bartender is present.  Once you tap to redeem, you will need to show your phone to your server or bartender immediately or you will lose this reward.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the reward id is passed in; the milestone id is read
                                    // from the activity field while the task runs.
                                    new RedeemRewardTask(reward.getRewardId()).execute();
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                        .show();
            }
        });

        // Checked in order, so an earlier redemption wins even when the balance is enough. A
        // balance of 5 against 5 required offers redemption; 3 against 5 hides the button and the
        // redemption block.
        if (alreadyRedeemed) {
            balanceMessageTextView.setText("You Already Redeemed This Reward!");
            btnRedeem.setVisibility(View.GONE);
            redemptionDescriptionTextView.setVisibility(View.GONE);
        } else if (currentBalance >= rewardPoints) {
            balanceMessageTextView.setText("You Can Redeem This Reward!");
            balanceMessageTextView.setTextColor(getResources().getColor(R.color.success_font_color));
        } else {
            btnRedeem.setVisibility(View.GONE);
            redemptionBlock.setVisibility(View.GONE);
        }

    }
    /**
     * Runs on the UI thread from onPostExecute. The timestamp is the device's current time,
     * formatted as weekday, month name, day, year and 12-hour time.
     */
    public void showSuccessView() {
        Date toDay = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM d, yyyy h:mm a");
        String messageString =  sdf.format(toDay) + "\nREWARD REDEEMED SUCCESSFULLY";
        balanceMessageTextView.setText(messageString);
        balanceMessageTextView.setTextColor(getResources().getColor(R.color.success_background_color));
        successBlock.setVisibility(View.VISIBLE);
        redemptionBlock.setVisibility(View.GONE);
        rewardBalanceTextView.setVisibility(View.GONE);
        // The null check on the type avoids dereferencing a reward without one. For that type name
        // the date line is made INVISIBLE, which keeps its layout space, unlike GONE.
        if (reward.getRewardType() != null && reward.getRewardType().getName().equals("POSDOLLARDISCOUNT")) {
            successDateTextView.setVisibility(View.INVISIBLE);;
        }
    }

    public class RedeemRewardTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mRewardId;
        /**
         * Set on failure paths and read in onPostExecute to choose between a specific and a
         * generic alert.
         */
        private com.jalriren.tableup.models.Error errorMessage;

        RedeemRewardTask(Integer rewardId) {
            mRewardId = rewardId;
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

            HashMap<String, String> uriVariables = new HashMap<String, String>();

            // The endpoint is built from two string resources followed by a fixed path.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardMobileAPI/redeemPassportRewardForUser";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("rewardId", mRewardId.toString());
            builder.queryParam("rewardMilestoneId", rewardMilestone.getRewardMilestoneId().toString());
            // The user id is added only when someone is signed in; otherwise the request goes out
            // with just the reward and milestone ids.
            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            // Adds the Jackson converter so the JSON response can be mapped onto
            // RewardRedemptionWrapperWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                Log.i("Phil", "Inside calling URL is -- " + builder.build().toUriString());
                // The query string is already fully built, so the empty uriVariables map fills no
                // placeholders.
                RewardRedemptionWrapperWrapper wrapper = restTemplate.getForObject(builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, uriVariables);
                // A null outer or inner wrapper returns false with no errorMessage, which leads to
                // the generic alert.
                if (wrapper != null) {
                    if (wrapper.getRewardRedemptionWrapper() != null) {
                        if (wrapper.getRewardRedemptionWrapper().getErrorMessage() != null) {
                            errorMessage = wrapper.getRewardRedemptionWrapper().getErrorMessage();
                            return false;
                        } else {
                            RewardRedemptionWrapper rewardRedemptionWrapper = wrapper.getRewardRedemptionWrapper();
                            // When no error message is present the inner redemption object is
                            // expected; it is stored in the activity field for later use.
                            redemption = rewardRedemptionWrapper.getRewardRedemption().getRedemption();
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (HttpClientErrorException e) {

                // HttpClientErrorException covers 4xx responses; only 422 and 404 get fixed text,
                // and any other 4xx leaves the message null so the generic alert is shown.
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 422) {
                    errorMessage.setMessage("You are already on the wait list.");
                } else if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The progress dialog is dismissed first so the result view or alert is not covered.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // go to success page
               showSuccessView();
            } else {
                // TextUtils.isEmpty treats both null and "" as empty, so a blank server message
                // falls back to the generic text.
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    (new AlertDialog.Builder(context))
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    (new AlertDialog.Builder(context))
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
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
            // After cancellation onPostExecute is not called, so the dialog must be dismissed here
            // as well.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }


}
