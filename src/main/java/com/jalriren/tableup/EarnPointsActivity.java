/*
 * Lists the ways a user can earn points by connecting email, Facebook, Twitter or Instagram with
 * either one restaurant or a restaurant group, and records a connection with the server when a row
 * is tapped. onCreate reads the restaurant, the group reward and a starting row list from the
 * intent, then runs LongRunningGetUserConnectReward. That task appends one key per active
 * connection type to eligiblePointBlocks and fetches the user's connect-reward record, then
 * derives the four connected flags and binds the adapter on the UI thread. Tapping an unconnected
 * row runs RewardUserConnection, which calls the reward endpoint, rebuilds the flags and adapter
 * from the returned record, and opens the matching profile page. Whenever both sources are
 * present, the restaurant takes precedence over the group reward.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.EarnPointsListAdapter;
import com.jalriren.tableup.models.GroupConnectReward;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserConnectReward;
import com.jalriren.tableup.models.wrappers.UserConnectRewardWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class EarnPointsActivity extends AppCompatActivity {
    private Context context;
    private TextView restaurantAddressTextView;
    private TextView restaurantNameTextView;
    private LinearLayout restaurantNameLayout;
    private ListView earnPointsListView;

    private Restaurant restaurant;
    private GroupConnectReward groupConnectReward;
    /**
     * Latest connect-reward record, shared by both tasks, so a successful reward call replaces the
     * fetched record before the flags are recomputed from it.
     */
    private UserConnectReward connectReward;
    /**
     * Rows for the adapter, starting from the list passed in the intent; the fetch task appends
     * the string keys "emailActive", "facebookActive", "twitterActive" and "instagramActive", and
     * only String entries react to taps.
     */
    private List<Object> eligiblePointBlocks;
    /**
     * These four flags are first set in the fetch task's onPostExecute, the same place the adapter
     * is first bound, so rows can only be tapped once the flags hold values.
     */
    private Boolean userConnectedFacebook;
    private Boolean userConnectedTwitter;
    private Boolean userConnectedEmail;
    private Boolean userConnectedInstagram;

    private EarnPointsListAdapter earnPointsListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_points);

        context = this;

        // get intent
        Intent intent = getIntent();
        // Either extra may be absent; whichever of restaurant and groupConnectReward is non-null
        // decides which endpoints both tasks call.
        groupConnectReward = (GroupConnectReward)intent.getSerializableExtra("groupConnectReward");

        restaurant = (Restaurant)intent.getSerializableExtra("restaurant");

        // The fetch task appends to this same list object, so its connection keys follow any
        // entries the caller already supplied.
        eligiblePointBlocks = (ArrayList<Object>)intent.getSerializableExtra("eligiblePointBlocks");

        // get list view
        earnPointsListView = (ListView) findViewById(R.id.earnPointsListView);
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.earn_points_header, earnPointsListView, false);
        // Passing false makes the header unselectable so it never reaches the click handler, but
        // it still takes list position 0.
        earnPointsListView.addHeaderView(header, null, false);

        // get restaurant name text view
        restaurantNameTextView = (TextView)findViewById(R.id.restaurantNameTextView);
        restaurantAddressTextView = (TextView)findViewById(R.id.restaurantAddressTextView);
        restaurantNameLayout = (LinearLayout)findViewById(R.id.restaurantNameLayout);

        if (restaurant != null){
            // Updating the header fields with the restaurant's name and address
            restaurantNameTextView.setText(restaurant.getName());
            // For example, address1 "12 Main St", city "Springfield" and state "IL" give "12 Main
            // St - Springfield, IL".
            String restarauntAddress = restaurant.getAddress1() + " - " + restaurant.getCityName() + ", " + restaurant.getState();
            restaurantAddressTextView.setText(restarauntAddress);
        }
        else {
            // In group mode there is no restaurant to show, so the name block is made INVISIBLE,
            // which keeps its space in the layout rather than collapsing it.
            restaurantNameTextView.setVisibility(View.INVISIBLE);
            restaurantAddressTextView.setVisibility(View.INVISIBLE);
            restaurantNameLayout.setVisibility(View.INVISIBLE);
        }

        // The list has no adapter until this task's onPostExecute runs, so nothing is tappable
        // before the fetch completes.
        LongRunningGetUserConnectReward connectRewardTask = new LongRunningGetUserConnectReward();
        connectRewardTask.execute();

        // watch for touch
        earnPointsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by one because of the header view
                Object curObj = earnPointsListAdapter.getItem(position - 1);
                // Only String items are connection rows; the exact class comparison means any
                // other row type does nothing when tapped.
                Class curObjClass = curObj.getClass();

                if (curObjClass == String.class){
                    String curUserBound = (String)curObj;

                    //make sure user is logged in
                    if (User.getCurrentUser(context) == null || User.getCurrentUser(context).getUserId() == null){
                        Intent goToLogin = new Intent(context, LoginActivity.class);
                        startActivity(goToLogin);
                    }
                    else {
                        if (curUserBound.equals("emailActive")){
                            // Email alone asks for confirmation because it shares the account's
                            // address; an already-connected type does nothing on tap.
                            if (!userConnectedEmail){
                                new AlertDialog.Builder(context)

                                        .setTitle("Email")
                                        .setMessage("You are about to share your account's email address with this restaurant so they may contact you about news, events and more.  Click OK to continue.")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The request is sent only when OK is pressed; the
                                                // negative button just dismisses the dialog.
                                                RewardUserConnection connectEmail = new RewardUserConnection("email");
                                                connectEmail.execute();
                                            }})
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                            }})
                                        .setIcon(android.R.drawable.ic_dialog_alert).show();

                            }
                        }
                        else if (curUserBound.equals("facebookActive")){
                            if (!userConnectedFacebook){
                                // The connection name is used both as the connectionType query
                                // value and as the key showRewardUserConnection matches to choose
                                // a page.
                                RewardUserConnection connectFacebook = new RewardUserConnection("facebook");
                                connectFacebook.execute();
                            }
                        }
                        else if (curUserBound.equals("twitterActive")){
                            if (!userConnectedTwitter){
                                RewardUserConnection connectTwitter = new RewardUserConnection("twitter");
                                connectTwitter.execute();
                            }
                        }
                        else if (curUserBound.equals("instagramActive")){
                            if (!userConnectedInstagram) {
                                RewardUserConnection connectInstagram = new RewardUserConnection("instagram");
                                connectInstagram.execute();
                            }
                        }

                    }

                }
            }
        });

    }

    /**
     * Sums each row's natural height, measured with UNSPECIFIED specs so rows are not constrained,
     * then adds one divider per row; for example, three rows of 100 px with a 2 px divider give
     * 300 + 6 = 306.
     */
    private int calculateHeight(ListView list) {
        int height = 0;
        for (int i = 0; i < list.getCount(); i++) {
            View listItem = list.getAdapter().getView(i, null, list);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            height += listItem.getMeasuredHeight();
        }
        return height + (list.getDividerHeight() * list.getCount());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the row keys and loads the user's existing connect-reward record in the background,
     * then binds the list on the UI thread.
     */
    private class LongRunningGetUserConnectReward extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Boolean doInBackground(final Void... voids) {

            // The restaurant branch wins when both sources are set; the group branch runs only
            // without a restaurant.
            if (restaurant != null) {

                // Starting by building up our event bindings which will each need their own row on the listview
                if (restaurant.getConnectionEmailActive() != null && restaurant.getConnectionEmailActive()) {
                    eligiblePointBlocks.add("emailActive");
                }

                if (restaurant.getConnectionFacebookActive() != null && restaurant.getConnectionFacebookActive()) {
                    eligiblePointBlocks.add("facebookActive");
                }

                if (restaurant.getConnectionTwitterActive() != null && restaurant.getConnectionTwitterActive()) {
                    eligiblePointBlocks.add("twitterActive");
                }

                if (restaurant.getConnectionInstagramActive() != null && restaurant.getConnectionInstagramActive()) {
                    eligiblePointBlocks.add("instagramActive");
                }

                // The server is queried only when the restaurant offers connection rewards;
                // otherwise the result is false and connectReward keeps its earlier value.
                if (restaurant.getHasConnectionRewards() != null && restaurant.getHasConnectionRewards()) {

                    // The empty map fills no URI variables because the query is already fully
                    // built into the string.
                    final HashMap<String, String> params = new HashMap<String, String>();

                    String url = getResources().getString(R.string.api_url_base) + getResources().getString(R.string.api_url_prefix) + "/restaurantConnectRewardAPI/getConnectInfoForUserAndRestaurant";



                    RestTemplate restTemplate = new RestTemplate();


                    UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
                    uriComponentsBuilder.queryParam("restaurantId", restaurant.getRestaurantId());

                    // The userId parameter is sent only for a logged-in user, so an anonymous
                    // request carries just restaurantId.
                    if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                        uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
                    }


                    // Adding the Jackson converter lets the JSON response be read into
                    // UserConnectRewardWrapper.
                    restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());


                    try {

                        Log.i("Sam", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());
                        // Network failures and HTTP error statuses thrown by RestTemplate land in
                        // the catch below and yield false, leaving connectReward unchanged.
                        UserConnectRewardWrapper wrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), UserConnectRewardWrapper.class, params);

                        if (wrapper != null) {

                            connectReward = wrapper.getUserConnectReward();

                            return true;
                        } else {
                            return false;
                        }

                    } catch (Exception ex) {
                        // logging error message and returning false
                        System.out.println(ex.getMessage());
                        return false;
                    }
                }
                else {
                    return false;
                }

            }
            else if (groupConnectReward != null){
                if (groupConnectReward.getEmailActive() != null && groupConnectReward.getEmailActive()){
                    eligiblePointBlocks.add("emailActive");
                }
                if (groupConnectReward.getFacebookActive() != null && groupConnectReward.getFacebookActive()){
                    eligiblePointBlocks.add("facebookActive");
                }
                if (groupConnectReward.getTwitterActive() != null && groupConnectReward.getTwitterActive()){
                    eligiblePointBlocks.add("twitterActive");
                }
                if (groupConnectReward.getInstagramActive() != null && groupConnectReward.getInstagramActive()){
                    eligiblePointBlocks.add("instagramActive");
                }

                final HashMap<String, String> params = new HashMap<String, String>();

                String url = getResources().getString(R.string.api_url_base) + getResources().getString(R.string.api_url_prefix) + "/restaurantGroupConnectRewardAPI/getConnectInfoForUserAndRestaurantGroup";

                RestTemplate restTemplate = new RestTemplate();

                UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
                uriComponentsBuilder.queryParam("restaurantGroupId", getString(R.string.group_id));

                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                    uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
                }

                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                try {

                    Log.i("Sam", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());
                    UserConnectRewardWrapper wrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), UserConnectRewardWrapper.class, params);

                    if (wrapper != null) {

                        connectReward = wrapper.getUserConnectReward();

                        return true;
                    } else {
                        return false;
                    }

                } catch (Exception ex) {
                    // logging error message and returning false
                    System.out.println(ex.getMessage());
                    return false;
                }
            }
        
            // Reached only when neither a restaurant nor a group reward was passed: no keys are
            // added, no request is sent, and true is returned.
            return true;
    }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The success value is not checked, so the adapter is bound even after a failed fetch;
            // if connectReward is still null, every row shows as unconnected.
            userConnectedEmail = false;
            userConnectedFacebook = false;
            userConnectedTwitter = false;
            userConnectedInstagram = false;

            if (connectReward != null){
                // A completed field counts as done whenever it is non-null, whatever value it
                // holds.
                if (connectReward.getEmailCompleted() != null){
                    userConnectedEmail = true;
                }
                if (connectReward.getFacebookCompleted() != null){
                    userConnectedFacebook = true;
                }
                if (connectReward.getTwitterCompleted() != null){
                    userConnectedTwitter = true;
                }
                if (connectReward.getInstagramCompleted() != null){
                    userConnectedInstagram = true;
                }
            }

            // Go ahead and bind our list items
            earnPointsListAdapter = new EarnPointsListAdapter(context, R.layout.earn_points_list_item, eligiblePointBlocks, userConnectedEmail, userConnectedFacebook, userConnectedTwitter, userConnectedInstagram, restaurant, groupConnectReward);
            earnPointsListView.setAdapter(earnPointsListAdapter);

        }
    }

    /**
     * Records one connection type, set at construction, for the current user against the
     * restaurant or group, using the same precedence as the fetch task.
     */
    private class RewardUserConnection extends AsyncTask<Void, Void, Boolean> {

        String mConnection;

        RewardUserConnection(String connection){
            mConnection = connection;
        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            if (restaurant != null) {
                final HashMap<String, String> params = new HashMap<String, String>();

                // The reward endpoint is called with a GET carrying connectionType, the restaurant
                // or group id, and userId when logged in; it returns the updated record in the
                // same wrapper type.
                final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getResources().getString(R.string.api_url_base) + getResources().getString(R.string.api_url_prefix) + "/restaurantConnectRewardAPI/rewardConnectionRewardForUserAndRestaurant");
                uriComponentsBuilder.queryParam("connectionType", mConnection);

                RestTemplate restTemplate = new RestTemplate();

                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                uriComponentsBuilder.queryParam("restaurantId", restaurant.getRestaurantId());
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                    uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
                }

                try {
                    // On any exception or null body the task returns false, and onPostExecute then
                    // leaves the flags, adapter and screen untouched.
                    UserConnectRewardWrapper wrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), UserConnectRewardWrapper.class, params);

                    if (wrapper != null) {

                        connectReward = wrapper.getUserConnectReward();
                        return true;
                    } else {
                        return false;
                    }

                } catch (Exception ex) {
                    // logging error message and returning false
                    System.out.println(ex.getMessage());
                    return false;
                }
            }
            else if (groupConnectReward != null){
                final HashMap<String, String> params = new HashMap<String, String>();

                final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getResources().getString(R.string.api_url_base) + getResources().getString(R.string.api_url_prefix) + "/restaurantGroupConnectRewardAPI/rewardConnectionRewardForUserAndRestaurantGroup");
                uriComponentsBuilder.queryParam("connectionType", mConnection);

                RestTemplate restTemplate = new RestTemplate();

                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                // As in the fetch task, the group id comes from a string resource rather than from
                // groupConnectReward.
                uriComponentsBuilder.queryParam("restaurantGroupId", getResources().getString(R.string.group_id));
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {
                    uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
                }

                try {
                    UserConnectRewardWrapper wrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), UserConnectRewardWrapper.class, params);

                    if (wrapper != null) {

                        connectReward = wrapper.getUserConnectReward();
                        return true;
                    } else {
                        return false;
                    }

                } catch (Exception ex) {
                    // logging error message and returning false
                    System.out.println(ex.getMessage());
                    return false;
                }
            }
            else{
                // With neither source there is no endpoint to call, so the result is false and
                // nothing updates.
                return false;
            }


        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Only a successful reward call refreshes the rows and opens the profile page; a
            // failure gives the user no visible response.
            if (success) {
                userConnectedEmail = false;
                userConnectedFacebook = false;
                userConnectedTwitter = false;
                userConnectedInstagram = false;

                if (connectReward != null){
                    if (connectReward.getEmailCompleted() != null){
                        userConnectedEmail = true;
                    }
                    if (connectReward.getFacebookCompleted() != null){
                        userConnectedFacebook = true;
                    }
                    if (connectReward.getTwitterCompleted() != null){
                        userConnectedTwitter = true;
                    }
                    if (connectReward.getInstagramCompleted() != null){
                        userConnectedInstagram = true;
                    }
                }

                // Go ahead and bind our list items
                earnPointsListAdapter = new EarnPointsListAdapter(context, R.layout.earn_points_list_item, eligiblePointBlocks, userConnectedEmail, userConnectedFacebook, userConnectedTwitter, userConnectedInstagram, restaurant, groupConnectReward);
                earnPointsListView.setAdapter(earnPointsListAdapter);
                // The page opens after the adapter is rebound, so the list already shows the new
                // connection when the user returns.
                showRewardUserConnection(mConnection);
            }
        }
    }

    /**
     * Opens the page that matches the connection just rewarded, inside WebActivity via its "url"
     * extra; the restaurant's links are used when a restaurant is set, otherwise the group's. In
     * the group branch, email matches no case and nothing opens.
     */
    public void showRewardUserConnection(final String connectionMethod){
        if (restaurant != null){
            if (connectionMethod.equals("facebook")) {
                // Launches the facebook profile associated with the restaurant from the client's perspective
                Intent goFacebook = new Intent(context, WebActivity.class);
                // CLEAR_TOP finishes any activities above an existing WebActivity in the task
                // instead of stacking another copy on top.
                goFacebook.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goFacebook.putExtra("url", "https://" + restaurant.getFacebookURL());
                startActivity(goFacebook);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            else if (connectionMethod.equals("twitter")) {
                //Launches the twitter profile associated with the restaurant from the client's perspective
                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", "https://twitter.com/" + restaurant.getTwitterUserName());
                startActivity(intent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            else if (connectionMethod.equals("instagram")) {
                //Launches the instagram profile associated with the restaurant from the client's perspective
                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The Instagram value is appended the same way, so it must be a bare account name.
                intent.putExtra("url", "https://instagram.com/" + restaurant.getInstagram());
                startActivity(intent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            else if (connectionMethod.equals("email")){
                // Email has no profile page, so the email case opens nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
        else if (groupConnectReward != null){
            if (connectionMethod.equals("facebook")) {
                // Launches the facebook profile associated with the restaurant group from the client's perspective
                Intent goFacebook = new Intent(context, WebActivity.class);
                goFacebook.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Group links follow the same rules as the restaurant ones: the Facebook value has
                // no scheme, and the other values are bare account names.
                goFacebook.putExtra("url", "https://" + groupConnectReward.getFacebookURL());
                startActivity(goFacebook);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            else if (connectionMethod.equals("twitter")) {
                //Launches the twitter profile associated with the restaurant group from the client's perspective
                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", "https://twitter.com/" + groupConnectReward.getTwitterUserName());
                startActivity(intent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            else if (connectionMethod.equals("instagram")) {
                //Launches the instagram profile associated with the restaurant group from the client's perspective
                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", "https://instagram.com/" + groupConnectReward.getInstagram());
                startActivity(intent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

}
