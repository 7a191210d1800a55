/*
 * Shows a restaurant's rewards screen. A background request fetches rewards, reward blocks,
 * passport cards, the user's point balance and redeemed milestones. From these the code builds
 * three lists of tappable rows: rewards bought with points, blocks that earn points, and loyalty
 * items (redeemable milestones plus passport blocks). A second request runs only when the
 * restaurant has connection rewards and a user is stored; it loads which email and social
 * connections are already completed, and buildUserConnectRewardView lays out one row per active
 * connection. Tapping an open connection runs a third request that records it, then reloads the
 * rewards and rebuilds the connection rows through fields the three tasks share.
 */
package com.jalriren.tableup.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriren.tableup.CheckHistoryActivity;
import com.jalriren.tableup.CheckInActivity;
import com.jalriren.tableup.JoinCheckActivity;
import com.jalriren.tableup.LoginActivity;
import com.jalriren.tableup.MilestoneRewardDetailActivity;
import com.jalriren.tableup.PassportDetailActivity;
import com.jalriren.tableup.PunchCardActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.RewardDetailActivity;
import com.jalriren.tableup.WebActivity;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserConnectReward;
import com.jalriren.tableup.models.wrappers.RewardWrapper;
import com.jalriren.tableup.models.wrappers.UserConnectRewardWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Set up only through newInstance, which assigns restaurant and currentTicket straight to fields.
 * setRetainInstance in onCreate keeps this object, with its fetched lists and running tasks, alive
 * when the activity is recreated.
 */
public class RestaurantRewardsFragment extends Fragment {
    /**
     * Set in onAttach and again in onCreate. Used to build intents, progress dialogs and every
     * User.getCurrentUser lookup.
     */
    Context context;
    private OnFragmentInteractionListener mListener;
    /**
     * card_view2 collapses when there are no point-earning blocks, card_view3 when there are no
     * loyalty items, and card_view4 is hidden when the restaurant has no connection rewards.
     */
    private CardView card_view2, card_view3, card_view4;
    private TextView rewardBalanceTextView;
    private RelativeLayout rewardLayout, earnPointsRelativeLayout, loyaltyRelativeLayout, earnRelativeLayout;
    private TextView earnPointsTextView, loyaltyTextView, earnTextView;
    private Button connectNewCheckButton, checkHistoryButton;
    private View loyaltySpacerView, spacerView, earnPointsSpacerView, earnSpacerView;
    /**
     * progressDialog belongs to the rewards fetch. connectionProgressDialog is shared by the
     * connect-info fetch and by recording a connection, and each task that starts replaces the
     * field.
     */
    private ProgressDialog progressDialog, connectionProgressDialog;
    private Restaurant restaurant;
    /**
     * rewards holds the raw server list. eligibleRewards keeps only rewards with a positive point
     * cost, sorted from cheapest to most expensive.
     */
    private List<Reward> rewards, eligibleRewards;
    /**
     * rewardBlocks is sorted by name, ignoring case. eligiblePointBlocks is the subset whose type
     * is set and is not PASSPORTLOYALTY.
     */
    private List<RewardBlock> rewardBlocks, eligiblePointBlocks;
    /**
     * The user's passport cards, matched to blocks by reward block id. Each intent copies them
     * into a fresh ArrayList so they can go in as an extra.
     */
    private List<PassportCard> passportCards;
    /**
     * Milestones the user has already redeemed. Any milestone whose id appears here is left out of
     * the loyalty list.
     */
    private List<RewardMilestone> redeemedMilestones;
    /**
     * Balance from the last successful rewards fetch. When it is null the balance line is blank
     * and no reward gets the redeem hint.
     */
    private Integer currentBalance;
    /**
     * Completion flags for the connection rows. While it is null, no row shows COMPLETED and every
     * active row can be tapped.
     */
    private UserConnectReward connectReward;
    private Ticket currentTicket;
    /**
     * Holds a mix of RewardMilestone and RewardBlock objects. The rendering loop picks the row
     * style by each item's runtime class.
     */
    private List<Object> eligibleLoyaltyItems;
    /**
     * Kept so that onDestroy can cancel whichever of the three requests is still running.
     */
    private AsyncTask<Void, Void, Boolean> rewardsTask, connectRewardTask, connectionTask;

    /**
     * Passes the restaurant and ticket through fields, not an arguments Bundle. restaurant must be
     * non-null, because onCreateView and onResume read it without a check.
     */
    public static RestaurantRewardsFragment newInstance(Restaurant restaurant, Ticket currentTicket) {
        RestaurantRewardsFragment fragment = new RestaurantRewardsFragment();
        fragment.restaurant = restaurant;
        fragment.currentTicket = currentTicket;
        return fragment;
    }

    public RestaurantRewardsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already stored the activity, so this assigns the same activity again.
        context = getActivity();
        // Because the instance is retained, a configuration change keeps the fields and tasks,
        // while onCreateView runs again and rebinds every view field to the new hierarchy.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_restaurant_rewards, container, false);

