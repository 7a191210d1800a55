/*
 * Drives PayCheckActivity under Robolectric against the BackendServer backend. Each test signs a
 * guest in and starts the pay screen with a check from CheckDetailTest.check. The tests then check
 * the card choice, the tip arithmetic, the total and the backend's record of the paid check. The
 * payCheck helper hands the activity over only once the PAY label has settled, so each test starts
 * from a loaded screen. One further test follows pay at table from the restaurant list through
 * JoinCheckActivity and ReviewOrderActivity to a closed check, and tearDown undoes the clock it
 * fixes.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.TicketReturn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayCheckTest {

    /**
     * Zone for the backend clock, used both when one test fixes it and when tearDown puts back the
     * system clock.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Before
    public void setUp() {
        // Every test starts signed out, so each one must sign a guest in itself.
        AppTestSupport.startSignedOut();
    }

    @After
    public void tearDown() {
        // BackendServer.clock is a static field shared by all tests, so restoring it here keeps
        // the fixed instant from the pay-at-table test out of later tests.
        BackendServer.clock = Clock.system(NEW_YORK);
    }

    /** PayCheckActivity as CheckDetailActivity.showPayActivity starts it, once its PAY button has settled. */
    private static PayCheckActivity payCheck(TicketReturn joined) throws Exception {
        // The check and its restaurant travel as the extras named ticket and restaurant.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PayCheckActivity.class)
                .putExtra("ticket", joined.getTicket()).putExtra("restaurant", joined.getTicket().getRestaurant());
        PayCheckActivity pay = Robolectric.buildActivity(PayCheckActivity.class, start).setup().get();
        AppTestSupport.layOut(pay.findViewById(R.id.checkListView));     // its item rows are built
        Button payButton = (Button) pay.findViewById(R.id.placeOrderButton);
        // Waiting on the PAY label means callers get the activity only after the button has
        // settled.
        AppTestSupport.waitUntil(() -> "PAY".contentEquals(payButton.getText()));
        return pay;
    }

    @Test
    public void aGuestPaysTheCheckWithASavedCardAndATipThenGoesHome() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        PayCheckActivity pay = payCheck(CheckDetailTest.check("1001", 9001));
        Button payButton = (Button) pay.findViewById(R.id.placeOrderButton);

        // the saved card: the second one, chosen in PaymentMethodsActivity
        ((ListView) pay.findViewById(R.id.selectedPaymentListView)).performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent from Robolectric's queue; it is kept to pair
        // the result below with its request.
        Intent toCards = shadowOf(pay).getNextStartedActivity();
        PaymentMethodsActivity cards = Robolectric.buildActivity(PaymentMethodsActivity.class, toCards).setup().get();
        ((ListView) cards.findViewById(R.id.paymentsList)).performItemClick(null, 1, 1);
        // Hands the chosen card back to the pay screen as if PaymentMethodsActivity had finished
        // with RESULT_OK.
        shadowOf(pay).receiveResult(toCards, Activity.RESULT_OK, shadowOf(cards).getResultIntent());

        // tip: a preset (20% of $31.03), then an amount
        ((RadioGroup) pay.findViewById(R.id.radioTipGroup)).check(R.id.fifteeenPercentTip);
        // 20% of 31.03 is 6.206, which is shown rounded to two places as 6.21.
        assertEquals("6.21", ((EditText) pay.findViewById(R.id.tipEditText)).getText().toString());
        ((EditText) pay.findViewById(R.id.tipEditText)).setText("4.35");
        // A typed tip replaces the preset: 31.03 + 4.35 = 35.38.
        assertEquals("$35.38", ((TextView) pay.findViewById(R.id.totalValueLabel)).getText().toString());

        payButton.performClick();
        // The confirmation dialog appears asynchronously, so the test waits for it before reading
        // the latest alert dialog.
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Confirm Your Order", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the payment has gone through, the same button reads DONE.
        AppTestSupport.waitUntil(() -> "DONE".contentEquals(payButton.getText()));

        // Reads the ticket straight from the backend's POS lookup, so the checks cover what was
        // stored and not just what the screen shows.
        JsonNode paid = new ObjectMapper().readTree(new URL("http://localhost:8080/tableup/ticketMobileAPI/getTicketByTicketIdFromPOS?ticketId=9001"))
                .path("ticketReturn").path("ticket");
        assertFalse(paid.path("open").asBoolean());
        // The tip is stored in cents, so $4.35 becomes 435.
        assertEquals(435, paid.path("tip").asInt());
        assertEquals("paid with the master card", 7002, paid.path("userCreditCardId").asInt());

        // A click on DONE starts MainActivity and finishes the pay screen.
        payButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pay.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aLoneDecimalPointAndAPresetTipWithDecimalCommasAreReadAsTips() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Under the de-rDE qualifier the decimal separator is a comma.
        PayCheckActivity pay = payCheck(CheckDetailTest.check("1001", 9001));
        EditText tip = (EditText) pay.findViewById(R.id.tipEditText);
        TextView total = (TextView) pay.findViewById(R.id.totalValueLabel);
        // A lone comma counts as no tip, so the total stays at the check's $31.03.
        tip.setText(",");
        assertEquals("no tip yet", "$31.03", total.getText().toString());
        ((RadioGroup) pay.findViewById(R.id.radioTipGroup)).check(R.id.fifteeenPercentTip);
        // The preset tip is written with a comma, yet it is still added to the total, which keeps
        // a point: 31.03 + 6.21 = 37.24.
        assertEquals("6,21", tip.getText().toString());
        assertEquals("$37.24", total.getText().toString());
    }

    @Test
    public void aCheckThatThePOSCannotRefreshIsShownAsAProblem() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        com.jalriren.tableup.models.Ticket gone = CheckDetailTest.check("1001", 9001).getTicket();
        // The backend has no check 9999, so refreshing it answers 404.
        gone.setTicketId(9999);      // no such check on the POS: 404
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PayCheckActivity.class)
                .putExtra("ticket", gone).putExtra("restaurant", gone.getRestaurant());
        // Built directly rather than through payCheck; the test waits for the problem dialog
        // instead of the PAY label.
        PayCheckActivity pay = Robolectric.buildActivity(PayCheckActivity.class, start).setup().get();
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        assertEquals("There was a problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the failed refresh the pay button is left disabled.
        assertFalse(pay.findViewById(R.id.placeOrderButton).isEnabled());
    }

    @Test
    public void withoutASavedCardTheCheckCannotBePaid() throws Exception {
        AppTestSupport.signIn("sam@example.com", "tableup2");
        PayCheckActivity pay = payCheck(CheckDetailTest.check("1002", 9003));
        assertFalse(pay.findViewById(R.id.placeOrderButton).isEnabled());
    }

    @Test
    public void payAtTableGoesFromTheRestaurantThroughTheJoinedCheckToThePaidCheck() throws Exception {
        // Fixes the backend clock at one afternoon instant in New York, so the answers do not
        // depend on when the test runs; tearDown undoes it.
        BackendServer.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 12, 15, 0, 0, 0, NEW_YORK).toInstant(), NEW_YORK);
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // as HomeFragment's Pay at Table option starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantListActivity.class).putExtra("isPayAtTable", true);
        RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class, start).setup().get();
        RecyclerView restaurants = (RecyclerView) list.findViewById(R.id.restaurantListCardList);
        // The adapter is set only once the restaurants have loaded; layOut then builds the rows so
        // that getChildAt can reach them.
        AppTestSupport.waitUntil(() -> restaurants.getAdapter() != null);
        AppTestSupport.layOut(restaurants);
        restaurants.getChildAt(2).performClick();     // Union Street Diner: no POS menu, so nothing to pay there
        // Waits until the dialog raised by choosing the diner is no longer showing.
        AppTestSupport.waitUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        // peekNextStartedActivity leaves the queue as it is, and null means no screen was started.
        assertNull(shadowOf(list).peekNextStartedActivity());
        restaurants.getChildAt(0).performClick();     // Harbor Grill
        AppTestSupport.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent toJoin = shadowOf(list).getNextStartedActivity();
        // The pay-at-table flag is carried from the list to JoinCheckActivity and then on to
        // ReviewOrderActivity.
        assertTrue(toJoin.getBooleanExtra("isPayAtTable", false));

        JoinCheckActivity join = Robolectric.buildActivity(JoinCheckActivity.class, toJoin).setup().get();
        ((EditText) join.findViewById(R.id.checkNumberEditText)).setText("1042");
        join.findViewById(R.id.joinCheckButton).performClick();
        AppTestSupport.waitUntil(() -> shadowOf(join).peekNextStartedActivity() != null);
        Intent toReview = shadowOf(join).getNextStartedActivity();
        assertEquals(ReviewOrderActivity.class.getName(), toReview.getComponent().getClassName());
        assertTrue(toReview.getBooleanExtra("isPayAtTable", false));

        ReviewOrderActivity review = Robolectric.buildActivity(ReviewOrderActivity.class, toReview).setup().get();
        assertEquals("the joined check is what is paid", "$29.00", ((TextView) review.findViewById(R.id.subtotalValueLabel)).getText().toString());
        ((EditText) review.findViewById(R.id.cvvValue)).setText("123");
        ReviewOrderTest.placeByCard(review);
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        AlertDialog paid = ShadowAlertDialog.getLatestAlertDialog();
        // Paying the joined check by card ends in a Check Paid dialog, and its positive button
        // leads to the check.
        assertEquals("Check Paid", shadowOf(paid).getTitle().toString());
        paid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> shadowOf(review).peekNextStartedActivity() != null);
        Intent toCheck = shadowOf(review).getNextStartedActivity();
        assertEquals(CheckDetailActivity.class.getName(), toCheck.getComponent().getClassName());
        // The ticket handed to CheckDetailActivity is read back from its extra and must be closed.
        assertFalse("the check is closed", ((com.jalriren.tableup.models.Ticket) toCheck.getSerializableExtra("ticket")).isOpen());
    }
}
