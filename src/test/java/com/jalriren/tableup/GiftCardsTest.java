/*
 * Robolectric tests for the gift card screen: listing a user's cards with balances, adding a card
 * by number and removing one through a confirm dialog. The shown helper renders each adapter row
 * and joins its number and balance text, so assertions compare what the list displays rather than
 * the model. Adding goes through the number field and the add button. Each change is awaited by
 * watching the adapter count or a balance text, since the answers arrive asynchronously.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftCardsTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    /** GiftCardActivity as the Social tab's "Link My Gift Cards" starts it. */
    private static GiftCardActivity giftCards() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GiftCardActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        return Robolectric.buildActivity(GiftCardActivity.class, start).setup().get();
    }

    /** The cards as the list shows them: "number balance". */
    private static String shown(ListView list) {
        // Each row is built with getView(i, null, list), which inflates a fresh view per position,
        // so this works whether or not the ListView has laid out children. An empty adapter gives
        // "[]".
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            cards.add(((TextView) row.findViewById(R.id.cardNumberTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.balanceTextView)).getText());
        }
        return cards.toString();
    }

    /**
     * Does not wait for an answer, so each caller waits for the outcome it expects.
     */
    private static void add(GiftCardActivity activity, String number) throws Exception {
        ((EditText) activity.findViewById(R.id.cardNumberEditText)).setText(number);
        activity.findViewById(R.id.addGiftCardButton).performClick();
    }

    @Test
    public void aGuestSeesBalancesAddsAndRemovesCards() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        GiftCardActivity activity = giftCards();
        ListView list = (ListView) activity.findViewById(R.id.giftCardsList);
        AppTestSupport.waitUntil(() -> shown(list).contains("$25.00"));
        assertEquals("[6006491000001001 $25.00]", shown(list));

        // The second known number is appended after the first, with its own $50.00 balance.
        add(activity, "6006491000002002");
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("[6006491000001001 $25.00, 6006491000002002 $50.00]", shown(list));

        // Clicking row 0 asks for confirmation; the positive button confirms it, leaving only the
        // card added above.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("[6006491000002002 $50.00]", shown(list));
    }

    @Test
    public void aGuestWithNoCardsAddsOneButNotABlankOrUnknownNumber() throws Exception {
        AppTestSupport.signIn("sam@example.com", "tableup2");
        // no card list stored for the user, as when the account's answer carries none
        com.jalriren.tableup.models.User.getCurrentUser(RuntimeEnvironment.getApplication()).setUserGiftCards(null);
        GiftCardActivity activity = giftCards();
        ListView list = (ListView) activity.findViewById(R.id.giftCardsList);
        assertEquals("[]", shown(list));

        // A blank number is refused at once with a Missing Card Number alert, while 1234 must wait
        // for an answer before There was a problem shows.
        add(activity, "");
        assertEquals("Missing Card Number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        add(activity, "1234");
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        assertEquals("There was a problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A valid number still works afterwards, starting the list from empty.
        add(activity, "6006491000002002");
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("[6006491000002002 $50.00]", shown(list));
    }
}
