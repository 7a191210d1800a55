/*
 * Shows a vertical card list of restaurants fetched from a REST endpoint, adding the device's
 * coordinates to the request when a last known location is available. On start it asks the fused
 * location client for the last location, requesting runtime permission first on API 23 and later.
 * A location, a null location, a failed lookup and a denied permission each end by starting
 * LongRunningGetRestaurants; a swipe to refresh does the same after resetting the shared offset to
 * 0. That task writes the restaurants and restaurantsCount fields, and its onPostExecute passes
 * them to buildCardView, which installs a new RestaurantAdapter. The helper methods send a
 * restaurant to reservations, the wait list or online ordering, based on its flags and on whether
 * the current user is signed in and phone-verified.
 */
package com.jalriren.tableup.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalriren.tableup.ChooseReservationDate;
import com.jalriren.tableup.JoinWaitListActivity;
import com.jalriren.tableup.LoginActivity;
import com.jalriren.tableup.MainActivity;
import com.jalriren.tableup.ProfileActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.WebActivity;
import com.jalriren.tableup.adapters.RestaurantAdapter;
import com.jalriren.tableup.models.AppOption;
import com.jalriren.tableup.models.DiningOption;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantParameter;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.POSMenusWrapper;
import com.jalriren.tableup.models.wrappers.RestaurantReturnWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Fragment whose list content is replaced by each completed restaurant fetch, while fetch
 * parameters such as the offset live in the RestaurantParameter singleton.
 */
public class RestaurantListFragment extends Fragment {
    private final String TAG = "tableUp-RestaurantListFragment";
    private RecyclerView recList;
    private RestaurantAdapter restaurantAdapter;
    /**
     * Replaced as a whole by each successful fetch, not appended to, so the adapter only ever gets
     * the page returned for the current offset.
     */
    private List<Restaurant> restaurants;
    private List<POSMenu> posMenus;
    private List<POSMenu> availablePOSMenus;
    /**
     * Server-side total from the withCount request; onPostExecute compares it with the size of the
     * received page to decide whether a view-more entry is needed.
     */
    private Integer restaurantsCount;
    /**
     * Shared by both AsyncTask classes; each onPreExecute replaces it with a new dialog, and the
     * matching onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button viewMoreButton;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set to the hosting activity in onCreateView; makeReservationLogic and orderLogic start
     * activities through it.
     */
    Context context;
    private TicketReturn ticketReturn;
    private Ticket ticket;
    private Boolean isDineIn;
    private Integer currentBalance;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Stays null until a location callback supplies a non-null Location; while it is null, the
     * request carries no lat or long parameters.
     */
    private Location lastLocation;
    /**
     * Read from the fragment arguments; the ordering type adds hideUnavailable to the restaurant
     * request.
     */
    private AppOption selectedAppOption;
    private DiningOption selectedDiningOption;

