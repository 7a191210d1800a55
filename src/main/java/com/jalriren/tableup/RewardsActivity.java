/*
 * Lists the rewards a guest can spend points on, with the current point balance shown above the
 * list. The rewards either arrive ready-made through the intent or, when none are passed, come
 * from a background request for the intent's restaurant, which also collects the guest's passport
 * cards. Both paths end in showRewards, which builds the list adapter from eligibleRewards and the
 * balance. Tapping a row opens the reward's detail screen, passing along the reward, restaurant,
 * ticket, balance and passport cards.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.RewardListAdapter;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RewardsActivity extends AppCompatActivity {

    private Context context;
    private ListView rewardsListView;
    private Restaurant restaurant;
    private Ticket currentTicket;
    private Integer currentBalance;
    private List<Reward> eligibleRewards;
    /**
     * Starts empty and is filled only by the background request, so rewards passed through the
     * intent open the detail screen with an empty card list.
     */
    private ArrayList<PassportCard> passportCards = new ArrayList<PassportCard>();
    private RewardListAdapter rewardListAdapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        context = this;

        Intent intent = getIntent();
        // Unchecked cast: the extra under this key must be an ArrayList of Reward, or absent, in
        // which case the rewards are fetched.
        eligibleRewards = (ArrayList<Reward>) intent.getSerializableExtra("eligibleRewards");
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        currentTicket = (Ticket) intent.getSerializableExtra("ticket");
        // Defaults to 0 when the extra is missing, and the same value is shown, given to the
        // adapter and passed to the detail screen.
        currentBalance = intent.getIntExtra("currentBalance", 0);

        getSupportActionBar().setTitle("Rewards");

        TextView rewardBalanceTextView = (TextView) findViewById(R.id.rewardBalanceTextView);
        rewardBalanceTextView.setText("Your Current Balance: " + currentBalance);

        rewardsListView = (ListView) findViewById(R.id.rewardsListView);
        rewardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is set in showRewards before any row exists, so it is present
                // whenever a row can be tapped.
                Reward reward = (Reward) rewardListAdapter.getItem(position);

                Intent i = new Intent(context, RewardDetailActivity.class);
                i.putExtra("reward", reward);
                i.putExtra("restaurant", restaurant);
                i.putExtra("ticket", currentTicket);
                // Points and description are sent again as separate extras besides the whole
                // reward object.
                i.putExtra("rewardPoints", reward.getPoints());
                i.putExtra("rewardDescription", reward.getDescription());
                i.putExtra("currentBalance", currentBalance);
                i.putExtra("passportCards", passportCards);
                startActivity(i);
            }
        });

        if (eligibleRewards != null) {
            showRewards();
        } else {
            // Started from a check's spend block: load that restaurant's rewards
            new LongRunningGetRewards().execute();
        }
    }

    private void showRewards() {
        // Called once per screen, from onCreate when rewards came in the intent or from
        // onPostExecute after a successful fetch.
        rewardListAdapter = new RewardListAdapter(context, R.layout.group_reward_list_item, currentBalance, eligibleRewards);
        rewardsListView.setAdapter(rewardListAdapter);
    }

    private class LongRunningGetRewards extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Reward Details...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> uriVariables = new HashMap<String, String>();
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardAPI/getRewardsAndRewardBlocks";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // restaurant comes from the intent and is read without a null check, so this path
            // needs the restaurant extra.
            builder.queryParam("restaurantId", restaurant.getRestaurantId());
            builder.queryParam("showItems", "false");
            // Guests who are not signed in get no userId parameter, and the request still runs
            // without it.
            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                RewardWrapper rewardWrapper = restTemplate.getForObject(builder.build().toUriString(), RewardWrapper.class, uriVariables);

                if (rewardWrapper != null) {
                    // Only the rewards that cost points, cheapest first
                    eligibleRewards = new ArrayList<Reward>();
                    for (Reward reward : rewardWrapper.getRewardWrapper().getRewards()) {
                        if (reward.getPoints() != null && reward.getPoints().intValue() > 0) {
                            eligibleRewards.add(reward);
                        }
                    }
                    Collections.sort(eligibleRewards, new Comparator<Reward>() {
                        public int compare(Reward one, Reward other) {
                            // Every kept reward has non-null points after the filter, so compareTo
                            // never receives a null.
                            return one.getPoints().compareTo(other.getPoints());
                        }
                    });

                    if (rewardWrapper.getRewardWrapper().getPassportCards() != null) {
                        // Cards are appended to the existing list; a missing card list leaves it
                        // empty.
                        passportCards.addAll(rewardWrapper.getRewardWrapper().getPassportCards());
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                // Any network or parsing error becomes false and leads to the error dialog.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                showRewards();
            } else if (!isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong getting the rewards.  Please try again.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }
}
