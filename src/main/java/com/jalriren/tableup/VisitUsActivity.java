/*
 * Shows the restaurant handed over by the launching screen and offers two actions, reserving a
 * table and joining its wait list. Each action checks the Restaurant's flags in a fixed order. It
 * ends in an alert, an outside page shown in WebActivity, or startForVerifiedUser, which first
 * sends the guest to log in or to verify a phone. The restaurant and context fields are set once
 * in onCreate and are read by every handler after that.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;

public class VisitUsActivity extends AppCompatActivity {

    private Context context;
    private Restaurant restaurant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_us);

        context = this;

        Intent intent = getIntent();
        // A missing "restaurant" extra leaves this null, and the getName call below then throws
        // NullPointerException.
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");

        getSupportActionBar().setTitle("Visit Us");

        TextView restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        restaurantNameTextView.setText(restaurant.getName());

        TextView restaurantAddressTextView = (TextView) findViewById(R.id.restaurantAddressTextView);
        // Address "A", city "B" and state "C" become "A - B, C"; a null part prints as "null".
        restaurantAddressTextView.setText(restaurant.getAddress1() + " - " + restaurant.getCityName() + ", " + restaurant.getState());

        Button makeReservationButton = (Button) findViewById(R.id.makeReservationButton);
        makeReservationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                makeReservationLogic();
            }
        });

        // a restaurant that hides its host stand offers reservations only
        Button joinWaitListButton = (Button) findViewById(R.id.joinWaitListButton);
        // The null test comes first because this Boolean may be unset, and unboxing null would
        // throw.
        if (restaurant.getIsHideHostInfo() != null && restaurant.getIsHideHostInfo()) {
            joinWaitListButton.setVisibility(View.GONE);
        }
        joinWaitListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                joinWaitlistLogic();
            }
        });
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    // Starts the screen once the guest is logged in with a verified phone number
    private void startForVerifiedUser(Class<?> activityClass) {
        Intent intent;
        // With no stored user or no user id the guest goes to LoginActivity, and with an
        // unverified phone to ProfileActivity. Only a verified user reaches activityClass, and
        // only that intent carries the restaurant.
        if (User.getCurrentUser(context) == null || User.getCurrentUser(context).getUserId() == null) {
            intent = new Intent(context, LoginActivity.class);
        } else if (!User.getCurrentUser(context).getPhoneNumberVerified()) {
            intent = new Intent(context, ProfileActivity.class);
        } else {
            intent = new Intent(context, activityClass);
            intent.putExtra("restaurant", restaurant);
        }
        startActivity(intent);
    }

    // Routed as HomeFragment routes a reservation
    private void makeReservationLogic() {
        // In-app booking takes precedence: if either online reservation flag is set, the external
        // URLs are never read.
        if (restaurant.getIsUserOnlineReservationsEnabled() || restaurant.getIsAdvancedOnlineReservationEnabled()) {
            startForVerifiedUser(ChooseReservationDate.class);
        } else if (restaurant.getExternalReservationsURL() != null && restaurant.getExternalReservationsURL().length() > 0) {
            String url;
            if (restaurant.getIsExternalOrdering() != null && restaurant.getIsExternalOrdering()
                    && restaurant.getExternalOrderingURL() != null && restaurant.getExternalOrderingURL().length() > 0) {
                url = "http://" + restaurant.getExternalOrderingURL();
            } else {
                url = "http://" + restaurant.getExternalReservationsURL();
            }
            Intent intent = new Intent(context, WebActivity.class);
            // If a WebActivity is already in the task, the screens above it are cleared instead of
            // another copy stacking on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("url", url);
            startActivity(intent);
        } else {
            showAlert("Visit The Restaurant", "Currently, joining the wait list is not available. Please stop by the restaurant.");
        }
    }

    // Routed as HomeFragment routes joining the wait list
    private void joinWaitlistLogic() {
        // The order decides which alert appears: a closed kitchen is tested first, then a known
        // wait of exactly zero. So an open restaurant with no wait shows that alert even when the
        // online wait list is on, and a null wait skips the zero test.
        if (!restaurant.getIsOpen()) {
            showAlert("The Kitchen is Closed", "Joining the wait list isn't available because the kitchen is currently closed.");
        } else if (restaurant.getEstimatedWait() != null && restaurant.getEstimatedWait() == 0) {
            showAlert("Currently No Wait", "But we don't know how long that will last.  Stop by soon!");
        } else if (!restaurant.getIsWaitListOnlineReservationsEnabled()) {
            showAlert("Visit The Restaurant", "Currently, joining the wait list is not available. Please stop by the restaurant.");
        } else {
            startForVerifiedUser(JoinWaitListActivity.class);
        }
    }
}
