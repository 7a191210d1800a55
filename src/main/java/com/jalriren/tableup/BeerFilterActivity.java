/*
 * Lets the user pick beer filters of one kind, or a single restaurant, and returns the choice to
 * the activity that started it. The filterType extra chooses the list: Style, Origin and Color
 * come from intent extras, ABV and Loyalty are built here, and Location is fetched from the
 * restaurants API in a background task before its list appears. Filters that are already active
 * arrive in enabledBeerFilters and are pre-checked. Apply sends back a copy of that map with this
 * type's entry replaced, or the chosen restaurant for Location. Clear returns only the type name,
 * and Cancel finishes without setting a result.
 */
package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.RestaurantBeerListAdapter;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantParameter;
import com.jalriren.tableup.models.wrappers.RestaurantReturnWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class BeerFilterActivity extends AppCompatActivity {

    private Context context;
    private ProgressDialog progressDialog;

    /**
     * There is one option list per filter kind, and only the list matching filterType is shown.
     */
    private List<String> styleFilterArray;
    private List<String> abvFilterArray;
    private List<String> originFilterArray;
    private List<String> colorFilterArray;
    private List<String> loyaltyFilterArray;
    private List<String> locationFilterArray;

    private ListView beersFilterListView;
    private ArrayAdapter<String> filterAdapter;
    /**
     * enabledBeerFilters is the map received from the caller, keyed by filter type.
     * filterEnabledBeerFilters is a deep copy that is edited and returned on Apply, so the
     * received lists stay unchanged.
     */
    private HashMap<String, List<String>> enabledBeerFilters;
    private HashMap<String, List<String>> filterEnabledBeerFilters;

    private RestaurantBeerListAdapter restaurantBeerListAdapter;
    /**
     * Filled by the background fetch; indexes line up with list rows, so row i stands for
     * restaurants.get(i).
     */
    private List<Restaurant> restaurants;
    private Restaurant selectedRestaurant;
    /**
     * Decides the list content, the choice mode and what Apply returns; it must be present,
     * because the equals calls below would throw on null.
     */
    private String filterType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beer_filter);

        context = this;
        Intent intent = getIntent();
        styleFilterArray = (ArrayList<String>) intent.getSerializableExtra("styleFilterArray");
        originFilterArray = (ArrayList<String>) intent.getSerializableExtra("originFilterArray");
        colorFilterArray = (ArrayList<String>) intent.getSerializableExtra("colorFilterArray");
        enabledBeerFilters = (HashMap<String, List<String>>) intent.getSerializableExtra("enabledBeerFilters");
        selectedRestaurant = (Restaurant) intent.getSerializableExtra("selectedRestaurant");
        filterType = intent.getStringExtra("filterType");

        loyaltyFilterArray = new ArrayList<String>();
        loyaltyFilterArray.add("Beers I've Had");
        loyaltyFilterArray.add("New Beers to try");
        loyaltyFilterArray.add("My Favorite Beers");

        abvFilterArray = new ArrayList<String>();
        abvFilterArray.add("Less Than 3.9%");
        abvFilterArray.add("4.0% - 4.9%");
        abvFilterArray.add("5.0% - 5.9%");
        abvFilterArray.add("6.0% - 6.9%");
        abvFilterArray.add("7.0% - 7.9%");
        abvFilterArray.add("8.0% - 8.9%");
        abvFilterArray.add("9.0% - 9.9%");
        abvFilterArray.add("10.0% and over");
        // With no incoming map, a new empty map is used so that the put on Apply still works.
        if(enabledBeerFilters != null) {
            filterEnabledBeerFilters = copy(enabledBeerFilters);
        }
        else {
            filterEnabledBeerFilters = new HashMap<String, List<String>>();
        }

        beersFilterListView = (ListView)findViewById(R.id.beersFilterListView);
        // Multiple choice is the default; the Location path switches to single choice once its
        // rows arrive.
        beersFilterListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        if(filterType.equals("Style")) {
            filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, styleFilterArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Lets long option text wrap to five lines. When the row layout has a fixed
                    // height, the height becomes WRAP_CONTENT and the old height is kept as the
                    // minimum, so a 48-pixel row can grow but never shrink.
                    View view = super.getView(position, convertView, parent);
                    TextView textView=(TextView)view.findViewById(android.R.id.text1);
                    textView.setMaxLines(5);
                    ViewGroup.LayoutParams lp = textView.getLayoutParams();
                    if (lp.height > 0) {
                        int height = lp.height;
                        lp.height = ListView.LayoutParams.WRAP_CONTENT;
                        textView.setLayoutParams(lp);
                        textView.setMinHeight(height);
                    }
                    return view;
                }
            };
            beersFilterListView.setAdapter(filterAdapter);
        }
        else if(filterType.equals("ABV")) {
            filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, abvFilterArray);
            beersFilterListView.setAdapter(filterAdapter);
        }
        else if(filterType.equals("Origin")) {
            filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, originFilterArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Uses the same row wrapping as the Style list.
                    View view = super.getView(position, convertView, parent);
                    TextView textView=(TextView)view.findViewById(android.R.id.text1);
                    textView.setMaxLines(5);
                    ViewGroup.LayoutParams lp = textView.getLayoutParams();
                    if (lp.height > 0) {
                        int height = lp.height;
                        lp.height = ListView.LayoutParams.WRAP_CONTENT;
                        textView.setLayoutParams(lp);
                        textView.setMinHeight(height);
                    }
                    return view;
                }
            };
            beersFilterListView.setAdapter(filterAdapter);
        }
        else if(filterType.equals("Loyalty")) {
            // Loyalty uses the single-choice row layout, and setCheckedFilters has no Loyalty
            // case, so no row starts checked.
            filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, loyaltyFilterArray);
            beersFilterListView.setAdapter(filterAdapter);
        }
        else if(filterType.equals("Color")) {
            filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, colorFilterArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView=(TextView)view.findViewById(android.R.id.text1);
                    textView.setMaxLines(5);
                    ViewGroup.LayoutParams lp = textView.getLayoutParams();
                    if (lp.height > 0) {
                        int height = lp.height;
                        lp.height = ListView.LayoutParams.WRAP_CONTENT;
                        textView.setLayoutParams(lp);
                        textView.setMinHeight(height);
                    }
                    return view;
                }
            };
            beersFilterListView.setAdapter(filterAdapter);
        }
        else if(filterType.equals("Location")) {
            // Fetch restaurants
            LongRunningGetRestaurants getLongRunningGetRestaurants = new LongRunningGetRestaurants();
            // The list has no adapter until the fetch finishes, and onPostExecute then installs
            // it.
            getLongRunningGetRestaurants.execute();
        }

        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        Button applyButton = (Button)findViewById(R.id.applyButton);
        Button clearButton = (Button)findViewById(R.id.clearButton);

        // Location rows do not exist yet at this point, so pre-checking them is left to
        // setCheckedRestaurant after the fetch.
        if(!filterType.equals("Location")) {
            setCheckedFilters();
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location returns result code 5000 with the chosen restaurant, which is null when
                // no row is checked.
                if(filterType.equals("Location")) {
                    selectedRestaurant = getSelectedRestaurant();
                    Intent data = new Intent();
                    data.putExtra("selectedRestaurant",selectedRestaurant);
                    setResult(5000, data);
                }
                else if(filterType.equals("Loyalty")) {

                }
                else {
                    Intent data = new Intent();
                    ArrayList<String> filters = getFilters();
                    // Add filter to global filter hashMap
                    filterEnabledBeerFilters.put(filterType, filters);
                    data.putExtra("enabledBeerFilters", filterEnabledBeerFilters);
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear returns RESULT_OK carrying only filterType, which sets it apart from
                // Apply, whose result carries the enabledBeerFilters extra.
                Intent data = new Intent();
                data.putExtra("filterType", filterType);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Scans every row and keeps the last checked one; in single-choice mode at most one row is
     * checked. With row 2 checked it returns restaurants.get(2). If the fetch failed, the list has
     * no adapter, the count is 0 and null is returned.
     */
    protected Restaurant getSelectedRestaurant() {
        Restaurant selectedRestaurant = null;

        for(int i = 0;i < beersFilterListView.getCount();i++) {
            if(beersFilterListView.isItemChecked(i)) {
                selectedRestaurant = restaurants.get(i);
            }
        }

        return selectedRestaurant;
    }

    /**
     * Runs the restaurant fetch off the main thread. onPreExecute shows a progress dialog,
     * doInBackground calls the API and stores restaurants, and onPostExecute dismisses the dialog
     * and builds the single-choice list. The result is true only when a response arrived.
     */
    private class LongRunningGetRestaurants extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> vars = new HashMap<String, String>();
            // The endpoint is two string resources plus a fixed path. Query parameters are offset
            // from the shared RestaurantParameter, reduced and withCount set to true, and groupId
            // from resources.
            String uri = getString(R.string.api_url_base) +
                    getString(R.string.api_url_prefix) +
                    "/mobile/native/restaurants";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(uri);
            uriComponentsBuilder.queryParam("offset", RestaurantParameter.getInstance().getOffset());
            uriComponentsBuilder.queryParam("reduced", true);
            uriComponentsBuilder.queryParam("groupId", getString(R.string.group_id));
            uriComponentsBuilder.queryParam("withCount", true);
            // The Jackson converter lets the JSON body be read into RestaurantReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                Log.i("Rowan", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());
                // vars is empty, so no URI template variables are expanded.
                RestaurantReturnWrapper response = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), RestaurantReturnWrapper.class, vars);

                if(response != null) {
                    // Written on the background thread and read in onPostExecute, which runs after
                    // this method returns.
                    restaurants = response.getRestaurantReturn().getRestaurants();
                    return true;
                }
                else {
                    return false;
                }

            } catch (Exception exception) {
                // Any failure, network or parsing, yields false.
                System.out.println(exception.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Restaurants...");
            if(progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // On false only the dialog is dismissed: no adapter is set, so no rows appear.
            if(result) {
                locationFilterArray = new ArrayList<String>();

                for(Restaurant r : restaurants) {
                    // Each row shows the name on one line and "address1 - city, state" on the
                    // next, in the same order as restaurants.
                    String locationString = r.getName() + "\n" + r.getAddress1() + " - " + r.getCityName() + ", " + r.getState();
                    locationFilterArray.add(locationString);
                }

                filterAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, locationFilterArray);
                beersFilterListView.setAdapter(filterAdapter);
                // Single choice is set so that checking one row clears any other.
                beersFilterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                setCheckedRestaurant();
            }
        }
    }

    /**
     * Restaurants are matched by name rather than by reference. Each equal name gets checked, and
     * in single-choice mode the last match is the one that stays checked.
     */
    protected void setCheckedRestaurant() {
        // Set checked restaurant
        if(selectedRestaurant != null) {
            for(int i = 0;i < restaurants.size();i++) {
                if(restaurants.get(i).getName().equals(selectedRestaurant.getName())) {
                    beersFilterListView.setItemChecked(i, true);
                }
            }
        }
    }

    /**
     * Pre-checks rows whose text equals a saved filter string for this type, and silently skips
     * saved values missing from the current list. Loyalty and Location get no entry here. For
     * example, a saved ABV list ["5.0% - 5.9%"] checks row 2.
     */
    protected void setCheckedFilters() {
        if(enabledBeerFilters != null) {
            List<String> filters = null;
            if(filterType.equals("Style")) {
                filters = enabledBeerFilters.get("Style");
            }
            else if(filterType.equals("ABV")) {
                filters = enabledBeerFilters.get("ABV");
            }
            else if(filterType.equals("Origin")) {
                filters = enabledBeerFilters.get("Origin");
            }
            else if(filterType.equals("Color")) {
                filters = enabledBeerFilters.get("Color");
            }

            if(filters != null) {
                for(int i = 0;i < filterAdapter.getCount();i++) {
                    for(String filter : filters) {
                        if(filterAdapter.getItem(i).equals(filter)) {
                            beersFilterListView.setItemChecked(i, true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Copies one level deep: a new map and a new list for each key, holding the same String
     * elements. A null list value would make the ArrayList constructor throw.
     */
    public HashMap<String, List<String>> copy(HashMap<String, List<String>> original)
    {
        HashMap<String, List<String>> copy = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : original.entrySet())
        {
            copy.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
        }
        return copy;
    }

    /**
     * Collects checked row texts in row order; with rows 0 and 2 checked in the ABV list it
     * returns ["Less Than 3.9%", "5.0% - 5.9%"].
     */
    protected ArrayList<String> getFilters() {
        ArrayList<String> filters = new ArrayList<String>();

        for(int i = 0;i < beersFilterListView.getCount();i++) {
            if(beersFilterListView.isItemChecked(i)) {
                filters.add(filterAdapter.getItem(i));
            }
        }

        return filters;
    }
}
