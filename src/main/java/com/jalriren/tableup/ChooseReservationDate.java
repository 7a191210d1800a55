/*
 * Lets the user pick a date, a time and a party size for the restaurant passed in the intent, then
 * asks the server which table time slots are free around that moment. The button handler turns the
 * pickers into a Date and starts getAvailableTimeSlotsTask, which sends the request off the main
 * thread and keeps the slot list in its own fields. On the main thread, onPostExecute shows one of
 * three dialogs: a list of times, a "no tables" notice, or an error. Choosing a time opens
 * MakeReservationActivity with that slot's details and closes this screen. The task shows and
 * dismisses the activity-level progressDialog, so the task's onPreExecute and onPostExecute always
 * run as a pair around the request.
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
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalriren.tableup.models.ReservationAvailableTimeReturn;
import com.jalriren.tableup.models.ReservationAvailableTimeReturnWrapper;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.TableTimeSlot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class ChooseReservationDate extends AppCompatActivity {

    /**
     * Holds the activity itself so the inner task and the anonymous listeners can build dialogs
     * and intents from it.
     */
    private Context context;
    /**
     * Read from the "restaurant" intent extra; onCreate reads its name at once, so the extra has
     * to be present.
     */
    private Restaurant restaurant;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private NumberPicker partySizePicker;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_reservation_date);

        context = this;

        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");

        getSupportActionBar().setTitle("Make a Reservation");

        TextView restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        restaurantNameTextView.setText(restaurant.getName());

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // Setting the minimum one second before now keeps today selectable while blocking past
        // days.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        partySizePicker = (NumberPicker) findViewById(R.id.partySizePicker);
        // Party size runs from 1 to 20 and starts at 2.
        partySizePicker.setMinValue(1);
        partySizePicker.setMaxValue(20);
        partySizePicker.setValue(2);

        Button findTableButton = (Button) findViewById(R.id.findTableButton);
        findTableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Calendar uses the device's default time zone; DatePicker and Calendar both
                // count months from 0, so month index 2 is March in both.
                Calendar cal = Calendar.getInstance();
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // With seconds and milliseconds cleared, a pick of 19:30 becomes exactly
                // 19:30:00.000 local time.
                cal.set(Calendar.MILLISECOND, 0);
                // A new task is created on every tap because each AsyncTask instance can be
                // executed only once.
                new getAvailableTimeSlotsTask(cal.getTime(), partySizePicker.getValue()).execute();
            }
        });
    }

    // Loads the free table time slots around the chosen time
    private class getAvailableTimeSlotsTask extends AsyncTask<Void, Void, Boolean> {

        private final Date mSelectedDate;
        private final int mPartySize;
        /**
         * Filled in the background only when the server reports success with a non-null slot list;
         * onPostExecute reads it on the main thread.
         */
        private List<TableTimeSlot> timeSlots;
        /**
         * Holds the server's message when the lookup fails, so the error dialog can show it in
         * place of the generic text.
         */
        private String errorMessage;

        getAvailableTimeSlotsTask(Date selectedDate, int partySize) {
            mSelectedDate = selectedDate;
            mPartySize = partySize;
        }

        @Override
        protected void onPreExecute() {
            // Kept in the activity field so onPostExecute can dismiss the same dialog once the
            // request ends.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Finding tables...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The full endpoint is the base URL resource, then the prefix resource, then the fixed
            // reservation path.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantReservationAPI/getAvailableTimeSlots";

            RestTemplate restTemplate = new RestTemplate();
            // The time goes to the server in UTC with its offset: 19:30 local in a UTC+2 zone is
            // sent as 17:30:00 +0000 on the same day.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("restaurantId", restaurant.getRestaurantId());
            builder.queryParam("numberInParty", mPartySize);
            builder.queryParam("reservationDate", dateFormatter.format(mSelectedDate));

            // The Jackson converter lets getForObject map the JSON reply into
            // ReservationAvailableTimeReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                ReservationAvailableTimeReturnWrapper wrapper = restTemplate.getForObject(builder.build().toUriString(), ReservationAvailableTimeReturnWrapper.class);

                if (wrapper == null) {
                    return false;
                }
                ReservationAvailableTimeReturn availableTimes = wrapper.getReservationAvailableTimes();
                // Success needs three things: the success flag, a non-null slot container and a
                // non-null inner list. That guarantees timeSlots is non-null whenever true is
                // returned.
                if (availableTimes != null && availableTimes.isSuccess() && availableTimes.getReturnTimeSlots() != null) {
                    timeSlots = availableTimes.getReturnTimeSlots().getTimeSlots();
                    return timeSlots != null;
                } else if (availableTimes != null) {
                    errorMessage = availableTimes.getMessage();
                } else if (wrapper.getError() != null) {
                    errorMessage = wrapper.getError().getMessage();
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

            // The size call is reached only when success is true, and success implies timeSlots
            // was set to a non-null list.
            if (success && timeSlots.size() > 0) {
                // Slot times are shown in the device's default zone in 12-hour form; a slot at
                // 19:30 local shows as "7:30 PM".
                SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
                // The labels array is indexed the same way as timeSlots, so the dialog's "which"
                // index maps straight back to its slot.
                String[] times = new String[timeSlots.size()];
                for (int i = 0; i < timeSlots.size(); i++) {
                    times[i] = timeFormat.format(timeSlots.get(i).getTimeSlot());
                }

                new AlertDialog.Builder(context)
                        .setTitle("Choose a Time")
                        .setItems(times, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                TableTimeSlot slot = timeSlots.get(which);
                                Intent intent = new Intent(context, MakeReservationActivity.class);
                                // The restaurant id and table id are sent as plain ints; a slot
                                // with no table sends a tableId of 0.
                                intent.putExtra("restaurantId", restaurant.getRestaurantId().intValue());
                                intent.putExtra("selectedDateMilli", slot.getTimeSlot().getTime());
                                intent.putExtra("tableId", slot.getTable() != null ? slot.getTable().getRoomObjectId().intValue() : 0);
                                intent.putExtra("selectedSheetNotes", slot.getSheetNotes());
                                intent.putExtra("partySize", mPartySize);
                                startActivity(intent);
                                // Finishing here takes this screen off the back stack, so backing
                                // out of MakeReservationActivity skips it.
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else if (success) {
                new AlertDialog.Builder(context)
                        .setTitle("No Tables Available")
                        .setMessage("There are no open tables around that time.  Please choose another time.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else {
                // Shows the server's message when one was captured; otherwise it shows the generic
                // retry text.
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage(!TextUtils.isEmpty(errorMessage) ? errorMessage : "Something went wrong.  Please try again.")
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
