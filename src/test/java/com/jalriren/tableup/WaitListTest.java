/*
 * Drives the join-wait-list screen against the backend for one signed-in guest. The first join
 * must succeed and grow the restaurant's estimated wait. A second join by the same guest must be
 * refused. Each answer is read from the dialog that replaces the progress dialog.
 */
package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WaitListTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @Test
    public void aGuestJoinsTheWaitListOnce() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), JoinWaitListActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));

        JoinWaitListActivity first = Robolectric.buildActivity(JoinWaitListActivity.class, start).setup().get();
        ((NumberPicker) first.findViewById(R.id.partySizePicker)).setValue(4);
        first.findViewById(R.id.joinWaitListButton).performClick();
        assertEquals("You have been added to the wait list!", answer());
        assertEquals("a third party waits, 15 minutes each", Integer.valueOf(45), AppTestSupport.restaurant(101).getEstimatedWait());
        // The page quotes 30 because saveWaitList stores estimatedWait before adding the new
        // entry: two parties times 15 minutes, against 45 once this party is counted.
        assertEquals("<html><body><h1>Harbor Grill</h1><p>Quoted wait: 30 minutes</p><p>Party of 4</p><p>Name: Alex Rivera</p></body></html>",
                MainSectionsTest.visitPage(0));

        // The same Intent gives a fresh activity. saveWaitList refuses the guest with 422 because
        // an unseated entry already has this userId.
        JoinWaitListActivity again = Robolectric.buildActivity(JoinWaitListActivity.class, start).setup().get();
        again.findViewById(R.id.joinWaitListButton).performClick();
        assertEquals("You are already on the wait list.", answer());
    }

    /** The message of the dialog that follows the progress dialog. */
    private static String answer() throws Exception {
        // ProgressDialog is an AlertDialog, so the latest alert dialog is the progress one until
        // the call's answer replaces it.
        AppTestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