        // Each view field below is looked up in rootView, and rootView is the hierarchy this
        // method returns.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_restaurant_rewards, container, false);
        rewardBalanceTextView = (TextView) rootView.findViewById(R.id.rewardBalanceTextView);
        earnTextView = (TextView) rootView.findViewById(R.id.earnTextView);
        earnPointsTextView = (TextView) rootView.findViewById(R.id.earnPointsTextView);
        loyaltyTextView = (TextView) rootView.findViewById(R.id.loyaltyTextView);
        rewardLayout = (RelativeLayout) rootView.findViewById(R.id.rewardLayout);
        earnPointsRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.earnPointsRelativeLayout);
        loyaltyRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.loyaltyRelativeLayout);
        earnRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.earnRelativeLayout);
        loyaltySpacerView = rootView.findViewById(R.id.loyaltySpacerView);
        spacerView = rootView.findViewById(R.id.spacerView);
        earnPointsSpacerView = rootView.findViewById(R.id.earnPointsSpacerView);
        earnSpacerView = rootView.findViewById(R.id.earnSpacerView);
        card_view2 = (CardView) rootView.findViewById(R.id.card_view2);
        card_view3 = (CardView) rootView.findViewById(R.id.card_view3);
        card_view4 = (CardView) rootView.findViewById(R.id.card_view4);
        connectNewCheckButton = (Button) rootView.findViewById(R.id.connectNewCheckButton);
        checkHistoryButton = (Button) rootView.findViewById(R.id.checkHistoryButton);
        // The two check buttons are hidden only when the flag is explicitly false. A null flag
        // leaves them visible.
        if (restaurant.getIsPOSRewardsEnabled() != null && !restaurant.getIsPOSRewardsEnabled()) {
            connectNewCheckButton.setVisibility(View.GONE);
            checkHistoryButton.setVisibility(View.GONE);
        }
        connectNewCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user counts as logged in only when a stored user exists and that user has an
                // id. Otherwise the tap opens the login screen.
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                    Intent i = new Intent(context, JoinCheckActivity.class);
                    i.putExtra("restaurant", restaurant);
                    startActivity(i);
                } else {
                    Intent i = new Intent(context, LoginActivity.class);
                    startActivity(i);
                }
            }
        });
        checkHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                    Intent i = new Intent(context, CheckHistoryActivity.class);
                    i.putExtra("restaurant", restaurant);
                    i.putExtra("currentBalance", currentBalance);
                    ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                    // passportCards is still null before the first rewards fetch succeeds. In that
                    // case an empty list is sent, so the history screen always gets a list.
                    passportCardsList.addAll(passportCards != null ? passportCards : Collections.<PassportCard>emptyList());
                    i.putExtra("passportCards", passportCardsList);
                    startActivity(i);
                } else {
                    Intent i = new Intent(context, LoginActivity.class);
                    startActivity(i);
                }
            }
        });



        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Asks the host activity to rebuild its options menu each time the fragment comes back
            // into view.
            getActivity().invalidateOptionsMenu();
        }

        // Refetches on every resume, so returning from a detail or check-in screen shows the
        // updated balance and lists.
        rewardsTask = new LongRunningGetRewards().execute();

        // When connection rewards are off, the heading and card are set INVISIBLE rather than
        // GONE, so they keep their space in the layout.
        if (restaurant.getHasConnectionRewards()) {
            if (User.getCurrentUser(getActivity()) != null) {

                connectRewardTask = new LongRunningGetUserConnectReward().execute();

            } else {
                // With no stored user the rows are built without a request. On a first run
                // connectReward is null, so each active row shows its points and a tap leads to
                // login.
                buildUserConnectRewardView();
            }
        } else {
            if (earnTextView != null) {
                earnTextView.setVisibility(View.INVISIBLE);
            }
            if (card_view4 != null) {
                card_view4.setVisibility(View.INVISIBLE);
            }
        }


    }

    /**
     * Runs the network call and builds the three derived lists on the background thread. It then
     * rebuilds all three row groups on the UI thread in onPostExecute.
     */
    private class LongRunningGetRewards extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            // Left empty: the builder produces the whole URL, so there are no template variables
            // to fill in.
            HashMap<String, String> uriVariables = new HashMap<String, String>();
            // The base URL and the path prefix come from string resources and are joined with the
            // fixed endpoint path.
            String baseUrl = getActivity().getResources().getString(R.string.api_url_base);
            String urlPrefix = getActivity().getResources().getString(R.string.api_url_prefix);
            String getRewardUrl = baseUrl + urlPrefix + "/restaurantRewardAPI/getRewardsAndRewardBlocks";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getRewardUrl);
                    uriComponentsBuilder.queryParam("restaurantId", restaurant.getRestaurantId());


            // userId is added only when a user is stored. Without one the server receives
            // restaurantId alone.
            if (User.getCurrentUser(context) != null) {
                uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            // Adds Jackson so the JSON response body can be mapped onto RewardWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            Log.i("Rowan", "Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());

            try {
                // Any failure, whether HTTP error, I/O or JSON mapping, lands in the catch and
                // returns false. The fields then keep the values from the previous successful
                // fetch.
                RewardWrapper rewardWrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), RewardWrapper.class, uriVariables);
                if (rewardWrapper != null) {
                    // The payload sits one level down inside the wrapper. These fields are written
                    // here on the worker thread and read only after AsyncTask hands control to
                    // onPostExecute.
                    rewards = rewardWrapper.getRewardWrapper().getRewards();
                    passportCards = rewardWrapper.getRewardWrapper().getPassportCards();
                    rewardBlocks = rewardWrapper.getRewardWrapper().getRewardBlocks();
                    currentBalance = rewardWrapper.getRewardWrapper().getCurrentBalance();
                    redeemedMilestones = rewardWrapper.getRewardWrapper().getRedeemedMilestones();

                    // The name order carries into both the point-block list and the loyalty list,
                    // because both walk rewardBlocks in order. For example, blocks named brunch,
                    // Alpha and coffee become Alpha, brunch, coffee.
                    Collections.sort(rewardBlocks, new Comparator<RewardBlock>() {
                        public int compare(RewardBlock o1, RewardBlock o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });

                    // These must run after the fields above are assigned. They read rewards,
                    // rewardBlocks, passportCards and redeemedMilestones, and generateLoyaltyItems
                    // depends on the passport and redeemed data for its checks.
                    eligibleRewards = generateEligibleRewards();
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

            if (context != null) {
                // No dialog is shown when context is null. onPostExecute checks for null before
                // dismissing.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Fetching Restaurant Details...");

                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progressDialog != null) {
                // The dialog is dismissed before the success check, so a failed fetch does not
                // leave the spinner on screen.
                progressDialog.dismiss();
            }

            // On failure nothing is rebuilt, and the rows from the last successful fetch stay
            // visible.
            if (success) {

                // Cleared first because this task runs on every resume and after each recorded
                // connection. Without it, rows would stack up.
                rewardLayout.removeAllViews();

                // The balance line is set before the empty check below, which may then hide it.
                showCurrentBalance();

                // Rows form a vertical chain: each one is placed BELOW the id of the one before,
                // and the first hangs under spacerView.
                View previousView = spacerView;

                // The balance line is hidden when no reward can be bought with points, even though
                // showCurrentBalance has just filled it.
                if (eligibleRewards.size() == 0) {
                    rewardBalanceTextView.setVisibility(View.INVISIBLE);
                }

                for (final Reward reward : eligibleRewards) {

                    View v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                    TextView rewardTextView = (TextView) v.findViewById(android.R.id.text1);

                    String rewardText = "";


                    // Only the first milestone is used for the label. A reward Free Pie with a
                    // 5-item milestone and 100 points reads "Free Pie (5 items or 100 points)";
                    // without milestones it reads "Free Pie (100 points)".
                    if (reward.getRewardMilestones() != null && reward.getRewardMilestones().size() > 0) {

                        RewardMilestone rewardMilestone = reward.getRewardMilestones().get(0);
                        rewardText = String.format("%s (%d items)", reward.getName(), rewardMilestone.getNumberOfItems());

                        if (reward.getPoints() != null && reward.getPoints() > 0) {
                            rewardText = String.format("%s (%d items or %d points)", reward.getName(), rewardMilestone.getNumberOfItems(), reward.getPoints());
                        }

                    } else {
                        rewardText = String.format("%s (%d points)", reward.getName(), reward.getPoints());
                    }

                    rewardTextView.setPaintFlags(rewardTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    rewardTextView.setTextColor(getResources().getColor(R.color.success_font_color));

                    String redeemTextStr = "";

                    if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                        // eligibleRewards holds only rewards with positive points, so getPoints is
                        // non-null here. With a balance of 120 and a cost of 100 the hint is added
                        // and the label turns bold; at 80 it is not.
                        if (currentBalance != null && currentBalance >= reward.getPoints()) {
                            redeemTextStr = String.format("%nYOU CAN REDEEM THIS REWARD! (CLICK HERE)");
                            rewardTextView.setTextColor(getResources().getColor(R.color.success_font_color));
                            rewardTextView.setTypeface(null, Typeface.BOLD);

                        }
                    }

                    // The hint is drawn at an absolute size of 25 px. When the user cannot redeem,
                    // the string is empty and only the label appears.
                    SpannableString spannableString = new SpannableString(redeemTextStr); // Creates a new spannable with the same text
                    spannableString.setSpan(new AbsoluteSizeSpan(25), 0, redeemTextStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    rewardTextView.setText(TextUtils.concat(rewardText, spannableString));

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Anchors this row under the previous one. spacerView's id from the layout
                    // starts the chain.
                    layoutParams.addRule(RelativeLayout.BELOW, previousView.getId());

                    v.setLayoutParams(layoutParams);
                    // A fresh id lets the next row name this one in its BELOW rule.
                    v.setId(View.generateViewId());

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Milestone rewards with a point cost go to the milestone screen once
                            // the passport holds enough items, and to the points screen otherwise.
                            // Milestone rewards without a cost go to the milestone screen, and
                            // plain rewards go to the points screen.
                            if (reward.getRewardMilestones() != null && reward.getRewardMilestones().size() > 0) {

                                RewardMilestone rewardMilestone = reward.getRewardMilestones().get(0);
                                PassportCard passportCard = getPassportForRewardMilestone(rewardMilestone);

                                if (reward.getPoints() != null && reward.getPoints() > 0) {
                                    // The passport is the card for the milestone's block. With 6
                                    // items against a 5-item milestone the milestone screen opens;
                                    // with 3 items the user is sent to redeem by points.
                                    if (passportCard != null && passportCard.getNumberOfItems() >= rewardMilestone.getNumberOfItems()) {
                                        Intent i = new Intent(context, MilestoneRewardDetailActivity.class);
                                        // Sends the milestone's own reward object, not the row's
                                        // reward, together with the matching passport card.
                                        i.putExtra("reward", rewardMilestone.getReward());
                                        i.putExtra("restaurant", restaurant);
                                        i.putExtra("passportCard", passportCard);
                                        ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                        passportCardsList.addAll(passportCards);
                                        i.putExtra("passportCards", passportCardsList);
                                        i.putExtra("ticket", currentTicket);
                                        startActivity(i);
                                    } else {
                                        // The points screen receives the reward and also its
                                        // points, description and restaurant details as separate
                                        // extras, plus the current balance.
                                        Intent i = new Intent(context, RewardDetailActivity.class);
                                        i.putExtra("reward", reward);
                                        i.putExtra("restaurant", restaurant);
                                        i.putExtra("rewardPoints", reward.getPoints());
                                        i.putExtra("rewardDescription", reward.getDescription());
                                        i.putExtra("restaurantName", restaurant.getName());
                                        i.putExtra("restaurantId", restaurant.getRestaurantId());
                                        i.putExtra("restaurantPrimaryPhotoURL", restaurant.getPrimaryPhotoURL());
                                        i.putExtra("restaurantAddress1", restaurant.getAddress1());
                                        i.putExtra("currentBalance", currentBalance);
                                        i.putExtra("ticket", currentTicket);
                                        ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                        passportCardsList.addAll(passportCards);
                                        i.putExtra("passportCards", passportCardsList);
                                        startActivity(i);
                                    }
                                } else {
                                    // This path sends passportCard even when
                                    // getPassportForRewardMilestone found no card and returned
                                    // null.
                                    Intent i = new Intent(context, MilestoneRewardDetailActivity.class);
                                    i.putExtra("ticket", currentTicket);
                                    i.putExtra("reward", reward);
                                    i.putExtra("restaurant", restaurant);
                                    i.putExtra("passportCard", passportCard);
                                    ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                    passportCardsList.addAll(passportCards);
                                    i.putExtra("passportCards", passportCardsList);
                                    startActivity(i);

                                }

                            } else {
                                Intent i = new Intent(context, RewardDetailActivity.class);
                                i.putExtra("reward", reward);
                                i.putExtra("restaurant", restaurant);
                                i.putExtra("rewardPoints", reward.getPoints());
                                i.putExtra("rewardDescription", reward.getDescription());
                                i.putExtra("restaurantName", restaurant.getName());
                                i.putExtra("restaurantId", restaurant.getRestaurantId());
                                i.putExtra("restaurantPrimaryPhotoURL", restaurant.getPrimaryPhotoURL());
                                i.putExtra("restaurantAddress1", restaurant.getAddress1());
                                i.putExtra("currentBalance", currentBalance);
                                i.putExtra("ticket", currentTicket);
                                ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                passportCardsList.addAll(passportCards);
                                i.putExtra("passportCards", passportCardsList);
                                startActivity(i);
                            }


                        }
                    });

                    rewardLayout.addView(v);

                    // This row becomes the anchor for the next one.
                    previousView = v;

                }

                // Point Earn Blocks

                View earnPreviousView = earnPointsSpacerView;

                // With no point-earning blocks, the heading and spacer become invisible and the
                // whole card collapses (GONE).
                if (eligiblePointBlocks.size() == 0) {
                    earnPointsTextView.setVisibility(View.INVISIBLE);
                    earnPointsSpacerView.setVisibility(View.INVISIBLE);
                    card_view2.setVisibility(View.GONE);
                }

                // Cleared after the visibility check and before new rows are added, so a refetch
                // replaces the rows instead of adding to them.
                earnPointsRelativeLayout.removeAllViews();
                for (final RewardBlock rewardBlock : eligiblePointBlocks) {

                    View v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                    TextView rewardBlockTextView = (TextView) v.findViewById(android.R.id.text1);

                    String rewardBlockText = "";

                    // Labels depend on the block type. A SPENDLOYALTY block named Dine In with
                    // multiplier 2 reads "Dine In (2x points)", and any other type named Visit
                    // with 10 points reads "Visit (10 points)".
                    if (rewardBlock.getRewardBlockType() != null && rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                        rewardBlockText = rewardBlock.getName();
                    } else if (rewardBlock.getRewardBlockType() != null && rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
                        rewardBlockText = rewardBlock.getName() + " (" + rewardBlock.getMultiplier() + "x points)";
                    } else {
                        rewardBlockText = String.format("%s (%d points)", rewardBlock.getName(), rewardBlock.getPoints());
                    }

                    rewardBlockTextView.setPaintFlags(rewardBlockTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    rewardBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));

                    rewardBlockTextView.setText(rewardBlockText);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    layoutParams.addRule(RelativeLayout.BELOW, earnPreviousView.getId());

                    v.setLayoutParams(layoutParams);
                    v.setId(View.generateViewId());

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passport blocks open the passport detail with the matching card, and
                            // every other block opens check-in. Here the ticket goes under the key
                            // currentTicket, while the milestone screens use ticket.
                            if (rewardBlock.getRewardBlockType() != null && rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {

                                Intent i = new Intent(context, PassportDetailActivity.class);

                                i.putExtra("rewardBlock", rewardBlock);
                                i.putExtra("restaurant", restaurant);
                                // The card may be null when the user has no passport for this
                                // block.
                                i.putExtra("passportCard", getPassportForRewardBlock(rewardBlock));
                                i.putExtra("currentTicket", currentTicket);
                                i.putExtra("currentBalance", currentBalance);
                                ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                passportCardsList.addAll(passportCards);
                                i.putExtra("passportCards", passportCardsList);
                                startActivity(i);


                            } else {
                                Intent i = new Intent(context, CheckInActivity.class);
                                i.putExtra("rewardBlock", rewardBlock);
                                i.putExtra("restaurant", restaurant);
                                i.putExtra("currentBalance", currentBalance);
                                ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                passportCardsList.addAll(passportCards);
                                i.putExtra("passportCards", passportCardsList);
                                startActivity(i);
                            }

                        }
                    });

                    earnPointsRelativeLayout.addView(v);

                    earnPreviousView = v;

                }

                // Loyalty Items Earn Blocks

                View loyaltyPreviousView = loyaltySpacerView;

                // With no loyalty items, the heading and spacer become invisible and the third
                // card collapses (GONE).
                if (eligibleLoyaltyItems.size() == 0) {
                    loyaltyTextView.setVisibility(View.INVISIBLE);
                    loyaltySpacerView.setVisibility(View.INVISIBLE);
                    card_view3.setVisibility(View.GONE);
                }


                // Cleared here, before the loop, so a refetch does not leave duplicate loyalty
                // rows.
                loyaltyRelativeLayout.removeAllViews();
                for (final Object loyaltyItem : eligibleLoyaltyItems) {

                    View v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                    TextView loyaltyItemBlockTextView = (TextView) v.findViewById(android.R.id.text1);
                    loyaltyItemBlockTextView.setPaintFlags(loyaltyItemBlockTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    loyaltyItemBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));

                    // Chooses the row style by exact runtime class, using getClass equality rather
                    // than instanceof.
                    if (loyaltyItem.getClass() == RewardBlock.class) {
                        final RewardBlock rewardBlock = (RewardBlock) loyaltyItem;

                        // Block rows show only the block name, with no count or points.
                        loyaltyItemBlockTextView.setText(rewardBlock.getName());

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        layoutParams.addRule(RelativeLayout.BELOW, loyaltyPreviousView.getId());

                        v.setLayoutParams(layoutParams);
                        v.setId(View.generateViewId());

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // generateLoyaltyItems adds only PASSPORTLOYALTY blocks, so every
                                // block row here passes this check.
                                if (rewardBlock.getRewardBlockType() != null && rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {

                                    // Only an explicit true opens the punch card. A null or false
                                    // flag opens the passport detail with the matching card and
                                    // the full passport list.
                                    if (rewardBlock.getShowPunchCard() != null && rewardBlock.getShowPunchCard() == true) {
                                        Intent i = new Intent(context, PunchCardActivity.class);
                                        i.putExtra("rewardBlock", rewardBlock);
                                        i.putExtra("restaurant", restaurant);
                                        i.putExtra("ticket", currentTicket);
                                        startActivity(i);
                                    } else {
                                        Intent i = new Intent(context, PassportDetailActivity.class);
                                        i.putExtra("rewardBlock", rewardBlock);
                                        i.putExtra("restaurant", restaurant);
                                        i.putExtra("passportCard", getPassportForRewardBlock(rewardBlock));
                                        i.putExtra("currentTicket", currentTicket);
                                        i.putExtra("currentBalance", currentBalance);
                                        ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                        passportCardsList.addAll(passportCards);
                                        i.putExtra("passportCards", passportCardsList);
                                        startActivity(i);
                                    }

                                }

                            }
                        });


                    } else if (loyaltyItem.getClass() == RewardMilestone.class) {
                        // Every milestone in this list has already passed isMilestoneRedeemable,
                        // so the redeem hint is always shown.
                        final RewardMilestone rewardMilestone = (RewardMilestone) loyaltyItem;

                        // Uses the milestone's reward name and item count, for example "Free
                        // Coffee (10 items)".
                        String rewardText = String.format("%s (%d items)", rewardMilestone.getReward().getName(), rewardMilestone.getNumberOfItems());

                        loyaltyItemBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));

                        loyaltyItemBlockTextView.setTypeface(null, Typeface.BOLD);
                        String redeemTextStr = String.format("%nYOU CAN REDEEM THIS REWARD! (CLICK HERE)");

                        SpannableString spannableString = new SpannableString(redeemTextStr); // Creates a new spannable with the same text
                        spannableString.setSpan(new AbsoluteSizeSpan(25), 0, redeemTextStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        loyaltyItemBlockTextView.setText(TextUtils.concat(rewardText, spannableString));

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        loyaltyItemBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));
                        loyaltyItemBlockTextView.setTypeface(null, Typeface.BOLD);

                        layoutParams.addRule(RelativeLayout.BELOW, loyaltyPreviousView.getId());

                        v.setLayoutParams(layoutParams);
                        v.setId(View.generateViewId());

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(context, MilestoneRewardDetailActivity.class);
                                // The card is looked up through the first milestone of the
                                // milestone's reward, which may be a different milestone from this
                                // row when a reward has several.
                                PassportCard passportCard = getPassportForRewardMilestone(rewardMilestone.getReward().getRewardMilestones().get(0));
                                i.putExtra("reward", rewardMilestone.getReward());
                                i.putExtra("restaurant", restaurant);
                                i.putExtra("passportCard", passportCard);
                                i.putExtra("ticket", currentTicket);
                                ArrayList<PassportCard> passportCardsList = new ArrayList<PassportCard>();
                                passportCardsList.addAll(passportCards);
                                i.putExtra("passportCards", passportCardsList);
                                startActivity(i);

                            }
                        });


                    }

                    // Runs for both item types, then makes this row the anchor for the next.
                    loyaltyRelativeLayout.addView(v);

                    loyaltyPreviousView = v;

                }


            }

        }


    }

    /**
     * Loads which connection rewards this user has already completed at the restaurant. The
     * connection rows are then rebuilt from the result.
     */
    private class LongRunningGetUserConnectReward extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            HashMap<String, String> uriVariables = new HashMap<String, String>();
            String baseUrl = getActivity().getResources().getString(R.string.api_url_base);
            String urlPrefix = getActivity().getResources().getString(R.string.api_url_prefix);
            String getRewardUrl = baseUrl + urlPrefix + "/restaurantConnectRewardAPI/getConnectInfoForUserAndRestaurant";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getRewardUrl);
                    uriComponentsBuilder.queryParam("restaurantId", restaurant.getRestaurantId());
            // Unlike the rewards request, userId is added here only when the stored user also has
            // an id.
            if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                Log.i("Rowan", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());
                UserConnectRewardWrapper userConnectRewardWrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), UserConnectRewardWrapper.class, uriVariables);
                if (userConnectRewardWrapper != null) {
                    // The result replaces connectReward, and the wrapper's inner value may itself
                    // be null.
                    connectReward = userConnectRewardWrapper.getUserConnectReward();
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

            // A dialog is created only when a context exists. It is separate from the rewards
            // dialog, because both tasks start together in onResume.
            if (context != null) {
                connectionProgressDialog = new ProgressDialog(context);
                connectionProgressDialog.setMessage("Fetching Connection Details...");

                if (connectionProgressDialog != null) {
                    connectionProgressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (connectionProgressDialog != null) {
                connectionProgressDialog.dismiss();
            }

            // Rebuilt whether or not the request succeeded. After a failure the rows reflect
            // whatever connectReward held before.
            buildUserConnectRewardView();


        }


    }

    /**
     * Called after a connection is recorded. For the three social types it opens the restaurant's
     * page in WebActivity; email opens nothing, and any other value does nothing.
     */
    public void showRewardUserConnection(String mConnection) {
        if (mConnection.equals("facebook")) {
            Intent i = new Intent(context, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("url", "https://" + restaurant.getFacebookURL());
            startActivity(i);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (mConnection.equals("twitter")) {
            Intent i = new Intent(context, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("url", "https://twitter.com/" + restaurant.getTwitterUserName());
            startActivity(i);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (mConnection.equals("instagram")) {
            Intent i = new Intent(context, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("url", "https://instagram.com/" + restaurant.getInstagram());
            startActivity(i);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (mConnection.equals("email")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
    }

    /**
     * Adds rows for email, Facebook, Twitter and Instagram in that fixed order, each only when its
     * active flag is set. A completed row gets no click listener, so it cannot be recorded twice
     * from this screen.
     */
    public void buildUserConnectRewardView() {

        // Cleared because this runs after each connect-info fetch and after each recorded
        // connection.
        earnRelativeLayout.removeAllViews();

        View earnPreviousView = earnSpacerView;

        // The active flags are unboxed as Booleans, and each row chains BELOW the row before it,
        // starting under earnSpacerView.
        if (restaurant.getConnectionEmailActive()) {

            View v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            TextView rewardBlockTextView = (TextView) v.findViewById(android.R.id.text1);

            String rewardBlockText = "";


            rewardBlockTextView.setPaintFlags(rewardBlockTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            rewardBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));

            // A completed email row shows COMPLETED only when the restaurant defines email points.
            // Otherwise its text is empty, but the row is still added and takes space.
            if (connectReward != null && connectReward.getEmailCompleted() != null) {
                if (restaurant.getConnectionEmailPoints() != null) {
                    rewardBlockText = "Join our Email List (COMPLETED)";
                } else {
                    rewardBlockText = "";
                }
            } else {

                // With 50 email points the label reads "Join our Email List (50 Points)"; with
                // none it has no suffix.
                rewardBlockText = "Join our Email List" + (restaurant.getConnectionEmailPoints() != null ? " (" + restaurant.getConnectionEmailPoints() + " Points)" : "");

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                            // Email needs consent first. OK starts the recording task for email,
                            // and the negative button just closes the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Email")
                                    .setMessage("You are about to share your account's email address with this restaurant so they may contact you about news, events and more.  Click OK to continue.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            connectionTask = new RewardUserConnection("email").execute();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.cancel();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            getActivity().startActivity(i);
                        }


                    }
                });
            }

            rewardBlockTextView.setText(rewardBlockText);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.BELOW, earnPreviousView.getId());

            v.setLayoutParams(layoutParams);
            v.setId(View.generateViewId());

            earnRelativeLayout.addView(v);

            // The next active row is placed below this one.
            earnPreviousView = v;

        }

        if (restaurant.getConnectionFacebookActive()) {

            View v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            TextView rewardBlockTextView = (TextView) v.findViewById(android.R.id.text1);

            String rewardBlockText = "";

            rewardBlockTextView.setPaintFlags(rewardBlockTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            rewardBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));

            // Any non-null completion value counts as completed.
            if (connectReward != null && connectReward.getFacebookCompleted() != null) {
                rewardBlockText = "Like us on Facebook (COMPLETED)";
            } else {

                // With 20 points the label reads "Like us on Facebook (20 Points)". A logged-in
                // tap records the connection at once, with no dialog.
                rewardBlockText = "Like us on Facebook" + (restaurant.getConnectionFacebookPoints() != null ? " (" + restaurant.getConnectionFacebookPoints() + " Points)" : "");

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                            connectionTask = new RewardUserConnection("facebook").execute();
                        } else {
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            getActivity().startActivity(i);
                        }
                    }
                });
            }
            rewardBlockTextView.setText(rewardBlockText);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.BELOW, earnPreviousView.getId());

            v.setLayoutParams(layoutParams);
            v.setId(View.generateViewId());

            earnRelativeLayout.addView(v);

            earnPreviousView = v;

        }

        if (restaurant.getConnectionTwitterActive()) {

            View v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            TextView rewardBlockTextView = (TextView) v.findViewById(android.R.id.text1);

            String rewardBlockText = "";

            rewardBlockTextView.setPaintFlags(rewardBlockTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            rewardBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));

            // Same rule as the other rows: a non-null completion value marks the row completed and
            // leaves it untappable.
            if (connectReward != null && connectReward.getTwitterCompleted() != null) {
                rewardBlockText = "Follow on Twitter (COMPLETED)";
            } else {

                // With 15 points the label reads "Follow on Twitter (15 Points)".
                rewardBlockText = "Follow on Twitter" + (restaurant.getConnectionTwitterPoints() != null ? " (" + restaurant.getConnectionTwitterPoints() + " Points)" : "");

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                            connectionTask = new RewardUserConnection("twitter").execute();
                        } else {
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            getActivity().startActivity(i);
                        }
                    }
                });
            }
            rewardBlockTextView.setText(rewardBlockText);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.BELOW, earnPreviousView.getId());

            v.setLayoutParams(layoutParams);
            v.setId(View.generateViewId());

            earnRelativeLayout.addView(v);

            earnPreviousView = v;

        }

        if (restaurant.getConnectionInstagramActive()) {

            View v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            TextView rewardBlockTextView = (TextView) v.findViewById(android.R.id.text1);

            String rewardBlockText = "";

            rewardBlockTextView.setPaintFlags(rewardBlockTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            rewardBlockTextView.setTextColor(getResources().getColor(R.color.success_font_color));

            if (connectReward != null && connectReward.getInstagramCompleted() != null) {
                rewardBlockText = "Follow on Instagram (COMPLETED)";
            } else {

                // With 10 points the label reads "Follow on Instagram (10 Points)".
                rewardBlockText = "Follow on Instagram" + (restaurant.getConnectionInstagramPoints() != null ? " (" + restaurant.getConnectionInstagramPoints() + " Points)" : "");

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                            connectionTask = new RewardUserConnection("instagram").execute();
                        } else {
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            getActivity().startActivity(i);
                        }
                    }
                });
            }
            rewardBlockTextView.setText(rewardBlockText);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.BELOW, earnPreviousView.getId());

            v.setLayoutParams(layoutParams);
            v.setId(View.generateViewId());

            // Instagram is the last row, so earnPreviousView is not advanced afterwards.
            earnRelativeLayout.addView(v);

        }

    }

    /**
     * Records one connection for the current user and restaurant. On success it refreshes rewards
     * and connection rows and then opens the connection's page.
     */
    private class RewardUserConnection extends AsyncTask<Void, Void, Boolean> {

        /**
         * One of email, facebook, twitter or instagram, as passed by the row click handlers. It is
         * sent as connectionType and later picks the page to open.
         */
        String mConnection;

        RewardUserConnection(String connection) {
            mConnection = connection;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> uriVariables = new HashMap<String, String>();
            String baseUrl = getActivity().getResources().getString(R.string.api_url_base);
            String urlPrefix = getActivity().getResources().getString(R.string.api_url_prefix);
            String getRewardUrl = baseUrl + urlPrefix + "/restaurantConnectRewardAPI/rewardConnectionRewardForUserAndRestaurant";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getRewardUrl);
                    uriComponentsBuilder.queryParam("restaurantId", restaurant.getRestaurantId());
                    // The connection type goes to the server as a query parameter next to
                    // restaurantId and, when known, userId.
                    uriComponentsBuilder.queryParam("connectionType", mConnection);
            if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                UserConnectRewardWrapper userConnectRewardWrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), UserConnectRewardWrapper.class, uriVariables);
                if (userConnectRewardWrapper != null) {
                    // The server's updated completion flags replace connectReward, so the rebuilt
                    // row shows COMPLETED.
                    connectReward = userConnectRewardWrapper.getUserConnectReward();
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

            // Built from getActivity rather than context, and it replaces any dialog reference
            // held in connectionProgressDialog.
            connectionProgressDialog = new ProgressDialog(getActivity());
            connectionProgressDialog.setMessage("Connecting...");

            if (connectionProgressDialog != null) {
                connectionProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (connectionProgressDialog != null) {
                connectionProgressDialog.dismiss();
            }

            // On success the order is: refetch rewards, since the balance may have grown; rebuild
            // the connection rows from the new connectReward; then open the page. On failure the
            // dialog simply closes.
            if (success) {
                rewardsTask = new LongRunningGetRewards().execute();

                buildUserConnectRewardView();
                showRewardUserConnection(mConnection);

            }


        }
    }

    /**
     * Picks the balance line. With a logged-in user and a balance of 240 it reads "Rewards
     * Balance: 240 points"; logged in with no balance it is empty; with no user id it reads
     * "Rewards".
     */
    public void showCurrentBalance() {
        String rewardBalanceText;
        if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
            if (currentBalance != null) {
                rewardBalanceText = "Rewards Balance: " + currentBalance.toString() + " points";
            } else {
                rewardBalanceText = "";
            }
        } else {
            rewardBalanceText = "Rewards";
        }
        rewardBalanceTextView.setText(rewardBalanceText);
    }

    /**
     * Redeemable milestones come first, in block name order and then each block's own milestone
     * order, followed by every PASSPORTLOYALTY block. getRewardMilestones must not be null for any
     * block.
     */
    private List<Object> generateLoyaltyItems() {

        List<Object> loyaltyItems = new ArrayList<Object>();

        for (RewardBlock rewardBlock : rewardBlocks) {
            // A milestone is included only when the user's passport for this block has enough
            // items and the milestone's id is not among the redeemed ones.
            if (rewardBlock.getRewardMilestones().size() > 0) {
                for (RewardMilestone rewardMilestone : rewardBlock.getRewardMilestones()) {
                    if (isMilestoneRedeemable(rewardMilestone, rewardBlock)) {
                        loyaltyItems.add(rewardMilestone);
                    }
                }
            }
        }

        // A second pass keeps the passport blocks after all milestones, instead of mixing them
        // with them.
        for (RewardBlock rewardBlock : rewardBlocks) {
            if (rewardBlock.getRewardBlockType() != null && rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                loyaltyItems.add(rewardBlock);
            }
        }

        return loyaltyItems;
    }

    /**
     * Blocks with a null type fall out of both this list and the passport-block part of the
     * loyalty list, although their milestones can still appear as loyalty items.
     */
    private List<RewardBlock> generateEarnPointBlocks() {

        List<RewardBlock> eligiblePointBlocks = new ArrayList<RewardBlock>();

        for (RewardBlock rewardBlock : rewardBlocks) {
            if (rewardBlock.getRewardBlockType() != null && !rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                eligiblePointBlocks.add(rewardBlock);
            }
        }

        return eligiblePointBlocks;
    }

    /**
     * Keeps rewards with a non-null cost above zero and sorts them by cost. Collections.sort is
     * stable, so equal costs keep server order; costs 200, 50, 0 and null give 50, 200.
     */
    private List<Reward> generateEligibleRewards() {

        List<Reward> eligibleRewards = new ArrayList<Reward>();

        for (Reward reward : rewards) {
            if (reward.getPoints() != null && reward.getPoints().intValue() > 0) {
                eligibleRewards.add(reward);
            }
        }

        Collections.sort(eligibleRewards, new Comparator<Reward>() {
            public int compare(Reward o1, Reward o2) {
                return o1.getPoints().compareTo(o2.getPoints());
            }
        });

        return eligibleRewards;
    }

    /**
     * Returns the first card whose block id equals the milestone's block id, or null when none
     * matches. Ids are compared as ints, not as Integer references, and passportCards must be
     * non-null.
     */
    private PassportCard getPassportForRewardMilestone(RewardMilestone rewardMilestone) {
        PassportCard selectedPassportCard = null;

        for (PassportCard passportCard : passportCards) {
            if (passportCard.getRewardBlock().getRewardBlockId().intValue() == rewardMilestone.getRewardBlock().getRewardBlockId().intValue()) {
                selectedPassportCard = passportCard;
                break;
            }
        }

        return selectedPassportCard;

    }

    /**
     * The same first-match lookup, keyed on the block's own id. A null result means the user has
     * no passport for that block.
     */
    private PassportCard getPassportForRewardBlock(RewardBlock rewardBlock) {
        PassportCard selectedPassportCard = null;

        for (PassportCard passportCard : passportCards) {
            if (passportCard.getRewardBlock().getRewardBlockId().intValue() == rewardBlock.getRewardBlockId().intValue()) {
                selectedPassportCard = passportCard;
                break;
            }
        }

        return selectedPassportCard;

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Stores the activity as context and makes the host implement the listener. A host that does
     * not is rejected with a ClassCastException that names it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt a running request. AsyncTask then skips onPostExecute for
        // that task, so no rows are rebuilt after destruction.
        for (AsyncTask task : new AsyncTask[] {rewardsTask, connectRewardTask, connectionTask}) {
            if (task != null) {
                task.cancel(true);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment does not keep it.
        mListener = null;
    }

    // A milestone is redeemable when the passport has enough items and it has not been redeemed yet
    private Boolean isMilestoneRedeemable(RewardMilestone rewardMilestone, RewardBlock rewardBlock) {

        // The passport comes from the block passed in, not from the milestone's own block. With 8
        // items against a 5-item milestone the result is true, unless the milestone's id is in
        // redeemedMilestones.
        Boolean milestoneAvailable = false;
        PassportCard passportCard = getPassportForRewardBlock(rewardBlock);

        if (passportCard != null && passportCard.getNumberOfItems() >= rewardMilestone.getNumberOfItems()) {
            milestoneAvailable = true;
            if (redeemedMilestones != null) {
                for (RewardMilestone redeemedRewardMilestone : redeemedMilestones) {
                    // Ids are compared as ints, and the loop stops at the first redeemed match.
                    if (redeemedRewardMilestone.getRewardMilestoneId().intValue() == rewardMilestone.getRewardMilestoneId().intValue()) {
                        milestoneAvailable = false;
                        break;
                    } else {
                        milestoneAvailable = true;
                    }

                }
            }
        }

        return milestoneAvailable;
    }


}
