/*
 * Shows a restaurant picker as a vertical card list loaded from the server, with the device
 * position sent along when it is known. onCreate reads the flow flags and reward milestone from
 * the intent, resets the shared paging offset to zero and, after an optional last-location lookup,
 * starts one background fetch. The fetch stores the restaurants and the server's total count in
 * activity fields. onPostExecute then builds the list adapter from those fields on the UI thread,
 * passing the intent values through unchanged. A null response or any error shows a dialog
 * instead.
 */
package com.jalriren.tableup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalriren.tableup.adapters.RestaurantListAdapter;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantParameter;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.wrappers.RestaurantReturnWrapper;

import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RestaurantListActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the inner task can build dialogs and the adapter.
     */
    private Context context;
    private RecyclerView recList;
    private List<Restaurant> restaurants;
    /**
     * Server total of matching restaurants, compared with the loaded list size when the adapter is
     * built.
     */
    private Integer restaurantsCount;
    /**
     * Stays null when no location is known; doInBackground then leaves out the lat and long
     * parameters.
     */
    private Location lastLocation;
    private boolean isPayAtTable;
    private boolean isRedeemReady;
    private RewardMilestone rewardMilestone;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_list);

        context = this;

        Intent intent = getIntent();
        // Both flags default to false and are only handed on to the adapter.
        isPayAtTable = intent.getBooleanExtra("isPayAtTable", false);
        isRedeemReady = intent.getBooleanExtra("isRedeemReady", false);
        rewardMilestone = (RewardMilestone) intent.getSerializableExtra("rewardMilestone");

        getSupportActionBar().setTitle("Choose Your Restaurant");

        recList = (RecyclerView) findViewById(R.id.restaurantListCardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        // Paging starts at the first restaurant; the offset lives in a shared singleton, so a
        // value left there by an earlier use would otherwise be sent with the request.
        RestaurantParameter.getInstance().setOffset(0);

        // Sort by distance when the location permission was already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // getLastLocation can succeed with a null location when none is cached;
                // lastLocation then stays null and the request goes out without coordinates.
                LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        lastLocation = location;
                        new LongRunningGetRestaurants().execute();
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        new LongRunningGetRestaurants().execute();     // no location to be had: by name
                    }
                });
            } catch (SecurityException e) {
                // The location call throws SecurityException without the permission; the list is
                // then fetched without coordinates.
                new LongRunningGetRestaurants().execute();
            }
        } else {
            // No permission prompt is shown here; the list loads at once without coordinates.
            new LongRunningGetRestaurants().execute();
        }
    }

    private class LongRunningGetRestaurants extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the network call and dismissed in onPostExecute.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Restaurants...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> variables = new HashMap<>();
            // The endpoint is the base and prefix string resources followed by a fixed path.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/mobile/native/restaurants";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // The offset is read from the shared parameter when the request is built, here always
            // 0 as set in onCreate.
            builder.queryParam("offset", RestaurantParameter.getInstance().getOffset());
            builder.queryParam("reduced", true);
            builder.queryParam("waitListOnly", true);
            builder.queryParam("groupId", getString(R.string.group_id));
            builder.queryParam("withCount", true);
            if (lastLocation != null) {
                // Coordinates go out as lat and long; a location at 40.7, -74.0 adds
                // lat=40.7&long=-74.0 to the query.
                builder.queryParam("lat", lastLocation.getLatitude());
                builder.queryParam("long", lastLocation.getLongitude());
            }

            // Adds the Jackson converter so the JSON body can be read into
            // RestaurantReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                // The URI is fully built beforehand, so the empty variables map fills no
                // placeholders.
                RestaurantReturnWrapper restaurantReturnWrapper = restTemplate.getForObject(builder.build().toUriString(), RestaurantReturnWrapper.class, variables);
                if (restaurantReturnWrapper != null) {
                    // These fields are written on the background thread and read in onPostExecute,
                    // which AsyncTask runs only after doInBackground returns.
                    restaurants = restaurantReturnWrapper.getRestaurantReturn().getRestaurants();
                    restaurantsCount = restaurantReturnWrapper.getRestaurantReturn().getTotalCount();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any network or parsing error is reported as false, which leads to the error
                // dialog.
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // The second argument is true when this page holds fewer restaurants than the
                // server total; for example, 20 loaded of 45 gives true.
                RestaurantListAdapter restaurantListAdapter = new RestaurantListAdapter(restaurants, restaurants.size() < restaurantsCount,
                        lastLocation, isRedeemReady, isPayAtTable, rewardMilestone, context);
                recList.setAdapter(restaurantListAdapter);
            } else {
                new AlertDialog.Builder(context).setTitle("There was a problem")
                        .setMessage("Something went wrong while fetching the restaurants.  Please try again.")
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }
}
