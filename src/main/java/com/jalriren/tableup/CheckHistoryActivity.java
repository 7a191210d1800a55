/*
 * Shows a restaurant's name and address and lists the current user's tickets at that restaurant,
 * fetched from the server every time the screen resumes. The restaurant, passport cards and
 * current balance arrive as intent extras in onCreate. The background task reads the restaurant id
 * and fills the shared tickets field, and onPostExecute builds the list adapter from it on the
 * main thread. Tapping a row opens CheckDetailActivity with that ticket, plus the passport cards
 * and balance passed on unchanged.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriren.tableup.adapters.CheckHistoryAdapter;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.TicketsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class CheckHistoryActivity extends Activity
{
    /**
     * Comes from the intent extra; the background fetch reads its id for the restaurantId query
     * parameter.
     */
    private Restaurant restaurant;
    private TextView restaurantName;
    private TextView addressLabel;
    private TextView cityStateLabel;
    private ListView checkHistoryListView;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the main thread,
     * but only after a true result.
     */
    private List<Ticket> tickets;
    /**
     * Null until the first successful fetch, and replaced by a new adapter on each later one; the
     * row click listener reads tickets from it.
     */
    private CheckHistoryAdapter checkHistoryAdapter;
    private com.jalriren.tableup.models.Error errorMessage;
    private Ticket selectedTicket;
    private List<PassportCard> passportCards;
    private Integer currentBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_history);

        context = this;

        Intent intent = getIntent();

        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        // Raw cast: whatever list was stored under this key is used as is, and later copied before
        // being passed on.
        passportCards = (ArrayList) intent.getSerializableExtra("passportCards");
        // Falls back to 0 when the extra is absent.
        currentBalance = intent.getIntExtra("currentBalance", 0);

        restaurantName = (TextView) findViewById(R.id.restaurantName);
        addressLabel = (TextView) findViewById(R.id.addressLabel);
        cityStateLabel = (TextView) findViewById(R.id.cityStateLabel);
        checkHistoryListView = (ListView) findViewById(R.id.checkHistoryListView);

        // The header labels are filled only when a restaurant was passed; otherwise they are left
        // untouched.
        if (restaurant != null)
        {
            restaurantName.setText(restaurant.getName());
            addressLabel.setText(restaurant.getAddress1());
            cityStateLabel.setText(restaurant.getCityName() + ", " + restaurant.getState());
        }

        checkHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only once an adapter has been set, so checkHistoryAdapter is non-null
                // when a row is tapped.
                selectedTicket = (Ticket)checkHistoryAdapter.getItem(position);
                Intent intent = new Intent(context, CheckDetailActivity.class);
                intent.putExtra("ticket", selectedTicket);
                // The cards are copied into an ArrayList so they can be put into the intent as a
                // Serializable extra.
                ArrayList a = new ArrayList();
                a.addAll(passportCards);
                intent.putExtra("passportCards", a);
                intent.putExtra("currentBalance", currentBalance);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs the fetch on every resume, including on return from CheckDetailActivity, so the
        // list is rebuilt from the server's current tickets.
        new LongRunningGetCheckHistory().execute();
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();   // a fetch may still be running; its dialog goes with the screen
        }

        super.onDestroy();
    }

    private class LongRunningGetCheckHistory extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Map<String, String> uriVariables = new HashMap<String, String>();

            // Two string resources plus a fixed path form the endpoint; userId and restaurantId
            // are appended below as query parameters.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/ticketMobileAPI/getTicketsForUserForRestaurant";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            // With no signed-in user, no request is sent and the task returns false, which leads
            // to the error toast.
            if (User.getCurrentUser(context) != null)
            {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
                builder.queryParam("restaurantId", restaurant.getRestaurantId());

                // Adds a Jackson converter so the JSON response body can be mapped onto
                // TicketsWrapper.
                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                try
                {
                    // The URI string already carries both query parameters, so the empty
                    // uriVariables map supplies nothing.
                    TicketsWrapper ticketsWrapper = restTemplate.getForObject(builder.build().toUriString(), TicketsWrapper.class, uriVariables);

                    // A null body counts as failure, while any non-null wrapper counts as success,
                    // even if its ticket list is empty.
                    if (ticketsWrapper != null)
                    {
                        tickets = ticketsWrapper.getTickets();

                        return true;
                    }

                    return false;
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());

                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            // Stored in the activity field so that onDestroy can dismiss it if the screen closes
            // mid-fetch.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching checks...");

            if (progressDialog != null)
            {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // On success, a new adapter replaces any earlier one, so each resume shows only the
            // freshly fetched tickets.
            if (result == true)
            {
                checkHistoryAdapter = new CheckHistoryAdapter(context, R.layout.check_history_list_item, tickets);

                checkHistoryListView.setAdapter(checkHistoryAdapter);
                checkHistoryAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(context, "Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
