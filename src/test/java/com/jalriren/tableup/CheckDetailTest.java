/*
 * Covers CheckDetailActivity and PassportLoyaltyDetailActivity: showing a joined check with its
 * guests, reward blocks and offers, refreshing, leaving, and claiming check items for a passport
 * card. check() reads a ticket from the backend, and giving it a userId also puts that guest on
 * the check, so calling it for a second user is how tests add another guest. checkDetailIntent
 * builds the start intent from that answer as the join screen would. Some tests change the read
 * ticket locally, such as dropping an item's menu item, before starting a screen, so the screen
 * sees data the backend never stored.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.UserOffer;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckDetailTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startSignedOut();
        AppTestSupport.signIn("alex@example.com", "tableup1");
    }

    /** The check as getTicketByTicketId answers it (a userId puts that guest on it, as joining does). */
    static TicketReturn check(String userId, int ticketId) throws Exception {
        // With userId null nothing is appended, so the call only reads the check; the tests use
        // that to see the state after leaving.
        return new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/ticketMobileAPI/getTicketByTicketId?ticketId=" + ticketId
                + (userId == null ? "" : "&userId=" + userId)), TicketReturnWrapper.class).getTicketReturn();
    }

    /** CheckDetailActivity as JoinCheckActivity starts it. */
    static Intent checkDetailIntent(TicketReturn joined) {
        // Passport cards are copied into an ArrayList, which is Serializable, for putExtra.
        return new Intent(RuntimeEnvironment.getApplication(), CheckDetailActivity.class).putExtra("ticket", joined.getTicket())
                .putExtra("currentBalance", joined.getCurrentBalance()).putExtra("passportCards", new ArrayList<PassportCard>(joined.getPassportCards()))
                .putExtra("isFromJoinCheck", true);
    }

    @Test
    public void aWrongCheckNumberIsNotFoundAndTheGuestStays() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), JoinCheckActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
        JoinCheckActivity activity = Robolectric.buildActivity(JoinCheckActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.checkNumberEditText)).setText("9999");
        // 9999 matches no check on the backend.
        activity.findViewById(R.id.joinCheckButton).performClick();

        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        assertEquals("This ticket was not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The guest stays on the join screen: it neither finishes nor starts another activity.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void theCheckDetailShowsRefreshesOffersAndLeavesTheCheck() throws Exception {
        // One empty UserOffer is passed, so the offers count reads 1.
        Intent start = checkDetailIntent(check("1001", 9001)).putExtra("userOffers", new ArrayList<>(java.util.Collections.singletonList(new UserOffer())));
        CheckDetailActivity activity = Robolectric.buildActivity(CheckDetailActivity.class, start).setup().get();
        ListView guests = (ListView) activity.findViewById(R.id.guestsList);
        ListView blocks = (ListView) activity.findViewById(R.id.rewardBlocksList);
        // Waits until no dialog is showing, so loading is over; a null latest dialog also counts
        // as done.
        AppTestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()));
        // The guests list shows the first names in one row, trimmed here.
        assertEquals("Alex", guests.getAdapter().getItem(0).toString().trim());
        assertEquals("the restaurant's reward blocks", 3, blocks.getAdapter().getCount());
        assertEquals("open, paid at the table", "$29.00", ((TextView) activity.findViewById(R.id.paySubtotalValueLabel)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.closedTextView).getVisibility());

        // the offers page
        assertEquals("You Have 1 Offers", ((TextView) activity.findViewById(R.id.totalOffers)).getText().toString());
        activity.findViewById(R.id.offerButton).performClick();
        // The offers button opens a URI that ends with the signed-in user's id.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/offers/1001"));

        // another guest joins; refresh shows them
        check("1002", 9001);
        // The refresh menu action must pick up the guest added since the screen opened.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Both names end up in the same row, joined by a comma.
        AppTestSupport.waitUntil(() -> guests.getAdapter().getItem(0).toString().contains("Sam"));
        assertEquals("Alex, Sam", guests.getAdapter().getItem(0).toString().trim());

        // leave the check
        guests.performItemClick(null, 0, 0);
        // Clicking the guests row asks to disconnect; confirming removes this user on the backend
        // and finishes the screen.
        AlertDialog disconnect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect From Check", shadowOf(disconnect).getTitle().toString());
        disconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(activity::isFinishing);
        // Only the second guest is left on the check.
        assertEquals("Sam", check(null, 9001).getTicket().getUsers().get(0).getFirstname());
        assertEquals(1, check(null, 9001).getTicket().getUsers().size());

        // Home
        shadowOf(activity).clickMenuItem(R.id.action_home);
        // The Home action still starts MainActivity after the screen has finished.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCheckItemWithoutAMenuItemIsNoDishOfThePassport() throws Exception {
        // This read also puts user 1001 on check 9001.
        TicketReturn joined = check("1001", 9001);
        joined.getTicket().getTicketItems().get(0).setMenuItem(null);     // an open item rung in at the register
        // Only create() runs, not start or resume, before the blocks are laid out.
        CheckDetailActivity activity = Robolectric.buildActivity(CheckDetailActivity.class, checkDetailIntent(joined)).create().get();
        ListView blocks = (ListView) activity.findViewById(R.id.rewardBlocksList);
        AppTestSupport.layOut(blocks);
        // The third block is the passport; only the other burger counts for it, since an item with
        // no menu item cannot match a passport dish.
        assertEquals("Harbor Passport: the other burger", "1 Item On Check\nView Details",
                ((TextView) blocks.getChildAt(2).findViewById(R.id.detailsTextView)).getText().toString());

        // The details text starts PassportLoyaltyDetailActivity, which is built from the intent
        // the check screen started.
        blocks.getChildAt(2).findViewById(R.id.detailsTextView).performClick();
        PassportLoyaltyDetailActivity detail = Robolectric.buildActivity(PassportLoyaltyDetailActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
        assertEquals("the other burger", 1, ((ListView) detail.findViewById(R.id.claimList)).getAdapter().getCount());
        // The wait keeps the test running until the detail screen's check refresh has set a
        // result.
        AppTestSupport.waitUntil(() -> shadowOf(detail).getResultIntent() != null);   // its refresh of the check has come
    }

    @Test
    public void aClaimedCheckItemWithoutAMenuItemCountsNoPunch() throws Exception {
        check("1001", 9001);
        // User 1001 claims item ti-9001-1 on the backend directly; opening and closing the stream
        // sends the request.
        new URL("http://localhost:8080/tableup/userPassportCardMobileAPI/claimMenuItem?userId=1001&rewardBlockId=603&menuItemId=703&ticketItemId=ti-9001-1")
                .openStream().close();
        TicketReturn joined = check("1001", 9001);
        // The claimed item then loses its menu item in the local copy only.
        joined.getTicket().getTicketItems().get(0).setMenuItem(null);
        Robolectric.buildActivity(CheckDetailActivity.class, checkDetailIntent(joined)).create().get();
        // Building the screen with a claimed item that has no menu item must not show the punch
        // alert.
        assertFalse("no \"earned a punch\" alert", AppTestSupport.answerShown());
    }

    @Test
    public void aGuestClaimsAndUnclaimsACheckItemForTheirPassport() throws Exception {
        TicketReturn joined = check("1001", 9001);
        check("1002", 9001);     // Sam is on the check too and has claimed the second burger
        // The second guest's claim of item ti-9001-2 goes straight to the backend, so that row
        // shows as claimed by someone else.
        new URL("http://localhost:8080/tableup/userPassportCardMobileAPI/claimMenuItem?userId=1002&rewardBlockId=603&menuItemId=703&ticketItemId=ti-9001-2")
                .openStream().close();
        RewardBlock passport = null;
        // Block 603 is taken from the check's reward blocks; with no match, passport stays null.
        for (RewardBlock block : joined.getTicket().getRewardBlocks()) {
            if (block.getRewardBlockId() == 603) {
                passport = block;
            }
        }
        // as RewardBlockListAdapter starts it from CheckDetailActivity (for a result)
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PassportLoyaltyDetailActivity.class).putExtra("rewardBlock", passport)
                .putExtra("restaurant", joined.getTicket().getRestaurant()).putExtra("ticket", joined.getTicket());
        PassportLoyaltyDetailActivity activity = Robolectric.buildActivity(PassportLoyaltyDetailActivity.class, start).setup().get();
        ListView items = (ListView) activity.findViewById(R.id.claimList);
        // The screen sets a result once its first refresh of the check is in; the clicks below
        // wait for that.
        AppTestSupport.waitUntil(() -> shadowOf(activity).getResultIntent() != null);

        // Row 1, claimed by the other guest, is refused with an alert.
        items.performItemClick(null, 1, 1);
        assertEquals("This item has already been claimed by another guest.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        items.performItemClick(null, 0, 0);
        // Row 0 is claimed; the wait is on the adapter item's claimed flag, which is set once the
        // backend answers.
        AppTestSupport.waitUntil(() -> ((TicketItem) items.getAdapter().getItem(0)).getItemClaimed());
        TicketReturn back = (TicketReturn) shadowOf(activity).getResultIntent().getSerializableExtra("refreshedTicketReturn");
        assertEquals("1001", back.getTicket().getTicketItems().get(0).getMilestoneClaimedUser().getUserId());
        // Claiming adds one dish to user 1001's card: 3 before, 4 after.
        assertEquals("the burger is the 4th dish on Alex's card", Integer.valueOf(4), back.getPassportCards().get(0).getNumberOfItems());

        // Clicking the claimed row again unclaims it, and the card's count goes back from 4 to 3.
        items.performItemClick(null, 0, 0);
        AppTestSupport.waitUntil(() -> !((TicketItem) items.getAdapter().getItem(0)).getItemClaimed());
        back = (TicketReturn) shadowOf(activity).getResultIntent().getSerializableExtra("refreshedTicketReturn");
        assertEquals(Integer.valueOf(3), back.getPassportCards().get(0).getNumberOfItems());
    }
}
