/*
 * Lets the signed-in guest view and edit their saved preferences for one restaurant, which is
 * passed in through the launching Intent. On creation a background task fetches the current
 * preferences and fills the text box; the save button starts a second task that sends the edited
 * text. Both tasks build a GET request from string resources and query parameters, parse the JSON
 * reply into a RestaurantGuestWrapper, and hand results to the UI thread through the activity's
 * shared fields. A failed request shows an alert, and a successful save closes the screen.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalriren.tableup.models.Error;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantGuest;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RestaurantGuestWrapper;

import java.util.HashMap;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds one restaurant's preferences text and coordinates the fetch and save tasks, which both
 * write into the same activity fields.
 */
public class GuestPreferencesActivity extends Activity{

    /**
     * Set to the activity itself in onCreate so the inner tasks can build dialogs and read string
     * resources.
     */
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Read from the launching Intent; both tasks read its id outside their try blocks, so the
     * Intent must carry a "restaurant" extra.
     */
    private Restaurant restaurant;
    /**
     * Written on the background thread and read in onPostExecute, so it carries the parsed guest
     * from either task to the UI thread.
     */
    private RestaurantGuest returnGuest;
    /**
     * Set only when a request fails with an HTTP client error; onPostExecute uses its message, if
     * non-empty, in the alert instead of the generic text.
     */
    private Error errorMessage;

    private EditText preferencesEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_preferences);

        context = this;

        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");

        preferencesEditText = (EditText) findViewById(R.id.preferencesEditText);

        // Starts loading at once, so the box fills in after the screen appears; any text typed
        // before the reply arrives is overwritten if the server returns preferences.
        new getRestaurantPreferencesForUser().execute();

        Button saveButton = (Button) findViewById(R.id.savePreferencesButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is captured at click time, so later edits do not change a save that is
                // already running.
                new saveRestaurantPreferencesForUser(preferencesEditText.getText().toString()).execute();
            }
        });
    }

    /**
     * Fetches the stored preferences and, on success, shows them in the text box.
     */
    private class getRestaurantPreferencesForUser extends AsyncTask<Void, Void, Boolean> {
        public getRestaurantPreferencesForUser() {
        }

        @Override
        protected void onPreExecute() {
            // The dialog is kept in the shared field so onPostExecute can dismiss it; a task
            // started later replaces the reference.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Getting preferences...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * Returns true only when the reply parses and holds a guest; a null wrapper, a null guest,
         * a client error or any other exception gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            HashMap<String, String> parameters = new HashMap<String, String>();

            String apiUrlBase = context.getString(R.string.api_url_base);
            String apiUrlPrefix = context.getString(R.string.api_url_prefix);
            String urlStr = apiUrlBase + apiUrlPrefix + "/userMobileAPI/getRestaurantPreferencesForUser";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(urlStr);
            // The phone number identifies the guest; with no signed-in user the request carries
            // only the restaurant id.
            if (User.getCurrentUser(context) != null) {
                uriBuilder = uriBuilder.queryParam("phoneNumber", User.getCurrentUser(context).getCellphone1());
            }
            // For example, a user with cellphone 5551234 and restaurant id 7 gives base + prefix +
            // "/userMobileAPI/getRestaurantPreferencesForUser?phoneNumber=5551234&restaurantId=7".
            uriBuilder = uriBuilder.queryParam("restaurantId", restaurant.getRestaurantId());
            // Adds Jackson so the JSON reply can be mapped onto RestaurantGuestWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {

                RestaurantGuestWrapper returnWrapper = restTemplate.getForObject(uriBuilder.build().toUriString(), RestaurantGuestWrapper.class);
                if (returnWrapper != null) {
                    returnGuest = returnWrapper.getGuests();
                    if (returnGuest != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (HttpClientErrorException ex) {
                // A 4xx reply is recorded here so the UI thread can tell this case from other
                // failures.
                errorMessage = new Error();
                return false;
            } catch (Exception ex) {
                // Other failures, such as network errors or a reply that cannot be parsed, are
                // only printed, and the user sees the generic message.
                System.out.println(ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null ) {
                progressDialog.dismiss();
            }
            // Preferences are written to the box only when the guest has a non-null value, so a
            // guest with none leaves the box as it was.
            if (success) {
                if (returnGuest != null) {
                    if (returnGuest.getPreferences() != null) {
                        preferencesEditText.setText(returnGuest.getPreferences());
                    }
                }
            } else {
                // Uses the recorded error's message when there is one; otherwise it falls back to
                // a fixed generic text.
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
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
    }

    /**
     * Sends the edited preferences and closes the activity once the server returns the guest.
     */
    private class saveRestaurantPreferencesForUser extends AsyncTask<Void, Void, Boolean> {

        /**
         * The text captured when the button was clicked.
         */
        private final String mPreferences;

        saveRestaurantPreferencesForUser(String preferences) {
            mPreferences = preferences;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving preferences...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * Uses the same URL pattern and success rule as the fetch, with the text added as one more
         * query parameter on a GET request.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> parameters = new HashMap<String, String>();

            String apiUrlBase = context.getString(R.string.api_url_base);
            String apiUrlPrefix = context.getString(R.string.api_url_prefix);
            String urlStr = apiUrlBase + apiUrlPrefix + "/userMobileAPI/saveRestaurantPreferencesForUser";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(urlStr);
            if (User.getCurrentUser(context) != null) {
                uriBuilder = uriBuilder.queryParam("phoneNumber", User.getCurrentUser(context).getCellphone1());
            }
            uriBuilder = uriBuilder.queryParam("restaurantId", restaurant.getRestaurantId());
            // For example, "window seat" yields "...&restaurantId=7&preferences=window seat"
            // before the builder renders the URI string.
            uriBuilder = uriBuilder.queryParam("preferences", mPreferences);

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {

                // The reply is parsed as a RestaurantGuestWrapper, and a returned guest counts as
                // a successful save.
                RestaurantGuestWrapper returnWrapper = restTemplate.getForObject(uriBuilder.build().toUriString(), RestaurantGuestWrapper.class);
                if (returnWrapper != null) {
                    returnGuest = returnWrapper.getGuests();
                    if (returnGuest != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (HttpClientErrorException ex) {
                errorMessage = new Error();
                return false;
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                return false;
            }
        }

        /**
         * Runs on the UI thread: dismisses the saving dialog, then either closes the screen or
         * shows an alert and stays open so the user can retry.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (success) {
                if (returnGuest != null) {
                    if (returnGuest.getPreferences() != null) {
                        preferencesEditText.setText(returnGuest.getPreferences());
                    }
                    // Closing only after a confirmed reply means a failed save keeps the typed
                    // text on screen.
                    finish();
                }
            } else {
                // Same error choice as the fetch: the recorded message if it is non-empty,
                // otherwise the generic text.
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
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
    }
}
