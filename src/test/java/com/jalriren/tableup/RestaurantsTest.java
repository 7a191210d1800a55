/*
 * Checks the restaurant list screen and the restaurants endpoint against the stub backend started
 * by the test support. Each test starts signed out, and two tests drive RestaurantListActivity
 * until its RecyclerView has an adapter. One test reads a page of the endpoint directly as JSON.
 * The last test pins the backend's clock to one instant so that the menus open at that hour can be
 * asserted, and tearDown puts a New York system clock back so later tests see the real time.
 */
package com.jalriren.tableup;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.wrappers.RestaurantReturnWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestaurantsTest {

    /**
     * The zone the fixed backend clock is built in and the zone tearDown restores it to.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @After
    public void tearDown() {
        // BackendServer.clock is static, so a fixed clock set in one test would otherwise leak
        // into every later test in the same JVM.
        BackendServer.clock = Clock.system(NEW_YORK);
    }

    @Test
    public void restaurantListShowsOnlyTheAppsGroup() throws Exception {
        RestaurantListActivity activity = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.restaurantListCardList);
        // The adapter is set only once the list has loaded, so its presence is the signal that the
        // backend answered.
        AppTestSupport.waitUntil(() -> list.getAdapter() != null);

        // Children exist only after a layout pass, so getChildCount is 0 until this runs.
        AppTestSupport.layOut(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        // Three names and no extra row: the whole group fits, so no "view more" entry is appended.
        assertEquals("no 'view more' when the whole group is shown", "[Harbor Grill, Pie Society, Union Street Diner]", shown.toString());
    }

    @Test
    public void withLocationGrantedButNoLocationToBeHadTheListStillLoads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RestaurantListActivity activity = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
        // no Google Play services here: their dialog asks for them; the guest cancels it and the location task fails
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Cancelling rather than accepting makes the location lookup fail, which is the path under
        // test.
        ShadowDialog.getLatestDialog().cancel();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.restaurantListCardList);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null);
        // All three restaurants still arrive, sorted by name because there is no location to sort
        // by.
        assertEquals("by name", 3, list.getAdapter().getItemCount());
    }

    @Test
    public void restaurantsPageByOffsetWithTheGroupsTotal() throws Exception {
        // offset=1 skips the first restaurant of the group, and withCount=true asks for the
        // group's total with the page.
        RestaurantReturnWrapper page = new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/mobile/native/restaurants"
                + "?offset=1&reduced=true&waitListOnly=true&groupId=1&withCount=true"), RestaurantReturnWrapper.class);

        assertEquals("[Pie Society, Union Street Diner]", names(page.getRestaurantReturn().getRestaurants()));
        // The total is 3, the whole group, even though the page holds only 2.
        assertEquals(Integer.valueOf(3), page.getRestaurantReturn().getTotalCount());
    }

    @Test
    public void orderOnlineOffersTheMenusOpenAtThisHour() throws Exception {
        // a Saturday afternoon: "All Day" is open, "Weekend Brunch" (Sat/Sun 10:00-14:00) has closed
        BackendServer.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 12, 15, 0, 0, 0, NEW_YORK).toInstant(), NEW_YORK);
        AppTestSupport.signIn("alex@example.com", "tableup1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView options = (ListView) activity.findViewById(R.id.homeListView);
        // Position and id are both 2 because row 0 is the list header.
        options.performItemClick(null, 2, 2); // ORDER ONLINE, below the header

        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseDiningOptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Harbor Grill", ((Restaurant) next.getSerializableExtra("restaurant")).getName());
        // posMenus holds every menu of the restaurant, while availablePOSMenus keeps only those
        // open at the backend's fixed 15:00.
        assertEquals("[All Day, Weekend Brunch]", menuNames((List<POSMenu>) next.getSerializableExtra("posMenus")));
        assertEquals("[All Day]", menuNames((List<POSMenu>) next.getSerializableExtra("availablePOSMenus")));
    }

    /**
     * Joins the names in list order into "[a, b]" form so a whole page can be compared in one
     * assertEquals.
     */
    private static String names(List<Restaurant> restaurants) {
        List<String> names = new ArrayList<>();
        for (Restaurant restaurant : restaurants) {
            names.add(restaurant.getName());
        }
        return names.toString();
    }

    /**
     * The same "[a, b]" join as names, for menus.
     */
    private static String menuNames(List<POSMenu> menus) {
        List<String> names = new ArrayList<>();
        for (POSMenu menu : menus) {
            names.add(menu.getName());
        }
        return names.toString();
    }
}
