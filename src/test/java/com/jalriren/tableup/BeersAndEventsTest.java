/*
 * Drives the events and beer-finding screens under Robolectric against the test backend, starting
 * each activity with the extras its real caller would put. The items helper turns any list adapter
 * into one bracketed string of event names, beer names or toString values, so each assertion
 * compares a single string in adapter order. The filter helper plays a whole round trip to
 * BeerFilterActivity: it clicks a filter button, builds the started screen, ticks rows, applies,
 * and hands the result back to FindBeersActivity by hand. Filters stack across calls, so the order
 * of calls in a test decides what the list shows.
 */
package com.jalriren.tableup;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.models.Beer;
import com.jalriren.tableup.models.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeersAndEventsTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    /**
     * Returns List.toString of the shown labels, e.g. two events give "[Trivia Night, Oyster
     * Festival]"; an empty adapter gives "[]", which the no-match filter test relies on.
     */
    private static String items(ListAdapter adapter) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Events and beers are recognised by type first; any other row falls back to toString,
            // so a null item would throw here.
            shown.add(item instanceof Event ? ((Event) item).getEventName() : item instanceof Beer ? ((Beer) item).getName() : item.toString());
        }
        return shown.toString();
    }

    /** Opens BeerFilterActivity from the screen's filter button, ticks just the choices, applies, and hands the result back. */
    private static void filter(FindBeersActivity beers, int buttonId, String... choices) throws Exception {
        // The click must start BeerFilterActivity; getNextStartedActivity takes that intent off
        // the queue, so a later filter call reads its own intent.
        beers.findViewById(buttonId).performClick();
        Intent asked = shadowOf(beers).getNextStartedActivity();
        BeerFilterActivity screen = Robolectric.buildActivity(BeerFilterActivity.class, asked).setup().get();
        ListView options = (ListView) screen.findViewById(R.id.beersFilterListView);
        // The options load asynchronously, so the adapter must exist before the rows can be
        // counted.
        AppTestSupport.waitUntil(() -> options.getAdapter() != null);
        // Clearing first makes each call replace this filter's earlier choices; calling with no
        // choices applies an empty selection, which the tests use to lift a filter.
        options.clearChoices();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            for (String choice : choices) {
                // Matching is by prefix of the row text, so one choice can tick several rows, e.g.
                // "4.0%" ticks every row starting with it; a choice that matches nothing ticks
                // nothing.
                if (options.getAdapter().getItem(i).toString().startsWith(choice)) {
                    options.setItemChecked(i, true);
                }
            }
        }
        screen.findViewById(R.id.applyButton).performClick();
        // Shadow activity results are not routed back on their own; passing the same intent with
        // the filter screen's result code and data is what makes FindBeersActivity refilter.
        shadowOf(beers).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void eventsOfTheRestaurantOpenTheirDetail() throws Exception {
        // as the Info tab's Find Events starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FindEventsActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        FindEventsActivity activity = Robolectric.buildActivity(FindEventsActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.eventsListView);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null);
        // The order checked is the adapter's order as the feed returns it.
        assertEquals("[Trivia Night, Oyster Festival]", items(list.getAdapter()));
        TextView when = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.eventDateTextView);
        // The first event recurs, so its date column shows weekdays rather than a date.
        assertEquals("Every Tuesday, Thursday", when.getText().toString());

        // performItemClick with a null view still reaches the list's item listener, which starts
        // EventDetailActivity for the second event.
        list.performItemClick(null, 1, 1);
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Oyster Festival", ((TextView) detail.findViewById(R.id.eventNameTextView)).getText().toString());
        assertEquals("a one-off event shows its date", "2027-06-12", ((TextView) detail.findViewById(R.id.eventDateTextView)).getText().toString());
    }

    @Test
    public void aRestaurantWithoutAnEventsFeedShowsNoList() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FindEventsActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(103)); // no thirdPartyPartnerId
        FindEventsActivity activity = Robolectric.buildActivity(FindEventsActivity.class, start).setup().get();
        // Waiting until the latest dialog has closed means loading is over before asserting that
        // no adapter was ever set.
        AppTestSupport.waitUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(((ListView) activity.findViewById(R.id.eventsListView)).getAdapter());
    }

    @Test
    public void allBeersAreSearchedByTextAndOpenTheirDetail() throws Exception {
        // as Home's beer option starts it when the locations screen is not skipped, with no restaurant
        FindBeersActivity activity = Robolectric.buildActivity(FindBeersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindBeersActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.beersListView);
        // A non-null adapter is not enough here; the wait also needs rows, since the adapter may
        // be set before any beers are in it.
        AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("[Brattle Session Ale, Dark Harbor Stout, Fog Line IPA, Harbor Lager]", items(list.getAdapter()));

        ((EditText) activity.findViewById(R.id.searchEditText)).setText("fog");
        // Typing alone filters the list, with no button; lowercase "fog" still matches one beer's
        // name.
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("[Fog Line IPA]", items(list.getAdapter()));

        list.performItemClick(null, 0, 0);
        BeerDetailActivity detail = Robolectric.buildActivity(BeerDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Fog Line IPA", ((TextView) detail.findViewById(R.id.beerNameTextView)).getText().toString());
        // The strength is shown with a space before the percent sign.
        assertEquals("6.5 %", ((TextView) detail.findViewById(R.id.beerABVTextView)).getText().toString());
        assertEquals("Portland, ME", ((TextView) detail.findViewById(R.id.beerOriginTextView)).getText().toString());
    }

    @Test
    public void aFilterThatMatchesNoBeerEmptiesTheListAndClearingAllShowsEveryBeer() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FindBeersActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        FindBeersActivity activity = Robolectric.buildActivity(FindBeersActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.beersListView);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The IPA style leaves the IPA; adding a 10.0% strength on top leaves nothing, since the
        // two filters combine.
        filter(activity, R.id.byStyleButton, "IPA");
        filter(activity, R.id.byABVButton, "10.0%");
        assertEquals("IPA and 10% or more", "[]", items(list.getAdapter()));
        // Clearing in reverse order shows that an empty selection lifts each filter and the full
        // three-beer list returns.
        filter(activity, R.id.byABVButton);
        filter(activity, R.id.byStyleButton);
        assertEquals("[Dark Harbor Stout, Fog Line IPA, Harbor Lager]", items(list.getAdapter()));
    }

    @Test
    public void typingBeforeTheBeersHaveComeKeepsTheScreen() throws Exception {
        List<Runnable> download = new ArrayList<>();
        // Robolectric's paused AsyncTask executor is replaced by one that only queues tasks, so
        // the beer download stays pending while the text is typed.
        ShadowPausedAsyncTask.overrideExecutor(download::add);     // the beers have not come yet
        FindBeersActivity activity = Robolectric.buildActivity(FindBeersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindBeersActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("fog");
        // Running the queued tasks delivers the beers after the search text already exists; the
        // test passes if nothing throws and the list still gets an adapter.
        download.forEach(Runnable::run);
        ListView list = (ListView) activity.findViewById(R.id.beersListView);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null);   // the list still comes
    }

    @Test
    public void beersOfALocationAreFilteredByStyleAbvOriginColorAndLocation() throws Exception {
        // as the Menus tab's "Find Beers" starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FindBeersActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        FindBeersActivity activity = Robolectric.buildActivity(FindBeersActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.beersListView);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // With a restaurant extra, the location button carries that restaurant's name.
        assertEquals("Harbor Grill", ((Button) activity.findViewById(R.id.byLocationButton)).getText().toString());
        assertEquals("[Dark Harbor Stout, Fog Line IPA, Harbor Lager]", items(list.getAdapter()));

        filter(activity, R.id.byStyleButton, "IPA", "Lager");
        assertEquals("[Fog Line IPA, Harbor Lager]", items(list.getAdapter()));
        // The 4.0% strength on top of the two styles narrows two beers to one.
        filter(activity, R.id.byABVButton, "4.0%");
        assertEquals("style and strength", "[Harbor Lager]", items(list.getAdapter()));
        // Origin and color choices that the remaining beer already meets leave the list unchanged.
        filter(activity, R.id.byOriginButton, "Boston, MA");
        filter(activity, R.id.byColorButton, "Gold");
        assertEquals("[Harbor Lager]", items(list.getAdapter()));

        filter(activity, R.id.byLocationButton, "Pie Society");
        // Changing location reloads the beers, so the test waits for the button to show the new
        // location before reading the list.
        AppTestSupport.waitUntil(() -> "Pie Society".equals(((Button) activity.findViewById(R.id.byLocationButton)).getText().toString()));
        assertEquals("[Brattle Session Ale, Harbor Lager]", items(list.getAdapter()));
        // a strength the feed does not give as a number counts as 0%
        filter(activity, R.id.byABVButton, "Less Than 3.9%");
        // This strength choice replaces the 4.0% one, because the filter helper clears earlier
        // ticks.
        assertEquals("[Brattle Session Ale]", items(list.getAdapter()));
    }
}
