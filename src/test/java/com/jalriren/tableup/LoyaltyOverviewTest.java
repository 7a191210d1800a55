/*
 * Robolectric tests of the loyalty screens: the per-restaurant overview opened from home, the
 * earn-points screen, the restaurant's Rewards tab and LoyaltyActivity's expandable groups. Each
 * test builds a screen from the Intent its caller would send and waits on a visible change, such
 * as a button turning visible, an adapter arriving or a balance label. It then follows clicks to
 * the Intent started next. Rewards are also checked by reading the backend directly over HTTP at
 * API, so an earned point shows in the stored balance and not just on screen. Some tests hold
 * background tasks with a latch to act mid-fetch, and group loyalty is switched off again in
 * finally.
 */
package com.jalriren.tableup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.fragments.RestaurantRewardsFragment;
import com.jalriren.tableup.models.LoyaltyOption;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.wrappers.RewardWrapper;
import com.jalriren.tableup.models.wrappers.UserConnectRewardWrapper;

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
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3 and 9 of the loyalty flow: the overview, the restaurant's rewards tab, earning points, LoyaltyActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyOverviewTest {

    /**
     * Base URL for the direct backend reads these tests make.
     */
    private static final String API = "http://localhost:8080/tableup";

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @Test
    public void theOverviewShowsOffersBalanceBlocksAndOpensTheCurrentCheck() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // The request is made only for its effect, and the stream is closed unread; the check
        // later asserted has getTicketId 9001, not the 1042 in this query.
        new URL(API + "/ticketMobileAPI/getTicketByTicketId?userId=1001&ticketId=1042").openStream().close();   // Alex joins check 1042
        RestaurantLoyaltyActivity activity = Robolectric.buildActivity(RestaurantLoyaltyActivity.class, fromHome()).setup().get();
        Button viewCheck = (Button) activity.findViewById(R.id.viewCheckButton);
        // The button turning visible is taken as the end of loading for the whole overview.
        AppTestSupport.waitUntil(() -> viewCheck.getVisibility() == View.VISIBLE);
        assertEquals("Harbor Grill", ((TextView) activity.findViewById(R.id.restaurantNameTextView)).getText().toString());

        ListView list = (ListView) activity.findViewById(R.id.loyaltyListView);
        // names skips header rows: the click on position 2 labelled the balance implies one
        // header, so string index 1, You Have 320 Points, is list position 2.
        assertEquals("[You Have 1 Offer, You Have 320 Points, Earn Points, Harbor Passport]", names(list));
        assertEquals("View My Check", viewCheck.getText().toString());
        viewCheck.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckDetailActivity.class.getName(), next.getComponent().getClassName());
        // The check's Intent also carries the guest's offers, one of them, matching the You Have 1
        // Offer row.
        assertEquals(Integer.valueOf(9001), ((Ticket) next.getSerializableExtra("ticket")).getTicketId());
        assertEquals(1, ((List<?>) next.getSerializableExtra("userOffers")).size());

        list.performItemClick(null, 2, 2);   // the balance
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardsActivity.class.getName(), next.getComponent().getClassName());
        // The balance row passes 320 on as currentBalance; the 0 is only the fallback if the extra
        // is missing.
        assertEquals(320, next.getIntExtra("currentBalance", 0));
    }

    @Test
    public void aFailedRewardsRequestIsShownOnTheOverview() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        Restaurant unknown = AppTestSupport.restaurant(101);
        // Restaurant id 999 is unknown to the backend, so the rewards request fails and its alert
        // becomes the latest one.
        unknown.setRestaurantId(999);                               // a restaurant the backend does not know
        Robolectric.buildActivity(RestaurantLoyaltyActivity.class, new Intent(RuntimeEnvironment.getApplication(), RestaurantLoyaltyActivity.class)
                .putExtra("restaurant", unknown)).setup();
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        assertEquals("There was a problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aGuestWithoutLoginIsSentToLogInFromTheOverview() throws Exception {
        RestaurantLoyaltyActivity activity = Robolectric.buildActivity(RestaurantLoyaltyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RestaurantLoyaltyActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101))).setup().get();
        Button viewCheck = (Button) activity.findViewById(R.id.viewCheckButton);
        // Even signed out, the overview finishes loading and the View My Check button turns
        // visible.
        AppTestSupport.waitUntil(() -> viewCheck.getVisibility() == View.VISIBLE);
        ListView list = (ListView) activity.findViewById(R.id.loyaltyListView);
        // Without a user, the offer and balance rows give way to one login row at string index 0,
        // which is list position 1.
        assertEquals("[Login to see your points, Earn Points, Harbor Passport]", names(list));

        list.performItemClick(null, 1, 1);
        // Login is started for a result rather than as a plain activity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theGroupOverviewEarnsTheGroupsConnectionPointsOnce() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Group loyalty is a shared setting, so it is switched off again in finally for later
        // tests.
        ApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).setIsGroupLoyalty(true);
        try {
            RestaurantLoyaltyActivity overview = Robolectric.buildActivity(RestaurantLoyaltyActivity.class, fromHome()).setup().get();
            AppTestSupport.waitUntil(() -> overview.findViewById(R.id.viewCheckButton).getVisibility() == View.VISIBLE);
            ListView list = (ListView) overview.findViewById(R.id.loyaltyListView);
            // With group loyalty on, two more block rows follow the restaurant's own, and Earn
            // Points stays at list position 3.
            assertEquals("[You Have 1 Offer, You Have 320 Points, Earn Points, Harbor Passport, Pizza Punch Card, Slice Passport]", names(list));
            list.performItemClick(null, 3, 3);
            Intent earn = shadowOf(overview).getNextStartedActivity();
            assertEquals(EarnPointsActivity.class.getName(), earn.getComponent().getClassName());

            EarnPointsActivity activity = Robolectric.buildActivity(EarnPointsActivity.class, earn).setup().get();
            ListView rows = (ListView) activity.findViewById(R.id.earnPointsListView);
            AppTestSupport.waitUntil(() -> rows.getAdapter() != null);
            assertEquals("[Spend Rewards, Happy Hour Points, emailActive, facebookActive, instagramActive]", names(rows));
            // Position 5 is instagramActive, string index 4; the wait is for the started activity,
            // after which the balance is read directly.
            rows.performItemClick(null, 5, 5);
            AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals("https://instagram.com/harborhospitality", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
            assertEquals(330, balance(102));
            // The group's connect-info record must show the Instagram step completed, proving the
            // backend stored it and not only the screen.
            assertNotNull(new ObjectMapper().readValue(new URL(API + "/restaurantGroupConnectRewardAPI/getConnectInfoForUserAndRestaurantGroup"
                    + "?restaurantGroupId=1&userId=1001"), UserConnectRewardWrapper.class).getUserConnectReward().getInstagramCompleted());
        } finally {
            ApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).setIsGroupLoyalty(false);
        }
    }

    @Test
    public void aRestaurantsConnectionIsRewardedOnce() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // An empty list of eligible point blocks leaves only the two connection rows.
        ArrayList<Object> blocks = new ArrayList<>();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EarnPointsActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("eligiblePointBlocks", blocks);
        EarnPointsActivity activity = Robolectric.buildActivity(EarnPointsActivity.class, start).setup().get();
        ListView rows = (ListView) activity.findViewById(R.id.earnPointsListView);
        AppTestSupport.waitUntil(() -> rows.getAdapter() != null);
        assertEquals("[emailActive, facebookActive]", names(rows));

        rows.performItemClick(null, 2, 2);
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://www.facebook.com/harborgrill.example", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // The same row is clicked again; a second reward would push the balance past 330.
        rows.performItemClick(null, 2, 2);   // rewarded once: the row is done, nothing is sent again
        assertEquals(330, balance(101));
    }

    @Test
    public void theRestaurantsRewardsTabShowsItsRowsOnceAndOpensThem() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // as RestaurantAdapter's location option starts it, with the guest's current check
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101))
                .putExtra("currentTicketReturn", CheckDetailTest.check("1001", 9001));
        // The check from CheckDetailTest.check goes in as currentTicketReturn, so the tab has a
        // current ticket, 9001, for the milestone detail asserted later.
        ActivityController<RestaurantActivity> controller = Robolectric.buildActivity(RestaurantActivity.class, start).setup();
        RestaurantActivity activity = controller.get();
        // Tab index 3 is Rewards, and the pager is moved straight to it.
        assertEquals("Rewards", activity.getSupportActionBar().getTabAt(3).getText().toString());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // The fragment is found by type once attached, and its balance label reading 320 points
        // marks all rewards data as shown.
        AppTestSupport.waitUntil(() -> rewardsTab(activity) != null && rewardsTab(activity).getView() != null
                && "Rewards Balance: 320 points".equals(((TextView) rewardsTab(activity).getView().findViewById(R.id.rewardBalanceTextView)).getText().toString()));
        View tab = rewardsTab(activity).getView();
        RelativeLayout earnRows = (RelativeLayout) tab.findViewById(R.id.earnPointsRelativeLayout);
        assertEquals(2, earnRows.getChildCount());

        // Dialogs shown so far are counted, so only those from the reload, past this index, are
        // checked below.
        int shown = ShadowDialog.getShownDialogs().size();
        // A pause and resume reloads the tab; the earn-point rows must not be added again, so the
        // count must stay 2.
        controller.pause().resume();
        AppTestSupport.waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown       // the reload's dialogs are shown and gone
                && ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()).stream().noneMatch(Dialog::isShowing));
        assertEquals("the earn-point rows once, after a resume too", 2, earnRows.getChildCount());
        // The first earn-point row opens CheckInActivity.
        earnRows.getChildAt(0).performClick();
        assertEquals(CheckInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((RelativeLayout) tab.findViewById(R.id.earnRelativeLayout)).getChildAt(1).performClick();   // like us on Facebook
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://www.facebook.com/harborgrill.example", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // connectNewCheckButton opens JoinCheckActivity, and checkHistoryButton passes the guest's
        // one passport card to the history.
        tab.findViewById(R.id.connectNewCheckButton).performClick();
        assertEquals(JoinCheckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tab.findViewById(R.id.checkHistoryButton).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(1, ((List<?>) history.getSerializableExtra("passportCards")).size());
        RelativeLayout loyaltyRows = (RelativeLayout) tab.findViewById(R.id.loyaltyRelativeLayout);
        // A milestone row starts with the reward's name and item count; tapping it opens its
        // detail with that reward and ticket 9001.
        assertTrue(((TextView) loyaltyRows.getChildAt(0)).getText().toString().startsWith("Free Dessert (3 items)"));
        loyaltyRows.getChildAt(0).performClick();
        Intent milestone = shadowOf(activity).getNextStartedActivity();
        assertEquals(MilestoneRewardDetailActivity.class.getName(), milestone.getComponent().getClassName());
        assertEquals("Free Dessert", ((com.jalriren.tableup.models.Reward) milestone.getSerializableExtra("reward")).getName());
        assertEquals(Integer.valueOf(9001), ((Ticket) milestone.getSerializableExtra("ticket")).getTicketId());
    }

    @Test
    public void theRewardsTabSendsAGuestToLogInAndGoesOnAfterIt() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
        ActivityController<RestaurantActivity> controller = Robolectric.buildActivity(RestaurantActivity.class, start).setup();
        RestaurantActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // Signed out, the tab's rewardLayout settles at two children and the balance label reads
        // just Rewards.
        AppTestSupport.waitUntil(() -> rewardsTab(activity) != null && rewardsTab(activity).getView() != null
                && ((RelativeLayout) rewardsTab(activity).getView().findViewById(R.id.rewardLayout)).getChildCount() == 2);
        TextView balance = (TextView) rewardsTab(activity).getView().findViewById(R.id.rewardBalanceTextView);
        assertEquals("Rewards", balance.getText().toString());
        // Joining a check while signed out starts LoginActivity instead.
        rewardsTab(activity).getView().findViewById(R.id.connectNewCheckButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppTestSupport.signIn("alex@example.com", "tableup1");
        // The balance view was found before the sign-in, so the resume must refresh that same
        // view.
        controller.pause().resume();   // back from logging in: the tab goes on with the guest's rewards
        AppTestSupport.waitUntil(() -> "Rewards Balance: 320 points".equals(balance.getText().toString()));
    }

    @Test
    public void theRewardsTabFetchesOnTheRotatedScreenAndTheGuestMayLeaveDuringAFetch() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
        ActivityController<RestaurantActivity> controller = Robolectric.buildActivity(RestaurantActivity.class, start).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3);
        AppTestSupport.waitUntil(() -> rewardsTab(controller.get()) != null && rewardsTab(controller.get()).getView() != null
                && ((RelativeLayout) rewardsTab(controller.get()).getView().findViewById(R.id.rewardLayout)).getChildCount() == 2);

        // Counting first lets the search below skip dialogs from the first load.
        int shown = ShadowDialog.getShownDialogs().size();
        // The latch from holdTasks keeps background work waiting until it is counted down, so the
        // fetch is still running when the new screen is checked.
        CountDownLatch go = AppTestSupport.holdTasks();
        controller.recreate();   // the device is rotated: the retained tab fetches again, with its dialog on the new screen
        // Picks the Fetching Restaurant Details progress dialog among those shown after the
        // recreate; findFirst().get() throws if none was shown.
        Dialog fetching = ShadowDialog.getShownDialogs().stream().skip(shown).filter(d -> d instanceof ProgressDialog
                && "Fetching Restaurant Details...".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))).findFirst().get();
        // The dialog's context must wrap the new activity, not the one the recreate destroyed.
        assertSame(controller.get(), ((ContextWrapper) fetching.getContext()).getBaseContext());

        go.countDown();
        AppTestSupport.tasksDone();              // the answers are in...
        controller.pause().stop().destroy();     // ...as the guest leaves the screen
        // Idling runs whatever the finished tasks posted to the main thread after destroy; the
        // test passes if nothing throws.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void checkHistoryOpensBeforeTheRewardsCameAndAnEmailRowWithoutPointsShows() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        Restaurant restaurant = AppTestSupport.restaurant(101);
        restaurant.setConnectionEmailPoints(null);   // joining its email list earns no points
        RestaurantActivity activity = Robolectric.buildActivity(RestaurantActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurant", restaurant)).setup().get();
        // Held from here, so the tab opens with its rewards still unfetched.
        CountDownLatch go = AppTestSupport.holdTasks();
        try {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
            shadowOf(getMainLooper()).idle();
            rewardsTab(activity).getView().findViewById(R.id.checkHistoryButton).performClick();   // the rewards are still on their way
            Intent history = shadowOf(activity).getNextStartedActivity();
            assertEquals(CheckHistoryActivity.class.getName(), history.getComponent().getClassName());
            // With no rewards yet the history still gets a passport card list, an empty one.
            assertEquals(0, ((List<?>) history.getSerializableExtra("passportCards")).size());
        } finally {
            // Counted down in finally so that a failure above cannot leave tasks held for the wait
            // below or for later tests.
            go.countDown();
        }
        RelativeLayout earnRows = (RelativeLayout) rewardsTab(activity).getView().findViewById(R.id.earnRelativeLayout);
        // With null email points the email row still shows, as a plain TextView reading Join our
        // Email List.
        AppTestSupport.waitUntil(() -> earnRows.getChildAt(0) instanceof TextView);
        assertEquals("Join our Email List", ((TextView) earnRows.getChildAt(0)).getText().toString());
    }

    @Test
    public void loyaltyActivitysGroupsExpandAndTheFirstShowsItsOffers() throws Exception {
        // Built with no Intent and no signed-in user.
        LoyaltyActivity activity = Robolectric.buildActivity(LoyaltyActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandible_listview);
        AppTestSupport.layOut(list);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());

        // Clicking a group header toggles it: this click expands group 0, OFFERS, and the same
        // click further down collapses it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals("OFFERS", ((TextView) list.getChildAt(0).findViewById(R.id.rowParentText)).getText().toString());
        // The OFFERS child is itself an ExpandableListView of offers, built by getChildView with
        // no view to reuse.
        ExpandableListView offers = (ExpandableListView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Summer BOGO", offers.getExpandableListAdapter().getGroup(0));
        assertEquals("50% Dessert", offers.getExpandableListAdapter().getGroup(1));
        View detail = offers.getExpandableListAdapter().getChildView(0, 0, true, null, offers);
        // The offer detail text ends with a space after the offer name, kept in the expected
        // value.
        assertEquals("Summer BOGO ", ((TextView) detail.findViewById(R.id.rowThirdText)).getText().toString());
        assertEquals("no detail for the second offer", 0, offers.getExpandableListAdapter().getChildrenCount(1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(list.isGroupExpanded(0));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue("POINTS opens, with nothing in it", list.isGroupExpanded(1));
        // POINTS expands even though it has zero children.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
    }

    /** Home's LOYALTY option: the screen it starts. */
    private static Intent fromHome() throws Exception {
        // Row 1 of home is the LOYALTY option; the activity may start after background work, so
        // the test waits until one is queued before taking it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.homeListView)).performItemClick(null, 1, 1);
        AppTestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns the first RestaurantRewardsFragment in the support fragment manager, or null until
     * the pager has created the Rewards tab, which is why callers check for null in their waits.
     */
    private static RestaurantRewardsFragment rewardsTab(RestaurantActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RestaurantRewardsFragment) {
                return (RestaurantRewardsFragment) f;
            }
        }
        return null;
    }

    /** The rows of a list below its header: option, block or connection names. */
    static String names(ListView list) {
        // Starts past the header views; LoyaltyOption and RewardBlock items show their names, and
        // anything else its String.valueOf text, so connection rows read as raw values like
        // emailActive.
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(item instanceof LoyaltyOption ? ((LoyaltyOption) item).getName()
                    : item instanceof RewardBlock ? ((RewardBlock) item).getName() : String.valueOf(item));
        }
        return names.toString();
    }

    /** The user's balance as the app reads it (getRewardsAndRewardBlocks). */
    static int balance(int restaurantId) throws Exception {
        // Fixed to user 1001, the signed-in test account; the restaurant id picks which balance is
        // read.
        return new ObjectMapper().readValue(new URL(API + "/restaurantRewardAPI/getRewardsAndRewardBlocks?restaurantId=" + restaurantId
                + "&userId=1001"), RewardWrapper.class).getRewardWrapper().getCurrentBalance();
    }
}
