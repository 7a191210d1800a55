/*
 * Shows the current user's cart for one restaurant menu, lets the user edit or remove entries, and
 * checks prices with the server before passing the ticket on to order review. The cart itself
 * lives on the ticket held by User.getCurrentUser. Every handler reads and changes that shared
 * ticket and then rebuilds adapters from it, rather than keeping its own copy. onCreate reads the
 * restaurant, menu and takeout time from the launching intent; onResume then fetches the menu's
 * cart groups in the background and rebuilds the cart list and price labels. Tapping Place Order
 * runs a price-check POST: its reply ticket goes to ReviewOrderActivity, and a failure is shown in
 * a dialog that may lead to a fresh login.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.adapters.CartListAdapter;
import com.jalriren.tableup.adapters.MenuItemGroupAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.MenuModifier;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.POSMenuBuffer;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketItemModifier;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.CartGroupsWrapper;
import com.jalriren.tableup.models.wrappers.TicketWrapper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class CartActivity extends AppCompatActivity {

    //common fields
    private Context context = null;
    /**
     * Restaurant from the launching intent; its name and first address line fill the header, and
     * its tax rate is read whenever prices are recomputed.
     */
    private Restaurant restaurant;
    /**
     * Menu from the launching intent; its id keys both server calls, its buffers drive the
     * ready-time estimate, and its active reward discount, when present, appears in the price
     * labels and is sent with the price check.
     */
    private POSMenu posMenu;
    /**
     * Chosen takeout time; when null, the ready-time label falls back to an estimate built from
     * the menu buffers.
     */
    private Date takeoutDate;
    private TicketItem selectedTicketItem;
    private MenuItemGroup selectedMenuItemGroup;
    /**
     * Ticket returned by the price check; set on the worker thread and read in onPostExecute to
     * launch order review.
     */
    private Ticket returnTicket;
    /**
     * Set only when the price check fails with a 4xx client error; onPostExecute picks its dialog
     * by the message text.
     */
    private com.jalriren.tableup.models.Error errorMessage;
    /**
     * Cart groups from the server, sorted by name; replaced only when a fetch succeeds.
     */
    private List<MenuItemGroup> cartViewItems;
    /**
     * Held as a field so that placeOrderTask and onDestroy can both dismiss the same spinner.
     */
    private ProgressDialog progressDialog;

    private TextView subtotalValueLabel;
    private TextView discountValueLabel;
    private TextView discountNameLabel;
    private ListView cartListView;
    private CartListAdapter cartListAdapter;
    private ListView cartGroupListView;
    private MenuItemGroupAdapter cartViewItemsAdapter;

    private TextView restaurantName;
    private TextView addressLabel;
    private TextView bufferLabel;
    private Button placeOrderButton;
    private LinearLayout discountLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Dev", "calling onActivityResult");
        // Request code 1 is the one used when the login-retry dialog starts LoginActivity.
        if(requestCode == 1) {

            if(resultCode == Activity.RESULT_OK){
                Log.i("Dev", "setting ticket");
                // After a successful login, the stored password and user id are copied onto the
                // current ticket; the order is not resent, so the user taps Place Order again.
                User.getCurrentUser(context).getCurrentTicket().setPassword(User.getCurrentUser(context).getPassword());
                User.getCurrentUser(context).getCurrentTicket().setUserId(User.getCurrentUser(context).getUserId());
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        this.context = this;

        //unbox the payloads
        Intent mIntent = getIntent();
        // restaurant and posMenu are dereferenced below without null checks, so callers must
        // supply both; takeoutDate may be absent.
        this.restaurant = (Restaurant) mIntent.getSerializableExtra("restaurant");
        this.posMenu = (POSMenu) mIntent.getSerializableExtra("posMenu");
        this.takeoutDate = (Date) mIntent.getSerializableExtra("takeoutDate");

        this.restaurantName = (TextView) findViewById(R.id.restaurantName);
        this.cartListView = (ListView) findViewById(R.id.cartListView);
        this.cartGroupListView = (ListView) findViewById(R.id.cartGroupListView);
        this.addressLabel = (TextView) findViewById(R.id.addressLabel);
        this.placeOrderButton = (Button) findViewById(R.id.placeOrderButton);
        this.subtotalValueLabel = (TextView) findViewById(R.id.subtotalValueLabel);

        this.restaurantName.setText(this.restaurant.getName());
        this.addressLabel.setText(this.restaurant.getAddress1());
        // bufferLabel must be bound before resetPriceLabels runs, because that method calls
        // updateLabels, which writes to it.
        this.bufferLabel = (TextView)findViewById(R.id.bufferLabel);


        //load the adapter
        this.cartListAdapter = new CartListAdapter(this, R.layout.list_item, User.getCurrentUser(this).getCurrentTicket().generateAllCartItems());
        // The list mixes ticket items and rewards from generateAllCartItems; the click handler
        // tells them apart by class.
        this.cartListView.setAdapter(this.cartListAdapter);
        this.cartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                //Check if item is reward or ticketitem
                Object item =  cartListAdapter.getItem(position);

                // getClass equality, not instanceof, so only exact TicketItem or Reward instances
                // react to a tap; anything else is ignored.
                if(item.getClass() == TicketItem.class){
                    //load cart edit

                    selectedTicketItem = (TicketItem) cartListAdapter.getItem(position);
                    List<MenuModifier> selectedItemMods = getItemModifiersFromTicketItem(selectedTicketItem);
                    // Copied into an ArrayList so the modifiers can travel through putExtra as a
                    // Serializable.
                    ArrayList<MenuModifier> theChosenModifiers = new ArrayList<MenuModifier>(selectedItemMods);

                    Intent mI = new Intent(context, MenuItemEditActivity.class);
                    mI.putExtra("selectedTicketItem", selectedTicketItem);
                    mI.putExtra("theChosenModifiers", theChosenModifiers);
                    mI.putExtra("restaurant", restaurant);
                    mI.putExtra("position", position);
                    // Any change the edit screen makes to the shared ticket shows here once
                    // onResume rebuilds the list on return.
                    startActivity(mI);

                }else if(item.getClass() == Reward.class){

                    final Reward selectedReward = (Reward) item;

                    //ask if wanna remove
                    new AlertDialog.Builder(context)
                            .setTitle("Remove Reward?")
                            .setMessage("Remove " + selectedReward.getName() + " from your cart?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The reward is removed from the shared ticket, then a fresh
                                    // adapter is built from it and the totals are recomputed, so
                                    // the discount and subtotal match the list.
                                    User.getCurrentUser(context).getCurrentTicket().removeRewardItem(selectedReward);
                                    cartListAdapter = new CartListAdapter(context,
                                            R.layout.list_item,
                                            User.getCurrentUser(context).getCurrentTicket().generateAllCartItems());
                                    cartListView.setAdapter(cartListAdapter);
                                    cartListAdapter.notifyDataSetChanged();
                                    resetPriceLabels();
                                    dialog.cancel();

                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                }
                            }).show();

                }
            }
        });

        //onclick load the items of the selected group
        this.cartGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                // The group adapter exists only after a successful fetch in onResume; until then
                // the list has no rows, so no tap can reach here.
                selectedMenuItemGroup = (MenuItemGroup) cartViewItemsAdapter.getItem(position);

                Intent mI = new Intent(context, CartItemListActivity.class);
                mI.putExtra("selectedMenuItemGroup", selectedMenuItemGroup);
                // Items saved on the group screen are added to the shared ticket and appear here
                // when onResume refreshes.
                startActivity(mI);
            }
        });

        this.discountValueLabel = (TextView)findViewById(R.id.discountValueLabel);
        this.discountNameLabel = (TextView)findViewById(R.id.discountNameLabel);

        this.discountLayout = (LinearLayout) findViewById(R.id.discountLayout);
        // Stays hidden until resetPriceLabels finds an active reward discount with a POS discount.
        this.discountLayout.setVisibility(View.GONE);


        //load labels
        this.resetPriceLabels();

        this.placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if items in cart
                if(User.getCurrentUser(context).getCurrentTicket() != null
                        && User.getCurrentUser(context).getCurrentTicket().getTicketItems().size() > 0) {
                    //check prices before going to review order activity
                    new placeOrderTask().execute();
                }else{
                    new AlertDialog.Builder(context)
                            .setTitle("No items in cart")
                            .setMessage("There are no items in your cart.")

                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            }).show();

                }
            }
        });
    }

    void updateLabels() {
        if (takeoutDate != null) {
            // Both patterns use the device's default locale; the label joins the day name and date
            // with the time using "at".
            SimpleDateFormat dfDate = new SimpleDateFormat("EEEE MMM d, yyyy");
            SimpleDateFormat dfTime = new SimpleDateFormat("h:mm a");

            String bufferTimeString = dfDate.format(takeoutDate) + " at " + dfTime.format(takeoutDate);
            this.bufferLabel.setText(bufferTimeString);
        } else {
            String bufferTimeString = createBufferTimeString();
            this.bufferLabel.setText(bufferTimeString);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Runs on every resume, including the first after onCreate and each return from the edit,
        // group or login screens, so the cart reflects changes made elsewhere.
        new LongRunningGetCartViewItems().execute();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();   // a task may still be running; its dialog goes with the screen
        }
        super.onDestroy();
    }

    /**
     * Background fetch of the menu's cart groups; the worker thread stores them in cartViewItems
     * and onPostExecute rebuilds the views on the main thread.
     */
    private class LongRunningGetCartViewItems extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> uriVariables = new HashMap<String, String>();
            String url = getString(R.string.api_url_base)
                    + getString(R.string.api_url_prefix) + "/cartViewAPI/list";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(url);
            // The menu id is sent as the id query parameter; uriVariables stays empty, so the
            // built URL string is used as it is.
            uriBuilder.queryParam("id", posMenu.getPosMenuId());

            // Add the Jackson JSON message converter
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            // make the GET request
            try {
                CartGroupsWrapper returnWrapper = restTemplate.getForObject(uriBuilder.build().toUriString(),
                        CartGroupsWrapper.class, uriVariables);
                if (returnWrapper != null) {
                    cartViewItems = returnWrapper.getCartViewItems();
                    Collections.sort(cartViewItems, new Comparator<MenuItemGroup>() {
                        @Override
                        public int compare(MenuItemGroup lhs, MenuItemGroup rhs) {
                            // Case-insensitive ordering, so groups named in mixed case sort
                            // together alphabetically.
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });
                    return true;
                }
            } catch (Exception e) {
                // Any network or parsing failure is printed and reported as false; onPostExecute
                // then keeps whatever group adapter was already set.
                System.out.println(e.getMessage());
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            //reload the adapter
            if(success) {
                // Only a successful fetch replaces the group adapter.
                cartViewItemsAdapter = new MenuItemGroupAdapter(context, R.layout.child_menu_item, cartViewItems);
                cartGroupListView.setAdapter(cartViewItemsAdapter);
                cartViewItemsAdapter.notifyDataSetChanged();
            }

            //Reload the cart list view
            cartListAdapter = new CartListAdapter(context, R.layout.list_item, User.getCurrentUser(context).getCurrentTicket().generateAllCartItems());
            // The cart list and prices are rebuilt whether or not the group fetch succeeded.
            cartListView.setAdapter(cartListAdapter);
            cartListAdapter.notifyDataSetChanged();

            //Refresh the price labels
            resetPriceLabels();
        }
    }

    /*
        Place Pay order Task
     */
    public class placeOrderTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Shown before the worker starts; onPostExecute dismisses it, and onDestroy does too
            // if the screen closes first.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Checking item availability...");
            if(progressDialog != null) progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = getString(R.string.api_url_base)
                    + getString(R.string.api_url_prefix) + "/ticketMobileAPI/priceCheck/";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(url);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Credentials and menu id are written onto the shared ticket before each attempt, so
            // the copy sent below always carries the latest login.
            User.getCurrentUser(context).getCurrentTicket().setPassword(User.getCurrentUser(context).getPassword());
            User.getCurrentUser(context).getCurrentTicket().setUserId(User.getCurrentUser(context).getUserId());
            User.getCurrentUser(context).getCurrentTicket().setMenuId(posMenu.getPosMenuId());
            TicketWrapper ticketWrapper = new TicketWrapper();

            //tack on active reward if there is one
            Ticket returnTicket = new Ticket(User.getCurrentUser(context).getCurrentTicket());
            // The reward discount id is set only on the outgoing copy, not on the shared ticket.
            if(posMenu.getActiveRewardDiscount() != null && posMenu.getActiveRewardDiscount().getPosDiscount() != null) {
                returnTicket.setPosDiscountId(posMenu.getActiveRewardDiscount().getPosDiscount().getResourceId());
            }
            ticketWrapper.setTicket(returnTicket);

            // add the ticket wrapper object as the payload in the request
            HttpEntity<TicketWrapper> entity = new HttpEntity<TicketWrapper>(ticketWrapper, headers);

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            Log.i("Dev", "Inside calling URL is -- " + uriBuilder.build().toUriString());

            ResponseEntity<TicketWrapper> responseTicket;

            // make the POST request and return the created Ticket object
            try {
                // exchange POSTs the wrapper as JSON, per the content-type header, and maps the
                // reply body onto TicketWrapper.
                responseTicket = restTemplate.exchange(uriBuilder.build().toUriString(), HttpMethod.POST, entity, TicketWrapper.class);
            } catch(HttpClientErrorException ex){
                errorMessage = new com.jalriren.tableup.models.Error();
                // 401 and 403 get a fixed login message; onPostExecute matches this exact text to
                // offer a login, so the two strings must stay identical.
                if(ex.getStatusCode().value() == 401 || ex.getStatusCode().value() == 403){
                    errorMessage.setMessage("There seems to be an issue with your login.  Please click Login below and enter your email and password to continue");
                } else{

                    String str = ex.getResponseBodyAsString();
                    final ObjectMapper mapper = new ObjectMapper();
                    try {

                        final JsonNode root = mapper.readTree(str);
                        // Jackson's path never returns null; a missing error.message yields an
                        // empty string, which falls through to the generic call-the-restaurant
                        // message.
                        String localMessage = root.path("error").path("message").asText();

                        if(localMessage != null && localMessage.length()>0) {

                            errorMessage.setMessage(localMessage);

                        }else{
                            errorMessage.setMessage("Sorry there was an issue.  Please call the restaurant to place your order.");
                        }

                    }catch(Exception exi){
                        // If the error body cannot be parsed, this returns false and leaves
                        // errorMessage without a message.
                        return false;
                    }


                }
                return false;
            }
            catch (Exception e) {
                // Other exceptions, such as server errors or connection failures, leave
                // errorMessage as it was.
                Log.i("Dev ex", e.getMessage());

                return false;
            }

            if (responseTicket != null) {
                TicketWrapper retWrapper = responseTicket.getBody();
                //new ticket here
                CartActivity.this.returnTicket = retWrapper.getTicket();
                if(CartActivity.this.returnTicket != null)
                    return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The spinner is dismissed before any navigation or dialog.
            if(progressDialog != null) progressDialog.dismiss();  //turn off spinner

            if (success) {
                //try and load the checkout Activity
                Intent mI = new Intent(context, ReviewOrderActivity.class);
                // Review receives the price-checked ticket from the server, not the local cart
                // ticket; this screen then finishes, so Back does not return to it.
                mI.putExtra("currentTicket", returnTicket);
                mI.putExtra("posMenu", posMenu);
                mI.putExtra("restaurant", restaurant);
                mI.putExtra("takeoutDate", takeoutDate);
                startActivity(mI);
                //finish activity
                finish();

            } else if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                //load error Messages

                if(errorMessage!=null && errorMessage.getMessage().equals("There seems to be an issue with your login.  Please click Login below and enter your email and password to continue")){
                    //ask to log in again
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.i("Dev", "Start pressing login");
                                    User.getCurrentUser(context).logOff(context);
                                    Intent mI = new Intent(context, LoginActivity.class);
                                    // Logs the user off first; the result comes back with request
                                    // code 1 to onActivityResult.
                                    startActivityForResult(mI, 1);

                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                } else{
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())

                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            }).show();
                }
            } else {
                //load generic error message
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong while placing your order.  Please try again.")

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }


    public String createBufferTimeString() {
        // Default estimate when no buffer matches the current day and time.
        String retString = "15-25 Minutes";

        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // Calendar numbers days from 1 for Sunday to 7 for Saturday, so buffer days must use the
        // same numbering to match.
        int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);

        if(posMenu != null && posMenu.getPosMenuBuffers()!=null && posMenu.getPosMenuBuffers().size()>0){

            // The loop does not stop at a match, so a later matching buffer overrides an earlier
            // one.
            for(POSMenuBuffer myBuffer : posMenu.getPosMenuBuffers()){
                // Each buffer covers a fifteen-minute window from its start; when the start minute
                // is 45, the window ends on the next hour at minute 0.
                int endHour = myBuffer.getStartHour();
                int endMinute = myBuffer.getStartMinute() + 15;

                if(myBuffer.getStartMinute() == 45){
                    endHour = myBuffer.getStartHour() + 1;
                    endMinute = 0;
                }

                //check if matches current time
                if(myBuffer.getDayOfWeek() == currentDayOfWeek){
                    if(currentHour >= myBuffer.getStartHour() && currentHour <= endHour){
                        // Example: a buffer for today starting at 11:30 with buffer time 20 ends
                        // at 11:45; at 11:40 the hour passes both bounds and minute 40 lies
                        // between 30 and 45, so the label reads "15-20 minutes".
                        if((currentHour > myBuffer.getStartHour() || currentMinute >= myBuffer.getStartMinute()) && (currentHour < endHour || currentMinute <= endMinute)){
                            retString =    (myBuffer.getBufferTime() - 5) + "-" + (myBuffer.getBufferTime()) + " minutes";
                        }
                    }

                }
            }
        }
        return retString;
    }
    
    //recalculate the subtotal and discount labels
    public void resetPriceLabels(){

        // The ready-time label is refreshed together with the prices.
        updateLabels();

        // Amounts are kept in cents and divided by 100 only for display.
        Double dSubtotalInCents = new Double(0);
        Double dTax = new Double(0);
        Double dRewardInCents = new Double(0);
        Double dTotal = new Double(0);

        Double dUnitPrice;

        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);

        for(TicketItem myItem : User.getCurrentUser(this).getCurrentTicket().getTicketItems() ){
            CGMenuItem myFullItem = myItem.getMenuItem();

            Double totalModifierValue = new Double(0);

            // Modifier prices add to the unit price; null modifiers and null prices are skipped.
            for(MenuModifier myMod : getItemModifiersFromTicketItem(myItem)){
                if(myMod != null && myMod.getPrice() != null)
                    totalModifierValue += myMod.getPrice();
            }

            dUnitPrice = myFullItem.getPrice() + totalModifierValue;
            // Example: an item at 500 with modifiers at 50 and 75 and quantity 2 gives a unit
            // price of 625 and adds 1250, shown as $12.50.
            dSubtotalInCents += (dUnitPrice*myItem.getQuantity());
        }
        if(posMenu.getActiveRewardDiscount() != null && posMenu.getActiveRewardDiscount().getPosDiscount()!=null){
            //subtract reward everywhere
            discountLayout.setVisibility(View.VISIBLE);
            discountNameLabel.setText(posMenu.getActiveRewardDiscount().getName());
            //calculate it
            if(posMenu.getActiveRewardDiscount().getPosDiscount().getType().equals("dollar")){
                // A dollar discount's value is taken as cents; a value of 300 shows as "-$3.00".
                dRewardInCents = posMenu.getActiveRewardDiscount().getPosDiscount().getValue();
                String str= formatter.format(dRewardInCents/100);
                discountValueLabel.setText("-"+str );
            } else if(posMenu.getActiveRewardDiscount().getPosDiscount().getType().equals("percent")){
                dRewardInCents = (posMenu.getActiveRewardDiscount().getPosDiscount().getValue() / 100)*dSubtotalInCents/100;
                String str= formatter.format(dRewardInCents/100);
                discountValueLabel.setText("-"+str);
            }
        }

        if(dRewardInCents > 0){
            // A discount larger than the subtotal clamps it to zero rather than going negative;
            // with a subtotal of 1250 and a discount of 300, the label shows $9.50.
            if(dRewardInCents > dSubtotalInCents)
                dSubtotalInCents = new Double(0);
            else
                dSubtotalInCents = dSubtotalInCents - dRewardInCents;
        }

        String strDisplayPrice = formatter.format(dSubtotalInCents/100);
        if(subtotalValueLabel != null) subtotalValueLabel.setText(strDisplayPrice);

        if(restaurant.getTaxRate() != null)
            dTax = (dSubtotalInCents *restaurant.getTaxRate());
    }

    /*
    Helper Methods
     */
    List<MenuModifier> getItemModifiersFromTicketItem(TicketItem ticketItem){
        // Collects the menu modifiers in the ticket item's order; entries may be null, which
        // resetPriceLabels guards against.
        List<MenuModifier> itemModifiers = new ArrayList<MenuModifier>();
        for(TicketItemModifier tiMod : ticketItem.getModifiers()){
            itemModifiers.add(tiMod.getMenuModifier());
        }
        return itemModifiers;
    }
}
