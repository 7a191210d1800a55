/*
 * Tests PaymentMethodsActivity started with the signed-in guest's first saved card, a menu and
 * cashSelected false. Each choice is read back from the result intent that Robolectric captures. A
 * removed card is checked in three places: the list adapter, the cached current user and the
 * backend's card list. The static paymentMethods helper lets other tests open the screen the same
 * way.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserCreditCard;
import com.jalriren.tableup.models.wrappers.UserCreditCardsWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static com.jalriren.tableup.OrderingTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Payment methods: choose a saved card or Pay Later, remove a card, add one. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startSignedOut();
        // All tests run as the same guest, who starts with the two saved cards the tests expect.
        AppTestSupport.signIn("alex@example.com", "tableup1");
    }

    @Test
    public void aRemovedCardIsGoneAndAnotherIsChosen() throws Exception {
        PaymentMethodsActivity activity = paymentMethods(OrderingTest.menu(101, "All Day"));
        ListView cards = activity.findViewById(R.id.paymentsList);
        // Two saved cards to begin with.
        assertEquals(2, cards.getAdapter().getCount());

        // getView builds the first row on demand, so its remove link can be clicked without laying
        // out the list.
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.removeCardTextView).performClick();   // the Visa 1111
        confirm();
        // The removal completes asynchronously, and the wait ends once the adapter has one row
        // left.
        AppTestSupport.waitUntil(() -> cards.getAdapter().getCount() == 1);
        assertEquals("4444", ((UserCreditCard) cards.getAdapter().getItem(0)).getLastFourDigits());
        assertEquals(1, User.getCurrentUser(RuntimeEnvironment.getApplication()).getUserCreditCards().size());
        // Fetching the cards from the backend shows the removal was sent to it, not only dropped
        // from the list.
        assertEquals("the backend keeps the removal", 1, new ObjectMapper().readValue(new URL(
                "http://localhost:8080/tableup/userMobileAPI/getCreditCardsForUser?userId=1001"), UserCreditCardsWrapper.class).getUserCreditCards().size());

        // Tapping a saved card sets it at once as the activity's result.
        cards.performItemClick(null, 0, 0);
        Intent answer = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4444", ((UserCreditCard) answer.getSerializableExtra("selectedUserCreditCard")).getLastFourDigits());
        // Because the default here is true, a false result can only come from the extra itself.
        assertFalse(answer.getBooleanExtra("cashSelected", true));
    }

    @Test
    public void payLaterWhereTheMenuTakesCashAndANewCardOnItsPage() throws Exception {
        PaymentMethodsActivity cardsOnly = paymentMethods(OrderingTest.menu(102, "Pizza"));
        // A menu that takes no cash leaves the cash list without an adapter.
        assertNull("the Pizza menu takes no cash", ((ListView) cardsOnly.findViewById(R.id.cashList)).getAdapter());

        PaymentMethodsActivity activity = paymentMethods(OrderingTest.menu(101, "All Day"));
        ((ListView) activity.findViewById(R.id.cashList)).performItemClick(null, 0, 0);
        // The default false makes this check prove that the extra was set to true.
        assertEquals(true, shadowOf(activity).getResultIntent().getBooleanExtra("cashSelected", false));

        ((ListView) activity.findViewById(R.id.addPaymentList)).performItemClick(null, 0, 0);
        // Adding a card starts WebActivity for a result, with the signed-in guest's id 1001 in the
        // url extra.
        Intent web = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.dinerhub.example/userCreditCard/addCard?userId=1001", web.getStringExtra("url"));
    }

    /** PaymentMethodsActivity as ReviewOrderActivity's payment row starts it, once the saved cards have come. */
    static PaymentMethodsActivity paymentMethods(POSMenu menu) throws Exception {
        // The guest's first saved card is passed in as the current selection.
        UserCreditCard selected = User.getCurrentUser(RuntimeEnvironment.getApplication()).getUserCreditCards().get(0);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PaymentMethodsActivity.class)
                .putExtra("selectedUserCreditCard", selected).putExtra("posMenu", menu).putExtra("cashSelected", false);
        PaymentMethodsActivity activity = Robolectric.buildActivity(PaymentMethodsActivity.class, start).setup().get();
        // Ready once no answer dialog has been shown and the latest dialog, read as the loading
        // progress dialog, is no longer showing.
        AppTestSupport.waitUntil(() -> !AppTestSupport.answerShown() && !((android.app.ProgressDialog)
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).isShowing());
        return activity;
    }
}
