/*
 * Shows one reward block's eligible items from the guest's current check and lets the guest claim
 * or release each one against the reward card through GET calls to the mobile API. onCreate reads
 * the ticket, reward block and optional restaurant from the launching intent, fills the header,
 * builds the list from getEligibleItems and starts a reload of the check. A tap on a row picks one
 * of four AsyncTask subclasses, depending on whether the row is a menu item group and who has
 * claimed it. Each successful claim or unclaim starts refreshTask, which reloads the check,
 * rebuilds the adapter and hands the new ticket back to the caller as the activity result. The
 * tasks share the ticket, ticketReturn, selectedTicketItem, errorMessage and progressDialog
 * fields, and they read and write them from both the worker thread and the UI thread.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.jalriren.tableup.adapters.PassportCheckClaimedListAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.PassportCardWrapper;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class PassportLoyaltyDetailActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the anonymous listeners and inner tasks can build intents,
     * dialogs and adapters without naming the outer class.
     */
    private Context context;
    /**
     * The check being shown and the source of every list row through getEligibleItems; refreshTask
     * replaces it after each successful reload.
     */
    private Ticket ticket;
    /**
     * Last response body from refreshTask; it is written on the worker thread, read in
     * onPostExecute, and then sent back to the caller as the refreshedTicketReturn extra.
     */
    private TicketReturn ticketReturn;
    /**
     * Row last tapped. The claim and unclaim tasks read its ids on the worker thread, so it must
     * still hold that row when their doInBackground builds the request.
     */
    private TicketItem selectedTicketItem;
    private PassportCheckClaimedListAdapter passportCheckClaimedListAdapter;
    private Restaurant restaurant;
    /**
     * Each task's onPreExecute replaces it and its onPostExecute dismisses it, so when tasks
     * overlap the field holds only the newest dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Error to show after a failed call. It is cleared in every onPreExecute and filled from the
     * response wrapper or from a client HTTP error; for other failures it stays null, so the
     * generic message appears.
     */
    private com.jalriren.tableup.models.Error errorMessage;
    /**
     * Reward block whose name, description and eligible items are shown; onCreate and
     * getEligibleItems read it without a null check, so the intent must supply it.
     */
    private RewardBlock rewardBlock;
    private LinearLayout restaurantNameLayout;
    /**
     * List of eligible rows; its adapter is swapped for a new one after each successful refresh.
     */
    private ListView claimList;

    private GoogleApiClient client;

    /**
     * Sets up the header and list from intent extras, wires the card button and row taps, then
     * starts a refresh that sends skipRefreshTicket=true so the rows are reloaded from the server
     * after they first appear.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport_loyalty_detail);
        context = this;

        Intent intent = getIntent();
        // ticket and rewardBlock must be present in the intent because later code dereferences
        // them; restaurant may be absent, which the header branch below allows for.
        ticket = (Ticket) intent.getSerializableExtra("ticket");
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        rewardBlock = (RewardBlock) intent.getSerializableExtra("rewardBlock");


        TextView restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        TextView restaurantAddressTextView = (TextView) findViewById(R.id.restaurantAddressTextView);
        restaurantNameLayout = (LinearLayout) findViewById(R.id.restaurantNameLayout);
        if (restaurant != null) {
            restaurantNameTextView.setText(restaurant.getName());
            restaurantAddressTextView.setText(restaurant.getAddress1() + " - " + restaurant.getCityName() + ", " + restaurant.getState());
        } else {
            // Without a restaurant the three header views become INVISIBLE rather than GONE, so
            // they keep their space and the rest of the layout does not shift.
            restaurantAddressTextView.setVisibility(View.INVISIBLE);
            restaurantNameTextView.setVisibility(View.INVISIBLE);
            restaurantNameLayout.setVisibility(View.INVISIBLE);
        }

        TextView passportNameTextView = (TextView) findViewById(R.id.passportNameTextView);
        passportNameTextView.setText(rewardBlock.getName());

        TextView rewardBlockDescriptionTextView = (TextView) findViewById(R.id.rewardBlockDescriptionTextView);
        rewardBlockDescriptionTextView.setText(rewardBlock.getRewardBlockDescription());

        // Opens the card screen for the same reward block and restaurant; the restaurant extra may
        // be null when none was passed in.
        Button viewCardButton = (Button) findViewById(R.id.viewCardButton);
        viewCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PassportCardActivity.class);
                intent.putExtra("rewardBlock", rewardBlock);
                intent.putExtra("restaurant", restaurant);
                startActivity(intent);
            }
        });

        this.claimList = (ListView) findViewById(R.id.claimList);
        // The adapter receives the reward block, the ticket and the filtered, name-sorted rows
        // built by getEligibleItems.
        List<TicketItem> menuItems = getEligibleItems();
        passportCheckClaimedListAdapter = new PassportCheckClaimedListAdapter(this, R.layout.passport_item_list_item, rewardBlock, ticket, menuItems);
        claimList.setAdapter(passportCheckClaimedListAdapter);

        //size the list to fit all of its rows
        ViewGroup.LayoutParams params = claimList.getLayoutParams();
        // A fixed height from calculateHeight makes the list as tall as all its rows, so every row
        // shows without the list scrolling on its own; the height is measured from the rows built
        // here at creation.
        params.height = calculateHeight(claimList);
        claimList.setLayoutParams(params);
        claimList.requestLayout();
        // Turned off so the list does not take input focus.
        claimList.setFocusable(false);

        //do an initial refresh
        new refreshTask(true).execute();

        // Each tap picks one of four tasks. Rows with a positive menu item group id use the group
        // endpoints and all others use the menu item endpoints. An unclaimed row is claimed, a row
        // whose claimant user id equals the current user's is unclaimed, and any other claimed
        // row, including one with no claimant recorded, only shows an error dialog.
        claimList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Read through the adapter field, which refreshTask replaces, so the position maps
                // to the latest rows.
                selectedTicketItem = (TicketItem) passportCheckClaimedListAdapter.getItem(position);

                //menu item group claim code here
                if (selectedTicketItem.getMenuItemGroupId() != null
                    && selectedTicketItem.getMenuItemGroupId() > 0) {
                    if (!selectedTicketItem.getItemClaimed()) {
                        new claimMenuItemGroup().execute();
                    } else if (selectedTicketItem.getMilestoneClaimedUser() != null
                            && selectedTicketItem.getMilestoneClaimedUser().getUserId() != null
                            && selectedTicketItem.getMilestoneClaimedUser().getUserId().equals(User.getCurrentUser(context).getUserId())) {
                        // The user ids are compared with equals rather than ==, so equal values
                        // held in separate objects still match.
                        new unClaimMenuItemGroup().execute();
                    } else {

                        // The dialog only informs; cancel closes it without touching the row or
                        // calling the server.
                        new AlertDialog.Builder(context)
                                .setTitle("Error")
                                .setMessage("This item has already been claimed by another guest.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                } else {
                    // Same three-way choice as the group branch above, but against the individual
                    // menu item endpoints.
                    if (!selectedTicketItem.getItemClaimed()) {
                        new claimMenuItem().execute();
                    } else if (selectedTicketItem.getMilestoneClaimedUser() != null
                            && selectedTicketItem.getMilestoneClaimedUser().getUserId() != null
                            && selectedTicketItem.getMilestoneClaimedUser().getUserId().equals(User.getCurrentUser(context).getUserId())) {
                        new unClaimMenuItem().execute();
                    } else {

                        new AlertDialog.Builder(context)
                                .setTitle("Error")
                                .setMessage("This item has already been claimed by another guest.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        claimList.smoothScrollToPosition(0);
    }

    /**
     * Keeps the ticket items that count toward the reward block and sorts them by menu item name,
     * ignoring case. A group row (positive group id) matches when its group id equals one of the
     * block's group ids. Every other row is compared with each non-null block menu item in order,
     * matching first by menu item id, then by equal resourceId, then by equal posId, and the
     * search stops at the first block item that matches. For example, a row whose menu item has id
     * 9 and posId "A1" does not match a block item with id 7 and no resourceId unless that item's
     * posId is also "A1". An empty ticket or block gives an empty list.
     */
    List<TicketItem> getEligibleItems() {
        List<TicketItem> eligibleItems = new ArrayList<>();

        for (TicketItem ticketItem : ticket.getTicketItems()) {
            //menu item group - match on menu item group id
            if (ticketItem.getMenuItemGroupId() != null && ticketItem.getMenuItemGroupId() > 0) {
                for (MenuItemGroup menuItemGroup : rewardBlock.getMenuItemGroups()) {
                    // Compared through intValue so the two ids match by value and not by object
                    // identity. There is no break here, so a row is added once for each group in
                    // the block with the same id.
                    if (ticketItem.getMenuItemGroupId().intValue() == menuItemGroup.getMenuItemGroupId().intValue()) {
                        eligibleItems.add(ticketItem);
                    }
                }
            } else {
                //individual menu item - first match on menu item id, then on resource id, then on pos id
                for (CGMenuItem menuItem : rewardBlock.getMenuItems()) {
                    // Null entries in the block's menu item list are skipped and never match.
                    if (menuItem != null) {
                        // Within one block item the checks run in the order id, resourceId, posId;
                        // each break ends the search, so this branch adds a row at most once.
                        if (ticketItem.getMenuItem() != null
                                && ticketItem.getMenuItem().getMenuItemId() == menuItem.getMenuItemId().intValue()) {
                            eligibleItems.add(ticketItem);
                            break;
                        } else if (menuItem.getResourceId() != null && ticketItem.getMenuItem() != null && ticketItem.getMenuItem().getResourceId() != null
                                && menuItem.getResourceId().equals(ticketItem.getMenuItem().getResourceId())) {
                            eligibleItems.add(ticketItem);
                            break;
                        } else if (menuItem.getPosId() != null && ticketItem.getMenuItem() != null && ticketItem.getMenuItem().getPosId() != null
                                && menuItem.getPosId().equals(ticketItem.getMenuItem().getPosId())) {
                            eligibleItems.add(ticketItem);
                            break;
                        }
                    }
                }
            }
        }

        //sort
        Collections.sort(eligibleItems, new Comparator<TicketItem>() {

            // For example, "beer", "Burger" and "apple" sort as "apple", "beer", "Burger", because
            // compareToIgnoreCase ignores the capital B. Every eligible row needs a menu item with
            // a non-null name for this comparison.
            @Override
            public int compare(TicketItem ticketItem, TicketItem ticketItem2) {
                return ticketItem.getMenuItem().getName().compareToIgnoreCase(ticketItem2.getMenuItem().getName());
            }
        });

        return eligibleItems;
    }

    /**
     * Reloads the check by ticket id. On success it makes the result the current ticket, rebuilds
     * the list and stores the full response as the activity result. The constructor flag adds
     * skipRefreshTicket=true to the request: onCreate and the claim tasks pass true, while the
     * refresh menu action passes false and so sends no such parameter.
     */
    private class refreshTask extends AsyncTask<Void, Void, Boolean> {
        private final boolean mSkipRefreshTicket;

        refreshTask(boolean skipRefreshTicket) {
            this.mSkipRefreshTicket = skipRefreshTicket;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<String, String>();
            // The URL is the base and prefix string resources followed by the fixed endpoint path;
            // userId is added only when a current user exists, and ticketId is always sent.
            String resourceUrl = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/ticketMobileAPI/getTicketByTicketId";
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder b = UriComponentsBuilder.fromUriString(resourceUrl);
            if (User.getCurrentUser(context) != null) {
                b.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            if (mSkipRefreshTicket) {
                b.queryParam("skipRefreshTicket", "true");
            }

            b.queryParam("ticketId", ticket.getTicketId());
            // The Jackson converter is appended so the JSON reply can be mapped onto
            // TicketReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                // A non-null ticketReturn gives true. Any other reply gives false, with
                // errorMessage taken from the wrapper's error if it has one. A 4xx reply builds an
                // Error whose message is set only for 404. Any other exception is printed and
                // leaves errorMessage null. A null or empty message leads onPostExecute to the
                // generic "Something went wrong" dialog.
                TicketReturnWrapper wrapper = restTemplate.getForObject(b.build().toUriString(), TicketReturnWrapper.class);
                if (wrapper != null) {
                    ticketReturn = wrapper.getTicketReturn();
                    if (ticketReturn != null) {
                        return true;
                    } else {
                        if (wrapper.getError() != null) {
                            errorMessage = wrapper.getError();
                            return false;
                        }
                        return false;
                    }
                }
                return false;
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("This ticket was not found.");
                }
                return false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Cleared first so an error left by an earlier task is not shown for this one.
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Getting Check...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismissed before any result handling, so the dialog closes on both success and
            // failure.
            if (progressDialog != null) progressDialog.dismiss();

            // On success, only a response that carries a ticket changes anything; a ticketReturn
            // with a null ticket is neither applied nor reported.
            if (success) {
                if (ticketReturn.getTicket() != null) {
                    // Marks the current user as being on a check once the check has loaded.
                    User.getCurrentUser(context).setUserOnCheck(true);

                    ticket = ticketReturn.getTicket();

                    //pass back refreshed ticket to the calling activity
                    Intent intent = new Intent();
                    // RESULT_OK with the whole TicketReturn lets the calling activity pick up the
                    // reloaded check when this screen finishes; each later successful refresh
                    // overwrites the result.
                    intent.putExtra("refreshedTicketReturn", ticketReturn);
                    setResult(RESULT_OK, intent);

                    // A new adapter is built from the new ticket so eligible rows and claim states
                    // reflect the server's latest data.
                    passportCheckClaimedListAdapter = new PassportCheckClaimedListAdapter(context, R.layout.passport_item_list_item, rewardBlock, ticket, getEligibleItems());
                    claimList.setAdapter(passportCheckClaimedListAdapter);
                }
            } else {
                // No dialog is shown once the activity is finishing, so nothing is attached to a
                // closing window. The error's own text is used when it is non-empty, and the
                // generic message otherwise.
                if (!isFinishing() && errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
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
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Claims the selected group row for the current user on the reward card by sending
     * rewardBlockId, the row's menuItemGroupId and its ticketItemId. Success means the reply
     * carried a passport card. The card itself is not used; the check is re-pulled instead so the
     * row shows its new state.
     */
    private class claimMenuItemGroup extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<String, String>();
            String resourceUrl = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/userPassportCardMobileAPI/claimMenuItemGroup";
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder b = UriComponentsBuilder.fromUriString(resourceUrl);
            if (User.getCurrentUser(context) != null) {
                b.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            b.queryParam("rewardBlockId", rewardBlock.getRewardBlockId());
            b.queryParam("menuItemGroupId", selectedTicketItem.getMenuItemGroupId());
            b.queryParam("ticketItemId", selectedTicketItem.getTicketItemId());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                PassportCardWrapper wrapper = restTemplate.getForObject(b.build().toUriString(), PassportCardWrapper.class);
                // Any reply without a passport card counts as failure, whatever else it holds;
                // only a wrapper error supplies a specific message.
                if (wrapper != null) {
                    if (wrapper.getPassportCard() != null) {
                        return true;
                    } else {
                        if (wrapper.getError() != null) {
                            errorMessage = wrapper.getError();
                            return false;
                        }
                        return false;
                    }
                }
                return false;
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // A 404 from this endpoint is shown as the item already being claimed; other
                // client error codes leave the message unset and fall through to the generic
                // dialog.
                if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("You already claimed this item.");
                }
                return false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Same reset as refreshTask, so only this request's error can reach the dialog in
            // onPostExecute.
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("claiming...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) progressDialog.dismiss();

            // On success the check is reloaded with skipRefreshTicket=true so the list reflects
            // the claim.
            if (success) {
                //now re-pull the check
                new refreshTask(true).execute();
            } else {
                if (!isFinishing() && errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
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
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Reverse of claimMenuItemGroup against the unclaimMenuItemGroup endpoint, with the same
     * parameters and the same success rule; success also re-pulls the check.
     */
    private class unClaimMenuItemGroup extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<String, String>();
            String resourceUrl = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/userPassportCardMobileAPI/unclaimMenuItemGroup";
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder b = UriComponentsBuilder.fromUriString(resourceUrl);
            if (User.getCurrentUser(context) != null) {
                b.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            b.queryParam("rewardBlockId", rewardBlock.getRewardBlockId());
            b.queryParam("menuItemGroupId", selectedTicketItem.getMenuItemGroupId());
            b.queryParam("ticketItemId", selectedTicketItem.getTicketItemId());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                PassportCardWrapper wrapper = restTemplate.getForObject(b.build().toUriString(), PassportCardWrapper.class);
                if (wrapper != null) {
                    if (wrapper.getPassportCard() != null) {
                        return true;
                    } else {
                        if (wrapper.getError() != null) {
                            errorMessage = wrapper.getError();
                            return false;
                        }
                        return false;
                    }
                }
                return false;
            } catch (HttpClientErrorException e) {
                // Here a 404 is reported as the ticket not being found rather than as an existing
                // claim.
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("This ticket was not found.");
                }
                return false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("unclaiming...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) progressDialog.dismiss();

            if (success) {
                //now re-pull the check
                new refreshTask(true).execute();
            } else {
                if (!isFinishing() && errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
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
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Claims an individual row. It works like claimMenuItemGroup but sends the menu item id of the
     * row's menu item instead of a group id, so the selected row must carry a menu item.
     */
    private class claimMenuItem extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<String, String>();
            String resourceUrl = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/userPassportCardMobileAPI/claimMenuItem";
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder b = UriComponentsBuilder.fromUriString(resourceUrl);
            if (User.getCurrentUser(context) != null) {
                b.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            b.queryParam("rewardBlockId", rewardBlock.getRewardBlockId());
            b.queryParam("menuItemId", selectedTicketItem.getMenuItem().getMenuItemId());
            b.queryParam("ticketItemId", selectedTicketItem.getTicketItemId());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                PassportCardWrapper wrapper = restTemplate.getForObject(b.build().toUriString(), PassportCardWrapper.class);
                if (wrapper != null) {
                    if (wrapper.getPassportCard() != null) {
                        return true;
                    } else {
                        if (wrapper.getError() != null) {
                            errorMessage = wrapper.getError();
                            return false;
                        }
                        return false;
                    }
                }
                return false;
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("You already claimed this item.");
                }
                return false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("claiming...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) progressDialog.dismiss();

            if (success) {
                //now re-pull the check
                new refreshTask(true).execute();
            } else {
                if (!isFinishing() && errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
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
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Releases an individual row with the same parameters as claimMenuItem; a reply with a
     * passport card counts as success and triggers a reload of the check.
     */
    private class unClaimMenuItem extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<String, String>();
            String resourceUrl = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/userPassportCardMobileAPI/unclaimMenuItem";
            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder b = UriComponentsBuilder.fromUriString(resourceUrl);
            if (User.getCurrentUser(context) != null) {
                b.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            b.queryParam("rewardBlockId", rewardBlock.getRewardBlockId());
            b.queryParam("menuItemId", selectedTicketItem.getMenuItem().getMenuItemId());
            b.queryParam("ticketItemId", selectedTicketItem.getTicketItemId());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                PassportCardWrapper wrapper = restTemplate.getForObject(b.build().toUriString(), PassportCardWrapper.class);
                if (wrapper != null) {
                    if (wrapper.getPassportCard() != null) {
                        return true;
                    } else {
                        if (wrapper.getError() != null) {
                            errorMessage = wrapper.getError();
                            return false;
                        }
                        return false;
                    }
                }
                return false;
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("This ticket was not found.");
                }
                return false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("unclaiming...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) progressDialog.dismiss();

            if (success) {
                //now re-pull the check
                new refreshTask(true).execute();
            } else {
                if (!isFinishing() && errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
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
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Adds the options menu whose refresh action is handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_passport_check_detail, menu);
        return true;
    }

    /**
     * The refresh action runs refreshTask without skipRefreshTicket; any other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            new refreshTask(false).execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the measured height of every row plus one divider per row; each row is measured with
     * UNSPECIFIED specs so it takes its natural height. For example, three rows of 60 px with a 2
     * px divider give 180 + 6 = 186 px, and an empty list gives 0.
     */
    private int calculateHeight(ListView listView) {
        int totalHeight = 0;
        for (int i = 0; i < listView.getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh view for each row just
            // for measuring.
            View view = listView.getAdapter().getView(i, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();

        }
        totalHeight += listView.getDividerHeight() * listView.getCount();
        return totalHeight;
    }

}
