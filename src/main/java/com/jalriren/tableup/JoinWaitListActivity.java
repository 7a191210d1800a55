/*
 * Adds the signed-in user to the restaurant's wait list with the party size chosen on a picker.
 * The button starts joinWaitListTask. That task POSTs the user's id, email, names and phone, plus
 * the party size and restaurant id, all as query parameters. Success means the reply holds at
 * least one visit; the user then gets a thank-you dialog that closes the screen. The task resets
 * the shared errorMessage and progressDialog fields before each request; onPostExecute reads and
 * dismisses them.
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
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RestaurantVisitWrapper;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class JoinWaitListActivity extends AppCompatActivity {

    private Context context;
    /**
     * Taken from the "restaurant" intent extra; its name, id and call-ahead limit are all read
     * from it.
     */
    private Restaurant restaurant;
    private NumberPicker partySizePicker;
    private ProgressDialog progressDialog;
    /**
     * Lives at activity level and is cleared in onPreExecute, so a message from an earlier failed
     * attempt is never shown again.
     */
    private com.jalriren.tableup.models.Error errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_wait_list);

        context = this;

        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");

        getSupportActionBar().setTitle("Join the Wait List");

        TextView restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        restaurantNameTextView.setText(restaurant.getName());

        partySizePicker = (NumberPicker) findViewById(R.id.partySizePicker);
        partySizePicker.setMinValue(1);
        // The picker's upper bound is the restaurant's call-ahead limit when one is set, and 20
        // otherwise.
        partySizePicker.setMaxValue(restaurant.getMaxCallAheadPartySize() != null ? restaurant.getMaxCallAheadPartySize() : 20);
        partySizePicker.setValue(2);

        Button joinWaitListButton = (Button) findViewById(R.id.joinWaitListButton);
        joinWaitListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap creates a new task, since an AsyncTask instance can be executed only
                // once.
                new joinWaitListTask(partySizePicker.getValue()).execute();
            }
        });
    }

    public class joinWaitListTask extends AsyncTask<Void, Void, Boolean> {

        private final int mPartySize;

        joinWaitListTask(int partySize) {
            mPartySize = partySize;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            // Stored in the activity field so onPostExecute can dismiss the same dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantWaitListAPI/saveWaitList";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // Every value goes in the query string; the request body stays empty.
            builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            builder.queryParam("email", User.getCurrentUser(context).getUsername());
            builder.queryParam("name", User.getCurrentUser(context).getFirstname());
            builder.queryParam("lastname", User.getCurrentUser(context).getLastname());
            builder.queryParam("phoneNumber", User.getCurrentUser(context).getCellphone1());
            builder.queryParam("numberInParty", mPartySize);
            builder.queryParam("restaurantId", restaurant.getRestaurantId());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            HttpHeaders requestHeaders = new HttpHeaders();
            // The entity carries only empty headers, so exchange sends the POST with no body.
            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            try {
                ResponseEntity<RestaurantVisitWrapper> response =
                        restTemplate.exchange(builder.build().toUriString(), HttpMethod.POST, requestEntity, RestaurantVisitWrapper.class);

                // Success needs a non-null body with a non-empty visit list; an empty list counts
                // as failure with no message.
                return response != null && response.getBody() != null
                        && response.getBody().getVisits() != null && response.getBody().getVisits().size() > 0;
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // A 422 reply means the user is already waiting; other client errors leave the
                // message empty, so the generic text shows.
                if (e.getStatusCode().value() == 422) {
                    errorMessage.setMessage("You are already on the wait list.");
                }
                return false;
            } catch (Exception e) {
                // Network or parsing failures return false without a message and fall back to the
                // generic text.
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
                new AlertDialog.Builder(context)
                        .setTitle("Thank You")
                        .setMessage("You have been added to the wait list!")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                // Tapping OK closes this screen and returns to the one that opened
                                // it.
                                JoinWaitListActivity.this.finish();
                            }
                        })
                        .show();
            } else {
                // Shows the captured message when it has text; otherwise it shows the generic
                // retry text.
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())
                                ? errorMessage.getMessage() : "Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }
}
