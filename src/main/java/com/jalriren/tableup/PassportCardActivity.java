/*
 * Shows a user's progress on one reward block as a list of claimed and unclaimed menu items and
 * groups, and lets the user reset a card that is waiting for reset. onCreate reads the restaurant
 * and reward block from the launching intent. Each onResume and the refresh action start a
 * background fetch, whose onPostExecute rebuilds the rows with setupValidCardItems, resizes the
 * ListView and decides whether the reset button shows. A successful reset runs the fetch again.
 * Both tasks share progressDialog, and the fetch writes passportCard and errorMessage for its
 * onPostExecute to read.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.PassportItemAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.ClaimedPassportItem;
import com.jalriren.tableup.models.ClaimedPassportItemGroup;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.PassportCardWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class PassportCardActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; the background tasks use it to read string resources and
     * the current user and to build dialogs.
     */
    private Context context;

    /**
     * Card stored by the last fetch that returned one; null until a fetch with a signed-in user
     * succeeds.
     */
    private PassportCard passportCard;

    private ListView passportItemListView;
    private PassportItemAdapter passportItemAdapter;
    private Restaurant restaurant;
    /**
     * Must be present in the launching intent: the title, the fetch query and the reset dialog all
     * read it.
     */
    private RewardBlock rewardBlock;
    private LinearLayout restaurantNameLayout;
    /**
     * Error from the fetch task, cleared at the start of each fetch; it stays null after an
     * unexpected exception, which makes onPostExecute use the generic message.
     */
    private com.jalriren.tableup.models.Error errorMessage;

    /**
     * Shared by both tasks; each assigns a new dialog in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;

    private Button resetPassportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport_card);

        context = this;
        final Intent intent = getIntent();

        restaurant = (Restaurant)intent.getSerializableExtra("restaurant");
        rewardBlock = (RewardBlock)intent.getSerializableExtra("rewardBlock");
        TextView restaurantNameTextView = (TextView)findViewById(R.id.restaurantNameTextView);
        TextView restaurantAddressTextView = (TextView)findViewById(R.id.restaurantAddressTextView);
        restaurantNameLayout = (LinearLayout)findViewById(R.id.restaurantNameLayout);

        // The restaurant is optional; without it the header views are made INVISIBLE, which keeps
        // their space in the layout, unlike GONE.
        if (restaurant != null) {
            restaurantNameTextView.setText(restaurant.getName());
            restaurantAddressTextView.setText(restaurant.getAddress1() + " - " + restaurant.getCityName() + ", " + restaurant.getState());
        } else {
            restaurantAddressTextView.setVisibility(View.INVISIBLE);
            restaurantNameTextView.setVisibility(View.INVISIBLE);
            restaurantNameLayout.setVisibility(View.INVISIBLE);
        }

        resetPassportButton = (Button) findViewById(R.id.resetPassportButton);
        // Stays hidden until a fetch finds the card waiting for a manual reset.
        resetPassportButton.setVisibility(View.GONE);

        // Asks for confirmation first; only OK starts the reset task, and both buttons close the
        // dialog.
        resetPassportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new android.app.AlertDialog.Builder(context)
                        .setTitle("Start Again?")
                        .setMessage("You've completed " + rewardBlock.getName() + ".  Would you like to reset it and start again?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                resetPassportForUserTask resetTask = new resetPassportForUserTask(rewardBlock.getRewardBlockId());
                                resetTask.execute((Void) null);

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

        this.setTitle(rewardBlock.getName()+" Card");

        passportItemListView = (ListView)findViewById(R.id.passportItemListView);
        // The list height is set to the summed height of its rows; no adapter is set yet here, and
        // onPostExecute repeats this resize once rows exist.
        android.view.ViewGroup.LayoutParams params = passportItemListView.getLayoutParams();
        params.height = calculateHeight(passportItemListView);
        passportItemListView.setLayoutParams(params);
        passportItemListView.requestLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so returning to the screen
        // always reloads the card.
        getCardForUserAndRewardBlock getCardTask = new getCardForUserAndRewardBlock();
        getCardTask.execute((Void)null);

    }

    /**
     * Builds adapter rows as one list of mixed types. With a card and a signed-in user, it holds
     * the card's claimed items and groups plus the block's items and groups not yet claimed.
     * Otherwise it holds every item and group of rewardBlock. The result is sorted by name,
     * ignoring case. It reads passportCard, so it gives card rows only after a fetch has stored
     * one.
     */
    private List<Object> setupValidCardItems(){
        List<Object> mixedItemList = new ArrayList<>();
        if (this.passportCard != null && User.getCurrentUser(context)!=null) {
            List<CGMenuItem> unclaimedItems = new ArrayList<>();
            // An item is unclaimed when its id matches no claimed item's menu item id; this is a
            // nested scan over items times claims.
            for (CGMenuItem menuItem : this.passportCard.getRewardBlock().getMenuItems()) {
                Boolean found = false;
                for (ClaimedPassportItem claimedPassportItem : this.passportCard.getClaimedItems()) {
                    // Ids are compared as int values, because == on two Integer objects compares
                    // references and can fail for equal ids outside the small cached range.
                    if (menuItem.getMenuItemId().intValue() == claimedPassportItem.getMenuItem().getMenuItemId().intValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    unclaimedItems.add(menuItem);
                }
            }

            List<MenuItemGroup> unclaimedGroups = new ArrayList<>();
            // Groups are matched the same way, by menu item group id.
            for (MenuItemGroup menuItemGroup : this.passportCard.getRewardBlock().getMenuItemGroups()) {
                Boolean found = false;
                for (ClaimedPassportItemGroup claimedPassportItemGroup : this.passportCard.getClaimedMenuItemGroups()) {
                    if (menuItemGroup.getMenuItemGroupId().intValue() == claimedPassportItemGroup.getMenuItemGroup().getMenuItemGroupId().intValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    unclaimedGroups.add(menuItemGroup);
                }
            }
            // Claimed entries are added first, but the sort at the end reorders all rows by name.
            for (ClaimedPassportItem claimedPassportItem : this.passportCard.getClaimedItems()) {
                mixedItemList.add(claimedPassportItem);
            }
            for (ClaimedPassportItemGroup claimedPassportItemGroup : this.passportCard.getClaimedMenuItemGroups()) {
                mixedItemList.add(claimedPassportItemGroup);
            }
            for (CGMenuItem menuItem : unclaimedItems) {
                mixedItemList.add(menuItem);
            }
            for (MenuItemGroup menuItemGroup : unclaimedGroups) {
                mixedItemList.add(menuItemGroup);
            }

        } else {
            // no user or no card
            if (rewardBlock.getMenuItems() != null && rewardBlock.getMenuItems().size() > 0) {
                // Reached only when items are non-empty, and groups are then added too if present;
                // when items are null or empty, the else branch adds the groups alone.
                for (CGMenuItem menuItem : rewardBlock.getMenuItems()) {
                    mixedItemList.add(menuItem);
                }
                if (rewardBlock.getMenuItemGroups()!=null) {
                    for (MenuItemGroup menuItemGroup : rewardBlock.getMenuItemGroups()) {
                        mixedItemList.add(menuItemGroup);
                    }
                }
            } else if (rewardBlock.getMenuItemGroups()!=null){
                for (MenuItemGroup menuItemGroup : rewardBlock.getMenuItemGroups()) {
                    mixedItemList.add(menuItemGroup);
                }
            }
        }
        // Example: rows named "beef", "Apple" and "Cheese" sort as Apple, beef, Cheese. Objects of
        // any other class get an empty name and so sort first.
        Collections.sort(mixedItemList, new Comparator<Object>() {
            @Override
            public int compare(Object nodeA, Object nodeB) {
                return getNameFromObject(nodeA).compareToIgnoreCase(getNameFromObject(nodeB));
            }
        });
        return mixedItemList;
    }

    /**
     * Maps each row type to its display name; claimed entries use the name of the item or group
     * they wrap. The class match is exact, so a subclass of these types falls through and gets the
     * empty string.
     */
    public String getNameFromObject(Object object){
        String name = "";
        if (object.getClass().equals(CGMenuItem.class)){
            name = ((CGMenuItem) object).getName();
        } else if (object.getClass().equals(MenuItemGroup.class)){
            name = ((MenuItemGroup) object).getName();
        } else if (object.getClass().equals(ClaimedPassportItem.class)){
            name = ((ClaimedPassportItem) object).getMenuItem().getName();
        } else if (object.getClass().equals(ClaimedPassportItemGroup.class)){
            name = ((ClaimedPassportItemGroup) object).getMenuItemGroup().getName();
        }
        return name;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_passport_check_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Starts the same fetch as onResume.
            getCardForUserAndRewardBlock getCardTask = new getCardForUserAndRewardBlock();
            getCardTask.execute((Void)null);

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Sums the measured height of every row the adapter produces, each measured with no size
     * limit, plus one divider per row. Example: three 40px rows with a 2px divider give 3*40 + 3*2
     * = 126. Returns 0 when the list has no items.
     */
    private int calculateHeight(ListView listView){
        int height=0;
        int items=listView.getCount(); //no. of items in the listview

        for(int i=0;i<items;i++) {
            // Passing null as convertView makes the adapter build a new view for measuring,
            // instead of reusing one already on screen.
            View view = listView.getAdapter().getView(i, null, listView); //get child view
            view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            height+=view.getMeasuredHeight(); //add to total height
        }

        height+=listView.getDividerHeight()*items; //add total dividers height to the required height
        return height;
    }

    /**
     * Fetches the card for the current user and rewardBlock; true means the rows can be rebuilt,
     * false leads to an error dialog.
     */
    private class getCardForUserAndRewardBlock extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute(){
            // Cleared so a message from an earlier fetch is not shown for this one.
            errorMessage = null;
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("getting passport...");
                if (progressDialog != null){
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, Object> simpleJson = new HashMap<>();

            // The URL is the base and prefix string resources followed by the card endpoint path.
            String rootUrl = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix);
            String url = "/userPassportCardMobileAPI/getCardForUserAndRewardBlock";

            rootUrl += url;

            RestTemplate template = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(rootUrl);
            // must send the user id to get the real card
            if (User.getCurrentUser(context)!=null && User.getCurrentUser(context).getUserId() != null && User.getCurrentUser(context).getUserId().length() > 0) {
                // A request is sent only for a user with a non-empty id; showItems is sent as
                // false, and the query is built into one URL string.
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
                builder.queryParam("rewardBlockId", rewardBlock.getRewardBlockId());
                builder.queryParam("showItems", "false");

                // The Jackson converter lets getForObject map the JSON body onto
                // PassportCardWrapper.
                template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
                Log.i("Tracer", "get Inside calling URL is -- " + builder.build().toUriString());

                try {
                    PassportCardWrapper passportCardWrapper = template.getForObject(builder.build().toUriString(), PassportCardWrapper.class);

                    // A wrapper without a card counts as failure and carries the server's error if
                    // it sent one.
                    if (passportCardWrapper != null) {
                        passportCard = passportCardWrapper.getPassportCard();
                        if (passportCard != null) {
                            return true;
                        } else {
                            if (passportCardWrapper.getError()!=null){
                                errorMessage = passportCardWrapper.getError();
                            }
                            return false;
                        }
                    } else {
                        // no passport returned
                        return false;
                    }
                } catch (HttpClientErrorException e) {
                    // Client (4xx) errors produce an Error object, but only a 404 gets a message;
                    // other statuses end in the generic dialog, because onPostExecute needs a
                    // non-empty message.
                    errorMessage = new com.jalriren.tableup.models.Error();
                    if (e.getStatusCode().value() == 404) {
                        errorMessage.setMessage("You already claimed this item.");
                    }
                    return false;
                } catch (Exception e) {
                    // Any other failure leaves errorMessage null, which also leads to the generic
                    // dialog.
                    System.out.println(e.getMessage());
                    return false;
                }
            } else {
                // With no signed-in user, no request is made and the task reports success, so
                // onPostExecute builds the rows from rewardBlock alone.
                setupValidCardItems();
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // A new adapter gets the card, which may be null, and freshly built rows each
                // time; the list is then resized to fit them.
                passportItemAdapter = new PassportItemAdapter(context, R.layout.passportcard_list_item, passportCard, setupValidCardItems());
                passportItemListView.setAdapter(passportItemAdapter);
                passportItemAdapter.notifyDataSetChanged();

                android.view.ViewGroup.LayoutParams params = passportItemListView.getLayoutParams();
                params.height = calculateHeight(passportItemListView);
                passportItemListView.setLayoutParams(params);
                passportItemListView.requestLayout();

                // The rows are built again here to test for zero, in which case an empty-card
                // alert is shown.
                if (setupValidCardItems().size()==0){
                    // show alert that the card is empty
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context)
                            .setTitle("Ops!")
                            .setMessage("Your card is empty.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }

                // The button is hidden first so it reappears only when the card is waiting for
                // reset and the block's reset status is named USERMANUALRESET; getWaitingForReset
                // is null-checked before the comparison with true, since unboxing a null Boolean
                // throws.
                resetPassportButton.setVisibility(View.GONE);
                if (passportCard != null && passportCard.getWaitingForReset() != null && passportCard.getWaitingForReset() == true){
                    if (rewardBlock.getResetStatus() != null ) {
                        if (rewardBlock.getResetStatus().getName().equals("USERMANUALRESET")) {
                            // user can choose to reset
                            resetPassportButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (!isFinishing()) {
                // No dialog is shown while the activity is finishing; a message from the server or
                // the 404 case is shown when present, otherwise a generic one.
                if (errorMessage!=null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new android.app.AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new android.app.AlertDialog.Builder(context)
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
    }

    /**
     * Asks the server to reset the card for mRewardBlockId and the current user, and on success
     * reloads the card through a new fetch task.
     */
    public class resetPassportForUserTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * This field is separate from the activity's errorMessage, so a reset failure does not
         * change what the fetch reports.
         */
        private com.jalriren.tableup.models.Error errorMessage;
        private final Integer mRewardBlockId;

        resetPassportForUserTask(Integer rewardBlockId) {
            mRewardBlockId = rewardBlockId;
        }

        @Override
        protected void onPreExecute(){
            // Replaces the shared progressDialog; it is dismissed in onPostExecute before the
            // follow-up fetch assigns its own.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Resetting...");
            if (progressDialog != null){
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, Object> simpleJson = new HashMap<>();

            String rootUrl = PassportCardActivity.this.getString(R.string.api_url_base) + PassportCardActivity.this.getString(R.string.api_url_prefix);
            String url = "/userPassportCardMobileAPI/resetPassportForUser";

            rootUrl += url;

            RestTemplate template = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(rootUrl);
            builder.queryParam("rewardBlockId", mRewardBlockId.toString());

            // The reward block id is always sent; userId is added only for a signed-in user.
            if (User.getCurrentUser(context)!=null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                PassportCardWrapper passportCardWrapper = template.getForObject(builder.build().toUriString(), PassportCardWrapper.class);

                // Any non-null response body counts as success; its contents are not inspected.
                if (passportCardWrapper != null) {
                    return true;
                } else {
                    // no success returned
                    return false;
                }
            } catch (HttpClientErrorException e) {
                // Same error handling as the fetch: only a 404 gets a message.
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
        protected void onPostExecute(final Boolean success) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // Reloading the card rebuilds the rows, and because the fetch hides the reset
                // button first, the button stays hidden unless the card is still waiting for
                // reset.
                getCardForUserAndRewardBlock getCardTask = new getCardForUserAndRewardBlock();
                getCardTask.execute((Void)null);
            } else {
                // No dialog is shown if the activity is finishing.
                if (!PassportCardActivity.this.isFinishing()) {
                    if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                        new android.app.AlertDialog.Builder(context)
                                .setTitle("There was a problem")
                                .setMessage(errorMessage.getMessage())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } else {
                        if (!PassportCardActivity.this.isFinishing()) {
                            new android.app.AlertDialog.Builder(context)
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
            }
        }
    }
}
