/*
 * These Robolectric tests drive MainActivity through its menu and home list, then check the
 * fragment in R.id.container, the action bar title, an opened dialog or the intent the shadow
 * recorded. Each test builds the activity with setup(). Where fragment transactions or dialogs are
 * posted, the test idles the main looper before it checks anything. Fetches that run off the main
 * thread are awaited with AppTestSupport.waitUntil or tasksDone. One test appends to the shared
 * option list, so it removes its option again in a finally block.
 */
package com.jalriren.tableup;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.fragments.HomeFragment;
import com.jalriren.tableup.fragments.RestaurantVisitListFragment;
import com.jalriren.tableup.fragments.RewardListFragment;
import com.jalriren.tableup.models.AppOption;
import com.jalriren.tableup.models.Restaurant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // The profile test depends on this start: before signIn is called, the profile item must
        // open LoginActivity and not ProfileActivity.
        AppTestSupport.startSignedOut();
    }

    @Test
    public void startsAtHomeWithTheAppsOptionsAndSwitchesSections() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the looper's posted tasks lets the fragment transaction commit before
        // R.id.container is queried.
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        ListView options = (ListView) activity.findViewById(R.id.homeListView);
        StringBuilder names = new StringBuilder();
        // Rows that are not AppOption are skipped, so only the three option names end up in the
        // string, each followed by ';'.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            Object item = options.getAdapter().getItem(i);
            if (item instanceof AppOption) {
                names.append(((AppOption) item).getName()).append(';');
            }
        }
        assertEquals("LOYALTY;ORDER ONLINE;DETAILS;", names.toString());

        // clickMenuItem goes through the activity's menu handling, and the idle that follows lets
        // the fragment swap take effect before the title is read.
        shadowOf(activity).clickMenuItem(R.id.action_visits);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof RestaurantVisitListFragment);
        assertEquals("My Visits", activity.getSupportActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.action_rewards);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof RewardListFragment);
        assertEquals("My Rewards", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theMenuOpensLoginOrProfileAndShowsTheHelpPages() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        // getNextStartedActivity removes the intent it returns, so the check after signIn sees
        // only the intent from the second click.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppTestSupport.signIn("alex@example.com", "tableup1");
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        shadowOf(getMainLooper()).idle();
        // The help dialog's content frame holds the ViewPager as its first child.
        ViewPager help = (ViewPager) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, help.getAdapter().getCount());
        // The pager builds its pages only when it is laid out, so findViewById would not find the
        // title before this call.
        AppTestSupport.layOut(help);
        assertEquals("Find a Restaurant", ((TextView) help.findViewById(R.id.helpTitleTextView)).getText().toString());
        help.findViewById(R.id.helpButton).performClick();
        assertEquals("https://helpdesk.example/hc/en-us/categories/202650907-Android-Guest-Apps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theBeerOptionOpensTheBeersOfTheRestaurant() throws Exception {
        // The option list belongs to the ApplicationSettings instance, so this add is seen by any
        // MainActivity built afterwards, which is why the finally block undoes it.
        List<AppOption> options = ApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).getApplicationOptions();
        options.add(new AppOption("FIND BEERS", "What's on tap", AppOption.AppOptionType.AppOptionTypeBrassTap));
        try {
            // DETAILS sits at position 3 (see the last test), so the appended beer option is
            // clicked at position 4.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ListView) main.findViewById(R.id.homeListView)).performItemClick(null, 4, 4);
            // Peeking leaves the intent in place, so the asynchronous start can be polled and then
            // read once with getNextStartedActivity.
            AppTestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent beers = shadowOf(main).getNextStartedActivity();
            assertEquals(FindBeersActivity.class.getName(), beers.getComponent().getClassName());
            assertEquals("Harbor Grill", ((Restaurant) beers.getSerializableExtra("restaurant")).getName());
        } finally {
            // This removes the last element, which is the option added above as long as nothing
            // else was appended.
            options.remove(options.size() - 1);
        }
    }

    @Test
    public void theGuestMayLeaveHomeWhileItFetchesTheRestaurants() throws Exception {
        // setup() carries the activity through create, start and resume, so the DETAILS click
        // happens on a live screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ListView) controller.get().findViewById(R.id.homeListView)).performItemClick(null, 3, 3);   // DETAILS
        AppTestSupport.tasksDone();             // the restaurants are in...
        controller.pause().stop().destroy();    // ...as the guest leaves
        // Results that the finished fetch posted run here, after destroy; none of them may start
        // an activity.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
