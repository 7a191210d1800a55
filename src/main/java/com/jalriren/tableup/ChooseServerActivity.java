/*
 * Shows the restaurant's servers, fetched from the web API, and returns the one the user taps as
 * this activity's result. onCreate reads the restaurant and any current selection, then starts
 * LongRunningGetServer. That task fills the shared servers field on a background thread and sorts
 * it by display name. onPostExecute builds the list adapter on the UI thread. A tap sets RESULT_OK
 * with the chosen server and rebuilds the list, and the Done item finishes the activity so the
 * caller receives that result.
 */
package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.tableup.adapters.ServersListAdapter;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Server;
import com.jalriren.tableup.models.wrappers.ServersWrapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class ChooseServerActivity extends AppCompatActivity {

    private Context context;
    private ListView serversList;
    private Server selectedServer;
    private Restaurant restaurant;
    private List<Server> servers;
    private ServersListAdapter serversListAdapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_server);

        context = this;

        // Get the intent and the selected server
        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        // The incoming selection is handed to ServersListAdapter together with the fetched list
        // once loading succeeds.
        selectedServer = (Server) intent.getSerializableExtra("selectedServer");

        serversList = (ListView) findViewById(R.id.serversList);

        // The click listener below reads serversListAdapter, which is set only after onPostExecute
        // runs with success.
        new LongRunningGetServer().execute();

        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectedServer = (Server) serversListAdapter.getItem(position);

                //returns result from activity
                Intent intent = new Intent();
                intent.putExtra("selectedServer", selectedServer);
                // setResult only stores the result; the caller receives it when this activity
                // finishes, through Done or back.
                setResult(RESULT_OK, intent);

                // A new adapter built with the new selectedServer replaces the old one, so the
                // list redraws with the latest choice.
                serversListAdapter = new ServersListAdapter(context, R.layout.server_list_item, selectedServer, servers);
                serversList.setAdapter(serversListAdapter);
                serversListAdapter.notifyDataSetChanged();

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item_choose_server, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            finish();
            return true;
        }
        else if (id == R.id.action_home) {
            // Home starts MainActivity as a fresh task with the old task cleared, and
            // finishAffinity closes this activity and those below it that share its affinity.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);;
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class LongRunningGetServer extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // success is true only when the wrapper came back non-null and its servers were
            // sorted; otherwise the list stays empty and a toast is shown.
            if(success)
            {
                serversListAdapter = new ServersListAdapter(context, R.layout.server_list_item, selectedServer, servers);
                serversList.setAdapter(serversListAdapter);
                serversListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, "Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url;
            HashMap<String, String> vars = new HashMap<>();

            // The address is the two string resources followed by the endpoint path, with
            // restaurantId and showOnlyPOS=true added as query parameters.
            url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/serverMobileAPI/getServersForRestaurant";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("restaurantId", restaurant.getRestaurantId());
            builder.queryParam("showOnlyPOS", "true");

            // The Jackson converter lets the JSON response be mapped onto ServersWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                // vars is empty because the URI string is already fully built, so there are no
                // template variables to fill.
                ServersWrapper serversWrapperResult = restTemplate.getForObject(builder.build().toUriString(), ServersWrapper.class, vars);

                if (serversWrapperResult != null) {
                    servers=serversWrapperResult.getServers();

                    // The sort ignores case, so "alex" comes before "Bob"; it runs here on the
                    // background thread before the list reaches any adapter.
                    Collections.sort(servers, new Comparator<Server>() {
                        @Override
                        public int compare(Server o1, Server o2) {
                            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
                        }
                    });

                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                // Any exception, such as a network or parsing failure, is printed and reported as
                // false, which leads to the toast.
                System.out.println(e.getMessage());

                return false;
            }
        }
    }
}
