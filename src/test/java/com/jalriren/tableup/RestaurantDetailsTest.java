/*
 * Exercises RestaurantActivity's Menus, Social and Info tabs under Robolectric. Each test reaches
 * the screen either from Home or from an intent carrying a restaurant. Tests tap list rows and
 * views, then inspect the intents queued on the activity and the latest alert dialog. Later tests
 * rebuild the screen after recreate and after a full stop with only a saved Bundle. They check
 * that lists and dialogs belong to the new instance and that the restaurant and visit survive. One
 * test destroys the screen while its fetches are held, and the last opens WebActivity directly.
 * Settings switched on in a test are switched off in finally.
 */
package com.jalriren.tableup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.Feedback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestaurantDetailsTest {

    @Before
    public void setUp() {
        // Every test starts signed out; those that need a login sign in partway through.
        AppTestSupport.startSignedOut();
    }

    /** RestaurantActivity as Home's DETAILS and the locations list start it. */
    private static RestaurantActivity details(int restaurantId) throws Exception {
        // Builds the screen the way the calling screens do, with only the restaurant extra.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(restaurantId));
        RestaurantActivity activity = Robolectric.buildActivity(RestaurantActivity.class, start).setup().get();
        // Idling the main looper runs posted work, such as fragment transactions, before the
        // caller looks up views.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void showTab(RestaurantActivity activity, int position) {
        // Selects by position; the tests use 2 to reach the Info views such as directions and
        // phone.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(position));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Relies on each item's toString, so the expected strings depend on the adapter's item type.
     */
    private static List<String> entries(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i).toString());
        }
        return shown;
    }

    @Test
    public void homesDetailsOpensTheGroupsRestaurantWithItsTabs() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.homeListView)).performItemClick(null, 3, 3); // DETAILS, below the header
        // The start may come after background work, so the test waits until an intent is queued
        // before taking it.
        AppTestSupport.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());

        RestaurantActivity activity = Robolectric.buildActivity(RestaurantActivity.class, next).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Harbor Grill", bar.getTitle().toString());
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        // containsAll ignores tab order and any extra tabs.
        assertTrue(tabs.toString(), tabs.containsAll(java.util.Arrays.asList("Menus", "Social", "Info")));
    }

    @Test
    public void theMenusTabOpensAMenusPageAndFindBeersWhenItIsOn() throws Exception {
        RestaurantActivity activity = details(101);
        ListView menus = (ListView) activity.findViewById(R.id.menuListView);
        AppTestSupport.waitUntil(() -> menus.getAdapter() != null);
        assertEquals("[Dinner Menu, Wine List]", entries(menus).toString());
        // Row 1 is Wine List; its link arrives as the started intent's data.
        menus.performItemClick(null, 1, 1);
        assertEquals("http://wine.harborgrill.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // The setting is applied before a new screen is built. The finally block switches it off
        // so later tests see it off.
        ApplicationSettings.getInstance(activity).setIsFindBeers(true);
        try {
            RestaurantActivity withBeers = details(101);
            ListView list = (ListView) withBeers.findViewById(R.id.menuListView);
            AppTestSupport.waitUntil(() -> list.getAdapter() != null);
            // Find Beers comes first and pushes the menus down by one.
            assertEquals("[Find Beers, Dinner Menu, Wine List]", entries(list).toString());
            list.performItemClick(null, 0, 0);
            Intent next = shadowOf(withBeers).getNextStartedActivity();
            assertEquals(FindBeersActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("Harbor Grill", ((com.jalriren.tableup.models.Restaurant) next.getSerializableExtra("restaurant")).getName());
        } finally {
            ApplicationSettings.getInstance(activity).setIsFindBeers(false);
        }
    }

    @Test
    public void theSocialTabsEntriesOpenTheirPagesAndScreens() throws Exception {
        RestaurantActivity activity = details(101);
        ListView connect = (ListView) activity.findViewById(R.id.connectListView);
        assertEquals("[Leave Feedback, Facebook, Twitter, Instagram, Add Your Preferences, Link My Gift Cards]", entries(connect).toString());

        // Row 2, Twitter, opens WebActivity with a url extra rather than a view intent.
        connect.performItemClick(null, 2, 2);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://twitter.com/harborgrill", page.getStringExtra("url"));
        connect.performItemClick(null, 0, 0);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // without a login, gift cards are refused with a note
        connect.performItemClick(null, 5, 5);
        // Signed out, row 5 starts nothing and shows the Login dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theInfoTabCallsAfterThePermissionIsGranted() throws Exception {
        RestaurantActivity activity = details(101);
        // Tab 2 is Info.
        showTab(activity, 2);
        activity.findViewById(R.id.directionsTextView).performClick();
        // Uri.decode undoes the encoding of the address's spaces before comparing.
        assertEquals("http://maps.google.co.in/maps?q=100 Atlantic Ave Boston MA 02110",
                android.net.Uri.decode(shadowOf(activity).getNextStartedActivity().getDataString()));
        activity.findViewById(R.id.websiteTextView).performClick();
        assertEquals("http://www.harborgrill.example", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // denied: no call
        activity.findViewById(R.id.phoneNumberTextView).performClick();
        // Asking for a permission starts the system request through an intent. It is taken off the
        // queue here, so the later null check sees only what the result causes.
        shadowOf(activity).getNextStartedActivity(); // the permission question
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Answering denied must start no call.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // granted: the call is placed (an activity asks one question at a time)
        activity = details(101);
        showTab(activity, 2);
        activity.findViewById(R.id.phoneNumberTextView).performClick();
        shadowOf(activity).getNextStartedActivity();
        asked = shadowOf(activity).getLastRequestedPermission();
        // Both the application-level grant and the granted result are set, so the call goes
        // through whichever one the screen checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel URI holds digits only.
        assertEquals("tel:6175550100", call.getDataString());
    }

    @Test
    public void theInfoTabsFeedbackGoesOnAfterTheLoginAndEventsWhenOn() throws Exception {
        // Find Events is switched on only for this test; the finally block switches it off again.
        ApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).setFindEvents(true);
        try {
            RestaurantActivity activity = details(101);
            showTab(activity, 2);
            activity.findViewById(R.id.findEventsButton).performClick();
            assertEquals(FindEventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            activity.findViewById(R.id.leaveFeedbackButton).performClick();
            // Signed out, Leave Feedback first asks for a login.
            Intent login = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            AppTestSupport.signIn("alex@example.com", "tableup1");
            // Returning RESULT_OK for the login moves on to FeedbackActivity without a second tap.
            shadowOf(activity).receiveResult(login, android.app.Activity.RESULT_OK, null);
            Intent feedback = shadowOf(activity).getNextStartedActivity();
            assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
            assertEquals("Harbor Grill", ((com.jalriren.tableup.models.Restaurant) feedback.getSerializableExtra("restaurant")).getName());

            // the feedback is sent: the tab says so
            shadowOf(activity).receiveResult(feedback, android.app.Activity.RESULT_OK, new Intent().putExtra("result", true));
            // A result extra of true from FeedbackActivity makes the tab show this dialog.
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Feedback Submitted", shadowOf(done).getTitle().toString());
        } finally {
            ApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).setFindEvents(false);
        }
    }

    @Test
    public void afterARotationTheTabsListsAndDialogsBelongToTheNewScreen() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
        // Tab 1 is selected first, so Menus, Social and Info are all in place before the rebuild.
        ActivityController<RestaurantActivity> controller = Robolectric.buildActivity(RestaurantActivity.class, start).setup();
        showTab(controller.get(), 1);   // Menus, Social and Info are up
        // recreate destroys and rebuilds the activity, as a rotation does.
        RestaurantActivity turned = controller.recreate().get();
        shadowOf(getMainLooper()).idle();

        ListView menus = (ListView) turned.findViewById(R.id.menuListView);
        AppTestSupport.waitUntil(() -> menus.getAdapter() != null);
        // assertSame on the adapter contexts shows the lists were built for the new screen and not
        // kept from the destroyed one.
        assertSame(turned, ((ArrayAdapter<?>) menus.getAdapter()).getContext());
        ListView connect = (ListView) turned.findViewById(R.id.connectListView);
        assertSame(turned, ((ArrayAdapter<?>) connect.getAdapter()).getContext());
        connect.performItemClick(null, 5, 5);   // Link My Gift Cards, signed out
        // The Login dialog must hang off the new screen, or it would be shown on a destroyed
        // window.
        assertSame(turned, owner(ShadowAlertDialog.getLatestAlertDialog()));

        AppTestSupport.signIn("alex@example.com", "tableup1");
        turned.findViewById(R.id.leaveFeedbackButton).performClick();
        // Now signed in, the tap queues the next screen's intent, which is answered at once with
        // success.
        shadowOf(turned).receiveResult(shadowOf(turned).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().putExtra("result", true));
        assertEquals("Feedback Submitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertSame(turned, owner(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /**
     * Peels ContextWrapper layers until an Activity is reached. If it meets a context that is
     * neither, the cast throws ClassCastException.
     */
    private static android.app.Activity owner(android.app.Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof android.app.Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (android.app.Activity) context;
    }

    @Test
    public void theTabsComeBackWithTheirRestaurantAndVisitAfterTheAppWasStopped() throws Exception {
        // Along with the restaurant, the start intent carries visit 7201 and an empty Feedback
        // object read from JSON.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("visitId", 7201).putExtra("feedback", new ObjectMapper().readValue("{}", Feedback.class));
        ActivityController<RestaurantActivity> controller = Robolectric.buildActivity(RestaurantActivity.class, start).setup();
        showTab(controller.get(), 1);
        Bundle saved = new Bundle();
        // After saving state and destroying, only the Bundle is left to rebuild from.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // the system builds the screen and its fragments again from the saved state alone
        RestaurantActivity again = Robolectric.buildActivity(RestaurantActivity.class, start).setup(saved).get();

        ListView menus = (ListView) again.findViewById(R.id.menuListView);
        AppTestSupport.waitUntil(() -> menus.getAdapter() != null);
        assertEquals("[Dinner Menu, Wine List]", entries(menus).toString());
        assertEquals("[Leave Feedback, Facebook, Twitter, Instagram, Add Your Preferences, Link My Gift Cards]",
                entries((ListView) again.findViewById(R.id.connectListView)).toString());
        assertEquals("Directions to 100 Atlantic Ave", ((TextView) again.findViewById(R.id.directionsTextView)).getText().toString());
        // With the feedback extra the button reads Feedback Completed, yet a tap still passes
        // visit 7201 on.
        assertEquals("Feedback Completed", ((TextView) again.findViewById(R.id.leaveFeedbackButton)).getText().toString());
        again.findViewById(R.id.leaveFeedbackButton).performClick();
        assertEquals(7201, shadowOf(again).getNextStartedActivity().getIntExtra("visitId", 0));
    }

    @Test
    public void closingTheScreenBeforeItsMenusAreFetchedClosesTheirDialog() throws Exception {
        // holdTasks returns the latch that releases the held work. The countDown in finally runs
        // even if an assertion fails, so later tests are not blocked.
        CountDownLatch busy = AppTestSupport.holdTasks();   // the app's fetches wait in line
        try {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
            ActivityController<RestaurantActivity> controller = Robolectric.buildActivity(RestaurantActivity.class, start).setup();
            shadowOf(getMainLooper()).idle();
            android.app.Dialog loading = ShadowAlertDialog.getLatestAlertDialog();
            // While fetches are held, the loading dialog is up.
            assertEquals("Loading...", shadowOf((android.app.ProgressDialog) loading).getMessage().toString());
            // The screen is destroyed first and the fetches are released afterwards. The dialog
            // must still end up closed after its screen is gone.
            controller.pause().stop().destroy();
            busy.countDown();
            AppTestSupport.tasksDone();
            shadowOf(getMainLooper()).idle();
            assertFalse(loading.isShowing());
        } finally {
            busy.countDown();
        }
    }

    @Test
    public void aWebPageOpensTheUrlItIsGiven() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "http://www.harborgrill.example");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, start).setup().get();
        // Robolectric's shadow records the url the WebView was asked to load.
        assertEquals("http://www.harborgrill.example", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
