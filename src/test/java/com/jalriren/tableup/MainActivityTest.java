package com.jalriren.tableup;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.fragments.HomeFragment;
import com.jalriren.tableup.fragments.RestaurantVisitListFragment;
import com.jalriren.tableup.fragments.RewardListFragment;
import com.jalriren.tableup.models.AppOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @Test
    public void startsAtHomeWithTheAppsOptionsAndSwitchesSections() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        ListView options = (ListView) activity.findViewById(R.id.homeListView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            Object item = options.getAdapter().getItem(i);
            if (item instanceof AppOption) {
                names.append(((AppOption) item).getName()).append(';');
            }
        }
        assertEquals("LOYALTY;ORDER ONLINE;DETAILS;", names.toString());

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
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppTestSupport.signIn("alex@example.com", "tableup1");
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        shadowOf(getMainLooper()).idle();
        ViewPager help = (ViewPager) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, help.getAdapter().getCount());
        AppTestSupport.layOut(help);
        assertEquals("Find a Restaurant", ((TextView) help.findViewById(R.id.helpTitleTextView)).getText().toString());
        help.findViewById(R.id.helpButton).performClick();
        assertEquals("https://helpdesk.example/hc/en-us/categories/202650907-Android-Guest-Apps", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
