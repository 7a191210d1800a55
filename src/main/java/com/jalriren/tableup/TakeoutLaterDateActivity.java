/*
 * Lets the guest pick a future date and time for a takeout order and then picks the restaurant
 * menu that serves at that moment. The continue button stores the chosen moment, to the minute, in
 * takeoutDate and starts a background load of all the restaurant's menus. When the load finishes,
 * getAvailablePOSMenusForDate keeps the menus that offer the dining type from the intent and whose
 * hours cover takeoutDate. No match shows a notice, one match opens directly, and several let the
 * guest choose from a list. The chosen menu opens in MenuListActivity with the restaurant and
 * date, and this screen closes.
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
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jalriren.tableup.models.DiningOption;
import com.jalriren.tableup.models.MenuHour;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.wrappers.POSMenusWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class TakeoutLaterDateActivity extends AppCompatActivity {

    private Context context;
    private Restaurant restaurant;
    private DiningOption selectedDiningOption;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Date takeoutDate;
    private List<POSMenu> posMenus;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeout_later_date);

        context = this;

        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        selectedDiningOption = (DiningOption) intent.getSerializableExtra("selectedDiningOption");

        getSupportActionBar().setTitle("Order for Later");

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // The minimum is one second before now, so earlier days cannot be picked while today still
        // can.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        Button continueButton = (Button) findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based like DatePicker's, so getMonth passes straight
                // through; getCurrentHour is on the 24-hour scale whatever the picker shows, and
                // seconds are set to 0.
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // Clearing milliseconds makes takeoutDate fall exactly on the minute.
                cal.set(Calendar.MILLISECOND, 0);
                takeoutDate = cal.getTime();
                // The menus are fetched again on every press and then filtered against this
                // takeoutDate.
                new getPOSMenusForRestaurant().execute();
            }
        });
    }

    private void showMenu(POSMenu posMenu) {
        Intent intent = new Intent(context, MenuListActivity.class);
        intent.putExtra("restaurant", restaurant);
        intent.putExtra("posMenu", posMenu);
        intent.putExtra("takeoutDate", takeoutDate);
        startActivity(intent);
        // finish removes this screen, so Back from the menu skips past the date picker.
        finish();
    }

    // The menus of the chosen dining type whose hours cover the takeout date
    private List<POSMenu> getAvailablePOSMenusForDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; MenuHour days are compared against
        // it directly.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // For example, 18:30 gives 18 * 60 + 30 = 1110.
        int minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        List<POSMenu> availableMenus = new ArrayList<POSMenu>();
        for (POSMenu posMenu : posMenus) {
            boolean hasDiningType = false;
            for (DiningOption menuDiningOption : posMenu.getDiningOptions()) {
                // Dining types match by name, and one matching option is enough for the menu to
                // qualify.
                if (selectedDiningOption.getDiningType().getName().equals(menuDiningOption.getDiningType().getName())) {
                    hasDiningType = true;
                }
            }

            boolean isOpen = false;
            for (MenuHour menuHour : posMenu.getMenuHours()) {
                // Hours become minutes since midnight; for example, 11:30 gives 690.
                int start = menuHour.getStartHour() * 60 + menuHour.getStartMinute();
                int end = menuHour.getEndHour() * 60 + menuHour.getEndMinute();
                int day = menuHour.getDayOfWeek();
                // hours that end at or before their start run past midnight into the next day
                if (end <= start) {
                    // Example: hours 22:00 to 02:00 on day 6 give start 1320 and end 120, so day 6
                    // at 23:00 (1380) matches the first half, and day 7, from 6 % 7 + 1, at 01:30
                    // (90) matches the second; day 7 wraps to 7 % 7 + 1 = 1. Equal start and end
                    // cover a full 24 hours from the start.
                    if ((day == dayOfWeek && minuteOfDay >= start) || (day % 7 + 1 == dayOfWeek && minuteOfDay < end)) {
                        isOpen = true;
                    }
                } else if (day == dayOfWeek && minuteOfDay >= start && minuteOfDay < end) {
                    isOpen = true;
                }
            }

            // Both conditions must hold, and one matching hour entry is enough to make the menu
            // open.
            if (hasDiningType && isOpen) {
                availableMenus.add(posMenu);
            }
        }
        return availableMenus;
    }

    /**
     * Loads every menu of the restaurant; the filtering by date and dining type happens
     * afterwards, in onPostExecute on the UI thread.
     */
    private class getPOSMenusForRestaurant extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching menus...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> uriVariables = new HashMap<String, String>();
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/posMenuMobileAPI/getPOSMenusForRestaurant";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("restaurantId", restaurant.getRestaurantId());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                POSMenusWrapper wrapper = restTemplate.getForObject(builder.build().toUriString(), POSMenusWrapper.class, uriVariables);
                // A response without a menu list counts as a failure, the same as an exception.
                if (wrapper != null && wrapper.getPosMenus() != null) {
                    posMenus = wrapper.getPosMenus();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The error dialog only closes, so the guest can press continue again to retry.
            if (!success) {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong getting the menu.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                return;
            }

            // posMenus is always set when success is true, so the filter has a list to walk.
            final List<POSMenu> availablePOSMenus = getAvailablePOSMenusForDate(takeoutDate);

            if (availablePOSMenus.size() == 0) {
                new AlertDialog.Builder(context)
                        .setTitle("No Menus Available")
                        .setMessage("Orders cannot be placed to be ready on the date and time you selected.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else if (availablePOSMenus.size() == 1) {
                // A single match skips the chooser and opens that menu at once.
                showMenu(availablePOSMenus.get(0));
            } else {
                // The dialog rows follow the order of the filtered list, so the tapped index maps
                // straight back to its menu.
                String[] menuNames = new String[availablePOSMenus.size()];
                for (int i = 0; i < availablePOSMenus.size(); i++) {
                    menuNames[i] = availablePOSMenus.get(i).getName();
                }
                new AlertDialog.Builder(context)
                        .setTitle("Choose a Menu")
                        .setItems(menuNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showMenu(availablePOSMenus.get(which));
                            }
                        })
                        .show();
            }
        }
    }
}
