/*
 * Drives the loyalty card screens against the backend, with reward blocks, cards and checks
 * obtained through RedemptionTest helpers. The screens include punch, passport, group passport,
 * passport detail, milestone, spend-block and check-in. Several tests first change backend state
 * by opening an API URL directly, for example to claim dishes or redeem a passport reward. They
 * then check how a screen shows that state after loading or a refresh. The screens update
 * asynchronously, so the tests wait on label text, visibility or adapters. The text and rows
 * helpers turn views and adapters into strings to compare.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.models.ClaimedPassportItem;
import com.jalriren.tableup.models.ClaimedPassportItemGroup;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardDetailWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-8 of the loyalty flow: punch cards, passport cards, spend-block and points-block details. */
@RunWith(RobolectricTestRunner.class)
public class PunchCardAndPassportTest {

    /**
     * Base of the backend API, which tests call directly to change its state around the screens.
     */
    private static final String API = "http://localhost:8080/tableup";

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @Test
    public void aCompletePunchCardIsClaimedAtTheCounterOnceThenStartsAgain() throws Exception {
        AppTestSupport.signIn("sam@example.com", "tableup2");   // 5 of 5 pizzas
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PunchCardActivity.class)
                .putExtra("rewardBlock", RedemptionTest.block(RedemptionTest.rewards(102), 604)).putExtra("restaurant", AppTestSupport.restaurant(102));
        PunchCardActivity activity = Robolectric.buildActivity(PunchCardActivity.class, start).setup().get();
        TextView left = (TextView) activity.findViewById(R.id.orderLeftTextView);
        // The finished text appears only once the card has loaded, so the test waits for it.
        AppTestSupport.waitUntil(() -> "You Finished! Tap below to redeem".equals(left.getText().toString()));
        Button redeem = (Button) activity.findViewById(R.id.redeemButton);
        assertEquals("Free Pizza", redeem.getText().toString());
        // All five punch slots are shown for the full card.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.punch5Layout).getVisibility());

