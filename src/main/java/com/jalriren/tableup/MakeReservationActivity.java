/*
 * Collects a reservation's details from launch extras and the special-requests field, then on a
 * button press sends them to the restaurant reservation API in a background task.
 * completeReservationsTask shows a progress dialog first, builds a POST URL whose query string
 * carries the guest, party, table and time data, and parses the JSON reply into a
 * ReservationWrapper. The background step stores either the returned reservation or an error in
 * the activity's fields. onPostExecute reads them back on the UI thread and shows either a success
 * dialog that closes the screen or a problem dialog with the server's or a generic message.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriren.tableup.models.Reservation;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.ReservationWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class MakeReservationActivity extends AppCompatActivity {

    private Context context;
    private Integer restaurantId;
    private Long selectedDateMilli;
    private Integer partySize;
    private Date selectedDate;
    private EditText specialRequestsView;
    private TextView sheetNotesTextView;
    private Button completeReservationButton;

    private ProgressDialog progressDialog;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders the two, so the
     * result is visible when the dialog is chosen.
     */
    private Reservation returnReservation;
    /**
     * Reset to null in onPreExecute so a message from an earlier failed attempt is not shown for a
     * new one.
     */
    private com.jalriren.tableup.models.Error errorMessage;
    private Integer tableId;
    private String selectedSheetNotes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_reservation);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            // Bundle.getInt and getLong return 0 for missing keys, so an absent table id arrives
            // as 0 and later skips the reservedTableId parameter, and an absent date leaves
            // selectedDate unset.
            this.restaurantId = bundle.getInt("restaurantId");
            this.selectedDateMilli = bundle.getLong("selectedDateMilli");
            this.tableId = bundle.getInt("tableId");
            this.selectedSheetNotes = bundle.getString("selectedSheetNotes");
            this.partySize = bundle.getInt("partySize");
        }


        if (selectedDateMilli != null && selectedDateMilli > 0) {
            selectedDate = new Date();
            selectedDate.setTime(selectedDateMilli);
        }

        context = this;
        specialRequestsView = (EditText) findViewById(R.id.specialRequestsTextView);
        sheetNotesTextView = (TextView) findViewById(R.id.sheetNotesTextView);
        // Hidden by default and shown only when non-empty notes were passed in.
        sheetNotesTextView.setVisibility(View.GONE);
        if(selectedSheetNotes != null && selectedSheetNotes.length() > 0) {
            sheetNotesTextView.setVisibility(View.VISIBLE);
            sheetNotesTextView.setText(selectedSheetNotes);
        }
        completeReservationButton = (Button) findViewById(R.id.completeReservationButton);
        completeReservationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task instance is created per tap because an AsyncTask can run only once.
                new completeReservationsTask().execute();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-open progress dialog from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public class completeReservationsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            String visitNotes = specialRequestsView.getText().toString();

            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantReservationAPI/saveReservation";


            RestTemplate restTemplate = new RestTemplate();
            SimpleDateFormat dateFormatter;
            // Z renders the zone offset; with the zone set to UTC it is always +0000, so the
            // server receives the selected instant in UTC whatever the device zone.
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));


            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // Guest contact fields are added only when a user is signed in; otherwise the request
            // carries just party, restaurant, date, notes and the optional table.
            if(User.getCurrentUser(MakeReservationActivity.this.context) != null) {
                builder.queryParam("email", User.getCurrentUser(MakeReservationActivity.this.context).getUsername());
                builder.queryParam("name", User.getCurrentUser(MakeReservationActivity.this.context).getFirstname());
                builder.queryParam("lastname", User.getCurrentUser(MakeReservationActivity.this.context).getLastname());
                builder.queryParam("phoneNumber", User.getCurrentUser(MakeReservationActivity.this.context).getCellphone1());
            }
            builder.queryParam("numberInParty", partySize);
            builder.queryParam("restaurantId", restaurantId);
            builder.queryParam("detailedErrors", "true");
            builder.queryParam("reservationDate", dateFormatter.format(selectedDate));
            builder.queryParam("visitNotes", visitNotes);

            // A table id of 0, the getInt default, means no specific table, so the parameter is
            // left off.
            if(tableId > 0) {
                builder.queryParam("reservedTableId", tableId);
            }


            // Adds a Jackson converter so the JSON response body can be mapped onto
            // ReservationWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            HttpHeaders requestHeaders = new HttpHeaders();
            // The request has no body and only default headers; all data travels in the query
            // string of this POST.
            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
            ResponseEntity<ReservationWrapper> response = null;

            try {
                Log.i("Dev", "get Inside calling URL is -- " + builder.build().toUriString());
                response = restTemplate.exchange(builder.build().toUriString(), HttpMethod.POST, requestEntity, ReservationWrapper.class);
            } catch(HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if(e.getStatusCode().value() == 422) {
                    errorMessage.setMessage("A reservation with that phone number already exists.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }

            // Success needs a non-null reservation in the body; a body carrying only
            // reservationErrorMessage hands that error to the UI, and a body with neither gives
            // the generic failure.
            if (response != null) {
                returnReservation = response.getBody().getReservation();
                if (returnReservation != null) {
                    return true;
                } else if (response.getBody().getReservationErrorMessage() != null) {
                    errorMessage = response.getBody().getReservationErrorMessage();
                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            // Created on the UI thread before the request starts; onPostExecute and onDestroy both
            // dismiss it.
            progressDialog = new ProgressDialog(MakeReservationActivity.this.context);
            progressDialog.setMessage("Saving...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // If the activity was destroyed during the request, onDestroy has already dismissed
            // the progress dialog and new dialogs could not attach to its window, so the result is
            // dropped.
            if (MakeReservationActivity.this.isDestroyed()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                new AlertDialog.Builder(MakeReservationActivity.this.context)
                        .setTitle("Thank You")
                        .setMessage("Your reservation was saved!")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                // Closing the screen only after OK lets the user read the
                                // confirmation first.
                                MakeReservationActivity.this.finish();
                            }
                        })
                        .show();
            } else {
                // TextUtils.isEmpty treats null and "" alike, so an Error without text falls
                // through to the generic message.
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(MakeReservationActivity.this.context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(MakeReservationActivity.this.context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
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


}
