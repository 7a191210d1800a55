/*
 * Loads the signed-in user's passport card for the reward block passed in the intent and lists its
 * claimed items and item groups. Loading runs in getCardForUserAndRewardBlock, which is started on
 * every onResume and by the refresh menu action and fetches the card into the passportCard field.
 * onPostExecute then builds a list with setupValidCardItems and sets a new
 * GroupPassportItemAdapter on the list view. With no signed-in user no request is made and the
 * list is built from the card already held, which is null on a fresh activity and yields an empty
 * list. Failures show an alert with the server's or a status-specific message, or a generic one.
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
import android.widget.ListView;

import com.jalriren.tableup.adapters.GroupPassportItemAdapter;
import com.jalriren.tableup.models.ClaimedPassportItem;
import com.jalriren.tableup.models.ClaimedPassportItemGroup;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.PassportCardWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class GroupPassportCardActivity extends AppCompatActivity {

    private GroupPassportItemAdapter groupPassportItemAdapter;
    private ListView groupPassportItemListView;
    private Context context;
    /**
     * Must be supplied as an intent extra, because the task dereferences it to get the reward
     * block id.
     */
    private RewardBlock rewardBlock;
    /**
     * Written by the background task and read by setupValidCardItems on the UI thread after the
     * task completes.
     */
    private PassportCard passportCard;
    private ProgressDialog progressDialog;
    /**
     * Set by the task's failure paths and read in onPostExecute.
     */
    private com.jalriren.tableup.models.Error errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_passport_card);
        context = this;
        Intent intent = getIntent();
        rewardBlock = (RewardBlock)intent.getSerializableExtra("rewardBlock");

        groupPassportItemListView = (ListView) findViewById(R.id.groupPassportItemListView);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first display after onCreate and returning from
        // another screen, so the card is reloaded each time.
        new getCardForUserAndRewardBlock().execute();
    }

    private class getCardForUserAndRewardBlock extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            HashMap<String, Object> parameters = new HashMap<String, Object>();
            String url = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/userPassportCardMobileAPI/getCardForUserAndRewardBlock";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // A request is made only when there is a current user whose id is non-null and
            // non-empty.
            if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null && User.getCurrentUser(context).getUserId().length() > 0) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
                builder.queryParam("rewardBlockId", rewardBlock.getRewardBlockId());
                builder.queryParam("showItems", "false");

                // Adds the Jackson converter so the JSON response maps onto PassportCardWrapper.
                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                Log.i("Phil", "get Inside calling URL is -- " + builder.build().toUriString());
                try {
                    PassportCardWrapper wrapper = restTemplate.getForObject(builder.build().toUriString(), PassportCardWrapper.class);
                    if (wrapper != null) {
                        passportCard = wrapper.getPassportCard();
                        // Success requires a card in the response; otherwise the wrapper's error,
                        // if any, becomes the alert message.
                        if (passportCard != null) {
                            return true;
                        } else {
                            if (wrapper.getError() != null) {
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

                    // Only a 404 gets a fixed message; any other 4xx leaves the message null,
                    // which produces the generic alert.
                    errorMessage = new com.jalriren.tableup.models.Error();
                    if (e.getStatusCode().value() == 404) {
                        errorMessage.setMessage("You already claimed this item.");
                    }
                    return false;
                } catch (Exception e) {
                    // Any other failure prints its message and returns false, giving the generic
                    // alert.
                    System.out.println(e.getMessage());
                    return false;
                }
            } else {
                // no signed-in user: build the list from the card already held
                setupValidCardItems();
                // Returning true lets onPostExecute build the adapter; the list made here is not
                // kept, and onPostExecute builds it again from the same field.
                return  true;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("getting passport...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // A new adapter is created on each successful load, so the list shows only the
                // latest card's entries.
                groupPassportItemAdapter = new GroupPassportItemAdapter(context, R.layout.passportcard_list_item, setupValidCardItems());
                groupPassportItemListView.setAdapter(groupPassportItemAdapter);
                groupPassportItemAdapter.notifyDataSetChanged();
            } else {
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    (new AlertDialog.Builder(context))
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    (new AlertDialog.Builder(context))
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
     * Builds the rows for the adapter, mixing two element types in one Object list. When claimed
     * items exist they come first, then the item groups: 2 items and 1 group give item, item,
     * group. With no claimed items only the groups are added. A null card gives an empty list;
     * both lists on the card must be non-null.
     */
    private List<Object> setupValidCardItems() {
        List<Object> myArray = new ArrayList<Object>();


        if (passportCard != null) {
            if (passportCard.getClaimedItems().size() > 0) {
                for (ClaimedPassportItem cpi : passportCard.getClaimedItems()) {
                    myArray.add(cpi);
                }
                for (ClaimedPassportItemGroup cpi : passportCard.getClaimedMenuItemGroups()) {
                    myArray.add(cpi);
                }
            } else {
                for (ClaimedPassportItemGroup cig : passportCard.getClaimedMenuItemGroups()) {
                    myArray.add(cig);
                }

            }
        }

        return myArray;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_passport_check_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {

            // An AsyncTask instance can run only once, so each refresh creates a new task.
            new getCardForUserAndRewardBlock().execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
