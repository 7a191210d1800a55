/*
 * Shows one restaurant check passed in through the intent: the restaurant name as title, a single
 * row of guest first names, the check's reward blocks, the subtotal with open or closed status,
 * and an offers button when the user has offers. The check is fetched again in the background on
 * every resume and from the refresh menu. A successful fetch replaces the ticket, balance and
 * passport cards, rebuilds the reward list and refills the guest row before the totals are
 * redrawn. Tapping the guest row asks whether to disconnect; confirming calls the server and
 * closes the screen on success. Both background tasks share the progressDialog and errorMessage
 * fields with the main thread, which reads them in onPostExecute.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.GuestListAdapter;
import com.jalriren.tableup.adapters.RewardBlockListAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;
import com.jalriren.tableup.models.wrappers.TicketWrapper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Built from intent extras in onCreate; onResume runs straight after, so the ticket from the
 * intent is shown first and then replaced by the server copy.
 */
public class CheckDetailActivity extends AppCompatActivity {

    private Restaurant restaurant;
    /**
     * Shared by both background tasks; each onPreExecute replaces it with a new dialog, and
     * onDestroy dismisses whichever one was made last.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private Ticket ticket;
    /**
     * Written by refreshTask on its background thread and read in its onPostExecute once that work
     * has finished.
     */
    private TicketReturn ticketReturn;
    /**
     * Set on the background thread, either from the server's error or on an HTTP client error, and
     * read in onPostExecute to choose between the server's message and a generic one.
     */
    private com.jalriren.tableup.models.Error errorMessage;
    private TextView subTotalTextView;
    private TextView subTotalValueTextView;
    private TextView paySubtotalValueLabel;
    /**
     * Starts as the "passportCards" extra and is replaced by the cards from each successful
     * refresh.
     */
    private List<PassportCard> passportCards;
    private ListView guestsListView;
    private ListView rewardBlocksListView;
    private TextView closedTextView;
    private Reward selectedReward;
    private RewardBlock selectedRewardBlock;
    private GuestListAdapter guestListAdapter;
    private RewardBlockListAdapter rewardBlockListAdapter;
    private LinearLayout normalPayLinearLayout;
    private LinearLayout payWholeLinearLayout;
    /**
     * Falls back to 0 when the intent has no "currentBalance" extra; refreshes replace it with the
     * server's value.
     */
    private Integer currentBalance;
    /**
     * Read only by isHasClaimedItems, which shows its dialog only when this is true.
     */
    private boolean isFromJoinCheck;
    private TextView totalOffers;
    private LinearLayout offerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_detail);

        context = this;

        final Intent intent = getIntent();
        // The "ticket" extra must be present: the next few lines dereference it to get the
        // restaurant.
        ticket = (Ticket) intent.getSerializableExtra("ticket");
        currentBalance = intent.getIntExtra("currentBalance",0);
        isFromJoinCheck = intent.getBooleanExtra("isFromJoinCheck",false);
        // Only the size of this list is used, to show or hide the offers button and to set its
        // label.
        ArrayList offerArrayList = (ArrayList) intent.getSerializableExtra("userOffers");
        restaurant = ticket.getRestaurant();
        passportCards = (ArrayList<PassportCard>) intent.getSerializableExtra("passportCards");


        offerButton = (LinearLayout) findViewById(R.id.offerButton);
        offerButton.setOnClickListener(v ->{
            // The page address is built from the group id string resource and the current user's
            // id, so a current user must exist when the button is tapped.
            String apiUrl = "https://app.dining-host.example/r/" + getString(R.string.group_id) + "/offers/";
            apiUrl += User.getCurrentUser(context).getUserId();

            Intent offersIntent = new Intent(Intent.ACTION_VIEW);
            offersIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome"));
            offersIntent.setData(Uri.parse(apiUrl));
            startActivity(offersIntent);
        });

        totalOffers = (TextView) findViewById(R.id.totalOffers);

        // For example, three offers show the button with "You Have 3 Offers"; a missing or empty
        // list hides the button.
        if(offerArrayList != null && offerArrayList.size() > 0){
            offerButton.setVisibility(View.VISIBLE);
            totalOffers.setText("You Have " + offerArrayList.size() + " Offers");
        } else {
            offerButton.setVisibility(View.GONE);
        }

        closedTextView = (TextView) findViewById(R.id.closedTextView);
        // Stays hidden until setupCheckTotalAndPointBalances finds the check closed.
        closedTextView.setVisibility(View.GONE);

        SpannableString largeName = new SpannableString(restaurant.getName());
        // Names longer than 25 characters are drawn at 60% size over their whole length; a name of
        // exactly 25 characters keeps full size.
        if (largeName.length() > 25)
            largeName.setSpan(new RelativeSizeSpan(0.60f), 0, largeName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(largeName);

        subTotalTextView = (TextView) findViewById(R.id.subTotalTextView);
        subTotalValueTextView = (TextView) findViewById(R.id.subTotalValueTextView);
        paySubtotalValueLabel = (TextView) findViewById(R.id.paySubtotalValueLabel);
        normalPayLinearLayout = (LinearLayout) findViewById(R.id.normalPayLinearLayout);
        payWholeLinearLayout = (LinearLayout) findViewById(R.id.payWholeLinearLayout);
        rewardBlocksListView = (ListView) findViewById(R.id.rewardBlocksList);
        guestsListView = (ListView) findViewById(R.id.guestsList);

        // All guest first names go into one string, so the guest list always holds a single row,
        // and tapping it is the disconnect action.
        final String guests = this.createGuestString();

        List<String> guestList = new ArrayList<>();
        guestList.add(guests);

       guestListAdapter = new GuestListAdapter(this, R.layout.guest_list_item, guestList);
        guestsListView.setAdapter(guestListAdapter);

        // The adapter is given the whole check state. After a refresh a new adapter is built
        // rather than this one being updated.
        rewardBlockListAdapter = new RewardBlockListAdapter(this, R.layout.reward_block_list_item, restaurant, ticket, passportCards, currentBalance, ticket.getRewardBlocks());
        rewardBlocksListView.setAdapter(rewardBlockListAdapter);

        guestsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the OK button starts removeUserTask; Cancel just closes the dialog and
                // leaves the user on the check.
                new AlertDialog.Builder(context)
                        .setTitle("Disconnect From Check")
                        .setMessage("If you disconnect from this check you will NOT earn any points or loyalty.  Are you sure you want to disconnect?  You can tap the back button to simply navigate away from this screen.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new removeUserTask().execute();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

        // Totals come first so the layouts are set before either dialog method runs. Those two
        // methods can each open an AlertDialog, so both may appear, one over the other.
        setupCheckTotalAndPointBalances();
        isClosedAndHasSpendBasedLoyalty();
        isHasClaimedItems();


    }

    @Override
    protected void onResume() {
        super.onResume();
        //refresh the ticket
        new refreshTask().execute();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();   // a task may still be running; its dialog goes with the screen
        }
        super.onDestroy();
    }

    //counts the ticket items the current user has claimed for the given reward block
    private Integer numberOfClaimedItems(RewardBlock rewardBlock) {

        Integer numberOfClaimedItems = 0;

        for (TicketItem ticketItem : ticket.getTicketItems()) {

            if (ticketItem.getMilestoneClaimedUser() != null && ticketItem.getMilestoneClaimedUser().getUserId() != null && ticketItem.getMilestoneClaimedUser().getUserId().equals(User.getCurrentUser(context).getUserId())) {

                if (isTicketItemClaimedForRewardBlock(rewardBlock, ticketItem)) {

                    // A null, zero or negative group id falls back to matching by menu item.
                    if (ticketItem.getMenuItemGroupId() != null && ticketItem.getMenuItemGroupId() > 0) {

                        for (MenuItemGroup menuItemGroup : rewardBlock.getMenuItemGroups()) {
                            // There is no break here, so a block that lists the same group twice
                            // counts that item twice.
                            if (ticketItem.getMenuItemGroupId().intValue() == menuItemGroup.getMenuItemGroupId().intValue())
                                numberOfClaimedItems++;
                        }


                    } else {

                        for (CGMenuItem eligibleMenuItem : rewardBlock.getMenuItems()) {
                            if (eligibleMenuItem != null) {

                                //if the menuitemId is equal then there is a match
                                if (ticketItem.getMenuItem() != null && ticketItem.getMenuItem().getMenuItemId().intValue() == eligibleMenuItem.getMenuItemId().intValue()) {
                                    numberOfClaimedItems++;
                                    break;
                                }

                                // Resource ids are compared only when the menu item ids differ,
                                // and POS ids only when the resource ids do not match either; a
                                // null on either side skips that comparison.
                                if (eligibleMenuItem.getResourceId() != null && ticketItem.getMenuItem() != null && ticketItem.getMenuItem().getResourceId() != null && eligibleMenuItem.getResourceId().equals(ticketItem.getMenuItem().getResourceId())) {
                                    //found a resourceId match!!!
                                    numberOfClaimedItems++;
                                    break;
                                } else if (eligibleMenuItem.getPosId() != null && ticketItem.getMenuItem() != null && ticketItem.getMenuItem().getPosId() != null && eligibleMenuItem.getPosId().equals(ticketItem.getMenuItem().getPosId())) {
                                    //found a posid match
                                    numberOfClaimedItems++;
                                    break;

                                }
                            }
                        }
                    }

                }

            }
        }

        return numberOfClaimedItems;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // Acts only on RESULT_OK with request code 1. It reads the "refreshedTicketReturn" extra
        // and repeats the same screen update as refreshTask.onPostExecute.
        switch (resultCode) {

            case RESULT_OK:
                if (requestCode == 1) {

                    TicketReturn refreshedTicketReturn = (TicketReturn) intent.getSerializableExtra("refreshedTicketReturn");

                    // When no ticket comes back, the screen keeps its current state.
                    if (refreshedTicketReturn.getTicket() != null) {
                        //a ticket was returned
                        User.getCurrentUser(context).setUserOnCheck(true);
                        ticket = refreshedTicketReturn.getTicket();
                        currentBalance = refreshedTicketReturn.getCurrentBalance();
                        passportCards = refreshedTicketReturn.getPassportCards();

                        rewardBlockListAdapter = new RewardBlockListAdapter(context, R.layout.reward_block_list_item, restaurant, ticket, passportCards, currentBalance, ticket.getRewardBlocks());
                        rewardBlocksListView.setAdapter(rewardBlockListAdapter);

                        final String guests = this.createGuestString();

                        List<String> guestList = new ArrayList<>();
                        guestList.add(guests);
                        // The guest adapter is reused and its single row replaced, while the
                        // reward adapter is rebuilt from scratch.
                        guestListAdapter.clear();
                        guestListAdapter.addAll(guestList);
                        guestListAdapter.notifyDataSetChanged();

                        setupCheckTotalAndPointBalances();

                    }
                }
            default:
                break;
        }
    }

    /**
     * Returns the first passport card whose reward block id equals the milestone's reward block
     * id, or null when no card matches.
     */
    private PassportCard getPassportForRewardMilestone(final RewardMilestone rewardMilestone) {

        PassportCard passportCardToReturn = null;

        //find the passport based on the reward milestone
        for (PassportCard passportCard : this.passportCards) {

            // Both ids are unboxed so their values are compared, not the references of boxed
            // objects.
            if (passportCard.getRewardBlock().getRewardBlockId().intValue() == rewardMilestone.getRewardBlock().getRewardBlockId().intValue()) {
                passportCardToReturn = passportCard;
                break;
            }
        }

        return passportCardToReturn;
    }

    /**
     * Returns true when any reward block on the ticket item has the same non-null id as the given
     * block. A null block list or null ids give false. The loop keeps scanning after a match,
     * which does not change the result.
     */
    private Boolean isTicketItemClaimedForRewardBlock(final RewardBlock rewardBlock, final TicketItem ticketItem) {

         //check whether the ticket item carries the given reward block
        Boolean isTicketItemClaimed = false;

        if(ticketItem.getRewardBlocks() != null) {

            for (RewardBlock rb : ticketItem.getRewardBlocks()) {

                if (rb.getRewardBlockId() != null && rewardBlock.getRewardBlockId() != null) {
                    if (rb.getRewardBlockId().intValue() == rewardBlock.getRewardBlockId().intValue())
                        isTicketItemClaimed = true;
                }
            }
        }

        return isTicketItemClaimed;

    }

    /**
     * Only when the screen was opened from the join flow: gathers the names of the reward blocks
     * in which the current user has at least one claimed item and shows them in one
     * congratulations dialog.
     */
    public void isHasClaimedItems() {

        if(isFromJoinCheck) {
            //if from join just show claimed items


            String itemNames = "";

            //collect the names of the reward blocks the user has claimed items for
            for(RewardBlock rewardBlock: ticket.getRewardBlocks()) {

                if(numberOfClaimedItems(rewardBlock) > 0) {
                    // Each name is prefixed with a newline, so blocks "Burger" and "Taco" build
                    // "\nBurger\nTaco", which the next step trims to "Burger\nTaco".
                    itemNames += "\n" + rewardBlock.getName();
                }
            }

            // startsWith already implies the string is not empty, so the length test never changes
            // the outcome.
            if(itemNames.startsWith("\n") && itemNames.length() > 0)
                itemNames = itemNames.substring(1);

            // The dialog appears only when more than two characters remain, so a single claimed
            // block named with one or two characters shows nothing.
            if(itemNames.length() > 2) {

                new AlertDialog.Builder(context)
                        .setTitle("Congratulations! You've earned a punch in the:")
                        .setMessage(itemNames)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();

            }

        }

    }

    /**
     * Redraws the subtotal and status from the current ticket and restaurant. Called from onCreate
     * and after every successful refresh, so it must not depend on anything set only once.
     */
    public void setupCheckTotalAndPointBalances() {

        //setup the subtotal
        subTotalTextView = (TextView) findViewById(R.id.subTotalTextView);
        // The subtotal is held in cents: 1250 formats as "$12.50". A null subtotal shows the bare
        // text "0" with no currency sign.
        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);

        if(ticket != null) {
            String subTotal = ticket.getSubTotal() != null ? format.format(ticket.getSubTotal()/100.0) : "0";

            // A null open flag is treated as a closed check.
            if (ticket.isOpen() != null && ticket.isOpen()) {
                if(restaurant.getAllowPayAtTable() != null && restaurant.getAllowPayAtTable()) {
                    // INVISIBLE hides the normal subtotal layout but keeps its space, while the
                    // other branches remove the pay-whole layout entirely with GONE.
                    normalPayLinearLayout.setVisibility(View.INVISIBLE);

                    //show the subtotal on the pay layout
                    paySubtotalValueLabel.setText(subTotal);

                } else {
                    //hide the pay whole layout
                    payWholeLinearLayout.setVisibility(View.GONE);

                    //make sure the subtotal says current subtotal
                    subTotalTextView.setText("Current Subtotal:");
                    subTotalValueTextView.setText(subTotal);
                }

            } else {
                //hide the paywhole
                payWholeLinearLayout.setVisibility(View.GONE);

                //make sure the subtotal says check closed subtotal
                subTotalTextView.setText("CHECK CLOSED Subtotal:");
                subTotalValueTextView.setText(subTotal);

                //make the closedtextview visible
                closedTextView.setVisibility(View.VISIBLE);

                 // A status name other than the three listed leaves the closed label with whatever
                 // text it already had.
                 if (ticket.getTicketStatus().getName().equals("CLOSEDEXPIRED")) {
                    closedTextView.setText("This check has expired.");
                } else if (ticket.getTicketStatus().getName().equals("CLOSEDUNCLAIMED")) {
                    closedTextView.setText("Any points, etc. will be awarded overnight.");
                } else if (ticket.getTicketStatus().getName().equals("CLOSEDCLAIMED")) {
                    closedTextView.setText("Points, etc. have already been awarded.");
                }
            }
        }
    }

    /**
     * Its View parameter is not used. The next screen receives the current ticket and restaurant,
     * so it sees the state from the latest refresh.
     */
    public void showPayActivity(View view) {

        Intent intent = new Intent(context, PayCheckActivity.class);
        intent.putExtra("ticket", ticket);
        intent.putExtra("restaurant", restaurant);
        startActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_check_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Starts the same background fetch that onResume starts.
        if(id == R.id.action_refresh) {

            new refreshTask().execute();

            return true;
        }
        else if(id == R.id.action_home) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // These flags clear the existing task and start MainActivity as its new root;
            // finishAffinity then closes this activity and those below it with the same affinity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the measured height of each row, with each view built fresh through the adapter and
     * measured with no size limit, plus one divider height per row. For example, three rows of 48
     * px with 2 px dividers give 144 + 6 = 150.
     */
    private int calculateHeight(ListView listView) {
        int height = 0;

        for(int it = 0; it < listView.getCount(); it++) {
            View view = listView.getAdapter().getView(it, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += view.getMeasuredHeight();
        }

        return height + (listView.getDividerHeight() * listView.getCount());
    }


    /**
     * Fetches the check by id and, on success, replaces the screen's ticket, balance and passport
     * cards before redrawing the lists and totals.
     */
    private class refreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("getting check...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Map<String, Long> parameters = new HashMap<String, Long>();

            // The address comes from string resources. userId is added only when a current user
            // exists, but ticketId is always added, so ticket must be non-null.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/ticketMobileAPI/getTicketByTicketId";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            if(User.getCurrentUser(context) != null)
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());

            builder.queryParam("ticketId", ticket.getTicketId());

            // Adds Jackson so the JSON response body can be read into TicketReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                // Send the request as GET
                final TicketReturnWrapper wrapper = restTemplate.getForObject(builder.build().toUriString(), TicketReturnWrapper.class);

                // Success needs both a wrapper and a ticket return inside it. Without the return,
                // the server's error, if any, is kept for onPostExecute.
                if(wrapper != null) {
                    ticketReturn = wrapper.getTicketReturn();

                    if(ticketReturn != null) {
                        return true;
                    } else {
                        if(wrapper.getError() != null) {
                            errorMessage = wrapper.getError();
                            return false;
                        } else {
                            return false;
                        }

                    }

                } else {
                    return false;
                }

            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // Only a 404 sets a message. Other client errors leave the new error without a
                // message, so onPostExecute falls through to the generic dialog.
                if(e.getStatusCode().value() == 404) {

                    errorMessage.setMessage("This ticket was not found.");
                }
                return false;
            } catch (Exception e) {
                // Log exception
                System.out.println(e.getMessage());
                // Any other failure, such as a network, parsing or server error, is printed and
                // reported as failure with errorMessage left unchanged.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A true result guarantees ticketReturn is non-null, because doInBackground returns
            // true only in that case.
            if (success) {

                // A successful return with no ticket leaves the screen unchanged and shows no
                // dialog.
                if(ticketReturn.getTicket() != null) {
                    //a ticket was returned
                    User.getCurrentUser(context).setUserOnCheck(true);
                    ticket = ticketReturn.getTicket();
                    currentBalance = ticketReturn.getCurrentBalance();
                    passportCards = ticketReturn.getPassportCards();

                    rewardBlockListAdapter = new RewardBlockListAdapter(context, R.layout.reward_block_list_item, restaurant, ticket, passportCards, currentBalance, ticket.getRewardBlocks());
                    rewardBlocksListView.setAdapter(rewardBlockListAdapter);

                    final String guests = createGuestString();

                    List<String> guestList = new ArrayList<>();
                    guestList.add(guests);
                    guestListAdapter.clear();
                    guestListAdapter.addAll(guestList);
                    guestListAdapter.notifyDataSetChanged();

                    setupCheckTotalAndPointBalances();
                }
            } else if (!isFinishing() && errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage(errorMessage.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else if (!isFinishing()) {

                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }

    }

    /**
     * Joins first names with ", " and removes only the leading comma, so users Ann and Bo give "
     * Ann, Bo" with a leading space kept. A ticket with no users gives an empty string.
     */
    private String createGuestString() {

        String guests = "";

        for (User user : ticket.getUsers()) {

            guests += ", " + user.getFirstname();

        }

        if(guests.startsWith(",") && guests.length() > 1) {
            guests = guests.substring(1);
        }

        return guests;

    }

    /**
     * Asks the server to take the current user off this check. On success it clears the user's
     * check state and closes the screen.
     */
    private class removeUserTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Disconnecting check...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Map<String, Long> parameters = new HashMap<String, Long>();

            // Same request shape as refreshTask, but to the remove endpoint and read into
            // TicketWrapper.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/ticketMobileAPI/removeUserFromTicket";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            if(User.getCurrentUser(context) != null)
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());

            builder.queryParam("ticketId", ticket.getTicketId());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                // Send the request as GET
                Log.i("Dev", "Inside calling URL is -- " + builder.build().toUriString());
                final TicketWrapper wrapper = restTemplate.getForObject(builder.build().toUriString(), TicketWrapper.class);

                if(wrapper != null) {
                    final Ticket leftTicket = wrapper.getTicket();   // not the screen's ticket, which the main thread reads

                    // The server must send back a ticket for the removal to count as a success;
                    // the ticket's contents are not used.
                    if(leftTicket == null)
                        return false;

                    return true;

                } else {
                    return false;
                }

            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // As in refreshTask, only a 404 sets a message; other client errors end in the
                // generic dialog.
                if(e.getStatusCode().value() == 404) {

                    errorMessage.setMessage("This ticket was not found.");
                }
                return false;
            } catch (Exception e) {
                // Log exception
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // Clearing the on-check flag and the current ticket before finish means later
                // screens no longer treat the user as on this check.
                User.getCurrentUser(context).setUserOnCheck(false);
                User.getCurrentUser(context).setCurrentTicket(null);
                finish();
            } else if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage()) && !isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage(errorMessage.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else if(!isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Returns at once for an open check. For a closed check, or one with no open flag, it shows
     * one explanatory dialog when at least one reward block is of type "SPENDLOYALTY". The break
     * keeps the dialog from appearing once per matching block.
     */
    void isClosedAndHasSpendBasedLoyalty() {

        if(ticket.isOpen() != null && ticket.isOpen())
            return;

        for(RewardBlock rewardBlock: ticket.getRewardBlocks()) {

            if(rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
                new AlertDialog.Builder(context)
                        .setTitle("Check is Closed")
                        .setMessage("You have successfully connected to your check.  Points and other loyalty items will be awarded at the end of the day so other guests in your party have an opportunity to connect to this check.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();

                break;
            }
        }

    }
}