    /**
     * Stores only the section number. onCreateView also reads a serializable "selectedAppOption"
     * from these same arguments, and the fetch task dereferences it, so it has to be put in this
     * bundle before the view is created.
     */
    public static RestaurantListFragment newInstance(int sectionNumber) {
        RestaurantListFragment fragment = new RestaurantListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A new adapter replaces the old one on each call rather than updating it. isViewMore is true
     * when the server reports more restaurants than were received; in this class loadMore is
     * always passed as false.
     */
    public void buildCardView(boolean loadMore, boolean isViewMore, Location location, AppOption appOption) {
        restaurantAdapter = new RestaurantAdapter(restaurants, ticketReturn, loadMore, isViewMore, location, appOption, getActivity());
        recList.setAdapter(restaurantAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restaurantlist, container, false);
        // RestaurantParameter is a singleton that outlives this view, so the offset is reset here
        // to make a newly created view request the first page.
        RestaurantParameter.getInstance().setOffset(0);
        context = getActivity();
        // Precondition: the arguments must hold this key; a missing value leaves the field null,
        // and the background fetch then fails when it reads the option type.
        selectedAppOption = (AppOption) getArguments().getSerializable("selectedAppOption");
        recList = (RecyclerView) rootView.findViewById(R.id.restaurantListCardList);
        // Tells the RecyclerView that adapter changes never resize the view itself, so it can skip
        // a relayout when items change.
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always reloads from offset 0 and reuses whatever lastLocation an
                // earlier callback stored; it does not ask for a new location.
                RestaurantParameter.getInstance().setOffset(0);
                new LongRunningGetRestaurants().execute();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new client is obtained on every start, so the location lookup and the fetch run again
        // each time the fragment becomes visible.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // From API 23 location is a runtime permission: checkPermission either reads the location
        // right away or asks for it, and the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }  else {
            try {
                // Below API 23 the permission comes from the install, so the location is read
                // directly; the SecurityException catch covers a permission that is still missing.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            lastLocation = location;
                            // Both branches start the same fetch; the only difference is whether
                            // lastLocation is updated, so a null result keeps any earlier
                            // location.
                            new LongRunningGetRestaurants().execute();
                        } else {
                            new LongRunningGetRestaurants().execute();
                        }

                    }
                }).addOnFailureListener(getActivity(), loadByName);
            } catch (SecurityException e) {
                // This branch only shows a dialog and starts no fetch, so the list is filled only
                // after a later swipe to refresh.
                new AlertDialog.Builder(context)
                        .setTitle("There is a problem with your Location settings")
                        .setMessage("Please enable location services in order to see closest restaurant locations." )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                dialog.cancel();

                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123:
                // Only the first result is checked, which is fine location because that is its
                // position in the request array; the coarse result is not read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Same success and failure handling as in onStart, so any location outcome
                        // after a grant leads to one fetch.
                        mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    lastLocation = location;
                                    new LongRunningGetRestaurants().execute();

                                } else {
                                    new LongRunningGetRestaurants().execute();
                                }


                            }
                        }).addOnFailureListener(getActivity(), loadByName);

                    } catch (SecurityException e) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("There is a problem with your Location settings")
                                .setMessage("Please enable location services in order to see closest restaurant locations." )
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int whichButton) {
                                        dialog.cancel();

                                    }
                                })
                                .show();

                    }
                } else {
                    // Permission denied: load restaurants without a location
                    new LongRunningGetRestaurants().execute();
                }
        }
    }

    /**
     * Only acts on API 23 and later; onStart calls it only there, so on older versions it does
     * nothing.
     */
    public void checkPermission()  {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals
            // PERMISSION_GRANTED only when both are granted: one denial gives -1 and two give -2,
            // and either sends the flow to the request branch.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    + ContextCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                // Both location permissions are already granted
                getLastLocation();

            }
            else {
                // Ask for the missing location permissions
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 123);

            }

        }
    }

    // no location to be had: the restaurants by name
    private final OnFailureListener loadByName = new OnFailureListener() {
        // Registered with the activity, so Play services drops the callback once the activity
        // stops; any failure of the location task falls back to a fetch without coordinates.
        @Override
        public void onFailure(Exception e) {
            new LongRunningGetRestaurants().execute();
        }
    };

    /**
     * Called once permission is known to be granted; every location outcome except a
     * SecurityException ends in exactly one restaurant fetch.
     */
    public void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        lastLocation = location;
                        new LongRunningGetRestaurants().execute();

                    } else {
                        new LongRunningGetRestaurants().execute();
                    }
                }
            }).addOnFailureListener(getActivity(), loadByName);
        } catch (SecurityException e) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("There is a problem with your Location settings")
                    .setMessage("Please enable location services in order to see closest restaurant locations." )
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Makes the host activity rebuild its options menu for this fragment; skipped once the
            // fragment is detached and getActivity returns null.
            getActivity().invalidateOptionsMenu();
        }
        // The cast fails when the fragment is hosted by another activity; the exception is
        // swallowed, so the title is simply left unchanged.
        try {
            ((MainActivity)getActivity()).setActionBarTitle("Home");
        } catch(ClassCastException e) {
            e.getMessage();
        }
    }



    /**
     * Non-static inner task. doInBackground writes the outer restaurants and restaurantsCount
     * fields on a worker thread, and onPostExecute reads them on the main thread, so each execute
     * call must use a new instance.
     */
    private class LongRunningGetRestaurants extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... sUrl) {
            final HashMap<String, String> variables = new HashMap<>();
            // getString runs on the worker thread and needs the fragment to still be attached to
            // its activity.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/mobile/native/restaurants";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // The offset comes from the shared singleton, which onCreateView and the refresh
            // listener reset to 0.
            builder.queryParam("offset", RestaurantParameter.getInstance().getOffset());
            builder.queryParam("reduced", true);
            builder.queryParam("waitListOnly", true);
            builder.queryParam("groupId", getString(R.string.group_id));
            // withCount asks the server for the total count, which becomes restaurantsCount and
            // drives the view-more decision.
            builder.queryParam("withCount", true);
            // Only the ordering option adds hideUnavailable; other options send the same base
            // parameters.
            if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeOrder) {
                builder.queryParam("hideUnavailable", true);
            }
            // With a location, the query gains both coordinates, for example lat=40.7&long=-74.0;
            // without one, both are left out together.
            if (lastLocation != null) {
                builder.queryParam("lat", lastLocation.getLatitude());
                builder.queryParam("long", lastLocation.getLongitude());
            }
            // Adds the Jackson converter so the JSON body can be mapped onto
            // RestaurantReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                Log.i("Rowan", "get Inside calling URL is -- " + builder.build().toUriString());
                // The URI is fully built with its query parameters, so the variables map passed
                // here stays empty.
                RestaurantReturnWrapper restaurantReturnWrapper = restTemplate.getForObject(builder.build().toUriString(), RestaurantReturnWrapper.class, variables );
                // A null body returns false, and so does any exception from the network, the HTTP
                // status or JSON parsing; onPostExecute then leaves the current list as it was.
                if (restaurantReturnWrapper != null) {
                    restaurants = restaurantReturnWrapper.getRestaurantReturn().getRestaurants();
                    restaurantsCount = restaurantReturnWrapper.getRestaurantReturn().getTotalCount();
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
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is visible for the
            // whole request.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Fetching Restaurants...");
            if (progressDialog != null) {
                progressDialog.show();
            };
        }

        /**
         * Runs on the main thread with the value returned from doInBackground; the dialog is
         * dismissed whatever the outcome.
         */
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            };
            if (success) {
                // The refresh spinner is cleared only on this success path.
                swipeRefreshLayout.setRefreshing(false);
                // An empty page builds no adapter, so the previous cards, if any, stay on screen
                // behind a custom toast.
                if (restaurants != null && restaurants.size() == 0) {
                    Toast toast = Toast.makeText(getActivity(), "There are currently no restaurants near you.  Please check back soon!", Toast.LENGTH_LONG);
                    TextView v = new TextView(getActivity());
                    v.setBackgroundColor(Color.DKGRAY);
                    v.setTextColor(Color.WHITE);
                    v.setTextSize(30);
                    v.setTypeface(Typeface.create("serif", Typeface.BOLD));
                    v.setPadding(10, 10, 10, 10);
                    v.setText("There are currently no restaurants nearby. Please check back soon!");
                    toast.setView(v);
                    toast.show();

                } else if (restaurants.size() < restaurantsCount) {
                    buildCardView(false, true, lastLocation, selectedAppOption);
                } else {
                    buildCardView(false, false, lastLocation, selectedAppOption);

                }


            }
        }
    }

    /**
     * Restaurants with either in-app reservation flag go through the sign-in and
     * phone-verification gates; the others get an external web page or a dialog.
     */
    private void makeReservationLogic(Restaurant restaurant) {
        if (restaurant.getIsUserOnlineReservationsEnabled() || restaurant.getIsAdvancedOnlineReservationEnabled()) {
            // No stored user, or a user without an id, is sent to login first.
            if (User.getCurrentUser(getActivity()) == null || User.getCurrentUser(context).getUserId() == null) {
                Intent loginIntent = new Intent(context, LoginActivity.class);
                context.startActivity(loginIntent);
            } else if (User.getCurrentUser(context).getPhoneNumberVerified()){
                Intent makeReservation = new Intent(context, ChooseReservationDate.class);
                makeReservation.putExtra("restaurant", restaurant);
                context.startActivity(makeReservation);
            } else {
                Intent profile = new Intent(context, ProfileActivity.class);
                context.startActivity(profile);
            }
        } else {
            // When there is an external reservations link, a non-empty external ordering link with
            // its flag set takes precedence over it.
            if (restaurant.getExternalReservationsURL() != null && restaurant.getExternalReservationsURL().length() > 0) {
                if (restaurant.getIsExternalOrdering() != null && restaurant.getIsExternalOrdering() && restaurant.getExternalOrderingURL() != null && restaurant.getExternalOrderingURL().length() > 0) {
                    // The stored link is prefixed with a scheme before it is handed to
                    // WebActivity.
                    String websiteURL = "http://" + restaurant.getExternalOrderingURL();
                    Intent intent = new Intent(context, WebActivity.class);
                    // CLEAR_TOP means that if a WebActivity is already in the task, the activities
                    // above it are closed and it is reused.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", websiteURL);
                    context.startActivity(intent);
                } else if (restaurant.getExternalReservationsURL() != null && restaurant.getExternalReservationsURL().length() > 0) {
                    String websiteURL = "http://" + restaurant.getExternalReservationsURL();
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", websiteURL);
                    context.startActivity(intent);
                }
            } else {
                // No in-app reservations and no external link leave only this dialog.
                new AlertDialog.Builder(context)
                        .setTitle("Visit The Restaurant")
                        .setMessage("Currently, joining the wait list is not available. Please stop by the restaurant.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }

        }

    }

    /**
     * Checks run in a fixed order and the first match wins: open, zero wait, online wait list,
     * signed in, phone verified. For example, an open restaurant with an estimated wait of 0 gets
     * the no-wait dialog even when its online wait list is enabled.
     */
    private void joinWaitlistLogic(Restaurant restaurant) {
        // A null open flag counts as closed, because only Boolean.TRUE passes.
        if (!Boolean.TRUE.equals(restaurant.getIsOpen())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("The Kitchen is Closed")
                    .setMessage("Joining the wait list isn't available because the kitchen is currently closed.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                        }
                    })
                    .show();
        } else if (restaurant.getEstimatedWait() != null && restaurant.getEstimatedWait() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Currently No Wait")
                    .setMessage("But we don't know how long that will last.  Stop by soon!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else if (!restaurant.getIsWaitListOnlineReservationsEnabled()){
            new AlertDialog.Builder(getActivity())
                    .setTitle("Visit The Restaurant")
                    .setMessage("Currently, joining the wait list is not available. Please stop by the restaurant.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else if (User.getCurrentUser(getActivity()) == null || User.getCurrentUser(getActivity()).getUserId() == null) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(loginIntent);
        } else if (User.getCurrentUser(getActivity()).getPhoneNumberVerified()){
            // Only a signed-in user with a verified phone reaches the wait-list screen, which
            // receives the restaurant.
            Intent joinWaitlist = new Intent(getActivity(), JoinWaitListActivity.class);
            joinWaitlist.putExtra("restaurant", restaurant);
            getActivity().startActivity(joinWaitlist);
        } else {
            Intent profile = new Intent(getActivity(), ProfileActivity.class);
            getActivity().startActivity(profile);
        }
    }

    private void orderLogic(Restaurant restaurant) {
        // The restaurant id is added as a query parameter of the ordering page URL.
        String url =  "https://orders.example/onlineOrdering/show?restaurantId=" + restaurant.getRestaurantId().toString();
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome"));
        webIntent.setData(Uri.parse(url));
        context.startActivity(webIntent);
    }

    /**
     * Loads the menus of one restaurant into the shared posMenus field, then on the main thread
     * applies the same login and phone gates before preparing the user's cart ticket and opening
     * ordering.
     */
    private class getPOSMenusForRestaurant extends AsyncTask<Void, Void, Boolean> {
        Restaurant mRestaurant;

        getPOSMenusForRestaurant(Restaurant restaurant) {
            mRestaurant = restaurant;
        }
        @Override
        protected Boolean doInBackground(Void... sUrl) {
            final HashMap<String, String> variables = new HashMap<>();
            // Reads the strings through getActivity, so the fragment must still be attached when
            // the worker thread runs.
            String url = getActivity().getString(R.string.api_url_base) + getActivity().getString(R.string.api_url_prefix) + "/posMenuMobileAPI/getPOSMenusForRestaurant";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("restaurantId", mRestaurant.getRestaurantId());
            Log.i("Rowan", "get Inside POS calling URL is -- " + builder.build().toUriString());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                POSMenusWrapper posMenusWrapper = restTemplate.getForObject(builder.build().toUriString(), POSMenusWrapper.class, variables);
                if (posMenusWrapper != null) {
                    // Written to the outer field shared with getAvailablePOSMenusForDiningOption;
                    // a failed request leaves the previous value there.
                    posMenus = posMenusWrapper.getPosMenus();
                    Log.i("Rowan", "get Inside getting posMenu -- " + posMenus.toString());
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
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Fetching menus...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            };
            // A menu counts as available only when its flag is Boolean.TRUE; a null flag is
            // treated as unavailable.
            if (posMenus != null) {
                for(POSMenu posMenu : posMenus) {
                    if (Boolean.TRUE.equals(posMenu.getMenuCurrentlyAvailable())) {
                        availablePOSMenus.add(posMenu);
                    }
                }
            }
            // The login screen receives the restaurant as an extra, unlike the other login
            // redirects in this class.
            if (User.getCurrentUser(getActivity()) == null || User.getCurrentUser(getActivity()).getUserId() == null) {
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                loginIntent.putExtra("restaurant", mRestaurant);
                getActivity().startActivity(loginIntent);
            } else if (User.getCurrentUser(getActivity()).getPhoneNumberVerified()){
                // A user with no ticket gets an empty ticket for this restaurant first, so the
                // comparisons below always have one to read.
                if (User.getCurrentUser(getActivity()).getCurrentTicket() == null) {
                    User.getCurrentUser(getActivity()).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(), User.getCurrentUser(getActivity()).getUserId(), User.getCurrentUser(getActivity()).getPassword()));
                }
                // Ids are compared as int values. A ticket from another restaurant that still
                // holds items needs confirmation, and only pressing OK empties the cart and opens
                // ordering.
                if (User.getCurrentUser(getActivity()).getCurrentTicket().getRestaurantId().intValue() != mRestaurant.getRestaurantId().intValue() && User.getCurrentUser(getActivity()).getCurrentTicket().getTicketItems().size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Items are in cart from a different restaurant")
                            .setMessage("In order to proceed we need to empty your cart, press OK to proceed" )
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int whichButton) {
                                    User.getCurrentUser(getActivity()).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(), User.getCurrentUser(getActivity()).getUserId(), User.getCurrentUser(getActivity()).getPassword()));
                                    dialog.cancel();
                                    orderLogic(mRestaurant);

                                }
                            })
                            .show();
                } else {
                    // A ticket from another restaurant with no items is replaced without asking; a
                    // ticket for the same restaurant is kept with its items.
                    if (User.getCurrentUser(getActivity()).getCurrentTicket().getRestaurantId().intValue() != mRestaurant.getRestaurantId().intValue()) {
                        User.getCurrentUser(getActivity()).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(), User.getCurrentUser(getActivity()).getUserId(), User.getCurrentUser(getActivity()).getPassword()));
                    }

                    orderLogic(mRestaurant);
                }
            } else {
                Intent profile = new Intent(getActivity(), ProfileActivity.class);
                getActivity().startActivity(profile);
            }
        }
    }

    /**
     * Needs posMenus already loaded by getPOSMenusForRestaurant. Dining options are matched by
     * dining type name, and only available menus are kept. A menu that lists the matching type
     * twice is added twice, for example one menu with two entries of the same dining type gives a
     * list of two.
     */
    private List<POSMenu> getAvailablePOSMenusForDiningOption(DiningOption diningOption) {
        List<POSMenu> myAvailablePOSMenus = new ArrayList();
        for (POSMenu posMenu : posMenus) {
            for(DiningOption selectedDiningOpt : posMenu.getDiningOptions()) {
                if (diningOption.getDiningType().getName().equals(selectedDiningOpt.getDiningType().getName())) {
                    if (Boolean.TRUE.equals(posMenu.getMenuCurrentlyAvailable())) {
                        myAvailablePOSMenus.add(posMenu);
                    }
                }
            }
        }
        return myAvailablePOSMenus;
    }
}
