/*
 * Exercises the cart against the test backend: listing items and rewards, the backend price check
 * before review, editing or removing an item, adding extras from a cart-view group, signing in
 * again during checkout, and the pickup buffer label. Before each test a user is signed in and
 * OrderingTest.newTicket(101) is called; items are then put in through the same item-detail
 * screens a guest uses, so they land in the ticket OrderingTest.ticket() returns. cart() builds
 * CartActivity over that ticket and waits for its groups, and placeOrder() clicks Place Order and
 * returns whatever activity the price check starts.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static com.jalriren.tableup.OrderingTest.choose;
import static com.jalriren.tableup.OrderingTest.confirm;
import static com.jalriren.tableup.OrderingTest.modifierNames;
import static com.jalriren.tableup.OrderingTest.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart: its items, rewards and subtotal, editing and removing an item, a cart-view group's extras, and the price check. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startSignedOut();
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Every test adds to and reads back the ticket set up here, through OrderingTest.ticket().
        OrderingTest.newTicket(101);
    }

    @Test
    public void theBackendPricesTheCartForTheReview() throws Exception {
        CartActivity empty = cart(101, "All Day", null);
        // With nothing in the ticket, Place Order stops at an alert; this runs before any items
        // are added because every cart here shares one ticket.
        empty.findViewById(R.id.placeOrderButton).performClick();
        assertEquals("No items in cart", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        burgerAndChowder();
        // A reward added to the ticket becomes a cart row of its own, giving three rows with the
        // two items.
        ticket().getRewardItems().add(reward(101, 451));            // Free Appetizer, $12 off, as the menu list adds it
        CartActivity activity = cart(101, "All Day", null);
        assertEquals(3, ((ListView) activity.findViewById(R.id.cartListView)).getAdapter().getCount());
        // The cart's subtotal leaves the reward out: 2 x 16.50 for the burgers plus 10.50 for the
        // chowder is 43.50.
        assertEquals("$43.50", ((TextView) activity.findViewById(R.id.subtotalValueLabel)).getText().toString());

        Intent review = placeOrder(activity);
        assertEquals(ReviewOrderActivity.class.getName(), review.getComponent().getClassName());
        Ticket priced = (Ticket) review.getSerializableExtra("currentTicket");
        // The priced ticket carries cents: 33.00 + 10.50 - 12.00 = 31.50, so 3150.
        assertEquals("2 x (14.50 + 2.00) + 7.50 + 3.00 - 12.00", Double.valueOf(3150), priced.getSubTotal());
        // 7% of 3150 is 220.5, which comes back as 221; the total is 3150 + 221 = 3371.
        assertEquals("7% tax", Double.valueOf(221), priced.getTax());
        assertEquals(Double.valueOf(3371), priced.getTotal());
    }

    @Test
    public void aSoldOutItemIsRefusedByThePriceCheck() throws Exception {
        // The lobster roll is added with no choices made; the refusal comes from the backend price
        // check, not from the cart.
        OrderingTest.itemDetail(101, "All Day", 704).findViewById(R.id.addCartButton).performClick();   // Lobster Roll
        CartActivity activity = cart(101, "All Day", null);
        activity.findViewById(R.id.placeOrderButton).performClick();
        // The price check answers asynchronously, so the alert is awaited before its message is
        // read.
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        assertEquals("Lobster Roll is sold out. Please remove it from your order.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anEditedItemKeepsItsRequiredAndOptionalChoicesOrIsRemoved() throws Exception {
        burgerAndChowder();
        MenuItemEditActivity edit = editItem(0);
        // The first save is expected to be refused with a Missing Required alert; the choices
        // below are then made in the editor itself.
        edit.findViewById(R.id.saveChangesButton).performClick();
        assertEquals("Missing Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        choose(edit.findViewById(R.id.requiredChoicesList), 0, 2);   // Well Done
        choose(edit.findViewById(R.id.optionalChoicesList), 0, 1);   // Cheddar
        edit.findViewById(R.id.saveChangesButton).performClick();
        TicketItem burger = ticket().getTicketItems().get(0);
        // After saving, the burger holds just the new required and optional choices, each keyed by
        // its group's name.
        assertEquals("[Well Done, Cheddar]", modifierNames(burger));
        assertEquals("[Temperature]", burger.getSelectedRequiredModifiersByGroupName().keySet().toString());
        assertEquals("[Add-ons]", burger.getSelectedOptionalModifiersByGroupName().keySet().toString());

        // editItem builds a fresh cart and editor; removing row 0 drops the burger and leaves the
        // chowder first.
        editItem(0).findViewById(R.id.removeButton).performClick();
        assertEquals(1, ticket().getTicketItems().size());
        assertEquals("Clam Chowder", ticket().getTicketItems().get(0).getMenuItem().getName());
    }

    @Test
    public void extrasOfACartViewGroupGoInTheCart() throws Exception {
        burgerAndChowder();
        CartActivity activity = cart(101, "All Day", null);
        ((ListView) activity.findViewById(R.id.cartGroupListView)).performItemClick(null, 0, 0);
        // Clicking the first cart-view group starts CartItemListActivity with that group as an
        // extra.
        Intent extras = shadowOf(activity).getNextStartedActivity();
        assertEquals("Desserts", ((MenuItemGroup) extras.getSerializableExtra("selectedMenuItemGroup")).getName());

        CartItemListActivity list = Robolectric.buildActivity(CartItemListActivity.class, extras).setup().get();
        ListView items = list.findViewById(R.id.cartItemList);
        // Idling the main looper lets the list create its rows, so getChildAt(0) returns a row
        // that has a spinner.
        shadowOf(getMainLooper()).idle();
        ((Spinner) items.getChildAt(0).findViewById(R.id.quantitySpinner)).setSelection(2);   // two Key Lime Pies, no Brownie Sundae
        // Idling again lets the selection take effect before the save. In this list the spinner
        // position equals the quantity (position 2 is two pies), unlike the item detail screen,
        // where position 1 means two.
        shadowOf(getMainLooper()).idle();
        // Saving adds only rows with a quantity, so one item joins the two already there and lands
        // at index 2.
        shadowOf(list).clickMenuItem(R.id.action_save_cart_list);

        assertEquals(3, ticket().getTicketItems().size());
        assertEquals("Key Lime Pie", ticket().getTicketItems().get(2).getMenuItem().getName());
        assertEquals(Integer.valueOf(2), ticket().getTicketItems().get(2).getQuantity());
    }

    @Test
    public void afterLoggingInAgainTheOrderGoesOn() throws Exception {
        burgerAndChowder();
        // A stale password on the current user makes placing the order ask for a new login.
        User.getCurrentUser(RuntimeEnvironment.getApplication()).setPassword("an-old-password");
        CartActivity activity = cart(101, "All Day", null);
        activity.findViewById(R.id.placeOrderButton).performClick();
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        // Accepting the alert starts LoginActivity for a result.
        confirm();                                                  // "Login"
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        LoginActivity loginActivity = AppTestSupport.signIn("alex@example.com", "tableup1");
        // The login result is handed back by hand; CartActivity must then keep both items and let
        // the next Place Order reach the review.
        shadowOf(activity).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), null);
        assertEquals(2, ticket().getTicketItems().size());
        assertEquals(ReviewOrderActivity.class.getName(), placeOrder(activity).getComponent().getClassName());
    }

    @Test
    public void anEveningBufferShowsItsPickupTime() throws Exception {
        // The default time zone is JVM-wide, so it is saved here and restored in finally to keep
        // it from leaking into other tests.
        TimeZone deviceZone = TimeZone.getDefault();
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // The offset makes local time 17:05: the minutes from UTC now to 17:05, wrapped into
        // [-720, 720). At 09:00 UTC: 1025 - 540 + 720 = 1205, 1205 mod 1440 - 720 = 485 minutes,
        // an offset of +08:05.
        ZoneOffset phone = ZoneOffset.ofTotalSeconds(60 * (Math.floorMod(17 * 60 + 5 - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720));
        TimeZone.setDefault(TimeZone.getTimeZone(phone));             // the phone's clock says 17:05 now
        try {
            POSMenu menu = OrderingTest.menu(101, "All Day");
            // getDayOfWeek is ISO numbering, Monday 1 to Sunday 7; value % 7 + 1 turns it into
            // Sunday-first numbering, so Sunday 7 becomes 1 and Monday 1 becomes 2.
            menu.getPosMenuBuffers().get(0).setDayOfWeek(utc.withZoneSameInstant(phone).getDayOfWeek().getValue() % 7 + 1);   // 17:00, 40 minutes, today
            Intent start = new Intent(RuntimeEnvironment.getApplication(), CartActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("posMenu", menu);
            CartActivity activity = Robolectric.buildActivity(CartActivity.class, start).setup().get();
            assertEquals("35-40 minutes", ((TextView) activity.findViewById(R.id.bufferLabel)).getText().toString());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void theCopySentToThePriceCheckKeepsTheTicketsDiscount() {
        ticket().setPosDiscountId("disc-brunch");                   // as the review screen sets it for a menu's active discount
        // The Ticket copy constructor must carry posDiscountId, because that copy is what goes to
        // the price check.
        assertEquals("disc-brunch", new Ticket(ticket()).getPosDiscountId());
    }

    // ------------------------------------------------------------------ as the callers build it

    /** A burger (medium, bacon) x 2 and a bowl of chowder, added through MenuItemDetailActivity. */
    static void burgerAndChowder() throws Exception {
        // Menu item 703 is the burger, 701 the chowder, both on the All Day menu of restaurant
        // 101.
        MenuItemDetailActivity burger = OrderingTest.itemDetail(101, "All Day", 703);
        choose(burger.findViewById(R.id.requiredChoicesList), 0, 1);
        choose(burger.findViewById(R.id.optionalChoicesList), 0, 0);
        ((Spinner) burger.findViewById(R.id.quantitySpinner)).setSelection(1);
        // On this screen spinner position 1 means quantity 2, which is the "x 2" in the priced
        // subtotal.
        burger.findViewById(R.id.addCartButton).performClick();
        MenuItemDetailActivity chowder = OrderingTest.itemDetail(101, "All Day", 701);
        // The chowder's required group gets its second option before it is added.
        choose(chowder.findViewById(R.id.requiredChoicesList), 0, 1);
        chowder.findViewById(R.id.addCartButton).performClick();
    }

    static Reward reward(int restaurantId, int rewardId) throws Exception {
        // Reads the reward list for the restaurant as user 1001 directly from the backend, so the
        // test adds the same Reward the app would get.
        for (Reward reward : new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/restaurantRewardAPI/getRewardsAndRewardBlocks?restaurantId="
                + restaurantId + "&userId=1001"), RewardWrapper.class).getRewardWrapper().getRewards()) {
            if (reward.getRewardId() == rewardId) return reward;
        }
        // A missing id fails the test at once instead of putting null into the ticket.
        throw new AssertionError("no reward " + rewardId);
    }

    /** CartActivity as MenuListActivity's cart action starts it, once its cart-view groups have come. */
    static CartActivity cart(int restaurantId, String menuName, Date takeoutDate) throws Exception {
        // takeoutDate may be null; it then goes into the intent as a null extra.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CartActivity.class).putExtra("restaurant", AppTestSupport.restaurant(restaurantId))
                .putExtra("posMenu", OrderingTest.menu(restaurantId, menuName)).putExtra("takeoutDate", takeoutDate);
        CartActivity activity = Robolectric.buildActivity(CartActivity.class, start).setup().get();
        // The groups load asynchronously; tests click the group list and Place Order only after
        // they are in.
        AppTestSupport.waitUntil(() -> ((ListView) activity.findViewById(R.id.cartGroupListView)).getAdapter() != null);
        return activity;
    }

    /** Place: the price check, then the review screen's intent. */
    static Intent placeOrder(CartActivity activity) throws Exception {
        // Intents left from earlier clicks are dropped first, so the one returned was started by
        // this Place Order.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.placeOrderButton).performClick();
        // peek leaves the intent queued, so the following get returns it.
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** MenuItemEditActivity as a click on the cart's row starts it. */
    static MenuItemEditActivity editItem(int position) throws Exception {
        // A new CartActivity is built on each call, so its rows reflect the ticket as it is now.
        CartActivity activity = cart(101, "All Day", null);
        ((ListView) activity.findViewById(R.id.cartListView)).performItemClick(null, position, position);
        return Robolectric.buildActivity(MenuItemEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }
}
