/*
 * Lists events for the restaurant in the launching Intent, fetched from an external event service
 * keyed by the restaurant's third-party partner id. onResume runs LongRunningGetEvents every time
 * the screen comes to the front; a successful load replaces the events list and installs a new
 * adapter. Tapping a row opens EventDetailActivity with that Event.
 */
package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.tableup.adapters.EventListAdapter;
import com.jalriren.tableup.models.Event;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.wrappers.EventsWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class FindEventsActivity extends AppCompatActivity {
    private Context context;
    private Restaurant restaurant;
    private ProgressDialog progressDialog;
    /**
     * Written by doInBackground and read in onPostExecute, which runs after it on the UI thread.
     */
    private List<Event> events;
    private EventListAdapter eventListAdapter;
    private ListView eventsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_events);

        context = this;

        Intent intent = getIntent();
        restaurant = (Restaurant)intent.getSerializableExtra("restaurant");

        eventsListView = (ListView)findViewById(R.id.eventsListView);
        eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows exist only after a successful load has set eventListAdapter, so it is set
                // whenever a row can be tapped.
                Event event = (Event)eventListAdapter.getItem(i);
                Intent intent = new Intent(context, EventDetailActivity.class);
                intent.putExtra("event", event);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reload the events list each time the screen is shown
        new LongRunningGetEvents().execute();

    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class LongRunningGetEvents extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // The dialog is only created when a context is available; onPostExecute and onDestroy
            // both check it for null.
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Empty map: the URL has no template variables to expand.
            Map<String, String> hashMap = new HashMap<>();

            String bURL = "http://events-partner.example/restservice/rs/alleventsloc/l=";
            // The partner id is appended straight after "l=" with no encoding.
            String parmURL = restaurant.getThirdPartyPartnerId();
            String url = bURL + parmURL;

            RestTemplate restTemplate = new RestTemplate();
            MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
            // setSupportedMediaTypes replaces the converter's default types, so it reads only
            // responses labeled application/javascript, parsing them as JSON.
            converter.setSupportedMediaTypes(Arrays.asList(new MediaType[]{new MediaType("application", "javascript")}));
            restTemplate.getMessageConverters().add(converter);
            try {
                EventsWrapper result = restTemplate.getForObject(url, EventsWrapper.class, hashMap);
                if (result != null) {
                    events = result.getEvents();
                    return true;
                }
            } catch (Exception e){
                System.out.println(e.getMessage()); // log error
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) { progressDialog.dismiss();  }

            if (success) {
                // A fresh adapter is built on every successful load, so a reload on resume fully
                // replaces the list.
                eventListAdapter = new EventListAdapter(
                        context,
                        R.layout.event_list_item,
                        events);
                eventsListView.setAdapter(eventListAdapter);
                eventListAdapter.notifyDataSetChanged();
            } else {
                // On failure the previous adapter, if any, stays in place, so earlier results
                // remain visible.
                Toast.makeText(context, "Unable to load events. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
