/*
 * Drives the reward screens under Robolectric and checks their effects by reading state back from
 * the HTTP API at API with plain Jackson reads. Each test builds an activity from an Intent that
 * carries the extras the calling screen would put. It then taps submit and accepts the
 * confirmation through confirm. Next it either waits for the success block to show or reads the
 * error alert through problem. The helpers rewards, reward, block and card find rewards, reward
 * blocks and passport cards by id in a fresh RewardDetailWrapper, and join reads a ticket the same
 * way. Every query passes userId=1001 directly.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.adapters.GroupRewardMilestoneListAdapter;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardDetailWrapper;
import com.jalriren.tableup.models.wrappers.RewardWrapper;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-5 of the loyalty flow: rewards and their redemption, milestone rewards. */
@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {

    /**
     * Base URL for join and rewards, which call the API through ObjectMapper rather than through
     * the app's screens.
     */
    private static final String API = "http://localhost:8080/tableup";

    @Before
    public void setUp() throws Exception {
        // Each test starts signed out and then signs in, so every redemption here runs under the
        // same login.
        AppTestSupport.startSignedOut();
        AppTestSupport.signIn("alex@example.com", "tableup1");
        User.getCurrentUser(RuntimeEnvironment.getApplication()).setCurrentTicket(null);   // no order left by another test's screens
    }

    @Test
    public void aRewardIsRedeemedForPointsAndAStaleBalanceGetsTheBackendsMessage() throws Exception {
        // as RewardBlockListAdapter starts it: restaurant and balance
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RewardsActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(102)).putExtra("currentBalance", Integer.valueOf(320));
        // setup() takes the activity through create, start and resume, so its reward list begins
        // loading here.
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class, start).setup().get();
        ListView list = (ListView) rewards.findViewById(R.id.rewardsListView);
        // Reading item 2 needs the adapter, so the test holds here until the list has one.
        AppTestSupport.waitUntil(() -> list.getAdapter() != null);
        assertEquals("Pie Society T-Shirt", ((Reward) list.getAdapter().getItem(2)).getName());
        // Position and id are both 2, and the row view may be null. The click starts
        // RewardDetailActivity, whose intent is taken off the queue next.
        list.performItemClick(null, 2, 2);
        Intent detail = shadowOf(rewards).getNextStartedActivity();

        // The balance goes from the 320 passed in to 120, so the T-shirt costs 200 points, which
        // matches the message asserted below.
        RewardDetailActivity activity = redeem(detail);
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.successBlock).getVisibility() == View.VISIBLE);
        assertEquals(120, LoyaltyOverviewTest.balance(102));

        // The replayed intent still carries the old balance, so the screen lets the guest submit.
        // Only the refusal tells them otherwise, and the balance stays at 120.
        redeem(detail);   // again from the list, which still shows 320 points
        assertEquals("Pie Society T-Shirt needs 200 points; you have 120.", problem());
        assertEquals(120, LoyaltyOverviewTest.balance(102));
    }

    @Test
    public void aCounterRewardIsClaimedWithoutACheck() throws Exception {
        // The reward is taken from a live fetch, so the intent carries the API's own object for id
        // 7402.
        Reward soda = reward(102, 7402);
        // A null ticket attaches no check. The redemption still succeeds, and the asserted 290 is
        // 30 below the 320 the intent reports.
        RewardDetailActivity activity = redeem(detailIntent(102, soda, null));
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.successBlock).getVisibility() == View.VISIBLE);
        assertEquals(290, LoyaltyOverviewTest.balance(102));
    }

    @Test
    public void aPosRewardGoesOnTheConnectedCheckButNotOnAClosedOne() throws Exception {
        // join reads ticket 9001 from the API, so the reward goes on that check.
        Ticket open = join(9001);
        RewardDetailActivity activity = redeem(detailIntent(101, reward(101, 451), open));
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.successBlock).getVisibility() == View.VISIBLE);
        // Reading the ticket again after the redemption shows the reward as its first reward item.
        assertEquals("Free Appetizer", join(9001).getRewardItems().get(0).getName());
        // At restaurant 101 the balance ends 100 below the 320 passed in.
        assertEquals(220, LoyaltyOverviewTest.balance(101));

        // Ticket 9002 is read the same way, and its refusal is read back through problem.
        redeem(detailIntent(101, reward(101, 451), join(9002)));
        assertEquals("This check is closed: a reward can no longer be put on it.", problem());
    }

    @Test
    public void aPassportMilestoneIsRedeemedOnce() throws Exception {
        // PassportDetailActivity as RestaurantRewardsFragment starts it, then its milestone row
        RewardDetailWrapper rewards = rewards(101);
        // Block 603 is paired with the first passport card in the same wrapper.
        RewardBlock passport = block(rewards, 603);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PassportDetailActivity.class).putExtra("rewardBlock", passport)
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("passportCard", rewards.getPassportCards().get(0))
                .putExtra("currentBalance", 320).putExtra("passportCards", new ArrayList<>(rewards.getPassportCards()));
        PassportDetailActivity detail = Robolectric.buildActivity(PassportDetailActivity.class, start).setup().get();
        ((ListView) detail.findViewById(R.id.rewardMilestonesListView)).performItemClick(null, 0, 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MilestoneRewardDetailActivity.class.getName(), next.getComponent().getClassName());
        // All of the wrapper's cards go into the start intent, yet the milestone screen receives
        // exactly one in passportCards.
        assertEquals(1, ((List<?>) next.getSerializableExtra("passportCards")).size());

        MilestoneRewardDetailActivity activity = Robolectric.buildActivity(MilestoneRewardDetailActivity.class, next).setup().get();
        confirm(activity.findViewById(R.id.submitButton));
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.successBlock).getVisibility() == View.VISIBLE);
        // A fresh fetch after the success lists milestone 651 as the first redeemed milestone.
        assertEquals(Integer.valueOf(651), rewards(101).getRedeemedMilestones().get(0).getRewardMilestoneId());

        // A second screen built from the same intent tries again and must get the already-redeemed
        // message.
        MilestoneRewardDetailActivity again = Robolectric.buildActivity(MilestoneRewardDetailActivity.class, next).setup().get();
        confirm(again.findViewById(R.id.submitButton));
        assertEquals("You have redeemed Free Dessert for this card already.", problem());
    }

    @Test
    public void aMilestoneForTheCheckOpensTheChecksWithTheGuestsCards() throws Exception {
        RewardDetailWrapper rewards = rewards(102);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PassportDetailActivity.class).putExtra("rewardBlock", block(rewards, 7421))
                .putExtra("restaurant", AppTestSupport.restaurant(102)).putExtra("passportCard", card(rewards, 7421))
                .putExtra("currentBalance", 320).putExtra("passportCards", new ArrayList<>(rewards.getPassportCards()));
        PassportDetailActivity detail = Robolectric.buildActivity(PassportDetailActivity.class, start).setup().get();
        ((ListView) detail.findViewById(R.id.rewardMilestonesListView)).performItemClick(null, 0, 0);
        MilestoneRewardDetailActivity activity = Robolectric.buildActivity(MilestoneRewardDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.viewCheckButton).performClick();
        Intent checks = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckHistoryActivity.class.getName(), checks.getComponent().getClassName());
        // The check-history screen gets two cards, unlike the single card the milestone screen
        // received in the previous test.
        assertEquals(2, ((List<?>) checks.getSerializableExtra("passportCards")).size());
    }

    @Test
    public void aGroupMilestoneIsRedeemedAndAnIncompleteOneIsNotOffered() throws Exception {
        // as a group milestone row would start it: milestone, its reward, the guest's card
        RewardDetailWrapper rewards = rewards(102);
        RewardMilestone knots = block(rewards, 7421).getRewardMilestones().get(0);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupMilestoneRewardDetailActivity.class)
                .putExtra("rewardMilestone", knots).putExtra("reward", knots.getReward()).putExtra("passportCard", card(rewards, 7421));
        GroupMilestoneRewardDetailActivity activity = Robolectric.buildActivity(GroupMilestoneRewardDetailActivity.class, start).setup().get();
        confirm(activity.findViewById(R.id.submitButton));
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.successBlock).getVisibility() == View.VISIBLE);
        // The message names what this checks: a fresh fetch shows the card's item count back at
        // zero.
        assertEquals("the card starts again", Integer.valueOf(0), card(rewards(102), 7421).getNumberOfItems());

        RewardMilestone pizza = block(rewards, 604).getRewardMilestones().get(0);   // 3 of 5 pizzas
        // new Intent(start) copies the extras, and the three putExtra calls replace them, so only
        // the milestone, reward and card change.
        GroupMilestoneRewardDetailActivity short1 = Robolectric.buildActivity(GroupMilestoneRewardDetailActivity.class, new Intent(start)
                .putExtra("rewardMilestone", pizza).putExtra("reward", pizza.getReward()).putExtra("passportCard", card(rewards, 604))).setup().get();
        // An incomplete milestone hides the submit button rather than letting a tap fail.
        assertEquals(View.GONE, short1.findViewById(R.id.submitButton).getVisibility());
    }

    @Test
    public void aRecycledGroupMilestoneRowIsBoldOnlyWhenItCanBeRedeemed() throws Exception {
        RewardDetailWrapper rewards = rewards(102);
        GroupRewardMilestoneListAdapter adapter = new GroupRewardMilestoneListAdapter(RuntimeEnvironment.getApplication(), R.layout.group_reward_list_item,
                Arrays.asList(block(rewards, 7421).getRewardMilestones().get(0), block(rewards, 604).getRewardMilestones().get(0)),
                rewards.getRedeemedMilestones(), card(rewards, 604));     // 3 pizzas: the 2-item milestone is earned, the 5-item one not yet
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Row 0 is built fresh and then handed back as convertView for row 1. Any bold style set
        // for the earned milestone must be cleared on reuse.
        View row = adapter.getView(0, null, list);
        Typeface name = ((TextView) adapter.getView(1, row, list).findViewById(R.id.rewardNameTextView)).getTypeface();
        // A null typeface also counts as not bold.
        assertFalse(name != null && name.getStyle() == Typeface.BOLD);
    }

    /**
     * Returns right after confirming. Callers wait for the success block or call problem
     * themselves.
     */
    private static RewardDetailActivity redeem(Intent detail) {
        RewardDetailActivity activity = Robolectric.buildActivity(RewardDetailActivity.class, detail).setup().get();
        confirm(activity.findViewById(R.id.submitButton));
        return activity;
    }

    /** Taps the button and confirms the "Redeem Reward" dialog it opens. */
    static void confirm(View button) {
        button.performClick();
        // Checking the title keeps the wrong dialog from being confirmed if the click opened
        // something else.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Redeem Reward", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the "There was a problem" alert and returns its message. */
    static String problem() throws Exception {
        // ProgressDialog is an AlertDialog, so the loading dialog also counts as the latest alert.
        // The condition skips it until the error alert shows.
        AppTestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && "There was a problem".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The points and description are copied out of the reward. The empty card list means no
     * passport card applies.
     */
    private static Intent detailIntent(int restaurantId, Reward reward, Ticket ticket) throws Exception {
        // as RewardsActivity starts it
        return new Intent(RuntimeEnvironment.getApplication(), RewardDetailActivity.class).putExtra("reward", reward)
                .putExtra("restaurant", AppTestSupport.restaurant(restaurantId)).putExtra("ticket", ticket)
                .putExtra("rewardPoints", reward.getPoints()).putExtra("rewardDescription", reward.getDescription())
                .putExtra("currentBalance", 320).putExtra("passportCards", new ArrayList<PassportCard>());
    }

    /** Alex on the check, as JoinCheckActivity joins it. */
    static Ticket join(int ticketId) throws Exception {
        // Each call is a fresh read of the check, so calling it after a redemption shows the
        // changed ticket.
        return new ObjectMapper().readValue(new URL(API + "/ticketMobileAPI/getTicketByTicketId?userId=1001&ticketId=" + ticketId),
                TicketReturnWrapper.class).getTicketReturn().getTicket();
    }

    /**
     * Each call fetches a new wrapper. Tests call it again after redeeming to see the updated
     * milestones and cards.
     */
    static RewardDetailWrapper rewards(int restaurantId) throws Exception {
        return new ObjectMapper().readValue(new URL(API + "/restaurantRewardAPI/getRewardsAndRewardBlocks?restaurantId=" + restaurantId
                + "&showItems=false&userId=1001"), RewardWrapper.class).getRewardWrapper();
    }

    /**
     * Linear search by id over a fresh fetch. A missing id fails the test with an AssertionError.
     */
    private static Reward reward(int restaurantId, int rewardId) throws Exception {
        for (Reward reward : rewards(restaurantId).getRewards()) {
            if (reward.getRewardId() == rewardId) {
                return reward;
            }
        }
        throw new AssertionError("no reward " + rewardId);
    }

    static RewardBlock block(RewardDetailWrapper rewards, int blockId) {
        for (RewardBlock block : rewards.getRewardBlocks()) {
            if (block.getRewardBlockId() == blockId) {
                return block;
            }
        }
        throw new AssertionError("no block " + blockId);
    }

    /**
     * Matches on the card's block id. It returns null when no card matches, unlike block and
     * reward, which throw.
     */
    static PassportCard card(RewardDetailWrapper rewards, int blockId) {
        for (PassportCard card : rewards.getPassportCards()) {
            if (card.getRewardBlock().getRewardBlockId() == blockId) {
                return card;
            }
        }
        return null;
    }
}
