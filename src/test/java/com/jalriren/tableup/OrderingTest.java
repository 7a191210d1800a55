/*
 * Robolectric tests of online ordering against the local backend, whose clock is fixed in setUp
 * and set back to the system clock in New York in tearDown. The flow runs from dining option to
 * menu, table, menu list, item detail and pizza toppings. The static helpers build each screen's
 * intent the way its caller does, fetching menus and listed items over HTTP from the same backend.
 * The state shared between helpers and screens is the signed-in user's current ticket: newTicket
 * replaces it, the screens write the dining option, table, rewards and items onto it, and ticket()
 * reads it back. Dialog helpers click a list row, check a modifier and press the positive button,
 * then idle the main looper so its listener runs.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuCategory;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.MenuModifier;
import com.jalriren.tableup.models.MenuModifierGroup;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketItemModifier;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.MenuCategoriesWrapper;
import com.jalriren.tableup.models.wrappers.POSMenusWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online ordering from the dining option to the cart: menus, table, menu list, item detail, pizza toppings. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /**
     * Zone for every fixed clock here, and the zone the menu hours are checked in.
     */
    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startSignedOut();
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // The tests rely on the backend deciding which menus are open from this clock, so the set
        // of open menus stays the same from run to run.
        BackendServer.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 12, 15, 0, 0, 0, NEW_YORK).toInstant(), NEW_YORK); // a Saturday afternoon
    }

    @After
    public void tearDown() {
        // Puts back a live clock, because the field is static and other tests share it.
        BackendServer.clock = Clock.system(NEW_YORK);
    }

    @Test
    public void eachDiningOptionRoutesAsTheCodeSays() throws Exception {
        // Restaurant 101 at Saturday 15:00, where only one dine-in menu is open.
        Intent start = diningOptionsIntent(101);

        ChooseDiningOptionActivity dineIn = Robolectric.buildActivity(ChooseDiningOptionActivity.class, start).setup().get();
        ((ListView) dineIn.findViewById(R.id.diningOptionListView)).performItemClick(null, 0, 0);
        // With one open menu, row 0 (dine-in) skips the menu chooser and carries that menu to the
        // tables. It also stamps dining option 11 on the ticket.
        Intent next = shadowOf(dineIn).getNextStartedActivity();
        assertEquals("one dine-in menu open: straight to the tables", ChooseTableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("All Day", ((POSMenu) next.getSerializableExtra("posMenu")).getName());
        assertEquals(Integer.valueOf(11), ticket().getDiningOptionId());

        // A second activity from the same intent writes to the same ticket, so the ticket now
        // holds row 2's dining option 13.
        ChooseDiningOptionActivity later = Robolectric.buildActivity(ChooseDiningOptionActivity.class, start).setup().get();
        ((ListView) later.findViewById(R.id.diningOptionListView)).performItemClick(null, 2, 2);
        next = shadowOf(later).getNextStartedActivity();
        assertEquals(TakeoutLaterDateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Integer.valueOf(13), ticket().getDiningOptionId());

        // At 102, row 2 is delivery, which opens the partner's page in WebActivity.
        ChooseDiningOptionActivity delivery = Robolectric.buildActivity(ChooseDiningOptionActivity.class, diningOptionsIntent(102)).setup().get();
        ((ListView) delivery.findViewById(R.id.diningOptionListView)).performItemClick(null, 2, 2);
        next = shadowOf(delivery).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://delivery-partner.example/pie-society", next.getStringExtra("url"));
    }

    @Test
    public void aMenuSentWithoutItsAvailabilityCountsAsClosedWhenADiningOptionIsChosen() throws Exception {
        Intent start = diningOptionsIntent(101);
        // Copies of the menus replace the posMenus extra, with Weekend Brunch's availability set
        // to null. The activity must read null as closed and still go straight to the tables.
        ArrayList<POSMenu> menus = new ArrayList<>(posMenus(101));
        for (POSMenu menu : menus) if (menu.getName().equals("Weekend Brunch")) menu.setMenuCurrentlyAvailable(null);
        ChooseDiningOptionActivity dineIn = Robolectric.buildActivity(ChooseDiningOptionActivity.class, start.putExtra("posMenus", menus)).setup().get();
        ((ListView) dineIn.findViewById(R.id.diningOptionListView)).performItemClick(null, 0, 0);
        assertEquals(ChooseTableActivity.class.getName(), shadowOf(dineIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMenuIsChosenAndOneClosedNowShowsItsHours() throws Exception {
        // Sunday 11:00, when both dine-in menus are open, so dine-in goes through the menu chooser
        // with two rows.
        BackendServer.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 13, 11, 0, 0, 0, NEW_YORK).toInstant(), NEW_YORK); // Sunday brunch
        ChooseDiningOptionActivity options = Robolectric.buildActivity(ChooseDiningOptionActivity.class, diningOptionsIntent(101)).setup().get();
        ((ListView) options.findViewById(R.id.diningOptionListView)).performItemClick(null, 0, 0);
        Intent chooseMenu = shadowOf(options).getNextStartedActivity();
        assertEquals(ChooseMenuActivity.class.getName(), chooseMenu.getComponent().getClassName());

        ChooseMenuActivity menus = Robolectric.buildActivity(ChooseMenuActivity.class, chooseMenu).setup().get();
        ListView list = menus.findViewById(R.id.posMenuListView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(menus).getNextStartedActivity();
        assertEquals(ChooseTableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Weekend Brunch", ((POSMenu) next.getSerializableExtra("posMenu")).getName());

        // none of the dine-in menus open: the list shows them with their hours
        BackendServer.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 12, 15, 0, 0, 0, NEW_YORK).toInstant(), NEW_YORK);
        // The same intent with no available menus, so clicking row 1 opens its hours rather than
        // the tables.
        ChooseMenuActivity closed = Robolectric.buildActivity(ChooseMenuActivity.class, new Intent(chooseMenu)
                .putExtra("posMenus", new ArrayList<>(posMenus(101))).putExtra("availablePOSMenus", new ArrayList<POSMenu>())).setup().get();
        ((ListView) closed.findViewById(R.id.posMenuListView)).performItemClick(null, 1, 1);
        Intent hours = shadowOf(closed).getNextStartedActivity();
        assertEquals(MenuAvailabilityActivity.class.getName(), hours.getComponent().getClassName());
        MenuAvailabilityActivity availability = Robolectric.buildActivity(MenuAvailabilityActivity.class, hours).setup().get();
        // Saturday shows Brunch's single period, and an empty Monday label means no hours that
        // day.
        assertEquals("10:00 AM - 2:00 PM EDT", ((TextView) availability.findViewById(R.id.saturdayLabel)).getText().toString());
        assertEquals("", ((TextView) availability.findViewById(R.id.mondayLabel)).getText().toString());
    }

    @Test
    public void theChosenTableGoesOnTheTicket() throws Exception {
        // Made first, because choosing a table writes onto the current ticket.
        newTicket(101);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChooseTableActivity.class)
                .putExtra("posMenu", menu(101, "All Day")).putExtra("restaurant", AppTestSupport.restaurant(101));
        ChooseTableActivity activity = Robolectric.buildActivity(ChooseTableActivity.class, start).setup().get();
        assertEquals("Your table number is on the card at your table.",
                ((TextView) activity.findViewById(R.id.chooseTableMessageTextView)).getText().toString());
        ((ListView) activity.findViewById(R.id.tablesListView)).performItemClick(null, 2, 2);

        // Row 2 of restaurant 101's tables is Bar 12, with the resource id tbl-101-12.
        assertEquals("Bar 12", ticket().getPosTableName());
        assertEquals("tbl-101-12", ticket().getPosTableResourceId());
        assertEquals(MenuListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuListsRewardsItemsAndItemGroups() throws Exception {
        newTicket(101);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MenuListActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("posMenu", menu(101, "All Day"));
        MenuListActivity activity = Robolectric.buildActivity(MenuListActivity.class, start).setup().get();
        ExpandableListView list = activity.findViewById(R.id.menuListView);
        // The adapter is set only after the menu and rewards arrive, so the checks wait for it.
        AppTestSupport.waitUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals("Available Rewards and Discounts", ((MenuCategory) list.getExpandableListAdapter().getGroup(0)).getName());
        // The rewards group comes first, followed by three menu categories.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());

        // The reward is added only once its dialog is confirmed.
        clickChild(list, 0, 0);                                     // Free Appetizer: 100 of the guest's 320 points
        confirm();
        assertEquals("Free Appetizer", ticket().getRewardItems().get(0).getName());
        // Adding the same reward a second time is refused with a dialog, and the ticket still
        // holds one reward.
        clickChild(list, 0, 0);
        confirm();
        assertEquals("Discount Already Added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, ticket().getRewardItems().size());

        // Child 2 of group 2 is an item group, not an item, so it opens MenuItemGroupListActivity.
        clickChild(list, 2, 2);                                     // Mains: burger, lobster roll, then the Fish Tacos group
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuItemGroupListActivity.class.getName(), group.getComponent().getClassName());
        MenuItemGroupListActivity groupList = Robolectric.buildActivity(MenuItemGroupListActivity.class, group).setup().get();
        ((ListView) groupList.findViewById(R.id.menuItemListView)).performItemClick(null, 1, 1);
        // Row 1 of the group is Shrimp Tacos, and the detail screen also receives its parent
        // group.
        Intent detail = shadowOf(groupList).getNextStartedActivity();
        assertEquals(MenuItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Shrimp Tacos", ((CGMenuItem) detail.getSerializableExtra("selectedCGMenuItem")).getName());
        assertEquals("Fish Tacos", ((MenuItemGroup) detail.getSerializableExtra("parentMenuItemGroup")).getName());
    }

    @Test
    public void aPointsRewardGoesOnATicketThatHoldsAMilestoneRewardWithoutPoints() throws Exception {
        newTicket(102);
        // The first milestone reward of block 7421 at restaurant 102, given a null points value
        // and put on the ticket first. This checks that a reward without points does not block
        // adding a points reward.
        Reward knots = RedemptionTest.block(RedemptionTest.rewards(102), 7421).getRewardMilestones().get(0).getReward();
        knots.setPoints(null);                                      // the Slice Passport's reward, earned by slices and not by points
        ticket().getRewardItems().add(knots);
        ExpandableListView list = menuList(AppTestSupport.restaurant(102), menu(102, "Pizza")).findViewById(R.id.menuListView);
        AppTestSupport.waitUntil(() -> list.getExpandableListAdapter() != null);
        clickChild(list, 0, 0);                                     // Free Slice: 50 points
        confirm();
        // The new reward lands at index 1, after the milestone reward.
        assertEquals("Free Slice", ticket().getRewardItems().get(1).getName());
    }

    @Test
    public void aFailedRewardsRequestIsShownOnTheMenuList() throws Exception {
        newTicket(101);
        Restaurant unknown = AppTestSupport.restaurant(101);
        // With id 999 the rewards request fails, and the menu list must show the error dialog.
        unknown.setRestaurantId(999);                               // a restaurant the backend does not know
        menuList(unknown, menu(101, "All Day"));
        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        assertEquals("Something went wrong getting the menu.  Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static MenuListActivity menuList(Restaurant restaurant, POSMenu menu) {
        return Robolectric.buildActivity(MenuListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuListActivity.class)
                .putExtra("restaurant", restaurant).putExtra("posMenu", menu)).setup().get();
    }

    @Test
    public void anItemWithItsModifiersQuantityAndCommentGoesInTheCart() throws Exception {
        newTicket(101);
        // Item 703 has a required group, "How would you like it cooked?", that must be answered
        // first.
        MenuItemDetailActivity activity = itemDetail(101, "All Day", 703);
        // Adding without the required choice shows a message and leaves the cart empty.
        activity.findViewById(R.id.addCartButton).performClick();
        assertEquals("Please select How would you like it cooked? before adding to cart",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, ticket().getTicketItems().size());

        choose(activity.findViewById(R.id.requiredChoicesList), 0, 1);   // Medium
        ((ListView) activity.findViewById(R.id.optionalChoicesList)).performItemClick(null, 0, 0);
        AlertDialog addOns = ShadowAlertDialog.getLatestAlertDialog();
        // Row 2 of the add-ons has its own nested group. Checking it opens a dialog whose row 0
        // opens the Sauce choices, where Aioli is picked and confirmed, and then the nested dialog
        // is closed with Done.
        shadowOf(addOns).clickOnItem(0);                            // Bacon
        shadowOf(addOns).clickOnItem(2);                            // Side Sauce (after Bacon, Cheddar): its nested group "Sauce"
        Dialog nested = ShadowDialog.getLatestDialog();
        ((ListView) nested.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Aioli
        confirm();
        nested.findViewById(R.id.doneBtn).performClick();
        // Saving the add-ons is followed by an idle so the positive button's listener runs.
        addOns.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.quantitySpinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.commentEditText)).setText("no onions");
        activity.findViewById(R.id.addCartButton).performClick();

        TicketItem item = ticket().getTicketItems().get(0);
        assertEquals(Integer.valueOf(2), item.getQuantity());
        assertEquals("no onions", item.getComment());
        // The comment comes last, because modifierNames shows the comment for a modifier with no
        // menu modifier.
        assertEquals("[Medium, Bacon, Side Sauce, Aioli, no onions]", modifierNames(item));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pizzaToppingsGoOnTheWholePieOrOneHalf() throws Exception {
        newTicket(102);
        MenuItemDetailActivity activity = itemDetail(102, "Pizza", 720);
        ((ListView) activity.findViewById(R.id.pizzaChoicesList)).performItemClick(null, 0, 0);
        // Robolectric does not link the two activities, so the toppings screen is built from the
        // captured intent and its result is handed back with receiveResult.
        ShadowActivity.IntentForResult toppingsIntent = shadowOf(activity).getNextStartedActivityForResult();
        PizzaToppingsActivity toppings = Robolectric.buildActivity(PizzaToppingsActivity.class, toppingsIntent.intent).setup().get();
        ListView list = toppings.findViewById(R.id.pizzaToppingsList);
        list.performItemClick(null, 0, 0);                          // Pepperoni, on the whole pie
        list.performItemClick(null, 1, 1);                          // Mushrooms
        // Builds row 1's view through the adapter and clicks its left-half image, which moves
        // Mushrooms from the whole pie to the left half.
        list.getAdapter().getView(1, null, list).findViewById(R.id.leftPizzaImageView).performClick();   // ... on the left half only
        toppings.findViewById(R.id.saveToppingsButton).performClick();
        shadowOf(activity).receiveResult(toppingsIntent.intent, Activity.RESULT_OK, shadowOf(toppings).getResultIntent());

        choose(activity.findViewById(R.id.requiredChoicesList), 0, 0);   // Classic crust
        activity.findViewById(R.id.addCartButton).performClick();

        List<String> sides = new ArrayList<>();
        for (TicketItemModifier modifier : ticket().getTicketItems().get(0).getModifiers()) {
            sides.add(modifier.getMenuModifier().getName() + " " + modifier.getMenuModifier().getPizzaType());
        }
        // The crust is not a topping, so its pizza type is null, while the toppings carry
        // PizzaWhole and PizzaLeft.
        assertEquals("[Classic null, Pepperoni PizzaWhole, Mushrooms PizzaLeft]", sides.toString());
    }

    @Test
    public void anItemWithOnlyOptionalGroupsKeepsEachGroupsOwnChoices() throws Exception {
        newTicket(101);
        MenuItemDetailActivity activity = itemDetail(101, "All Day", 702);   // Calamari: Dip, Spice (one each), Extras (nested Which dip?)
        ListView groups = activity.findViewById(R.id.optionalChoicesList);
        choose(groups, 0, 1);                                       // Marinara
        groups.performItemClick(null, 1, 1);
        // Each optional group keeps its own checked position: Spice has none (-1), while Dip still
        // has Marinara at 1.
        assertEquals("nothing picked yet in Spice", -1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        groups.performItemClick(null, 0, 0);
        assertEquals("Dip keeps Marinara", 1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A tick followed by a cancel must be dropped, so the reopened Extras dialog shows row 0
        // unchecked.
        groups.performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Peppers, then the dialog is cancelled
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        groups.performItemClick(null, 2, 2);
        AlertDialog extras = ShadowAlertDialog.getLatestAlertDialog();
        AppTestSupport.layOut(extras.getListView());
        assertFalse("a cancelled tick is not shown", extras.getListView().isItemChecked(0));

        // Row 1 opens a nested required group, where Tartar is row 1.
        shadowOf(extras).clickOnItem(1);                            // Extra Dip: its nested required group
        Dialog nested = ShadowDialog.getLatestDialog();
        ((ListView) nested.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Tartar
        confirm();
        nested.findViewById(R.id.doneBtn).performClick();
        extras.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.addCartButton).performClick();
        // The cancelled Peppers is missing from the cart, and the nested choice follows its
        // parent.
        assertEquals("[Marinara, Extra Dip, Tartar]", modifierNames(ticket().getTicketItems().get(0)));
    }

    @Test
    public void anItemThatCannotBeFetchedClosesWithAMessage() throws Exception {
        newTicket(101);
        // Item 799 is unknown to the backend, so fetching its details fails.
        CGMenuItem gone = new ObjectMapper().readValue("{\"id\":799,\"name\":\"Gone\",\"price\":500}", CGMenuItem.class);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MenuItemDetailActivity.class).putExtra("posMenu", menu(101, "All Day"))
                .putExtra("selectedCGMenuItem", gone).putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("menuItemInstructions", "");
        MenuItemDetailActivity activity = Robolectric.buildActivity(MenuItemDetailActivity.class, start).setup().get();
        // Waits for the loading dialog to close, after which the screen is finishing and a toast
        // explains why.
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
        assertEquals("Unable to load this item. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuHoursShowEachPeriodAndAnEndAtMidnight() throws Exception {
        Intent hours = new Intent(RuntimeEnvironment.getApplication(), MenuAvailabilityActivity.class).putExtra("posMenu", menu(102, "Late Night"));
        MenuAvailabilityActivity availability = Robolectric.buildActivity(MenuAvailabilityActivity.class, hours).setup().get();
        // A period ending at midnight prints as 12:00 AM, and a Saturday period crossing midnight
        // ends at 2:00 AM.
        assertEquals("10:00 PM - 12:00 AM EDT", ((TextView) availability.findViewById(R.id.fridayLabel)).getText().toString());
        // Two periods on one day are joined with a comma, in order.
        assertEquals("4:00 PM - 6:00 PM EDT, 9:30 PM - 11:30 PM EDT", ((TextView) availability.findViewById(R.id.thursdayLabel)).getText().toString());
        assertEquals("10:00 PM - 2:00 AM EDT", ((TextView) availability.findViewById(R.id.saturdayLabel)).getText().toString());
    }

    @Test
    public void aMenuOrItemSentWithoutItsOptionalFieldsStillShows() throws Exception {
        ObjectMapper json = new ObjectMapper();
        CGMenuItem soup = json.readValue("{\"id\":1,\"name\":\"Soup\"}", CGMenuItem.class);     // no modifierGroups
        // A missing modifierGroups field becomes an empty list, and a list holding a null group is
        // still not a pizza.
        assertEquals(0, soup.getModifierGroups().size());
        assertFalse(soup.isPizza());
        assertFalse(json.readValue("{\"id\":1,\"name\":\"Soup\",\"modifierGroups\":[null]}", CGMenuItem.class).isPizza());
        // A missing menuCurrentlyAvailable counts as unavailable, so the label asks the guest to
        // tap for the hours.
        assertEquals("Brunch (Currently unavailable. Tap to see hours.)",                    // no menuCurrentlyAvailable
                json.readValue("{\"id\":1,\"name\":\"Brunch\"}", POSMenu.class).toString());
    }

    @Test
    public void aModifierChosenTwiceShowsOnceWithItsCount() throws Exception {
        ObjectMapper json = new ObjectMapper();
        String bacon = "{\"name\":\"Bacon\",\"resourceId\":\"mod-bacon\",\"price\":200,\"maxQuantity\":3}";
        MenuModifierGroup addOns = json.readValue("{\"name\":\"Add-ons\",\"modifiers\":[" + bacon + "]}", MenuModifierGroup.class);
        // Two separate parses of Bacon are listed once, with a count of 2x, and the price of 200
        // is printed as $2.00.
        List<MenuModifier> chosen = Arrays.asList(json.readValue(bacon, MenuModifier.class), json.readValue(bacon, MenuModifier.class));
        assertEquals("[Bacon [$2.00]         2x]", addOns.getModifierStrings(chosen).toString());
    }

    // ------------------------------------------------------------------ as the callers build it

    /** The current ticket: HomeFragment starts one for the restaurant when the guest orders. */
    static Ticket ticket() {
        // Read again on each call, so it reflects whatever the screens wrote since the last call.
        return User.getCurrentUser(RuntimeEnvironment.getApplication()).getCurrentTicket();
    }

    static void newTicket(int restaurantId) {
        User user = User.getCurrentUser(RuntimeEnvironment.getApplication());
        // Replaces any earlier ticket, so a test starts ordering from an empty one for the given
        // restaurant.
        user.setCurrentTicket(new Ticket(restaurantId, user.getUserId(), user.getPassword()));
    }

    /** ChooseDiningOptionActivity's intent, as HomeFragment's ORDER ONLINE builds it. */
    static Intent diningOptionsIntent(int restaurantId) throws Exception {
        // Calling this also starts a new ticket as a side effect.
        newTicket(restaurantId);
        ArrayList<POSMenu> menus = new ArrayList<>(posMenus(restaurantId));
        ArrayList<POSMenu> available = new ArrayList<>();
        // Unboxes each menu's availability flag, so a menu whose flag is null would fail here. The
        // menus are fetched fresh, keeping their order.
        for (POSMenu menu : menus) {
            if (menu.getMenuCurrentlyAvailable()) available.add(menu);
        }
        return new Intent(RuntimeEnvironment.getApplication(), ChooseDiningOptionActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(restaurantId)).putExtra("posMenus", menus).putExtra("availablePOSMenus", available);
    }

    static List<POSMenu> posMenus(int restaurantId) throws Exception {
        // Each call makes a new request, so the result follows BackendServer.clock at the time of
        // the call.
        return new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/posMenuMobileAPI/getPOSMenusForRestaurant?restaurantId=" + restaurantId),
                POSMenusWrapper.class).getPosMenus();
    }

    /**
     * Returns the first menu with that exact name, or fails the test.
     */
    static POSMenu menu(int restaurantId, String name) throws Exception {
        for (POSMenu menu : posMenus(restaurantId)) {
            if (menu.getName().equals(name)) return menu;
        }
        throw new AssertionError("no menu " + name);
    }

    /** A menu item as MenuListActivity lists it (listByMenu). */
    static CGMenuItem listedItem(POSMenu menu, int itemId) throws Exception {
        // Fetched with hideModifiers=true, as the menu list does. The item is searched for among
        // each category's own items and then among its groups' items.
        MenuCategoriesWrapper categories = new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/menuCategoryMobileAPI/listByMenu/?menuId="
                + menu.getPosMenuId() + "&hideModifiers=true"), MenuCategoriesWrapper.class);
        for (MenuCategory category : categories.getMenuCategories()) {
            List<CGMenuItem> items = new ArrayList<>(category.getMenuItems());
            for (MenuItemGroup group : category.getMenuItemGroups()) items.addAll(group.getMenuItems());
            for (CGMenuItem item : items) {
                if (item.getMenuItemId() == itemId) return item;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    /** MenuItemDetailActivity as MenuListActivity starts it, once its item has come. */
    static MenuItemDetailActivity itemDetail(int restaurantId, String menuName, int itemId) throws Exception {
        POSMenu menu = menu(restaurantId, menuName);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MenuItemDetailActivity.class).putExtra("posMenu", menu)
                .putExtra("selectedCGMenuItem", listedItem(menu, itemId)).putExtra("restaurant", AppTestSupport.restaurant(restaurantId))
                .putExtra("menuItemInstructions", "");
        MenuItemDetailActivity activity = Robolectric.buildActivity(MenuItemDetailActivity.class, start).setup().get();
        ListView required = activity.findViewById(R.id.requiredChoicesList);
        // Items without a required group hide that list instead of filling it, so both outcomes
        // end the wait.
        AppTestSupport.waitUntil(() -> required.getAdapter() != null || required.getVisibility() == android.view.View.GONE);
        return activity;
    }

    /** Opens a modifier group's dialog, checks one modifier and saves the choice. */
    static void choose(ListView groups, int group, int modifier) {
        groups.performItemClick(null, group, group);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(modifier);
        // Some groups' dialogs have no positive button, and their choice stands as the click left
        // it.
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) confirm();
    }

    /** Clicks the latest dialog's positive button (its listener runs from the main looper). */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void clickChild(ExpandableListView list, int group, int child) {
        // Expanded first, because a child of a collapsed group has no flat list position to click.
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    static String modifierNames(TicketItem item) {
        List<String> names = new ArrayList<>();
        for (TicketItemModifier modifier : item.getModifiers()) {
            // An entry without a menu modifier is shown by its comment, which is how the item's
            // comment appears in the list.
            names.add(modifier.getMenuModifier() != null ? modifier.getMenuModifier().getName() : modifier.getComment());
        }
        return names.toString();
    }
}