        RedemptionTest.confirm(redeem);
        AppTestSupport.waitUntil(() -> "you need: 5 punches".equals(left.getText().toString()));   // the claimed card is fetched again
    }

    @Test
    public void aPunchCardCompletedOnACheckOffersItsRewardOnRefresh() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");   // 3 of 5 pizzas
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PunchCardActivity.class)
                .putExtra("rewardBlock", RedemptionTest.block(RedemptionTest.rewards(102), 604)).putExtra("restaurant", AppTestSupport.restaurant(102));
        ActivityController<PunchCardActivity> controller = Robolectric.buildActivity(PunchCardActivity.class, start).setup();
        PunchCardActivity activity = controller.get();
        // Alex still needs 2 punches, so there is no redeem button.
        AppTestSupport.waitUntil(() -> "you need: 2 punches".equals(text(activity, R.id.orderLeftTextView)));
        assertEquals(View.GONE, activity.findViewById(R.id.redeemButton).getVisibility());

        // back from logging in: the check lookup and the card load run together, and no progress dialog is left up
        controller.pause();
        // Delivers a login result with request code 1 and RESULT_OK between pause and resume, the
        // order in which a returning activity reports back.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        controller.resume();
        // Waits until every dialog shown so far has closed, so no progress dialog is left up.
        AppTestSupport.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // Joins check 7461 so its items can be claimed for the card.
        RedemptionTest.join(7461);                                  // the two pizzas of check 216 are claimed for the card
        // Each claim names a check item and its menu item for block 604.
        for (String item : new String[] {"ti-7461-1&menuItemId=720", "ti-7461-2&menuItemId=721"}) {
            new URL(API + "/userPassportCardMobileAPI/claimMenuItem?userId=1001&rewardBlockId=604&ticketItemId=" + item).openStream().close();
        }
        // The refresh reloads the card, which now has its two missing punches.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppTestSupport.waitUntil(() -> "You Finished! Tap below to redeem".equals(text(activity, R.id.orderLeftTextView)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.redeemButton).getVisibility());
    }

    @Test
    public void aFailedCardRequestShowsNoAlertOnceTheGuestHasLeft() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        RewardBlock gone = RedemptionTest.block(RedemptionTest.rewards(101), 603);
        gone.setRewardBlockId(699);                                 // a card the backend does not know
        // The same check runs for both card screens.
        for (Class<? extends Activity> screen : Arrays.asList(PassportCardActivity.class, PunchCardActivity.class)) {
            Activity card = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("rewardBlock", gone))
                    .create().start().resume().get();                // (setup() would let the answer in before Back)
            // Right after resume, the latest dialog is the loading progress dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            card.finish();                                          // Back, before the answer
            // Once the failed request has ended, its progress dialog closes, but a finished screen
            // must show no answer dialog.
            AppTestSupport.waitUntil(() -> !progress.isShowing());
            assertFalse(screen.getSimpleName(), AppTestSupport.answerShown());
        }
    }

    @Test
    public void afterLogOffTheCardScreensOpenWithoutTheGuestsCard() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        RewardDetailWrapper rewards = RedemptionTest.rewards(101);
        User.getCurrentUser(RuntimeEnvironment.getApplication()).logOff(RuntimeEnvironment.getApplication());   // as Profile's Log Off does
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PassportCardActivity.class)
                .putExtra("rewardBlock", RedemptionTest.block(rewards, 603)).putExtra("restaurant", AppTestSupport.restaurant(101));
        // With no guest, every dish of card 603 is listed as still to try.
        ListView items = (ListView) Robolectric.buildActivity(PassportCardActivity.class, start).setup().get().findViewById(R.id.passportItemListView);
        AppTestSupport.waitUntil(() -> items.getAdapter() != null);
        assertEquals("[item Clam Chowder, item Harbor Burger, item Lobster Roll]", rows(items.getAdapter()));
        // The group card screen is opened with the same extras; the test only needs its dialog to
        // close.
        Robolectric.buildActivity(GroupPassportCardActivity.class, new Intent(start).setClass(RuntimeEnvironment.getApplication(), GroupPassportCardActivity.class)).setup().get();
        AppTestSupport.waitUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        PunchCardActivity punch = Robolectric.buildActivity(PunchCardActivity.class, new Intent(start).setClass(RuntimeEnvironment.getApplication(), PunchCardActivity.class)).setup().get();
        // The punch card shows all three punches as still needed.
        AppTestSupport.waitUntil(() -> "you need: 3 punches".equals(text(punch, R.id.orderLeftTextView)));
    }

    @Test
    public void aPunchCardWaitingForItsResetStartsAgain() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Redeeming the reward directly on the backend leaves Alex's card 603 waiting for a reset.
        new URL(API + "/restaurantRewardMobileAPI/redeemPassportRewardForUser?rewardId=453&rewardMilestoneId=651&userId=1001").openStream().close();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PunchCardActivity.class)
                .putExtra("rewardBlock", RedemptionTest.block(RedemptionTest.rewards(101), 603)).putExtra("restaurant", AppTestSupport.restaurant(101));
        PunchCardActivity activity = Robolectric.buildActivity(PunchCardActivity.class, start).setup().get();
        View reset = activity.findViewById(R.id.resetPassportButton);
        AppTestSupport.waitUntil(() -> reset.getVisibility() == View.VISIBLE);
        reset.performClick();
        // Accepts the confirmation that the reset button raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> "you need: 3 punches".equals(text(activity, R.id.orderLeftTextView)));
        // After the reset the card needs 3 punches again and the reset button is hidden.
        assertEquals(View.GONE, reset.getVisibility());
    }

    @Test
    public void theCurrentCheckIsHandedOnToRedeemAMilestoneOnIt() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Joins check 9003 so the overview has a current check to show and hand on.
        RedemptionTest.join(9003);
        RestaurantLoyaltyActivity overview = Robolectric.buildActivity(RestaurantLoyaltyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RestaurantLoyaltyActivity.class).putExtra("restaurant", AppTestSupport.restaurant(102))).setup().get();
        // The View Check button appears once the current check is known.
        AppTestSupport.waitUntil(() -> overview.findViewById(R.id.viewCheckButton).getVisibility() == View.VISIBLE);
        ListView list = (ListView) overview.findViewById(R.id.loyaltyListView);
        assertEquals("[You Have 1 Offer, You Have 320 Points, Pizza Punch Card, Slice Passport]", LoyaltyOverviewTest.names(list));
        // Row 3 starts a screen that carries check 9003.
        list.performItemClick(null, 3, 3);
        assertEquals(Integer.valueOf(9003), ((Ticket) shadowOf(overview).getNextStartedActivity().getSerializableExtra("ticket")).getTicketId());
        // Row 4 opens the passport detail.
        list.performItemClick(null, 4, 4);
        PassportDetailActivity passport = Robolectric.buildActivity(PassportDetailActivity.class, shadowOf(overview).getNextStartedActivity()).setup().get();
        ((ListView) passport.findViewById(R.id.rewardMilestonesListView)).performItemClick(null, 0, 0);
        // Choosing the first milestone hands the same check on again.
        Intent next = shadowOf(passport).getNextStartedActivity();
        assertEquals(Integer.valueOf(9003), ((Ticket) next.getSerializableExtra("ticket")).getTicketId());

        MilestoneRewardDetailActivity activity = Robolectric.buildActivity(MilestoneRewardDetailActivity.class, next).setup().get();
        RedemptionTest.confirm(activity.findViewById(R.id.submitButton));
        // The success block appears once the milestone has been redeemed on the check.
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.successBlock).getVisibility() == View.VISIBLE);
        // Joining the check again shows the reward item that was added to it.
        assertEquals("Free Garlic Knots", RedemptionTest.join(9003).getRewardItems().get(0).getName());
    }

    @Test
    public void aCompletedPassportCardIsResetToItsUnclaimedDishes() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Redeeming the reward directly on the backend leaves card 603 complete.
        new URL(API + "/restaurantRewardMobileAPI/redeemPassportRewardForUser?rewardId=453&rewardMilestoneId=651&userId=1001").openStream().close();
        RewardDetailWrapper rewards = RedemptionTest.rewards(101);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PassportDetailActivity.class).putExtra("rewardBlock", RedemptionTest.block(rewards, 603))
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("passportCard", RedemptionTest.card(rewards, 603))
                .putExtra("currentBalance", 320).putExtra("passportCards", new ArrayList<>(rewards.getPassportCards()));
        PassportDetailActivity detail = Robolectric.buildActivity(PassportDetailActivity.class, start).setup().get();
        // The header counts the three claimed dishes.
        assertEquals("My Current Total: 3", ((TextView) detail.findViewById(R.id.itemsHeader)).getText().toString());
        // View Card starts PassportCardActivity, whose intent is read next.
        detail.findViewById(R.id.viewCardButton).performClick();

        PassportCardActivity card = Robolectric.buildActivity(PassportCardActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView items = (ListView) card.findViewById(R.id.passportItemListView);
        View reset = card.findViewById(R.id.resetPassportButton);
        // Waits for both the rows and the reset button before reading either.
        AppTestSupport.waitUntil(() -> items.getAdapter() != null && reset.getVisibility() == View.VISIBLE);
        assertEquals("[claimed Clam Chowder, claimed Harbor Burger, claimed Lobster Roll]", rows(items.getAdapter()));

        reset.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start Again?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the first row is an unclaimed item, which shows the reset has been applied.
        AppTestSupport.waitUntil(() -> rows(items.getAdapter()).startsWith("[item"));
        assertEquals("[item Clam Chowder, item Harbor Burger, item Lobster Roll]", rows(items.getAdapter()));
        // An emptied card offers no second reset.
        assertEquals("no second reset of an emptied card", View.GONE, reset.getVisibility());
        // The backend count of claimed items on card 603 is back to 0.
        assertEquals(Integer.valueOf(0), RedemptionTest.card(RedemptionTest.rewards(101), 603).getNumberOfItems());
    }

    @Test
    public void theGroupPassportCardShowsTheClaims() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        RewardDetailWrapper rewards = RedemptionTest.rewards(102);
        GroupPassportCardActivity group = Robolectric.buildActivity(GroupPassportCardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GroupPassportCardActivity.class).putExtra("rewardBlock", RedemptionTest.block(rewards, 604))).setup().get();
        ListView claims = (ListView) group.findViewById(R.id.groupPassportItemListView);
        AppTestSupport.waitUntil(() -> claims.getAdapter() != null);
        // Group card 604 lists both of its claims.
        assertEquals("[claimed Build Your Own Pizza, claimed Garlic Knots]", rows(claims.getAdapter()));
    }

    @Test
    public void aSpendBlockSharesTheCheckPointsAmongItsGuests() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        Ticket check = RedemptionTest.join(9001);
        RewardBlock spend = null;
        // Keeps the last SPENDLOYALTY block on the check, and spend stays null if there is none.
        for (RewardBlock block : check.getRewardBlocks()) {
            if ("SPENDLOYALTY".equals(block.getRewardBlockType())) {
                spend = block;
            }
        }
        // as RewardBlockListAdapter (CheckDetailActivity) starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SpendBlockDetailActivity.class)
                .putExtra("rewardBlock", spend).putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("ticket", check);
        SpendBlockDetailActivity activity = Robolectric.buildActivity(SpendBlockDetailActivity.class, start).setup().get();
        // One guest on a $29.00 subtotal holds all 29 points.
        assertEquals("29", text(activity, R.id.pointTotalValueTextView));
        assertEquals("$29.00", text(activity, R.id.checkSubTotalValueTextView));
        assertEquals("Currently: 29 points", text(activity, R.id.sharedPointTextView));

        // Sam joining check 9001 on the backend gives two guests to share the points.
        new URL(API + "/ticketMobileAPI/getTicketByTicketId?userId=1002&ticketId=9001").openStream().close();   // Sam joins too
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // 29 points over two guests is 14.5, shown as 15, which is each guest's 50% share.
        AppTestSupport.waitUntil(() -> "Currently: 15 points".equals(text(activity, R.id.sharedPointTextView)));
        assertEquals("50%", text(activity, R.id.percentTextView));

        // Sam, who was never on the closed check 987, cannot refresh it
        Intent closed = new Intent(start).putExtra("ticket", RedemptionTest.join(9002));
        AppTestSupport.signIn("sam@example.com", "tableup2");
        SpendBlockDetailActivity other = Robolectric.buildActivity(SpendBlockDetailActivity.class, closed).setup().get();
        shadowOf(other).clickMenuItem(R.id.action_refresh);
        // The refusal is read through RedemptionTest.problem.
        assertEquals("Check 987 is closed and its points were given already.", RedemptionTest.problem());
    }

    @Test
    public void aPointsBlocksDetailShowsItsHoursAndASpendBlocksSendsAGuestToLogIn() throws Exception {
        // No guest is signed in here, because setUp signed out and this test does not sign in.
        RewardDetailWrapper rewards = RedemptionTest.rewards(101);
        // as RestaurantRewardsFragment's earn-point rows start it
        Intent happyHour = new Intent(RuntimeEnvironment.getApplication(), CheckInActivity.class).putExtra("rewardBlock", RedemptionTest.block(rewards, 601))
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("currentBalance", 0).putExtra("passportCards", new ArrayList<>());
        CheckInActivity points = Robolectric.buildActivity(CheckInActivity.class, happyHour).setup().get();
        assertEquals("Happy Hour Points", text(points, R.id.rewardNameTextView));
        assertEquals("(0 points)", text(points, R.id.rewardPointsTextView));
        // Block 601's hours and weekdays are shown.
        assertEquals("3:00 PM - 6:00 PM", text(points, R.id.checkInTimeTextView));
        assertEquals("Monday, Tuesday, Wednesday, Thursday, Friday", text(points, R.id.checkInDayTextView));
        // A points block has no button to connect a check.
        assertEquals(View.GONE, points.findViewById(R.id.connectNewCheckButton).getVisibility());

        CheckInActivity spend = Robolectric.buildActivity(CheckInActivity.class, new Intent(happyHour)
                .putExtra("rewardBlock", RedemptionTest.block(rewards, 602))).setup().get();
        // Block 602 is a spend block and is shown with its multiplier.
        assertEquals("(1.0x points)", text(spend, R.id.rewardPointsTextView));
        spend.findViewById(R.id.connectNewCheckButton).performClick();
        // With no guest signed in, connecting a check asks the guest to log in.
        assertEquals("You must be logged in to continue.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A card's rows: claimed items and groups, and the items still to try. */
    private static String rows(ListAdapter adapter) {
        // A null adapter gives [] because the loop never runs.
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Claimed items and groups are labelled claimed and unclaimed menu items item; any
            // other row falls back to String.valueOf.
            rows.add(row instanceof ClaimedPassportItem ? "claimed " + ((ClaimedPassportItem) row).getMenuItem().getName()
                    : row instanceof ClaimedPassportItemGroup ? "claimed " + ((ClaimedPassportItemGroup) row).getMenuItemGroup().getName()
                    : row instanceof CGMenuItem ? "item " + ((CGMenuItem) row).getName() : String.valueOf(row));
        }
        // List.toString gives the bracketed, comma-separated form that the assertions compare.
        return rows.toString();
    }
}
