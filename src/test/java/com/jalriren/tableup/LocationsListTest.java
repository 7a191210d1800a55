/*
 * Robolectric tests of the locations list, the restaurant cards a guest reaches from home or from
 * a VISIT US option. Two tests open it from row 3 of the home list with the skip-locations setting
 * off, and restore it to true in finally. One denies location permission; the other grants it
 * where Google Play services are absent. Both expect the list in name order without distances. The
 * last test drives RestaurantAdapter directly to check taps on restaurants without a wait-list
 * state, and the rebinding of a reused row.
 */
package com.jalriren.tableup;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.RestaurantAdapter;
import com.jalriren.tableup.fragments.RestaurantListFragment;
import com.jalriren.tableup.models.AppOption;
import com.jalriren.tableup.models.Restaurant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationsListTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    /**
     * Lays out the RecyclerView first so that its children exist, then reads the name of each
     * attached row; only rows laid out on screen are read.
     */
    private static String names(RecyclerView list) {
        AppTestSupport.layOut(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return shown.toString();
    }

    @Test
    public void theLocationsListLoadsWithoutALocationWhenItIsDeniedAndRefreshes() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationSettings.getInstance(home).setIsSkipLocationsScreen(false);
        try {
            ((ListView) home.findViewById(R.id.homeListView)).performItemClick(null, 3, 3); // DETAILS
            // Idling lets the fragment transaction started by row 3 (DETAILS) run, so the fragment
            // can be found by its tag.
            shadowOf(getMainLooper()).idle();
            Fragment fragment = home.getFragmentManager().findFragmentByTag("RestaurantListFragment");
            // The fragment first asks for location permission, which Robolectric records as a
            // started activity with ACTION_REQUEST_PERMISSIONS.
            Intent asked = shadowOf(home).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
            ((RestaurantListFragment) fragment).onRequestPermissionsResult(123,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

            // Both permissions were denied in the result handed straight to the fragment, so the
            // list is fetched with no location; the adapter appears once it arrives.
            RecyclerView list = (RecyclerView) home.findViewById(R.id.restaurantListCardList);
            AppTestSupport.waitUntil(() -> list.getAdapter() != null);
            assertEquals("by name, no distance", "[Harbor Grill, Pie Society, Union Street Diner]", names(list));

            // pull to refresh: the list is fetched again
            RecyclerView.Adapter first = list.getAdapter();
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.activity_main_swipe_refresh_layout);
            // SwipeRefreshLayout offers no public way to fire its listener, so the private
            // mListener field is read by reflection and called as a pull would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // Turning the spinner on first lets the test check that the reload turns it off.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // A new adapter object is the sign the list was fetched again; the same instance would
            // mean no reload.
            AppTestSupport.waitUntil(() -> list.getAdapter() != first);
            assertNotSame(first, list.getAdapter());
            assertFalse(swipe.isRefreshing());

            // Child 1 is the second name, Pie Society, and tapping it opens RestaurantActivity
            // with that restaurant.
            list.getChildAt(1).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("Pie Society", ((Restaurant) next.getSerializableExtra("restaurant")).getName());
        } finally {
            // Restored in finally so that a failed assertion cannot leave the setting off for
            // other tests.
            ApplicationSettings.getInstance(home).setIsSkipLocationsScreen(true);
        }
    }

    @Test
    public void theLocationsListLoadsByNameWhenLocationIsGrantedButNoneCanBeHad() throws Exception {
        // Granting both permissions up front means no permission request, so the fragment goes
        // straight to asking for a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationSettings.getInstance(home).setIsSkipLocationsScreen(false);
        try {
            ((ListView) home.findViewById(R.id.homeListView)).performItemClick(null, 3, 3); // DETAILS
            // no Google Play services here: their dialog asks for them; the guest cancels it and the location task fails
            AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            ShadowDialog.getLatestDialog().cancel();
            RecyclerView list = (RecyclerView) home.findViewById(R.id.restaurantListCardList);
            AppTestSupport.waitUntil(() -> list.getAdapter() != null);
            // A failed location lookup must give the same name order as the denied case.
            assertEquals("by name, no distance", "[Harbor Grill, Pie Society, Union Street Diner]", names(list));
        } finally {
            ApplicationSettings.getInstance(home).setIsSkipLocationsScreen(true);
        }
    }

    @Test
    public void visitUsRowsShowOpenWaitsAndTapsWithoutAReservationsPageOrOpenStateGoToTheWaitList() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two copies of restaurant 102 are changed separately: one gets an ordering URL, the other
        // a null open state.
        Restaurant ordering = AppTestSupport.restaurant(102);       // an ordering page, no reservations page
        ordering.setExternalOrderingURL("order.piesociety.example");
        Restaurant noOpenState = AppTestSupport.restaurant(102);
        noOpenState.setIsOpen(null);
        // as RestaurantListFragment builds it for a VISIT US option
        RecyclerView list = new RecyclerView(home);
        list.setLayoutManager(new LinearLayoutManager(home));
        // Adapter positions 0 to 3 hold restaurant 103, restaurant 101, the ordering copy and the
        // copy without an open state.
        list.setAdapter(new RestaurantAdapter(new ArrayList<>(Arrays.asList(AppTestSupport.restaurant(103), AppTestSupport.restaurant(101), ordering, noOpenState)),
                null, false, false, null, new AppOption("VISIT US", "", AppOption.AppOptionType.AppOptionTypeVisitUs), home));
        AppTestSupport.layOut(list);

        // Position 2 has an ordering page but no reservations page, and its tap shows the
        // Currently No Wait alert.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("Currently No Wait", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A null open state makes the tap show The Kitchen is Closed alert.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("The Kitchen is Closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the closed diner's row, scrolled on to the open Harbor Grill, shows its wait again
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Rebinding row 0's holder to position 1 imitates recycling: a row that hid kitchen times
        // for a closed restaurant must show them again for an open one.
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.kitchenTimes).getVisibility());
    }
}
