/*
 * Drives ReviewOrderActivity through payment choice, tip and placing the order, then reads the
 * stored ticket back from the stub backend to check what was sent. setUp signs in and opens a
 * ticket at restaurant 101, and each test fills a cart through CartTest before review starts the
 * activity. The payment row is answered by payWith, which plays PaymentMethodsActivity's result.
 * Card orders go through placeByCard. storedTicket reads the backend's copy of the ticket, by id
 * or by check number.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.Ticket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import static com.jalriren.tableup.OrderingTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Review and place the order: cash, a saved card with its CVV, takeout later; the tip; leaving after success. */
@RunWith(RobolectricTestRunner.class)
public class ReviewOrderTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startSignedOut();
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Every test needs an open ticket at 101. The cash-only test opens a second one at 102
        // itself.
        OrderingTest.newTicket(101);
    }

    @Test
    public void aCashOrderIsPlacedAndTheGuestLeavesWithDone() throws Exception {
        CartTest.burgerAndChowder();
        ReviewOrderActivity activity = review(101, "All Day", null);
        Button place = activity.findViewById(R.id.placeOrderButton);
        // The first saved card is selected by default, and the CVV field is still empty.
        assertFalse("a card needs its CVV", place.isEnabled());

        payWith(activity, true);                                    // Pay Later, then back to the card: its CVV field returns
        assertEquals(View.GONE, activity.findViewById(R.id.cvvLayout).getVisibility());
        payWith(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvvLayout).getVisibility());
        payWith(activity, true);
        place.performClick();
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.acknowledgeLabel).getVisibility() == View.VISIBLE);

        assertEquals("Order Successfully Sent\nYou will receive a confirmation email to alex@example.com",
                ((TextView) activity.findViewById(R.id.acknowledgeLabel)).getText().toString());
        // 1043 is looked up as a check number, not as a ticket id.
        JsonNode stored = storedTicket(1043);
        assertEquals("CASH", stored.path("paymentType").asText());
        // 43.50 × 1.07 = 46.545, stored in cents as 4655.
        assertEquals("43.50 + 7% tax", 4655, stored.path("total").asInt());
        RoboMenu menu = new RoboMenu(activity);
        // Builds the options menu by hand because the test never inflates it through a toolbar;
        // the Done item must be visible after success.
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_done).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCashOnlyMenuIsPlacedWithoutACvv() throws Exception {
        OrderingTest.newTicket(102);
        OrderingTest.itemDetail(102, "Counter", 7303).findViewById(R.id.addCartButton).performClick();
        // The reward is added straight onto the shared ticket before review starts, so it travels
        // in the intent.
        OrderingTest.ticket().getRewardItems().add(CartTest.reward(102, 454));   // Free Slice, 50 points
        ReviewOrderActivity activity = review(102, "Counter", null);
        Button place = activity.findViewById(R.id.placeOrderButton);
        // The button is enabled at once because this menu takes cash only, so no card and no CVV
        // are involved.
        assertTrue(place.isEnabled());
        place.performClick();
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.acknowledgeLabel).getVisibility() == View.VISIBLE);
        assertEquals("CASH", storedTicket(1043).path("paymentType").asText());
        // The reward was redeemed with the order, so the guest's points at 102 read 270
        // afterwards.
        assertEquals(270, LoyaltyOverviewTest.balance(102));
    }

    @Test
    public void aSavedCardPaysOnceItsCvvIsVerified() throws Exception {
        CartTest.burgerAndChowder();
        ReviewOrderActivity activity = review(101, "All Day", null);
        // The ticket id is taken from the intent because the card order is looked up by id, not by
        // check number.
        int ticketId = ((Ticket) activity.getIntent().getSerializableExtra("currentTicket")).getTicketId();
        EditText cvv = activity.findViewById(R.id.cvvValue);
        cvv.setText("12");
        // Two digits are too few, so the button stays disabled.
        assertFalse(activity.findViewById(R.id.placeOrderButton).isEnabled());
        // The tip is chosen before the CVV changes so that it is part of both attempts.
        activity.findViewById(R.id.fifteeenPercentTip).performClick();

        cvv.setText("12a");                                         // three characters, but the payment service refuses them
        placeByCard(activity);
        assertEquals("Verification value is invalid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // INVISIBLE, not GONE, is the label's resting state, so it shows nothing was placed.
        assertEquals("no order placed", View.INVISIBLE, activity.findViewById(R.id.acknowledgeLabel).getVisibility());

        cvv.setText("123");
        placeByCard(activity);
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.acknowledgeLabel).getVisibility() == View.VISIBLE);
        JsonNode stored = storedTicket(ticketId);
        assertEquals("CARD", stored.path("paymentType").asText());
        // 15% of 4655 cents is 698.25, stored as 698.
        assertEquals("15% of 46.55", 698, stored.path("tip").asInt());
        // A paid card order leaves nothing due.
        assertEquals(0, stored.path("totalDue").asInt());
    }

    @Test
    public void takeoutLaterSendsThePickupTime() throws Exception {
        // An hour before now in New York, so the backend must reject it as already past.
        Date past = Date.from(ZonedDateTime.now(ZoneId.of("America/New_York")).minusHours(1).toInstant());
        CartTest.burgerAndChowder();
        ReviewOrderActivity late = review(101, "All Day", past);
        payWith(late, true);
        late.findViewById(R.id.placeOrderButton).performClick();
        // The rejection comes back as a dialog instead of the acknowledgement, so the wait is for
        // any answer to be shown.
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        assertEquals("The pickup time has passed. Please choose another time.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Three days ahead at 19:00:00.000, so the stored instant can be compared as an exact
        // string.
        Date pickup = Date.from(ZonedDateTime.now(ZoneId.of("America/New_York")).plusDays(3).withHour(19).withMinute(0).withSecond(0).withNano(0).toInstant());
        ReviewOrderActivity activity = review(101, "All Day", pickup);
        payWith(activity, true);
        ((EditText) activity.findViewById(R.id.tipEditText)).setText("435");
        // The tip field reads its digits as cents and shows them formatted, so "435" becomes
        // "$4.35".
        assertEquals("$4.35", ((EditText) activity.findViewById(R.id.tipEditText)).getText().toString());
        activity.findViewById(R.id.placeOrderButton).performClick();
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.acknowledgeLabel).getVisibility() == View.VISIBLE);

        JsonNode stored = storedTicket(((Ticket) activity.getIntent().getSerializableExtra("currentTicket")).getTicketId());
        // The backend keeps the same instant the cart carried, written in ISO form.
        assertEquals(pickup.toInstant().toString(), stored.path("takeOutDate").asText());
        assertEquals(435, stored.path("tip").asInt());
    }

    // ------------------------------------------------------------------ as the callers build it

    /** ReviewOrderActivity as CartActivity starts it after the price check. */
    static ReviewOrderActivity review(int restaurantId, String menuName, Date takeoutDate) throws Exception {
        // CartTest builds the cart and the intent that CartActivity sends after its price check.
        Intent start = CartTest.placeOrder(CartTest.cart(restaurantId, menuName, takeoutDate));
        ReviewOrderActivity activity = Robolectric.buildActivity(ReviewOrderActivity.class, start).setup().get();
        // The screen is ready once the payment list shows its single row, the selected method.
        AppTestSupport.waitUntil(() -> ((ListView) activity.findViewById(R.id.selectedPaymentListView)).getAdapter().getCount() == 1);
        return activity;
    }

    /** The payment row opens PaymentMethodsActivity; its answer: Pay Later (cash) or the first saved card. */
    static void payWith(ReviewOrderActivity activity, boolean cash) throws Exception {
        ((ListView) activity.findViewById(R.id.selectedPaymentListView)).performItemClick(null, 0, 0);
        // Row 0 starts PaymentMethodsActivity for a result, and this captures that request so it
        // can be answered.
        ShadowActivity.IntentForResult methods = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentMethodsActivity.class.getName(), methods.intent.getComponent().getClassName());
        // cardChanged is the opposite of cash, so picking a card always reports a change.
        Intent answer = new Intent().putExtra("cashSelected", cash).putExtra("cardChanged", !cash);
        // For a card, the card the activity sent out is sent back as the choice, which is its
        // first saved card.
        if (!cash) answer.putExtra("selectedUserCreditCard", methods.intent.getSerializableExtra("selectedUserCreditCard"));
        // Delivers the answer as if PaymentMethodsActivity had finished with RESULT_OK.
        shadowOf(activity).receiveResult(methods.intent, Activity.RESULT_OK, answer);
    }

    /**
     * Places an order that needs confirming and returns once the attempt is over, whether it
     * succeeded or was refused.
     */
    static void placeByCard(ReviewOrderActivity activity) throws Exception {
        activity.findViewById(R.id.placeOrderButton).performClick();
        // OrderingTest's confirm() is called after the click, before the request can finish.
        confirm();
        // The button becomes clickable again when the request has ended, so this wait also covers
        // a refusal.
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.placeOrderButton).isClickable());
    }

    /** The order as the backend keeps it (getTicketByTicketId, by id or check number). */
    static JsonNode storedTicket(int idOrNumber) throws Exception {
        // path() returns a missing node instead of null when a key is absent, so a missing ticket
        // reads as text "" and as int 0 rather than throwing.
        return new ObjectMapper().readTree(new URL("http://localhost:8080/tableup/ticketMobileAPI/getTicketByTicketId?ticketId=" + idOrNumber))
                .path("ticketReturn").path("ticket");
    }
}
