/*
 * Robolectric tests for check history and for choosing a server. Each test builds an activity from
 * an Intent carrying the extras its caller passes, waits for the asynchronous fetch to set a
 * ListView adapter, then clicks a row and checks the Intent or result it produces. The history
 * test follows the chosen ticket into CheckDetailActivity. A second test holds AsyncTask work in a
 * paused executor to see the wait dialog close when the screen is destroyed mid-fetch. The third
 * checks that a picked Server lands in the result Intent before the done menu item finishes the
 * screen.
 */
package com.jalriren.tableup;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Server;
import com.jalriren.tableup.models.Ticket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckHistoryAndServerTest {

    /**
     * Every test here starts signed out and then signs in with the same account, so the lists
     * below are that account's data.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startSignedOut();
        AppTestSupport.signIn("alex@example.com", "tableup1");
    }

    @Test
    public void theCheckHistoryOpensAClosedChecksDetail() throws Exception {
        CheckDetailTest.check("1001", 9001);
        // as RestaurantRewardsFragment starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CheckHistoryActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101))
                .putExtra("currentBalance", Integer.valueOf(320)).putExtra("passportCards", new ArrayList<PassportCard>());
        // setup() runs create, start and resume, so the fetch starts here; a non-null adapter is
        // taken as the sign that its answer arrived.
        CheckHistoryActivity history = Robolectric.buildActivity(CheckHistoryActivity.class, start).setup().get();
        ListView checks = (ListView) history.findViewById(R.id.checkHistoryListView);
        AppTestSupport.waitUntil(() -> checks.getAdapter() != null);
        // Latest first: position 0 must be ticket number 1042, so position 1 is the older check
        // that the click below opens.
        assertEquals("Alex's checks at Harbor Grill, latest first", 2, checks.getAdapter().getCount());
        assertEquals(Integer.valueOf(1042), ((Ticket) checks.getAdapter().getItem(0)).getTicketNumber());

        // performItemClick(view, position, id) with position 1 picks the older check; no view is
        // needed because only the item listener runs.
        checks.performItemClick(null, 1, 1);
        Intent toDetail = shadowOf(history).getNextStartedActivity();
        assertEquals(Integer.valueOf(987), ((Ticket) toDetail.getSerializableExtra("ticket")).getTicketNumber());
        // The captured Intent is replayed into a real CheckDetailActivity to check the labels a
        // closed ticket gets.
        CheckDetailActivity detail = Robolectric.buildActivity(CheckDetailActivity.class, toDetail).setup().get();
        assertEquals("CHECK CLOSED Subtotal:", ((TextView) detail.findViewById(R.id.subTotalTextView)).getText().toString());
        assertEquals("Points, etc. have already been awarded.", ((TextView) detail.findViewById(R.id.closedTextView)).getText().toString());
    }

    @Test
    public void leavingBeforeTheChecksComeTakesTheWaitDialogAlong() throws Exception {
        // A PausedExecutorService queues AsyncTask work instead of running it, so the fetch cannot
        // finish before the screen is torn down.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);           // the fetch is still running when the guest backs out
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CheckHistoryActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101))
                .putExtra("passportCards", new ArrayList<PassportCard>());
        ActivityController<CheckHistoryActivity> history = Robolectric.buildActivity(CheckHistoryActivity.class, start).setup();
        // Because the fetch is still queued, the latest dialog after setup() is the wait dialog.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        history.pause().stop().destroy();
        assertFalse(wait.isShowing());
        // Only now does the queued fetch run, and idling the main looper delivers its result; the
        // test passes if an answer reaching a destroyed screen throws nothing.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aGuestChoosesTheServerOfAManualCheck() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChooseServerActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
        ChooseServerActivity activity = Robolectric.buildActivity(ChooseServerActivity.class, start).setup().get();
        ListView servers = (ListView) activity.findViewById(R.id.serversList);
        AppTestSupport.waitUntil(() -> servers.getAdapter() != null);
        // Two servers in name order, so position 0 is the first alphabetically and position 1 is
        // the one picked below.
        assertEquals("the POS servers, by name", 2, servers.getAdapter().getCount());
        assertEquals("Jamie R.", ((Server) servers.getAdapter().getItem(0)).getDisplayName());

        // The click sets the result at once, before done is pressed, with the Server under the
        // selectedServer extra.
        servers.performItemClick(null, 1, 1);
        assertEquals("Morgan T.", ((Server) shadowOf(activity).getResultIntent().getSerializableExtra("selectedServer")).getDisplayName());
        // The done menu item then finishes the screen with that result in place.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertTrue(activity.isFinishing());
    }
}
