/*
 * These Robolectric tests cover MainActivity's My Visits and My Rewards sections, using data
 * served by a backend at localhost:8080. section() builds a fresh activity, picks a menu item and
 * idles the looper. listShown() then waits until the pager is on its list page (item 0) with an
 * adapter set, and lays the list out. card() and text() read views from laid-out holders. Page 1
 * of the pager is the login page and page 2 is the empty page. visitPage chains these helpers to
 * follow a visit card into WebActivity and fetch the page it points at.
 */
package com.jalriren.tableup;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.adapters.RestaurantVisitAdapter;
import com.jalriren.tableup.models.Feedback;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantVisit;
import com.jalriren.tableup.models.wrappers.ActivityWrapper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSectionsTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @Test
    public void theVisitsSectionShowsVisitsThenPointsEarnedAndAVisitOpensItsRestaurant() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // section() first, then listShown(): the fetch is asynchronous, so the cards exist only
        // after the wait and layout.
        MainActivity main = section(R.id.action_visits);
        RecyclerView list = listShown(main);

        assertEquals("two visits, then the two activities that earned points", 4, list.getAdapter().getItemCount());
        // Positions 0 and 1 hold the two visits and positions 2 and 3 hold the activity rows, so
        // card 2 is an activity entry.
        View harborGrill = card(list, 0);
        assertEquals("Harbor Grill", text(harborGrill, R.id.name));
        assertEquals("You Earned 25 Points", text(harborGrill, R.id.balance));
        assertEquals("You earned 25 points.", text(card(list, 2), R.id.activityTextView));

        // A visit card starts RestaurantActivity with the restaurant, visitId and feedback extras
        // that are checked below.
        harborGrill.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Harbor Grill", ((Restaurant) opened.getSerializableExtra("restaurant")).getName());
        assertEquals(7201, opened.getIntExtra("visitId", 0));
        assertEquals("The chowder was great.", ((Feedback) opened.getParcelableExtra("feedback")).getComments());
        // The same intent is pointed at FeedbackActivity so its extras drive that screen, and the
        // score read back from the Feedback extra shows as "Excellent".
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, new Intent(opened).setClass(main, FeedbackActivity.class)).setup().get();
        assertEquals("Excellent", text(feedback.findViewById(android.R.id.content), R.id.experienceScoreTextView));
    }

    @Test
    public void aVisitRowShowsItsLineAgainAfterARestaurantThatHidesItsHost() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Visits for userId 1001, groupId 1, are read straight from the backend with Jackson
        // instead of through the app.
        List<RestaurantVisit> visits = new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/restaurantVisitMobileAPI/getVisitsAndFeedForUser?userId=1001&groupId=1"),
                ActivityWrapper.class).getActivity().getVisits();
        visits.get(0).getRestaurant().setIsHideHostInfo(true);     // Harbor Grill, as a restaurant that hides its host stand
        // as RestaurantVisitListFragment builds it
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(new RestaurantVisitAdapter(new ArrayList<Object>(visits), main));
        AppTestSupport.layOut(list);

        // The holder shown at position 0 is rebound to the visit at position 1, as recycling would
        // do. After a host-hiding restaurant, the balance view must be visible again and show that
        // visit's 10 points.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("You Earned 10 Points", text(row.itemView, R.id.balance));
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.balance).getVisibility());
    }

    @Test
    public void theRewardsSectionShowsCheckInsAndACheckInOpensItsRestaurant() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        MainActivity main = section(R.id.action_rewards);
        RecyclerView list = listShown(main);

        // Two check-ins, with Pie Society second at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View pieSociety = card(list, 1);
        assertEquals("Pie Society", text(pieSociety, R.id.name));
        assertEquals("Balance: 320 Points", text(pieSociety, R.id.balance));
        pieSociety.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Pie Society", ((Restaurant) opened.getSerializableExtra("restaurant")).getName());
    }

    @Test
    public void bothSectionsAskAGuestToLogInAndShowTheEmptyPageWhenThereIsNothing() throws Exception {
        // Signed out, each section lands on pager page 1, and its login button opens
        // LoginActivity.
        for (int section : new int[]{R.id.action_visits, R.id.action_rewards}) {
            MainActivity main = section(section);
            assertEquals("the login page", 1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
            main.findViewById(R.id.loginButton).performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // This account has no visits or rewards, so each section should move to page 2.
        AppTestSupport.signIn("sam@example.com", "tableup2");
        for (int section : new int[]{R.id.action_visits, R.id.action_rewards}) {
            ViewPager pager = (ViewPager) section(section).findViewById(R.id.viewpager);
            // The move happens after the fetch, so it is polled for rather than checked once.
            AppTestSupport.waitUntil(() -> pager.getCurrentItem() == 2);
        }
    }

    @Test
    public void aSectionLeftBeforeItsFetchRunsClosesItsDialogAndFetchesAgainOnReturn() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        CountDownLatch busy = AppTestSupport.holdTasks();   // the app's fetches wait in line
        try {
            MainActivity main = section(R.id.action_visits);
            // The dialog opened when My Visits started fetching is kept so its state can be
            // checked later.
            Dialog visits = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(main).clickMenuItem(R.id.action_rewards);
            shadowOf(getMainLooper()).idle();
            Dialog rewards = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(main).clickMenuItem(R.id.action_visits);
            shadowOf(getMainLooper()).idle();
            // Releasing the latch lets the queued fetches run now that the guest has left the
            // section and come back.
            busy.countDown();

            // The visits fetched again on return fill the list with four items, and neither
            // earlier dialog is still showing.
            assertEquals(4, listShown(main).getAdapter().getItemCount());
            assertFalse(visits.isShowing());
            assertFalse(rewards.isShowing());
        } finally {
            // Counting down an already released latch has no effect; this still releases the
            // fetches if an assertion fails before the release above.
            busy.countDown();
        }
    }

    /** My Visits' card at this position, clicked: the page of the WebActivity it starts, as the backend serves it. */
    static String visitPage(int position) throws Exception {
        MainActivity main = section(R.id.action_visits);
        card(listShown(main), position).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The page is read from the "url" extra, and the stream is closed by try-with-resources.
        try (InputStream page = new URL(web.getStringExtra("url")).openStream()) {
            return new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static MainActivity section(int menuItem) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Waits for the section's list page, and lays the list out. */
    static RecyclerView listShown(MainActivity main) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Both conditions are needed: the pager must be on the list page and the list must have
        // its adapter before it is laid out.
        AppTestSupport.waitUntil(() -> pager.getCurrentItem() == 0 && ((RecyclerView) main.findViewById(R.id.restaurantListCardList)).getAdapter() != null);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.restaurantListCardList);
        // Without layout, findViewHolderForAdapterPosition finds no holders.
        AppTestSupport.layOut(list);
        return list;
    }

    private static View card(RecyclerView list, int position) {
        // Returns null for a position that has not been laid out, so callers use a list from
        // listShown or layOut.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
